/*
 * Draws a face that combines digital readouts with analog hands into one reused 320x320 RGB_565
 * bitmap, which each onTimeChanged call then passes to the inherited image view. onCreate decodes
 * the images, loads two asset fonts and calls onSettingsChanged, so filters and the text colour
 * are ready before any frame. A frame layers the background image, then the time, optional
 * seconds, date, battery percentage, AM/PM or 24h tag and weekday, then the hour, minute and
 * optional second hands. A single digitalClockPaint is reconfigured between text runs, so its
 * size, typeface and alignment at any point depend on the steps before it.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 *
 * Clockidroid for Android Wear: WatchFaceStyle4
 * This is a specific frame work for 'WatchFace Style 4'
 *
 */
public class WatchFaceStyle4 extends ClockiActivity {

    private Bitmap bkgBitmap;
    private Bitmap hourBitmap;
    private Bitmap minuteBitmap;
    private Bitmap secondBitmap;

    private ColorMatrixColorFilter cfBackground;
    private ColorMatrixColorFilter cfBackgroundSleep;
    private ColorMatrixColorFilter cfClock;
    private ColorMatrixColorFilter cfClockSleep;

    private Matrix matrix = new Matrix();

    private Paint mPaintClock;
    private Paint mPaintBackground;
    private Paint digitalClockPaint;

    /**
     * Loaded once in onCreate and reused on every frame.
     */
    Typeface liquidcrttf;
    Typeface dscrystalttf;

    private Bitmap clockBitmap;
    private Canvas clockCanvas;

    private int clockColor;

    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needWeatherForThisFace  = false;
        needSecondsForThisFace = true; // This style has a seconds hand

        super.onCreate(savedInstanceState);

        BitmapFactory.Options bo = new BitmapFactory.Options();
        // RGB_565 uses 16 bits per pixel, half the memory of ARGB_8888, with no alpha channel.
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;

        bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_style4, bo);
        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ha_style4, bo);
        minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ma_style4, bo);
        secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sa_style4, bo);

        clockBitmap  = Bitmap.createBitmap (WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        clockCanvas = new Canvas(clockBitmap);

        mPaintBackground = new Paint();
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
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);

        liquidcrttf = loadTypeface("liquidcr.ttf");
        dscrystalttf = loadTypeface("dscrystal.ttf");

        // This callback will load color schemes
        onSettingsChanged();
    }

    /**
     * Background colour reaches the image only through the filters; only the text colour is kept
     * as a flat value.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();

        if(getUseBackgroundColor()) {
            cfBackground = GraphicUtils.setContrastAndColor(0.0f, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8f, getBackgroundColor(), getInvertBackgroundColor());
        } else {
            cfBackground = GraphicUtils.setContrast(0.0f, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrast(0.8f, getInvertBackgroundColor());
        }

        if(getUseClockColor()) {
            cfClock = GraphicUtils.setContrastAndColor(0.0f, getClockColor(), getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrastAndColor(0.8f, getClockColor(), getInvertClockColor());
            clockColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
        } else {
            cfClock = GraphicUtils.setContrast(0.0f, getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrast(0.8f, getInvertClockColor());
            // Fixed ARGB colour for the digital text when no custom clock colour is chosen.
            clockColor = 0xff999e9a;
        }
    }

    @Override
    public void onTimeChanged(Calendar time) {
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

        // Sleep filters apply only when inactive and contrast mode is on.
        if(!mActive && getContrastMode()) {
            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfClockSleep);
        } else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
        }

        // There is no separate clear step: the background image drawn at the origin replaces the
        // previous frame wherever it covers the buffer.
        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

        String timestr;

        SimpleDateFormat timestrFormat;
        // At 15:05 "H:mm" gives "15:05" and "h:mm" gives "3:05"; both hours are unpadded, so the
        // string length varies.
        if(is24HourModeEnabled()) {
            timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        } else {
            timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        }
        timestr = timestrFormat.format(time.getTime());

        digitalClockPaint.setColor(clockColor);
        digitalClockPaint.setTextSize(68-6);
        digitalClockPaint.setTypeface(liquidcrttf);
        digitalClockPaint.setAntiAlias(true);
        // Right alignment keeps the time's right edge fixed at x = 219 whatever the digit count.
        // Alignment and typeface are set again here each frame because later steps change them.
        digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
        clockCanvas.drawText(timestr, 219, 229, digitalClockPaint);

        if (getShowSeconds()) {
            // "ss" is always two digits; the size and alignment set for the time still apply.
            SimpleDateFormat timestrFormat1 = new SimpleDateFormat("ss", Locale.getDefault());
            timestr = timestrFormat1.format(time.getTime());
            digitalClockPaint.setTextSize(42-6);
            clockCanvas.drawText(timestr, 262, 210, digitalClockPaint);
        }

        // "MM-d" pads the month but not the day, so July 3 becomes "07-3".
        SimpleDateFormat timestrFormat1 = new SimpleDateFormat("MM-d", Locale.getDefault());
        timestr = timestrFormat1.format(time.getTime());
        digitalClockPaint.setTextSize(44-6);
        clockCanvas.drawText(timestr, 228, 95, digitalClockPaint);

        // Left alignment set here also applies to the AM/PM tag drawn next.
        digitalClockPaint.setTextAlign(Paint.Align.LEFT);
        digitalClockPaint.setTextSize(35-6);
        clockCanvas.drawText(mBatteryPct+"%", 202, 140, digitalClockPaint);

        // Typeface.create with a family name falls back to a system font if no family of that name
        // exists.
        digitalClockPaint.setTypeface(Typeface.create("Arial",Typeface.BOLD));
        digitalClockPaint.setTextSize(21-6);

        if(is24HourModeEnabled()) {
            timestr = "24h";
        } else {
            // Uses the 0-23 hour, so 12:00 onward is PM and midnight (0) is AM.
            if(hour >= 12)
                timestr = "PM";
            else
                timestr = "AM";
        }

        clockCanvas.drawText(timestr, 45, 194, digitalClockPaint);

        digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
        digitalClockPaint.setTypeface(dscrystalttf);
        SimpleDateFormat timestrFormat2 = new SimpleDateFormat("EEE", Locale.getDefault());
        // The weekday abbreviation is locale-dependent and, unlike the time, is not uppercased.
        timestr = timestrFormat2.format(time.getTime());
        digitalClockPaint.setTextSize(48-6);
        clockCanvas.drawText(timestr, 126, 141, digitalClockPaint);

        matrix.reset();
        // Same hour angle as the analog hands elsewhere: 15:30 gives 450 + 15 = 465, the 105
        // degree position.
        matrix.postRotate(((hour/12)*360)+(30*(minute/60)), hourBitmap.getWidth()/2, hourBitmap.getHeight()/2);
        clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

        // The minute hand is drawn after the hour hand and so lies over it; the second hand, when
        // shown, lies over both.
        matrix.reset();
        matrix.postRotate((minute/60)*360, minuteBitmap.getWidth()/2, minuteBitmap.getHeight()/2);
        clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

        if (getShowSeconds()) {
            matrix.reset();
            matrix.postRotate((second/60)*360, secondBitmap.getWidth()/2, secondBitmap.getHeight()/2);
            clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
        }

        // Without a view the frame stays only in clockBitmap.
        if(mImageView != null)
            mImageView.setImageBitmap(clockBitmap);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Called by onCreate for the two bundled fonts; Typeface.createFromAsset throws if the named
     * asset is missing.
     */
    private Typeface loadTypeface(String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
