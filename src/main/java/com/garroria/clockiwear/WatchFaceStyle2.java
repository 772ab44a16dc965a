/*
 * Renders an analog face into a 320x320 RGB_565 bitmap and hands it to mImageView. onCreate turns
 * seconds on and weather off before super.onCreate, decodes the dial and three hand bitmaps, sets
 * up the paints, then calls onSettingsChanged to build the colour filters and the fill and text
 * colours. Each onTimeChanged call fills the canvas with the background colour, writes the day of
 * month and weekday, draws the dial bitmap, and rotates each hand with one shared Matrix. The
 * second hand is drawn only when getShowSeconds returns true.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatchFaceStyle2 extends ClockiActivity {

	//Watch face dimensions
	private final int WIDTH=320,HEIGHT=320;

	//Matrix
	private Matrix matrix=new Matrix();

	//Bitmaps
	private Bitmap clockBitmap,bkgBitmap;
	/**
	 * Hand images are drawn at the canvas origin and turned about their own centres, so each
	 * hand's pivot is the centre of its bitmap.
	 */
	private Bitmap hourBitmap,minuteBitmap,secondBitmap;

	//Canvas
	private Canvas clockCanvas;

	//Color filters
	private ColorMatrixColorFilter cfBackground;
	/**
	 * Here the Sleep filters differ from the normal ones by a contrast of 0.6 instead of 0; they
	 * are used while the face is inactive with contrast mode on.
	 */
	private ColorMatrixColorFilter cfBackgroundSleep;
	private ColorMatrixColorFilter cfClock;
	private ColorMatrixColorFilter cfClockSleep;

	//Paints and typefaces
	private Paint mPaintBackground;
	private Paint mPaintClock;
	private Paint digitalClockPaint;

	//Other
	private int bkgColor,textColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Do we need seconds and weather in this style
		needSecondsForThisFace=true;
		needWeatherForThisFace=false;

		// The two flags above are assigned before super.onCreate is called, so the inherited setup
		// runs with this face's values already in place.
		super.onCreate(savedInstanceState);

		//Set bitmap options
		BitmapFactory.Options bo=new BitmapFactory.Options();
		bo.inPreferredConfig = Bitmap.Config.RGB_565;
		bo.inDither=true;
		// inMutable asks the decoder for editable bitmaps, and RGB_565 stores them without an
		// alpha channel.
		bo.inMutable=true;

		//Initialize bitmaps
		bkgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.c_style2,bo);
		hourBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ha_style2,bo);
		minuteBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ma_style2,bo);
		secondBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sa_style2,bo);

		// Off-screen target for every frame; all drawing coordinates below assume its 320x320
		// size.
		clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT,Bitmap.Config.RGB_565);

		//Initialize canvas
		clockCanvas = new Canvas(clockBitmap);

		//Initialize paints and modify their settings
		mPaintBackground = new Paint();
		mPaintBackground.setColor(Color.WHITE);
		mPaintBackground.setAntiAlias(true);
		mPaintBackground.setTextAlign(Align.CENTER);
		mPaintBackground.setFilterBitmap(true);

		mPaintClock = new Paint();
		mPaintClock.setColor(Color.WHITE);
		mPaintClock.setAntiAlias(true);
		mPaintClock.setTextAlign(Align.LEFT);
		mPaintClock.setFilterBitmap(true);

		digitalClockPaint = new Paint();
		digitalClockPaint.setAntiAlias(true);
		digitalClockPaint.setTextAlign(Align.CENTER);
		// Fake bold thickens strokes with any typeface, so the date text comes out bold without a
		// bold font file.
		digitalClockPaint.setFakeBoldText(true);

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
			cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.6f, getBackgroundColor(),getInvertBackgroundColor());
			// With invert on, the fill is black whatever colour is chosen; otherwise it is the
			// chosen colour, or white when no custom colour is in use.
			bkgColor = getInvertBackgroundColor() ? Color.BLACK : getBackgroundColor();
		} else {
			cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
			cfBackgroundSleep = GraphicUtils.setContrast(0.6f, getInvertBackgroundColor());
			bkgColor = getInvertBackgroundColor() ? Color.BLACK : Color.WHITE;
		}
		if (getUseClockColor()) {
			//Color and invert options enabled
			cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
			cfClockSleep= GraphicUtils.setContrastAndColor(0.6f, getClockColor(), getInvertClockColor());
			// With invert on, the text uses the inverted clock colour; without a custom clock
			// colour, the text is black.
			textColor= getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();

		} else {
			cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
			cfClockSleep=GraphicUtils.setContrast(0.6f,getInvertClockColor());
			textColor=Color.BLACK;
		}
	}

	@Override
	public void onTimeChanged(Calendar time) {
		// Read as floats so the angle divisions below keep their fractions; HOUR_OF_DAY runs from
		// 0 to 23.
		float hour = time.get(Calendar.HOUR_OF_DAY);
		float minute = time.get(Calendar.MINUTE);
		float second = time.get(Calendar.SECOND);

		//Select color filters to use depending on ambient slot state and current state of contrast mode
		if (!mActive && getContrastMode()) {
			// Being inactive with contrast mode on selects the higher-contrast Sleep filters for
			// the dial, hands and text; any other state uses the normal filters.
			mPaintBackground.setColorFilter(cfBackgroundSleep);
			mPaintClock.setColorFilter(cfClockSleep);
			digitalClockPaint.setColorFilter(cfClockSleep);

		} else {
			mPaintBackground.setColorFilter(cfBackground);
			mPaintClock.setColorFilter(cfClock);
			digitalClockPaint.setColorFilter(cfClock);
		}

		//Draw background
		clockCanvas.drawColor(bkgColor);
		// The canvas was just filled with bkgColor, so each frame starts from the background
		// colour instead of the previous image; the date is written in textColor.
		digitalClockPaint.setColor(textColor);

		digitalClockPaint.setAntiAlias(true);
		digitalClockPaint.setTextAlign(Paint.Align.CENTER);
		digitalClockPaint.setTextSize(24);
		// Size, alignment and typeface are set again on every call before the date is written.
		digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

		SimpleDateFormat timestrFormat;
		String timestr;

		timestrFormat = new SimpleDateFormat("d", Locale.getDefault());
		timestr=timestrFormat.format(time.getTime());
		// The day of month is centred at x 284 and the weekday at x 236, both on baseline 169.
		clockCanvas.drawText(timestr,284,169,digitalClockPaint);

		timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		timestr=timestrFormat.format(time.getTime());
		// The weekday is upper-cased in the default locale, for example WED in English.
		clockCanvas.drawText(timestr.toUpperCase(Locale.getDefault()),236,169,digitalClockPaint);

		clockCanvas.drawBitmap(bkgBitmap,0,0,mPaintBackground);

		// The Matrix is shared, so it is reset before each hand; without this, each rotation would
		// be added to the previous one.
		matrix.reset();
		// The angle is hour/12*360 plus 30 degrees scaled by minute/60. At 15:30 that is 450 + 15
		// = 465, the same as 105 degrees, the half-past-three position, so 24-hour values wrap
		// round the dial.
		matrix.postRotate((hour/12) * 360 + 30 * (minute / 60), hourBitmap.getWidth()/2, hourBitmap.getHeight()/2);
		clockCanvas.drawBitmap(hourBitmap,matrix,mPaintClock);

		matrix.reset();
		// Six degrees per minute, so 45 minutes gives 270 degrees; seconds are not included, so
		// the minute hand moves once per minute.
		matrix.postRotate((minute/60) * 360, minuteBitmap.getWidth()/2, minuteBitmap.getHeight()/2);
		clockCanvas.drawBitmap(minuteBitmap,matrix,mPaintClock);

		// Six degrees per second, for example 30 seconds gives 180 degrees.
		if (getShowSeconds()) {
			matrix.reset();
			matrix.postRotate((second/60) * 360, secondBitmap.getWidth()/2, secondBitmap.getHeight()/2);
			clockCanvas.drawBitmap(secondBitmap,matrix,mPaintClock);
		}

		//Draw clock
		if (mImageView != null)
			mImageView.setImageBitmap(clockBitmap);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@SuppressWarnings("unused")
	private Typeface loadTypeface(String typefaceName) {
		return Typeface.createFromAsset(getAssets(), typefaceName);
	}
}
