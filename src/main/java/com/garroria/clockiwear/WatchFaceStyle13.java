/*
 * Draws an analog face with a battery readout into a reused 320×320 off-screen bitmap on each time
 * tick and shows it in the activity's image view. onCreate decodes the dial and hand images and
 * sets up the paints, then calls onSettingsChanged to build the colour filters that onTimeChanged
 * applies. Each tick paints the dial, the battery percentage flanked by fading tick marks, then
 * the minute hand, the hour hand and an optional second hand. mPaintClock is shared by the text,
 * the ticks and the hands, so its colour is changed and then restored within the tick.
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
import android.os.Bundle;

import java.util.Calendar;

public class WatchFaceStyle13 extends ClockiActivity {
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
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;
        bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_style13, bo);
        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ha_style13, bo);
        minuteBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ma_style13, bo);
        secondBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sa_style13, bo);

        // Create a new image bitmap and attach a brand new canvas to it
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        clockCanvas = new Canvas(clockBitmap);

        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.WHITE);
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setTextAlign(Paint.Align.CENTER);
        mPaintBackground.setFilterBitmap(true);
		mPaintBackground.setTextSize(16);

        mPaintClock = new Paint();
        mPaintClock.setColor(Color.WHITE);
        mPaintClock.setAntiAlias(true);
        mPaintClock.setTextAlign(Paint.Align.CENTER);
        mPaintClock.setFilterBitmap(true);
        mPaintClock.setTypeface(loadTypeface("michroma.ttf"));
        mPaintClock.setTextSize(13.5f);

        path = new Path();
        path.addCircle(160,160,140, Path.Direction.CW);

        // The filter fields stay null until this runs, and onTimeChanged sets them on the paints.
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
		// Here each sleep filter is built from the same arguments as its normal counterpart, all
		// with 0 as the first argument.
		if (getUseBackgroundColor()) {
			cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
		}
		else {
			cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrast(0, getInvertBackgroundColor());
		}
		if (getUseClockColor()) {
			cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
		}
		else {
			cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrast(0, getInvertClockColor());
		}
    }

    @Override
    public void onTimeChanged(java.util.Calendar time) {
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

		// Sleep filters apply only while the face is inactive and contrast mode is on; otherwise
		// the normal pair is set again.
		if (!mActive && getContrastMode()) {
			mPaintBackground.setColorFilter(cfBackgroundSleep);
			mPaintClock.setColorFilter(cfClockSleep);
		}
		else {
			mPaintBackground.setColorFilter(cfBackground);
			mPaintClock.setColorFilter(cfClock);
		}

        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);
        // Grey bold text centred at x 159.5 near the top edge; mBatteryPct is an integer type, so
        // it prints as a whole number.
        mPaintClock.setColor(0xFF606060);
        mPaintClock.setFakeBoldText(true);
        clockCanvas.drawText(mBatteryPct+"", 159.5f, 23, mPaintClock);

        // Battery ticks on both sides of the percentage, alpha fading with each tick
        for (int i = 0; i < (mBatteryPct - 1)/10 + 1; i ++) {
            // The loop runs (pct−1)/10+1 times: 45% gives 5 ticks per side, 100% gives 10, and 0%
            // still gives 1 because −1/10 truncates to 0. Alpha sits in the top byte as
            // (pct/10)·25+5, then drops by 19 per tick: at 45% that is 105, 86, 67, 48, 29. At
            // 100% the product exceeds int range, but the wrap still leaves a top byte of 255.
            int basecol = (mBatteryPct/10)*0x19000000 + 0x05000000;
            // Adds the 0x606060 grey to the RGB bytes; subtracting 0x13000000 per index lowers
            // only the alpha byte.
            basecol += 0x00606060 - 0x13000000*i;
            // save and restore around each rotation keep one tick's rotation from carrying into
            // the next draw.
            clockCanvas.save();
            // The first tick sits 9° right of the top, and each later tick steps 2° further out;
            // the second block mirrors it to the left.
            clockCanvas.rotate(i*2+9,160,160);
            mPaintClock.setColor(basecol);
            // A 2×10 px bar at the top centre (x 159–161, y 12–22), swung around the face centre
            // by the current rotation.
            clockCanvas.drawRect(159, 12, 161, 22, mPaintClock);
            clockCanvas.restore();
            clockCanvas.save();
            clockCanvas.rotate(-9-i*2, 160, 160);
            mPaintClock.setColor(basecol);
            clockCanvas.drawRect(159, 12, 161, 22, mPaintClock);
            clockCanvas.restore();
        }

        // Opaque white again before the hands, because a bitmap draw uses the paint's alpha and
        // the last tick colour was translucent.
        mPaintClock.setColor(0xFFFFFFFF);

        matrix.reset();
        // The minute hand also advances 6° per full minute of seconds: minute 15, second 30 gives
        // 90 + 3 = 93°.
        matrix.postRotate((minute / 60.0f) * 360.0f + 6.0f * (second/60.0f),minuteBitmap.getWidth()/2,minuteBitmap.getHeight()/2);
        clockCanvas.drawBitmap(minuteBitmap,matrix,mPaintClock);

        matrix.reset();
        // HOUR_OF_DAY runs 0–23, so 14:30 gives 420 + 15 = 435°, which is the same as 75°.
        matrix.postRotate((hour / 12.0f) * 360.0f + 30.0f * (minute / 60.0f),hourBitmap.getWidth()/2,hourBitmap.getHeight()/2);
        clockCanvas.drawBitmap(hourBitmap,matrix,mPaintClock);

        if (getShowSeconds()) {
            matrix.reset();
            matrix.postRotate((second / 60.0f) * 360.0f,secondBitmap.getWidth()/2,secondBitmap.getHeight()/2);
            // Drawn last so it lies over both other hands; it is skipped entirely when seconds are
            // hidden.
            clockCanvas.drawBitmap(secondBitmap,matrix,mPaintClock);
        }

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
