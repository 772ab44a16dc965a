/*
 * Stand-in for the Wear support library's CanvasWatchFaceService (not served; the Wear OS host's
 * side). invalidate() has the face draw a frame at once on a bitmap surface that the host reads.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    private static final int SURFACE_SIZE = 320;

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WatchFaceService.Engine {
        private final Bitmap mSurface = Bitmap.createBitmap(SURFACE_SIZE, SURFACE_SIZE, Bitmap.Config.ARGB_8888);

        public void invalidate() {
            onDraw(new Canvas(mSurface), new Rect(0, 0, SURFACE_SIZE, SURFACE_SIZE));
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public Bitmap getSurface() {
            return mSurface;
        }
    }
}
