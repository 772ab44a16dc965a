/*
 * Runs each listed style as a service engine and as an activity and checks that each draws
 * something. styles hands each number to the constructor, and the tests build the class names
 * StyleNService and WatchFaceStyleN from it. blank, also used by ConfigTest, treats a frame as
 * empty when every pixel equals the top-left one.
 */
package com.garroria.clockiwear;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.DataApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;

// Each face draws as its host shows it
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacesTest {
    /**
     * Each number needs both classes, since Class.forName throws for a missing one and that run
     * fails.
     */
    private static final int[] STYLES = {1, 2, 3, 4, 7, 8, 9, 11, 12, 13, 14, 15};

    /**
     * "{0}" names each run after its style number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> styles() {
        List<Object[]> styles = new ArrayList<>();
        for (int style : STYLES) {
            styles.add(new Object[] {style});
        }
        return styles;
    }

    private final int style;

    public FacesTest(int style) {
        this.style = style;
    }

    /**
     * A 1 by 1 frame is always blank; the first pixel that differs from (0, 0) ends the scan.
     */
    static boolean blank(Bitmap frame) {
        int first = frame.getPixel(0, 0);
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void serviceFaceDrawsInteractiveAndAmbientFrames() throws Exception {
        Class<? extends CanvasWatchFaceService> face = Class.forName("com.garroria.clockiwear.Style" + style + "Service")
                .asSubclass(CanvasWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = HostExample.startEngine(face, false);
        // the phone's settings with a clock colour, which the ambient look leaves out
        ((DataApi.DataListener) engine).onDataChanged(HostExample.configEvents(HostExample.config("useclockcolor=true", "clockcolor=#ffa000")));
        // getSurface returns the engine's one surface, which the ambient frame draws over, so the
        // interactive frame is copied first.
        Bitmap interactive = engine.getSurface().copy(Bitmap.Config.ARGB_8888, false);
        engine.onAmbientModeChanged(true);
        Bitmap ambient = engine.getSurface();

        assertFalse(blank(interactive));
        assertFalse(blank(ambient));
        assertFalse(interactive.sameAs(ambient));
    }

    @Test
    public void activityFaceShowsItsPicture() throws Exception {
        Class<? extends Activity> face = Class.forName("com.garroria.clockiwear.WatchFaceStyle" + style)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(face).setup().get();

        assertFalse(blank(HostExample.faceBitmap(activity)));
    }
}
