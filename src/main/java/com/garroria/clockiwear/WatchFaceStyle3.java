/*
 * Draws an analog watch face with a weekday ring and a battery gauge into one reused 320x320
 * offscreen bitmap, then hands that bitmap to the inherited image view. onCreate decodes the
 * images, builds the paints and path, and then calls onSettingsChanged so the colour filters and
 * fill colours exist before the first onTimeChanged frame. Each frame picks normal or sleep
 * filters, fills the background and draws the ring text, dial, gauge labels, battery pointer and
 * hands in that order, so later layers cover earlier ones.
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

/**
 *
 * Clockidroid for Android Wear: WatchFaceStyle3
 * This is a specific frame work for 'WatchFace Style 3'
 *
 */
public class WatchFaceStyle3 extends ClockiActivity {

    private Bitmap bkgBitmap;
    private Bitmap hourBitmap;
    private Bitmap minuteBitmap;
    private Bitmap secondBitmap;
    private Bitmap smallBitmap;

    private ColorMatrixColorFilter cfBackground;
    private ColorMatrixColorFilter cfBackgroundSleep;
    private ColorMatrixColorFilter cfClock;
    private ColorMatrixColorFilter cfClockSleep;

    private Matrix matrix = new Matrix();

    private Paint mPaintClock;
    private Paint mPaintBackground;
    private Paint digitalClockPaint;

    private Bitmap clockBitmap;
    private Canvas clockCanvas;

    private Path path;

    private int textColor;
    private int bkgColor;

    private final int WIDTH = 320;
    private final int HEIGHT = 320;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they already hold these values while the
        // base class's onCreate runs.
        needSecondsForThisFace  = true; // This style has a seconds hand
        needWeatherForThisFace  = false;

        super.onCreate(savedInstanceState);

        BitmapFactory.Options bo = new BitmapFactory.Options();
        // ARGB_4444 keeps an alpha channel at half the memory of ARGB_8888; BitmapFactory treats
        // it as a preference only.
        bo.inPreferredConfig = Bitmap.Config.ARGB_4444;
        bo.inDither = true;

        bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_style3, bo);
        hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ha_style3, bo);
        minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ma_style3, bo);
        secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sa_style3, bo);
        smallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ba_style3, bo);

        // Every frame is painted into this one buffer; the drawing coordinates below, such as the
        // ring centre at 160,160, assume this 320x320 size.
        clockBitmap  = Bitmap.createBitmap (WIDTH, HEIGHT, Bitmap.Config.ARGB_4444);
        clockCanvas = new Canvas(clockBitmap);

        mPaintBackground = new Paint();
        mPaintBackground.setColor(Color.WHITE);
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setTextAlign(Paint.Align.CENTER);
        mPaintBackground.setFilterBitmap(true);

        mPaintClock = new Paint();
        mPaintClock.setColor(Color.WHITE);
        mPaintClock.setAntiAlias(true);
        mPaintClock.setTextAlign(Paint.Align.LEFT);
        mPaintClock.setFilterBitmap(true);

        digitalClockPaint = new Paint();
        digitalClockPaint.setAntiAlias(true);
        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        digitalClockPaint.setFakeBoldText(true);
        digitalClockPaint.setTypeface(Typeface.MONOSPACE);
        digitalClockPaint.setTextSize(16);

        path = new Path();

        // This callback will load color schemes
        onSettingsChanged();
    }

    /**
     * Rebuilds the active filters (contrast 0.0) and sleep filters (contrast 0.8) for both layers,
     * plus the flat colours used for the background fill and ring text.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();

        if(getUseBackgroundColor()) {
            cfBackground = GraphicUtils.setContrastAndColor(0.0f, getBackgroundColor(), getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0.8f, getBackgroundColor(), getInvertBackgroundColor());
            // With inversion on, the fill is black whatever colour was picked; otherwise it is the
            // chosen background colour.
            bkgColor = getInvertBackgroundColor() ? Color.BLACK : getBackgroundColor();
        } else {
            cfBackground = GraphicUtils.setContrast(0.0f, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrast(0.8f, getInvertBackgroundColor());
            bkgColor = getInvertBackgroundColor() ? Color.BLACK : Color.WHITE;
        }

        if(getUseClockColor()) {
            cfClock = GraphicUtils.setContrastAndColor(0.0f, getClockColor(), getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrastAndColor(0.8f, getClockColor(), getInvertClockColor());
            textColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
        } else {
            cfClock = GraphicUtils.setContrast(0.0f, getInvertClockColor());
            cfClockSleep = GraphicUtils.setContrast(0.8f, getInvertClockColor());
            // With no custom clock colour the ring text stays black; it still passes through the
            // clock filter when drawn.
            textColor = Color.BLACK;
        }
    }

    @Override
    public void onTimeChanged(Calendar time) {
        // HOUR_OF_DAY runs 0 to 23; the hour-hand angle below still works, because 15/12*360 = 450
        // degrees lands where 90 degrees does.
        float hour = time.get(Calendar.HOUR_OF_DAY);
        float minute = time.get(Calendar.MINUTE);
        float second = time.get(Calendar.SECOND);

        // The dimmer sleep filters apply only while the face is inactive and contrast mode is on;
        // any other combination uses the normal filters.
        if(!mActive && getContrastMode()) {
            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfClockSleep);
        } else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
        }

        // Wipes the previous frame, since the buffer is reused.
        clockCanvas.drawColor(bkgColor);

        path.reset();
        path.addCircle(160, 160, 118, Path.Direction.CW);

        digitalClockPaint.setColor(textColor);
        // The neighbouring weekdays come from the system clock shifted by 86,400,000 ms (one day)
        // each way, not from the time argument.
        Date d_prev = new Date(System.currentTimeMillis()-86400000L);
        Date d_next = new Date(System.currentTimeMillis()+86400000L);
        SimpleDateFormat timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        String timestr = timestrFormat.format(time.getTime()).toUpperCase(Locale.getDefault());
        String timestr_prev = timestrFormat.format(d_prev).toUpperCase(Locale.getDefault());
        String timestr_next = timestrFormat.format(d_next).toUpperCase(Locale.getDefault());
        // The ring's circumference is 2*pi*118, about 741 px, so an offset of 310 starts the text
        // about 150 degrees along the circle. The dial image drawn next sits on top of this text.
        clockCanvas.drawTextOnPath( timestr_prev + "\u00b7" + timestr + "\u00b7" + timestr_next, path, 310, 0, digitalClockPaint);
        clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

        path.reset();
        // Gauge labels follow a smaller circle of radius 68, about 427 px around, on which b =
        // 36.3 px is roughly 31 degrees.
        path.addCircle(109, 189, 68, Path.Direction.CW);

        mPaintBackground.setTextSize(16);
        mPaintBackground.setColor(Color.WHITE);

        // Labels are centred 2b, about 73 px or 61 degrees, apart along the path, from "100%" at
        // 3b down to "0" at -5b.
        float b = 36.3f;
        clockCanvas.drawTextOnPath("100%", path, b*3, 0, mPaintBackground);
        clockCanvas.drawTextOnPath("75", path, b, 0, mPaintBackground);
        clockCanvas.drawTextOnPath("50", path, -b, 0, mPaintBackground);
        clockCanvas.drawTextOnPath("25", path, -b*3.0f, 0, mPaintBackground);
        clockCanvas.drawTextOnPath("0", path, -b*5.0f, 0, mPaintBackground);

        matrix.reset();
        // Pointer angle is 135 + 225 * percent / 100: 0% gives 135 degrees, 50% gives 247.5 and
        // 100% gives 360. The pointer turns about its own centre and is then moved to 45,122.
        matrix.postRotate(135 + (225 * (mBatteryPct/100.0f)), smallBitmap.getWidth()/2, smallBitmap.getHeight()/2);
        matrix.postTranslate(45, 122);
        clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);

        matrix.reset();
        // The hands are drawn at the canvas origin without translation, each turning about its own
        // bitmap centre; at minute 15 this gives 90 degrees.
        matrix.postRotate(360*(minute/60), minuteBitmap.getWidth()/2, minuteBitmap.getHeight()/2);
        clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

        matrix.reset();
        // Adds 30 degrees per full hour of minutes: at 15:30, 450 + 15 = 465, which matches 105
        // degrees.
        matrix.postRotate((360*(hour/12))+(30*(minute/60)), hourBitmap.getWidth()/2, hourBitmap.getHeight()/2);
        clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

        // The hour hand is drawn after the minute hand and so covers it; the second hand goes on
        // top of both when it is shown.
        if (getShowSeconds()) {
            matrix.reset();
            matrix.postRotate(360*(second/60), secondBitmap.getWidth()/2, secondBitmap.getHeight()/2);
            clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
        }

        // We finally draw on the screen
        if(mImageView != null)
            mImageView.setImageBitmap(clockBitmap);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Builds a font from a file in the app's assets; Typeface.createFromAsset throws if the asset
     * cannot be found.
     */
    private Typeface loadTypeface(String typefaceName) {
        return Typeface.createFromAsset(getAssets(), typefaceName);
    }
}
