/*
 * Draws a digital face with weather into a 320×320 RGB_565 off-screen bitmap and hands it to
 * mImageView on each onTimeChanged call. onCreate builds the frame, the paints and two asset
 * typefaces, then calls onSettingsChanged to turn the colour settings into a background fill and
 * two pairs of colour filters. onTimeChanged picks the normal or sleep filters, clears the frame,
 * and draws the time, the date and a centred temperature-and-icon row. On a round display it then
 * shrinks the whole frame inside a black border.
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
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WatchFaceStyle8 extends ClockiActivity {

    private Bitmap clockBitmap;
    private Canvas clockCanvas;

    private Paint mPaintClock;
    private Paint mPaintBackground;
    private Paint digitalClockPaint;
    private ColorMatrixColorFilter cfClock;
    private ColorMatrixColorFilter cfClockSleep;
    private ColorMatrixColorFilter cfBackground;
    private ColorMatrixColorFilter cfBackgroundSleep;

    private Typeface ubuntuBttf;
    private Typeface ubuntuLttf;
    private int bkgColor;
    private int clockColor;

    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needSecondsForThisFace = false;
        needWeatherForThisFace = true;

        super.onCreate(savedInstanceState);
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        clockCanvas = new Canvas(clockBitmap);
        this.mPaintBackground = new Paint();
        this.mPaintBackground.setColor(Color.WHITE);
        this.mPaintBackground.setAntiAlias(true);
        this.mPaintBackground.setTextAlign(Paint.Align.LEFT);
        this.mPaintBackground.setFilterBitmap(true);

        this.mPaintClock = new Paint();
        this.mPaintClock.setColor(Color.WHITE);
        this.mPaintClock.setAntiAlias(true);
        this.mPaintClock.setTextAlign(Paint.Align.LEFT);
        this.mPaintClock.setFilterBitmap(true);

        digitalClockPaint = new Paint();
        digitalClockPaint.setAntiAlias(true);
        digitalClockPaint.setFilterBitmap(true);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);

        // The typefaces are loaded once here and reused every frame.
        ubuntuLttf = loadTypeface("ubuntu-l.ttf");
        ubuntuBttf = loadTypeface("ubuntu-b.ttf");

        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        if (getUseBackgroundColor()) {
            cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8F, getBackgroundColor(), getInvertBackgroundColor());
            // With a chosen colour, the fill is that colour inverted or plain. Without one, it is
            // white when inverted and black otherwise.
            bkgColor = getInvertBackgroundColor() ? GraphicUtils.invertColor(getBackgroundColor()) : getBackgroundColor();
        } else {
            cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrast(0.8F, getInvertBackgroundColor());
            bkgColor = getInvertBackgroundColor() ? Color.WHITE : Color.BLACK;
        }
        if (getUseClockColor()) {
            cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrastAndColor(0.8F, getClockColor(), getInvertClockColor());
            // The text colour is white in both branches, so the chosen clock colour reaches the
            // text only through cfClock or cfClockSleep.
            clockColor = Color.WHITE;
        } else {
            cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrast(0.8F, getInvertClockColor());
            clockColor = Color.WHITE;
        }
    }

    @Override
    public void onTimeChanged(Calendar time) {
        float hour = time.get(Calendar.HOUR_OF_DAY);

        // When mActive is false and contrast mode is on, the sleep filters are used; otherwise the
        // normal ones are set again.
        if (!mActive && getContrastMode()) {
            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfClockSleep);
        } else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
        }

        clockCanvas.drawColor(bkgColor);
        // time
        digitalClockPaint.setColor(clockColor);
        digitalClockPaint.setTextSize(125.0F);
        digitalClockPaint.setTypeface(ubuntuLttf);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        SimpleDateFormat timestrFormat;
        // The format follows the system 12/24-hour setting, so 15:05 shows as "15:05" or "03:05",
        // with no AM/PM marker.
        if(is24HourModeEnabled())
            timestrFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else
            timestrFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
        String timestr = timestrFormat.format(time.getTime());
        // The one shared paint is reset in size, typeface and alignment before each block. The
        // time is centred on x = 160 with its baseline at y = 137.
        clockCanvas.drawText(timestr, WIDTH/2, HEIGHT/2-23, digitalClockPaint);

        // date
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        // The weekday, day and month follow the default locale and are drawn at 34 px on baseline
        // y = 184.
        SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
        timestr = timestrFormat1.format(time.getTime());
        digitalClockPaint.setTextSize(34.0F);
        clockCanvas.drawText(timestr, WIDTH/2, HEIGHT/2+24, digitalClockPaint);

        // weather
        digitalClockPaint.setTextAlign(Paint.Align.LEFT);
        digitalClockPaint.setTypeface(ubuntuBttf);
        digitalClockPaint.setTextSize(80.0F);
        int spaceWidth = 0;
        int iconWidth = 86;
        int tempLineWidth;
        String temperature = getCurrentTemperature() + "°";
        // The row width is the measured temperature text plus the 86-px icon, and half the
        // remaining width becomes the padding on each side. For example, 100 px of text gives a
        // row of 186 and padding of 67, so the text starts at x = 67 and the icon fills x 167–253.
        tempLineWidth = (int)digitalClockPaint.measureText(temperature)
                + iconWidth + spaceWidth;
        int padding = (WIDTH - tempLineWidth)/2;
        clockCanvas.drawText(temperature, padding, HEIGHT/2+114, digitalClockPaint);
        // The icon drawable is found by the name "w" followed by mWeatherIcon. It is decoded every
        // frame, drawn into an 86×86 box spanning y 204–290, then recycled.
        Integer resid = getResources().getIdentifier("w" + mWeatherIcon, "drawable", getPackageName());
        Bitmap weatherBitmap = BitmapFactory.decodeResource(getResources(), resid);
        clockCanvas.drawBitmap(weatherBitmap,
                new Rect(0,0,weatherBitmap.getWidth(),weatherBitmap.getHeight()),
                new Rect(WIDTH-padding-iconWidth, HEIGHT/2+44, WIDTH-padding, HEIGHT/2+130),
                digitalClockPaint);
        weatherBitmap.recycle();
        if (isRoundDisplay) {
            // A copy is needed because the frame is cleared to black before being drawn back into
            // itself. It is scaled from 320 to 268 px (about 0.84) into (26, 32)–(294, 300), then
            // recycled.
            Bitmap bBitmap = Bitmap.createBitmap(clockBitmap);
            clockCanvas.drawColor(Color.BLACK);
            clockCanvas.drawBitmap(bBitmap,
                    new Rect(0, 0, WIDTH, HEIGHT),
                    new Rect(26, 32, 294, 300),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            bBitmap.recycle();
        }
        // The frame is shown only when mImageView exists.
        if (mImageView != null) {
            mImageView.setImageBitmap(clockBitmap);
        }
    }

    private Typeface loadTypeface(String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
