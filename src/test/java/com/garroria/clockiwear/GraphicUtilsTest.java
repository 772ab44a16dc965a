/*
 * Checks GraphicUtils' colour filters by reading their colour matrix back and applying it by hand
 * to single colours, and checks invertColor and bitmapColorQuantize on pixels directly.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicUtilsTest {

    /**
     * Applies the 4 by 5 matrix as Android defines it: each output channel, in R, G, B, A order,
     * is its row's first four entries times R, G, B, A plus the fifth entry as an offset, rounded
     * and clamped to 0..255.
     */
    private static int apply(ColorMatrixColorFilter filter, int color) {
        ColorMatrix matrix = new ColorMatrix();
        filter.getColorMatrix(matrix);
        float[] m = matrix.getArray();
        int[] in = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        int[] out = new int[4];
        for (int row = 0; row < 4; row++) {
            float v = m[row * 5 + 4];
            for (int col = 0; col < 4; col++) {
                v += m[row * 5 + col] * in[col];
            }
            out[row] = Math.max(0, Math.min(255, Math.round(v)));
        }
        return Color.argb(out[3], out[0], out[1], out[2]);
    }

    @Test
    public void contrastZeroLeavesThePicture() {
        int color = Color.rgb(30, 128, 220);
        assertEquals(color, apply(GraphicUtils.setContrast(0, false), color));
        assertEquals(color, apply(GraphicUtils.setContrastAndColor(0, Color.WHITE, false), color));
    }

    @Test
    public void contrastStretchesAwayFromMiddleGrey() {
        ColorMatrixColorFilter dimmed = GraphicUtils.setContrast(0.8f, false);
        // Contrast 0.8 pushes 60 down and 200 up, away from the middle.
        assertTrue(Color.red(apply(dimmed, Color.rgb(60, 60, 60))) < 60);
        assertTrue(Color.red(apply(dimmed, Color.rgb(200, 200, 200))) > 200);
    }

    @Test
    public void invertGivesTheNegative() {
        // Each channel becomes 255 minus itself: 30, 128, 220 give 225, 127, 35; invertColor keeps
        // alpha 0x80 and turns 0x12 into 0xed.
        assertEquals(Color.rgb(225, 127, 35), apply(GraphicUtils.setContrast(0, true), Color.rgb(30, 128, 220)));
        assertEquals(0x80edcba9, GraphicUtils.invertColor(0x80123456));
    }

    @Test
    public void colorTintsWhiteIntoThatColour() {
        int tint = Color.rgb(255, 128, 0);
        // White takes on the tint and black stays black, so the tint scales each channel; with
        // invert, white turns into the inverted tint.
        assertEquals(tint, apply(GraphicUtils.setContrastAndColor(0, tint, false), Color.WHITE));
        assertEquals(Color.BLACK, apply(GraphicUtils.setContrastAndColor(0, tint, false), Color.BLACK));
        assertEquals(GraphicUtils.invertColor(tint), apply(GraphicUtils.setContrastAndColor(0, tint, true), Color.WHITE));
    }

    @Test
    public void quantizeTurnsEachChannelFullOrOff() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(100, 200, 127));
        bitmap.setPixel(1, 0, Color.rgb(128, 20, 255));
        GraphicUtils.bitmapColorQuantize(bitmap);
        // 100, 200, 127 give 0, 255, 0 and 128, 20, 255 give 255, 0, 255, so 127 goes off and 128
        // goes full.
        assertEquals(Color.rgb(0, 255, 0), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(255, 0, 255), bitmap.getPixel(1, 0));
    }
}
