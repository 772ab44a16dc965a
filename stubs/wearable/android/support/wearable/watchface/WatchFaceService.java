/*
 * Stand-in for the Wear support library's WatchFaceService, which is served nowhere reachable
 * (it is the Wear OS host's side). It keeps only what the faces call: the engine remembers what
 * the host tells it through its callbacks and answers from that.
 */
package android.support.wearable.watchface;

import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private boolean mVisible;
        private boolean mInAmbientMode;
        private Rect mPeekCardPosition = new Rect();
        private WatchFaceStyle mWatchFaceStyle;

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        /**
         * Only this callback sets isInAmbientMode here, so overrides must call super. The library
         * sets it before calling.
         */
        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
            mPeekCardPosition = rect;
        }

        public Rect getPeekCardPosition() {
            return mPeekCardPosition;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return mWatchFaceStyle;
        }
    }
}
