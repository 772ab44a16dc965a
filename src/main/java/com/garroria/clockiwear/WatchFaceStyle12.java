/*
 * Renders an analog watch face into a 320×320 off-screen bitmap on every time tick and hands that
 * bitmap to the activity's image view. onCreate decodes the dial and hand images, builds the
 * paints and a circular text path, then calls onSettingsChanged to precompute a normal and a sleep
 * colour-filter pair. onTimeChanged picks one pair, paints the dial, the device model name along
 * the circle and the rotated hands, then publishes the bitmap. The canvas, paints and matrix are
 * reused across ticks.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

public class WatchFaceStyle12 extends ClockiActivity {
    private Matrix matrix = new Matrix();

    private Bitmap bkgBitmap;
    private Bitmap hourBitmap;
    private Bitmap minuteBitmap;
    private Bitmap secondBitmap;

    private Bitmap clockBitmap;
    private Canvas clockCanvas;

    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    private Paint mPaintBackground;
    private Paint mPaintClock;
    private Path path;

    private ColorMatrixColorFilter cfBackground;
	private ColorMatrixColorFilter cfBackgroundSleep;
    private ColorMatrixColorFilter cfClock;
	private ColorMatrixColorFilter cfClockSleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the superclass onCreate is called, so both already hold this face's
        // values while it runs.
        needSecondsForThisFace = true;
        needWeatherForThisFace = false;
        super.onCreate(savedInstanceState);

        BitmapFactory.Options bo = new BitmapFactory.Options();
        // RGB_565 has no alpha channel and uses half the memory of ARGB_8888; dithering softens
        // the banding of this 16-bit format.
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;
        bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_style12, bo);
        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ha_style12, bo);
        minuteBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ma_style12, bo);
        secondBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sa_style12, bo);

        // Create a new image bitmap and attach a brand new canvas to it
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        clockCanvas = new Canvas(clockBitmap);

        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.WHITE);
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setTextAlign(Paint.Align.CENTER);
        mPaintBackground.setFilterBitmap(true);
		mPaintBackground.setTextSize(14);
        mPaintBackground.setTypeface(loadTypeface("gothic.ttf"));

        mPaintClock = new Paint();
        mPaintClock.setColor(Color.WHITE);
        mPaintClock.setAntiAlias(true);
        mPaintClock.setTextAlign(Paint.Align.LEFT);
        mPaintClock.setFilterBitmap(true);

        path = new Path();
        // Radius 74 around the frame's centre (160,160); the counter-clockwise direction sets
        // which way the model name runs along the circle.
        path.addCircle(160,160,74, Path.Direction.CCW);

        // The filter fields stay null until this runs, and onTimeChanged applies them on every
        // tick.
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
		// The normal filters pass 0 and the sleep filters pass 0.8; only the background's sleep
		// filter also flips the invert flag.
		if (getUseBackgroundColor()) {
			cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8f, getBackgroundColor(), !getInvertBackgroundColor());
		}
		else {
			cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrast(0.8f, !getInvertBackgroundColor());
		}
		if (getUseClockColor()) {
			cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrastAndColor(0.8f, getClockColor(), getInvertClockColor());
		}
		else {
			cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrast(0.8f, getInvertClockColor());
		}
    }

    @Override
    public void onTimeChanged(java.util.Calendar time) {
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

		// Sleep filters apply only while the face is inactive and contrast mode is on, so the next
		// active tick restores the normal pair.
		if (!mActive && getContrastMode()) {
			mPaintBackground.setColorFilter(cfBackgroundSleep);
			mPaintClock.setColorFilter(cfClockSleep);
		}
		else {
			mPaintBackground.setColorFilter(cfBackground);
			mPaintClock.setColorFilter(cfClock);
		}

        // The dial is drawn first, at the origin, so the text and hands land on top of it.
        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);
        // A bitmap draw uses only the paint's alpha, not its colour, so black affects just the
        // model-name text, which the colour filter still tints.
        mPaintBackground.setColor(Color.BLACK);

        // hOffset 115 is about a quarter of the path's ≈465 px circumference (2π·74); with CENTER
        // alignment the name is centred on that point.
        clockCanvas.drawTextOnPath(Build.MODEL.toUpperCase(), path, 115, 0,mPaintBackground);

        matrix.reset();
        // The rotation pivots on the hand bitmap's own centre, and the bitmap is drawn at the
        // canvas origin; minute 15 gives 15/60·360 = 90°.
        matrix.postRotate((minute / 60.0f) * 360.0f,minuteBitmap.getWidth()/2,minuteBitmap.getHeight()/2);
        clockCanvas.drawBitmap(minuteBitmap,matrix,mPaintClock);

        matrix.reset();
        // HOUR_OF_DAY runs 0–23, so 14:30 gives 14/12·360 + 30·0.5 = 435°, which is the same as
        // 75°, the 2:30 position.
        matrix.postRotate((hour / 12.0f) * 360.0f + 30.0f * (minute / 60.0f),hourBitmap.getWidth()/2,hourBitmap.getHeight()/2);
        clockCanvas.drawBitmap(hourBitmap,matrix,mPaintClock);

        if (getShowSeconds()) {
            matrix.reset();
            matrix.postRotate((second / 60.0f) * 360.0f,secondBitmap.getWidth()/2,secondBitmap.getHeight()/2);
            clockCanvas.drawBitmap(secondBitmap,matrix,mPaintClock);
        }

        // The frame is redrawn even when there is no view, and the same bitmap object is handed
        // over on every tick.
        if (mImageView != null) {
            mImageView.setImageBitmap(clockBitmap);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private Typeface loadTypeface(String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
