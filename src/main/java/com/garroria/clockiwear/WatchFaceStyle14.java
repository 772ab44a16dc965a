/*
 * Renders a digital weather face into an off-screen 320x320 RGB_565 bitmap and hands that bitmap
 * to mImageView. onCreate sets this face's flags before calling super.onCreate, then builds the
 * bitmap, canvas, paints and two bundled typefaces, and finally calls onSettingsChanged, which
 * rebuilds the colour filters and decodes the current weather icon. Each onTimeChanged call picks
 * the normal or ambient filters, paints the icon as the background and writes the time and
 * temperature over it. It adds the date when the face is inactive with contrast mode on, and the
 * layout differs between round and square screens.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatchFaceStyle14 extends ClockiActivity {
	/**
	 * Kept as a field because onSettingsChanged decodes a fresh weather icon with the same
	 * RGB_565, dithered options on every settings change.
	 */
	private BitmapFactory.Options bo;

	//Bitmaps
	private Bitmap clockBitmap;
	/**
	 * Starts as the x00d drawable and is replaced each time onSettingsChanged runs; it is drawn at
	 * the origin as the background of every frame.
	 */
	private Bitmap weatherBitmap;

	//Canvas
	private Canvas clockCanvas;

	//Color filters
	private ColorMatrixColorFilter cfBackground;
	/**
	 * Filters come in pairs: the plain ones are used while the face is active or contrast mode is
	 * off, and the Sleep ones while it is inactive with contrast mode on.
	 */
	private ColorMatrixColorFilter cfBackgroundSleep;
	private ColorMatrixColorFilter cfClock;
	private ColorMatrixColorFilter cfClockSleep;

	//Paints and typefaces
	private Paint mPaintClock;
	private Paint mPaintBackground;
	private Paint digitalClockPaint;
	private Typeface JosefinSansRegularttf,JosefinSansBoldttf;
	//Other
	private int clockColor;

	//Watch face dimensions
	private final int WIDTH=320,HEIGHT=320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Do we need seconds and weather in this watchface
		needSecondsForThisFace=false;
		needWeatherForThisFace=true;

		// The two flags above are assigned before super.onCreate is called, so the inherited setup
		// runs with this face's values already in place.
		super.onCreate(savedInstanceState);

		//Set bitmap options
		bo = new BitmapFactory.Options();
		// RGB_565 matches the clock bitmap's format and carries no alpha channel; dithering
		// softens the banding that the reduced colour depth can cause.
		bo.inPreferredConfig = Bitmap.Config.RGB_565;
		bo.inDither=true;

		//Initialize bitmaps
		clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT,Bitmap.Config.RGB_565);
		// Placeholder icon so that weatherBitmap is set before onSettingsChanged loads the real
		// one at the end of onCreate.
		weatherBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.x00d,bo);

		//Initialize canvas
		clockCanvas = new Canvas(clockBitmap);

		//Initialize paints and modify their settings
		mPaintBackground = new Paint();
		// Both Paints start white; their colour filters are swapped in on each onTimeChanged call
		// rather than here.
		mPaintBackground.setColor(Color.WHITE);
		mPaintBackground.setAntiAlias(true);
		mPaintBackground.setTextAlign(Paint.Align.LEFT);
		mPaintBackground.setFilterBitmap(true);

		mPaintClock = new Paint();
		mPaintClock.setColor(Color.WHITE);
		mPaintClock.setAntiAlias(true);
		mPaintClock.setTextAlign(Paint.Align.LEFT);
		mPaintClock.setFilterBitmap(true);

		digitalClockPaint = new Paint();
		digitalClockPaint.setAntiAlias(true);
		digitalClockPaint.setFilterBitmap(true);
		// Centre alignment is only a starting value: onTimeChanged resets alignment on every frame
		// because the square-screen branch switches it to RIGHT.
		digitalClockPaint.setTextAlign(Paint.Align.CENTER);

		// Loaded once from the app's assets and reused; the regular face draws the time and the
		// bold one draws the temperature.
		JosefinSansRegularttf = loadTypeface("JosefinSans-Regular.ttf");
		JosefinSansBoldttf = loadTypeface("JosefinSans-Bold.ttf");

		//Update configs while we need it now
		onSettingsChanged();
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();

		//Initialize color filters depending of configuration state
		if (getUseBackgroundColor()) {
			//Color and invert options enabled
			cfBackground = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
			// The ambient background filter uses black as its colour whether or not a custom
			// background colour is on; every filter this face builds passes a contrast of 0.
			cfBackgroundSleep = GraphicUtils.setContrastAndColor(0f, Color.BLACK, getInvertBackgroundColor());
		} else {
			cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrastAndColor(0f, Color.BLACK, getInvertBackgroundColor());
		}
		if (getUseClockColor()) {
			//Color and invert options enabled
			cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
			// Unlike the background, the clock keeps the user's colour in ambient mode, because
			// cfClockSleep is built exactly like cfClock.
			cfClockSleep= GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
			// Text is painted white in both branches; the visible tint comes from the clock filter
			// applied to digitalClockPaint.
			clockColor=Color.WHITE;
		} else {
			cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
			cfClockSleep=GraphicUtils.setContrast(0f,getInvertClockColor());
			clockColor=Color.WHITE;
		}
		//Load correct weather icon
		Integer resid=getResources().getIdentifier("x"+mWeatherIcon,"drawable",getPackageName());
		// The drawable name is x followed by mWeatherIcon, the same naming as the x00d
		// placeholder; the icon is decoded with the shared options in bo.
		weatherBitmap=BitmapFactory.decodeResource(getResources(),resid,bo);
	}

	@Override
	public void onTimeChanged(Calendar time) {

		//Select color filters to use depending on ambient slot state and current state of contrast mode
		if (!mActive && getContrastMode()) {
			// Being inactive with contrast mode on selects the Sleep filters, and any other state
			// uses the normal ones; the same test further down adds the date and moves the
			// temperature.
			mPaintBackground.setColorFilter(cfBackgroundSleep);
			mPaintClock.setColorFilter(cfClockSleep);
			digitalClockPaint.setColorFilter(cfClockSleep);

		} else {
			mPaintBackground.setColorFilter(cfBackground);
			mPaintClock.setColorFilter(cfClock);
			digitalClockPaint.setColorFilter(cfClock);
		}
		SimpleDateFormat timestrFormat;
		// At 13:05 this gives 13:05 in 24-hour mode and 1:05 otherwise; neither pattern pads the
		// hour with a zero.
		if (is24HourModeEnabled())
			timestrFormat=new SimpleDateFormat("H:mm", Locale.getDefault());
		else
			timestrFormat=new SimpleDateFormat("h:mm", Locale.getDefault());
		String timestr=timestrFormat.format(time.getTime());
		//Draw background
		clockCanvas.drawBitmap(weatherBitmap,0,0,mPaintBackground);

		digitalClockPaint.setColor(clockColor);

		// The typeface is reset to the regular face on each call because the previous call left
		// the bold face on the paint.
		digitalClockPaint.setTypeface(JosefinSansRegularttf);
		// A 2px black shadow with no offset outlines the white text against the icon.
		digitalClockPaint.setShadowLayer(2.0f,0.0f,0.0f,Color.BLACK);

		if (isRoundDisplay) {
			digitalClockPaint.setTextSize(70);

			// Centre alignment at x 160, half the 320-pixel width, centres every line on round
			// screens.
			digitalClockPaint.setTextAlign(Paint.Align.CENTER);
			clockCanvas.drawText(timestr,160,82,digitalClockPaint);
			//Adding Date Information to the Clock
			if (!mActive && getContrastMode()) {
				digitalClockPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
				SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
				// The date reads, for example, MON, JAN 5 in an English locale; the no-argument
				// toUpperCase uses the default locale.
				timestr = timestrFormat1.format(time.getTime()).toUpperCase();
				digitalClockPaint.setTextSize(20);
				clockCanvas.drawText(timestr, 160, 106, digitalClockPaint);
			}
			digitalClockPaint.setTextSize(38);
			digitalClockPaint.setTypeface(JosefinSansBoldttf);
			String temperature=getCurrentTemperatureWithUnit();
			// When the date is shown, the temperature baseline moves from 118 down to 142, 24px
			// lower, to clear the date line at 106.
			if (!mActive && getContrastMode())
				clockCanvas.drawText(temperature,160,142,digitalClockPaint);
			else
				clockCanvas.drawText(temperature,160,118,digitalClockPaint);
		} else {
			digitalClockPaint.setTextSize(80);

			// Square screens right-align every line at x 310, which is 10px inside the right edge.
			digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
			clockCanvas.drawText(timestr,310,67,digitalClockPaint);
			//Adding Date Information to the Clock
			if (!mActive && getContrastMode()) {
				digitalClockPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
				SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
				timestr = timestrFormat1.format(time.getTime()).toUpperCase();
				digitalClockPaint.setTextSize(21);
				clockCanvas.drawText(timestr, 310, 92, digitalClockPaint);
			}
			digitalClockPaint.setTextSize(38);
			digitalClockPaint.setTypeface(JosefinSansBoldttf);
			String temperature=getCurrentTemperatureWithUnit();
			// As on round screens, the temperature drops 24px, from 104 to 128, when the date line
			// at 92 is drawn.
			if (!mActive && getContrastMode())
				clockCanvas.drawText(temperature,310,128,digitalClockPaint);
			else
				clockCanvas.drawText(temperature,310,104,digitalClockPaint);
		}
		//Draw clock
		if (mImageView != null)
			mImageView.setImageBitmap(clockBitmap);
	}

	/**
	 * Reads a font file from the app's assets folder by its file name.
	 */
	private Typeface loadTypeface(String typefaceName) {
		return Typeface.createFromAsset(getAssets(), typefaceName);
	}
}
