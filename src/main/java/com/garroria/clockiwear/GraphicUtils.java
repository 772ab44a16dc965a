/*
 * Builds colour-matrix filters that stretch contrast, tint and invert a picture, and quantizes
 * bitmap pixels in place; contrastMatrix is the core both filters share.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GraphicUtils {

	// contrast 0 leaves the picture as it is; more stretches it around the middle grey
	private static ColorMatrix contrastMatrix(float contrast, boolean invert) {
		// With contrast 0.5, scale is 1.5 and translate is -64. A channel of 128 stays 128, 200
		// becomes 236, and 255 would give 318.5, which is clamped to 255.
		float scale = 1 + contrast;
		float translate = 128 * (1 - scale);
		ColorMatrix cm = new ColorMatrix(new float[] {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0 });
		if (invert) {
			cm.postConcat(new ColorMatrix(new float[] {
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0 }));
		}
		return cm;
	}

	public static ColorMatrixColorFilter setContrast(float contrast, boolean invert) {
		return new ColorMatrixColorFilter(contrastMatrix(contrast, invert));
	}

	// Tints the picture in the given colour: white becomes that colour
	public static ColorMatrixColorFilter setContrastAndColor(float contrast, int color, boolean invert) {
		ColorMatrix cm = new ColorMatrix();
		// Applied before the contrast: white tinted by 0xFF0080FF gives (0, 128, 255), which is
		// then stretched and optionally inverted.
		cm.setScale(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1);
		cm.postConcat(contrastMatrix(contrast, invert));
		return new ColorMatrixColorFilter(cm);
	}

	public static int invertColor(int color) {
		// Keeps alpha and flips RGB: 0xFF102030 gives 0xFFEFDFCF.
		return (color & 0xff000000) | (~color & 0x00ffffff);
	}

	// Each channel full or off, for a low-bit ambient screen
	public static void bitmapColorQuantize(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// The threshold is 128: 127 gives 0 and 128 gives 255, and alpha is kept.
			pixels[i] = Color.argb(Color.alpha(c),
					Color.red(c) < 128 ? 0 : 255,
					Color.green(c) < 128 ? 0 : 255,
					Color.blue(c) < 128 ? 0 : 255);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
