/*
 * Renders a digital-plus-analog watch face into one reused 320x320 offscreen bitmap and hands it
 * to the image view. onCreate decodes the background and hand images, prepares three paints and
 * two asset typefaces, then calls onSettingsChanged to build color filters. Each onTimeChanged
 * picks either the normal or the sleep filters, then paints the background, digital time, optional
 * seconds, AM/PM marker, battery, weekday, date, temperature and weather icon. It draws the
 * rotated hands last, so they sit on top. The drawing relies on the filter fields that
 * onSettingsChanged fills.
 */
package com.garroria.clockiwear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatchFaceStyle9 extends ClockiActivity {

    /**
     * Size of the offscreen bitmap; every drawing coordinate below is in this 320x320 space, so
     * x=160 is the horizontal center.
     */
    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    private Paint digitalClockPaint;
    private Canvas clockCanvas;

    /**
     * clockBitmap is the single render target redrawn every tick, while the other four are decoded
     * once and reused.
     */
    private Bitmap bkgBitmap, hourBitmap, minuteBitmap, secondBitmap, clockBitmap;

    /**
     * Shared by all hands; it is reset before each rotation so one hand's angle never carries into
     * the next.
     */
    private Matrix matrix = new Matrix();

    private Paint mPaintBackground, mPaintClock;

    private Typeface digircuttf, modern_led_board7ttf;
    /**
     * Each pair holds a normal and a sleep variant, both rebuilt in onSettingsChanged;
     * onTimeChanged only swaps which one each paint uses.
     */
    private ColorMatrixColorFilter cfBackground, cfBackgroundSleep, cfClock, cfClockSleep, cfDigitalClock, cfDigitalClockSleep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needWeatherForThisFace = true;
        needSecondsForThisFace = true;
        super.onCreate(savedInstanceState);

        // Shared by the four decodes: 16-bit pixels with no alpha channel, dithered to soften
        // banding from the reduced color depth.
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;

        bkgBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.c_style9, bo);

        hourBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ha_style9, bo);

        minuteBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ma_style9, bo);

        secondBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.sa_style9, bo);

        // The render target uses the same 16-bit format as the decoded images.
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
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
        digitalClockPaint.setFilterBitmap(true);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);

        digircuttf = loadTypeface("Digircu.ttf");
        modern_led_board7ttf = loadTypeface("modern_led_board-7.ttf");

        // Run once here so the filter fields are populated from the current settings.
        onSettingsChanged();
    }

    /**
     * Contrast 0 is used for the normal state; sleep raises it to 0.5 for the background and 1.5
     * for hands and digital text. Without a custom clock color the hands get only contrast and
     * inversion, while the digital text is still tinted with a fixed color constant.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();

        if (getUseBackgroundColor()) {
            cfBackground = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.5f, getBackgroundColor(), getInvertBackgroundColor());
        } else {
            cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrast(0.5f, getInvertBackgroundColor());
        }
        if (getUseClockColor()) {
            cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrastAndColor(1.5f, getClockColor(), getInvertClockColor());
            cfDigitalClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
            cfDigitalClockSleep = GraphicUtils.setContrastAndColor(1.5f, getClockColor(), getInvertClockColor());
        } else {
            cfClock = GraphicUtils.setContrast(0f,  getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrast(1.5f, getInvertClockColor());
            cfDigitalClock = GraphicUtils.setContrastAndColor(0f, 0xFFD3CDA3, getInvertClockColor());
            cfDigitalClockSleep = GraphicUtils.setContrastAndColor(1.5f, 0xFFD3CDA3, getInvertClockColor());
        }
    }

    @Override
    public void onTimeChanged(Calendar time) {
        // Kept as floats so the hand-angle divisions below give fractional results instead of
        // truncating.
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

        // The sleep filters apply only while inactive and with contrast mode on; in every other
        // case the normal filters are used.
        if (!mActive && getContrastMode()) {
            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfDigitalClockSleep);
        }
        else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfDigitalClock);
        }

        // Drawn first so every later layer lands on top of it in the reused bitmap.
        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

        SimpleDateFormat timestrFormat;

        // "H" versus "h" selects the clock form: at 13:05 the text is "13:05" in 24-hour mode and
        // "1:05" otherwise.
        if (is24HourModeEnabled()) {
            timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        }
        else {
            timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        }

        String timestr = timestrFormat.format(time.getTime());

        // All text shares this one paint, so each block below sets the size, typeface and
        // alignment it needs. Moving a block means carrying those settings with it.
        digitalClockPaint.setColor(Color.WHITE);
        digitalClockPaint.setTextSize(128);
        digitalClockPaint.setTypeface(digircuttf);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        clockCanvas.drawText(timestr, 160, 274, digitalClockPaint);

        if (getShowSeconds()) {
            timestrFormat = new SimpleDateFormat("ss", Locale.getDefault());
            timestr = timestrFormat.format(time.getTime());
            digitalClockPaint.setTextSize(76);
            clockCanvas.drawText(timestr, 247, 237, digitalClockPaint);
        }

        digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        digitalClockPaint.setTextSize(20);
        // Uses HOUR_OF_DAY, so hour 12 gives PM and hour 0 gives AM. In 24-hour mode the marker
        // shows "24h" instead.
        timestr = is24HourModeEnabled() ? "24h" : (hour >= 12) ? "PM" : "AM";
        clockCanvas.drawText(timestr, 58, 202, digitalClockPaint);

        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        digitalClockPaint.setTypeface(modern_led_board7ttf);
        digitalClockPaint.setTextSize(16);
        clockCanvas.drawText(mBatteryPct + "%", 172, 63, digitalClockPaint);

        timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        // The short weekday name follows the default locale and is uppercased for the LED font.
        timestr = timestrFormat.format(time.getTime()).toUpperCase();
        digitalClockPaint.setTextSize(16);
        clockCanvas.drawText(timestr, 204, 96, digitalClockPaint);

        // Month is zero-padded but the day is not, so March 7 prints as "03-7".
        timestrFormat = new SimpleDateFormat("MM-d", Locale.getDefault());
        timestr = timestrFormat.format(time.getTime());
        digitalClockPaint.setTextSize(16);
        clockCanvas.drawText(timestr, 224, 130, digitalClockPaint);

        String temperature = getCurrentTemperature() + "\u00b0";
        // Right alignment keeps the degree sign's edge at x=292 whether the temperature has one
        // digit or three.
        digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
        digitalClockPaint.setTextSize(22);
        clockCanvas.drawText(temperature, 292, 172, digitalClockPaint);

        Bitmap weatherBitmap = null;
        Rect srcRect = null;
        Rect dstRect = null;
        Integer resid;
        int paddingl = 42;
        int paddingt = 70;

        // weather icons are drawables named "w" + icon code
        resid = getResources().getIdentifier("w"+mWeatherIcon,"drawable",getPackageName());
        // The icon is decoded fresh on every tick and scaled into the fixed box from (42,70) to
        // (148,176), a 106x106 area. It is recycled right after drawing because nothing keeps it.
        weatherBitmap = BitmapFactory.decodeResource(getResources(),resid);
        srcRect = new Rect(0, 0, weatherBitmap.getWidth(), weatherBitmap.getHeight());
        dstRect = new Rect(paddingl, paddingt, 148, 176);

        clockCanvas.drawBitmap(weatherBitmap, srcRect, dstRect, digitalClockPaint);
        weatherBitmap.recycle();

        matrix.reset();
        // HOUR_OF_DAY over 12 yields turns beyond one after noon, plus 30 degrees per full hour of
        // minutes. At 15:30 that is 450+15 = 465 degrees, the same position as 105 degrees. The
        // image is placed at the origin and turned about its own center.
        matrix.postRotate(360f * (hour / 12f) + 30f * (minute / 60f), hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
        clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);
        matrix.reset();
        // Advances 6 degrees per whole minute; it does not move with the seconds.
        matrix.postRotate(360f * (minute / 60f), minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
        clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);
        if (getShowSeconds()) {
            matrix.reset();
            // Advances 6 degrees per second, so 45 seconds gives 270 degrees.
            matrix.postRotate(360f * (second / 60f), secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
            clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
        }

        // The frame is pushed only when an image view exists; otherwise the drawing stays in
        // clockBitmap.
        if (mImageView != null) {
            mImageView.setImageBitmap(clockBitmap);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Loads a font file from the app's assets. Typeface.createFromAsset throws if the file is not
     * there.
     */
    private Typeface loadTypeface (String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
