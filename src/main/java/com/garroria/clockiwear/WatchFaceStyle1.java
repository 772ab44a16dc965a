/*
 * Draws a digital LCD-style watch face into one reused 320×320 offscreen bitmap and shows it in an
 * image view. onCreate loads two background images, three asset fonts and two paints, then calls
 * onSettingsChanged, which precomputes color filters and text colors from the user's settings.
 * onTimeChanged redraws the whole face on every call, using those precomputed values. Both paints
 * are shared and reconfigured between draws, so each setter must come before the draw it affects.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatchFaceStyle1 extends ClockiActivity {

	private Paint mPaintBackground;
	private Bitmap bkgBitmap;
	private Bitmap bkgnaBitmap;
	Typeface digital4ttf;
	Typeface liquidcrttf;
	Typeface dscrystalttf;

	private Bitmap clockBitmap;
	private Canvas clockCanvas;
	private Paint digitalClockPaint;

	private ColorMatrixColorFilter cfBackground;
	private ColorMatrixColorFilter cfBackgroundSleep;
	private ColorMatrixColorFilter cfClock;
	private ColorMatrixColorFilter cfClockSleep;
	private int clockColor;
	private int logoColor;

	private final int WIDTH = 320;
	private final int HEIGHT = 320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		needWeatherForThisFace = false;
		needSecondsForThisFace = true;
		super.onCreate(savedInstanceState);

		BitmapFactory.Options bo = new BitmapFactory.Options();
		// RGB_565 has no alpha channel and uses half the memory of ARGB_8888; dithering softens
		// the color banding this causes.
		bo.inPreferredConfig = Bitmap.Config.RGB_565;
		bo.inDither = true;

		bkgBitmap   = BitmapFactory.decodeResource(getResources(), R.drawable.c_style1, bo);
		bkgnaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_na_style1, bo);

		// Draw into this and then display
		clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);

		// Every draw in onTimeChanged goes through this canvas into clockBitmap.
		clockCanvas = new Canvas(clockBitmap);

		mPaintBackground = new Paint();
		mPaintBackground.setColor(Color.WHITE);
		mPaintBackground.setAntiAlias(true);
		mPaintBackground.setTextAlign(Paint.Align.LEFT);
		mPaintBackground.setFilterBitmap(true);

		digitalClockPaint = new Paint();
		digitalClockPaint.setAntiAlias(true);
		digitalClockPaint.setTextAlign(Paint.Align.CENTER);

		liquidcrttf = loadTypeface("liquidcr.ttf");
		digital4ttf = loadTypeface("digital-4.ttf");
		dscrystalttf = loadTypeface("dscrystal.ttf");

		// Runs here so the filters and colors are set before the first onTimeChanged uses them.
		onSettingsChanged();
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
		if (getUseBackgroundColor()) {
			// The active filter uses contrast 0.0 and the sleep filter 0.8; the logo text takes
			// the plain background color.
			cfBackground = GraphicUtils.setContrastAndColor(0.0f, getBackgroundColor(), getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8f, getBackgroundColor(), getInvertBackgroundColor());
			logoColor = getBackgroundColor();
		}
		else {
			cfBackground = GraphicUtils.setContrast(0.0f, getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrast(0.8f, getInvertBackgroundColor());
			logoColor = 0xFFF0E281;
		}
		if (getUseClockColor()) {
			cfClock = GraphicUtils.setContrastAndColor(0.0f, getClockColor(), getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrastAndColor(0.8f, getClockColor(), getInvertClockColor());
			// The text fill color is inverted under the same flag that the filters receive.
			clockColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
		}
		else {
			cfClock = GraphicUtils.setContrast(0.0f, getInvertClockColor());
			cfClockSleep = GraphicUtils.setContrast(0.8f, getInvertClockColor());
			clockColor = 0xFF080808;
		}
	}

	@Override
	public void onTimeChanged(Calendar time) {
		SimpleDateFormat timestrFormat;
		// Used only to choose AM or PM below; HOUR_OF_DAY runs 0–23.
		float hour = time.get(Calendar.HOUR_OF_DAY);
		String timestr;

		// The dimmed background and filters are used only when inactive and contrast mode is on;
		// an inactive face without contrast mode keeps the normal look.
		if (!mActive && getContrastMode()) {
			mPaintBackground.setColorFilter(cfBackgroundSleep);
			digitalClockPaint.setColorFilter(cfClockSleep);
			clockCanvas.drawBitmap(bkgnaBitmap, 0.0f, 0.0f, mPaintBackground);
		}
		else {
			mPaintBackground.setColorFilter(cfBackground);
			digitalClockPaint.setColorFilter(cfClock);
			clockCanvas.drawBitmap(bkgBitmap, 0.0f, 0.0f, mPaintBackground);
		}

		String modelText = Build.MODEL;
		mPaintBackground.setColor(logoColor);
		mPaintBackground.setTextSize(23.0f);
		mPaintBackground.setTypeface(Typeface.create("Arial", Typeface.BOLD_ITALIC));
		mPaintBackground.setAntiAlias(true);
		mPaintBackground.setTextAlign(Paint.Align.RIGHT);
		// With right alignment at x=262, a name wider than 124 px would run past the area left of
		// that edge, so it is replaced with fixed text.
		if (mPaintBackground.measureText(modelText) > 124.0f) {
			modelText = "Electronic";
		}
		clockCanvas.drawText(modelText, 262.0f, 54.0f, mPaintBackground);

		if (is24HourModeEnabled()) {
			timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
		}
		else {
			timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
		}
		timestr = timestrFormat.format(time.getTime());

		digitalClockPaint.setTextSize(71);
		digitalClockPaint.setTypeface(liquidcrttf);
		digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
		// Masking keeps the RGB and cuts the alpha to at most 0x10, e.g. 0xFF080808 becomes
		// 0x10080808. The faint "88:88" looks like unlit segments, and the real time is drawn over
		// it with the same right edge so the digits line up.
		digitalClockPaint.setColor(0x10FFFFFF & clockColor);
		clockCanvas.drawText("88:88", 225.0f, 211.0f, digitalClockPaint);
		digitalClockPaint.setColor(clockColor);
		clockCanvas.drawText(timestr, 225.0f, 211.0f, digitalClockPaint);

		digitalClockPaint.setTextSize(38);
		digitalClockPaint.setColor(0x10FFFFFF & clockColor);
		// The faint seconds segments are drawn even when seconds are hidden.
		clockCanvas.drawText("88", 271.0f, 211.0f, digitalClockPaint);
		digitalClockPaint.setColor(clockColor);

		if (getShowSeconds()) {
			timestrFormat = new SimpleDateFormat("ss", Locale.getDefault());
			timestr = timestrFormat.format(time.getTime());

			digitalClockPaint.setTextSize(38);

			clockCanvas.drawText(timestr, 271.0f, 211.0f, digitalClockPaint);
		}

		// Bar i is filled when the battery is above 10, 40 or 70 percent. At 50%, bars 0 and 1 are
		// filled and bar 2 is an outline; the bars span x 54–58, 60–64 and 66–70.
		for (int i = 0; i < 3; i++) {
			if (mBatteryPct > i*30+10) {
				digitalClockPaint.setStyle(Paint.Style.FILL);
			}
			else {
				digitalClockPaint.setStyle(Paint.Style.STROKE);
			}
			clockCanvas.drawRect(54+6*i, 113, 54+6*i+4, 128, digitalClockPaint);
		}
		// The loop may leave STROKE set, which would draw the following text as outlines.
		digitalClockPaint.setStyle(Paint.Style.FILL);
		digitalClockPaint.setTypeface(digital4ttf);
		digitalClockPaint.setTextAlign(Paint.Align.LEFT);
		digitalClockPaint.setTextSize(23);
		clockCanvas.drawText(mBatteryPct + "%", 74.0f, 128.0f, digitalClockPaint);

		digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
		digitalClockPaint.setTextSize(18);
		if (is24HourModeEnabled()) {
			timestr = "24h";
		}
		else if (hour >= 12) {
			timestr = "PM";
		}
		else {
			timestr = "AM";
		}
		clockCanvas.drawText(timestr, 52.0f, 146.0f, digitalClockPaint);


		digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
		digitalClockPaint.setTypeface(dscrystalttf);
		// The locale's short weekday name is right-aligned to x=217, and the two-digit day of the
		// month to x=270.
		timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		timestr = timestrFormat.format(time.getTime());
		digitalClockPaint.setTextSize(48);
		clockCanvas.drawText(timestr, 217.0f, 146.0f, digitalClockPaint);
		timestrFormat = new SimpleDateFormat("dd", Locale.getDefault());
		timestr = timestrFormat.format(time.getTime());
		clockCanvas.drawText(timestr, 270.0f, 146.0f, digitalClockPaint);

		if (isRoundDisplay) {
			// Drawing the face from a copy lets the canvas be cleared to black first. The face is
			// then scaled into 26..294, a 268 px square with a 26 px black border, to fit a round
			// screen.
			Bitmap source = Bitmap.createBitmap(clockBitmap);
			clockCanvas.drawColor(Color.BLACK);
			clockCanvas.drawBitmap(source, new Rect(0, 0, WIDTH, HEIGHT),
					new Rect(26, 26, 294, 294),
					new Paint(Paint.FILTER_BITMAP_FLAG));
			// A new copy is made on every call, so its pixels are freed at once.
			source.recycle();
		}

		if (mImageView != null) {
			mImageView.setImageBitmap(clockBitmap);
		}

	}

	/**
	 * Reads the font from the app's assets; onCreate calls it once per font.
	 */
	private Typeface loadTypeface(String typefaceName) {
		return Typeface.createFromAsset(getAssets(), typefaceName);
	}
}
