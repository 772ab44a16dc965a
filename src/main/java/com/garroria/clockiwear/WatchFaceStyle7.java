/*
 * Draws an analog face into a 320×320 RGB_565 off-screen bitmap on every onTimeChanged call and
 * hands the finished bitmap to mImageView. onCreate decodes the dial, hand, gauge and bolt images
 * once, builds the paints, and then calls onSettingsChanged. onSettingsChanged turns the colour
 * settings into a fill colour, a text colour and two pairs of colour filters, one normal and one
 * for sleep. onTimeChanged picks one filter of each pair and clears the frame. It then paints the
 * day-number and weekday rings, the dial, a battery gauge, an AM/PM gauge and the hands, in that
 * order, so later layers cover earlier ones.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WatchFaceStyle7 extends ClockiActivity {

    private Bitmap hourBitmap;
    private Bitmap minuteBitmap;
    private Bitmap secondBitmap;
    private Bitmap smallBitmap;
    private Bitmap bkgBitmap;
    private Bitmap boltBitmap;
    private Bitmap clockBitmap;
    private Canvas clockCanvas;

    private Paint mPaintClock;
    private Paint mPaintBackground;
    private Paint digitalClockPaint;
    private ColorMatrixColorFilter cfClock;
    private ColorMatrixColorFilter cfClockSleep;
    private ColorMatrixColorFilter cfBackground;
    private ColorMatrixColorFilter cfBackgroundSleep;

    private Path path;
    private Matrix matrix = new Matrix();
    private int bkgColor;
    private int clockColor;

    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so anything the base class does with them
        // during creation sees this face's values.
        needSecondsForThisFace = true;
        needWeatherForThisFace = false;

        super.onCreate(savedInstanceState);
        BitmapFactory.Options bo = new BitmapFactory.Options();
        // RGB_565 stores no alpha channel, and dithering softens the banding of its 16-bit colour.
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither = true;
        bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_style7, bo);
        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ha2_style7, bo);
        minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ma2_style7, bo);
        secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sa_style7, bo);
        boltBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bolt_style7, bo);
        smallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ba_style7, bo);
        // clockBitmap is the one reusable frame, and every onTimeChanged repaints it from scratch
        // through clockCanvas.
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        clockCanvas = new Canvas(clockBitmap);
        this.mPaintBackground = new Paint();
        this.mPaintBackground.setColor(Color.WHITE);
        this.mPaintBackground.setAntiAlias(true);
        this.mPaintBackground.setTextAlign(Paint.Align.CENTER);
        this.mPaintBackground.setFilterBitmap(true);

        this.mPaintClock = new Paint();
        this.mPaintClock.setColor(Color.WHITE);
        this.mPaintClock.setAntiAlias(true);
        this.mPaintClock.setTextAlign(Paint.Align.LEFT);
        this.mPaintClock.setFilterBitmap(true);

        digitalClockPaint = new Paint();
        digitalClockPaint.setAntiAlias(true);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        digitalClockPaint.setFakeBoldText(true);
        digitalClockPaint.setTypeface(Typeface.MONOSPACE );
        path = new Path();

        // Called last because onTimeChanged reads the filters and colours it sets.
        onSettingsChanged();
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        // Contrast 0 gives the awake filters and 0.8F the sleep ones. With a chosen colour, the
        // fill is black when inverted and that colour otherwise; without one, it is black when
        // inverted and white otherwise.
        if (getUseBackgroundColor()) {
            cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8F, getBackgroundColor(), getInvertBackgroundColor());
            bkgColor = getInvertBackgroundColor() ? Color.BLACK : getBackgroundColor();
        } else {
            cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrast(0.8F, getInvertBackgroundColor());
            bkgColor = getInvertBackgroundColor() ? Color.BLACK : Color.WHITE;
        }
        if (getUseClockColor()) {
            cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrastAndColor(0.8F, getClockColor(), getInvertClockColor());
            // clockColor only colours the date and weekday text, and that text also passes through
            // cfClock. The hand and gauge images get their colour from the filter alone.
            clockColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
        } else {
            cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrast(0.8F, getInvertClockColor());
            clockColor = Color.BLACK;
        }
    }

    @Override
    public void onTimeChanged(Calendar time) {
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

        // When mActive is false and contrast mode is on, all three paints take the sleep filters;
        // otherwise the normal ones are set again, so a sleep filter never carries into an awake
        // frame.
        if (!mActive && getContrastMode()) {
            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfClockSleep);
        } else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
        }

        digitalClockPaint.setColor(clockColor);

        digitalClockPaint.setTextSize(18.0F);
        // The whole frame is filled first because nothing else erases the previous frame's hands.
        clockCanvas.drawColor(bkgColor);

        // date
        path.reset();
        // The circle has radius 112 around the centre, a length of about 704. The day numbers run
        // clockwise along it, offset 177 from the path's start.
        path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CW);
        // 24 hours is 86,400,000 ms, which still fits in an int. Yesterday and tomorrow come from
        // the system clock, not from time.
        Date d_prev = new Date(System.currentTimeMillis() - 1000*60*60*24);
        Date d_next = new Date(System.currentTimeMillis() + 1000*60*60*24);
        SimpleDateFormat timestrFormat = new SimpleDateFormat("dd", Locale.getDefault());
        String timestr = timestrFormat.format(time.getTime());
        String timestr_prev = timestrFormat.format(d_prev);
        String timestr_next = timestrFormat.format(d_next);
        // Gives a string such as "14·15·16" with today in the middle, because "dd" pads the day to
        // two digits.
        clockCanvas.drawTextOnPath(timestr_prev+"·"+timestr+"·"+timestr_next, path, WIDTH/2+17, 0, digitalClockPaint);

        // dow
        path.reset();
        // A counter-clockwise copy of the same circle makes the weekday names run the other way
        // round the ring, and vOffset 13 moves them 13 units off the path.
        path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CCW);
        digitalClockPaint.setTextSize(17.0F);
        SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE", Locale.getDefault());
        timestr = timestrFormat1.format(time.getTime()).toUpperCase(Locale.getDefault());
        timestr_prev = timestrFormat1.format(d_prev).toUpperCase(Locale.getDefault());
        timestr_next = timestrFormat1.format(d_next).toUpperCase(Locale.getDefault());
        clockCanvas.drawTextOnPath(timestr_prev+"·"+timestr+"·"+timestr_next, path, WIDTH/2+17, 13, digitalClockPaint);

        // circle bkg
        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

        // battery
        matrix.reset();
        // The gauge turns with the battery level (0 % → 180°, 50 % → 270°, 100 % → 360°). It
        // pivots on the image centre before being moved to (54, 119).
        matrix.postRotate(180f + 180f * (mBatteryPct / 100f), smallBitmap.getWidth()/2, smallBitmap.getHeight()/2);
        matrix.postTranslate(WIDTH/2-106, HEIGHT/2-41);
        clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock );

        clockCanvas.drawBitmap(boltBitmap, WIDTH/2-79, HEIGHT/2-15, mPaintBackground);

        // am/pm indicator
        matrix.reset();
        // The same gauge image is turned 45° for AM or 135° for PM, then moved to (182, 119), and
        // its bolt goes at (211, 145).
        if(time.get(Calendar.AM_PM) == Calendar.AM)
            matrix.postRotate(45f, smallBitmap.getWidth()/2, smallBitmap.getHeight()/2);
        else
            matrix.postRotate(135f, smallBitmap.getWidth()/2, smallBitmap.getHeight()/2);
        matrix.postTranslate(WIDTH/2+22, HEIGHT/2-41);
        clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock );

        clockCanvas.drawBitmap(boltBitmap, WIDTH/2+51, HEIGHT/2-15, mPaintBackground);

        // minute hand
        matrix.reset();
        // No translation follows, so each hand image is drawn from the canvas origin and spins
        // about its own centre; for example, 30 minutes gives 180°.
        matrix.postRotate(360f * (minute/60f), minuteBitmap.getWidth()/2, minuteBitmap.getHeight()/2);
        clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock );

        // hour hand
        matrix.reset();
        // Each hour adds 30°, plus up to 30° spread across the minutes. For example, 15:30 gives
        // 450 + 15 = 465°, which draws the same as 105°.
        matrix.postRotate(360f * (hour/12f) + 30f * (minute/60f), hourBitmap.getWidth()/2, hourBitmap.getHeight()/2);
        clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock );

        if(getShowSeconds()) {
            // second hand
            matrix.reset();
            // For example, 45 seconds gives 270°.
            matrix.postRotate(360f * (second/60f), secondBitmap.getWidth()/2, secondBitmap.getHeight()/2);
            clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock );
        }

        // The frame is shown only when mImageView exists; otherwise it stays in clockBitmap.
        if (mImageView != null) mImageView.setImageBitmap(clockBitmap);
    }

    @Override
    public void onAttachedToWindow() { super.onAttachedToWindow(); }

    private Typeface loadTypeface(String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
