/*
 * Renders a weather face into a 320x320 RGB_565 bitmap and hands the result to mImageView. Each
 * frame draws the current weather icon, puts a glass overlay on top of it, then writes the time
 * and temperature centred at x 160. onCreate sets this face's flags before super.onCreate,
 * prepares the bitmaps, canvas, paints and typefaces, then calls onSettingsChanged to build the
 * colour filters and decode the weather icon. onTimeChanged chooses the normal or ambient filters
 * and, when the face is inactive with contrast mode on, lifts all text by 150px on round screens
 * or 180px on square ones.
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

public class WatchFaceStyle15 extends ClockiActivity {

    /**
     * Kept as a field because onSettingsChanged reuses the same decode options whenever it reloads
     * the weather icon.
     */
    private BitmapFactory.Options bo;

    private Bitmap clockBitmap;
    /**
     * Starts as the x00d drawable and is replaced by onSettingsChanged, which runs at the end of
     * onCreate and on every settings change.
     */
    private Bitmap weatherBitmap;
    /**
     * Overlay drawn over the weather icon on every frame, at offsets that differ between round and
     * square screens.
     */
    private Bitmap glassBitmap;

    private Canvas clockCanvas;

    private ColorMatrixColorFilter cfBackground;
    /**
     * The Sleep filters are used while the face is inactive with contrast mode on; the plain ones
     * are used otherwise.
     */
    private ColorMatrixColorFilter cfBackgroundSleep;
    private ColorMatrixColorFilter cfClock;
    private ColorMatrixColorFilter cfClockSleep;

    private Paint mPaintClock;
    private Paint mPaintBackground;
    private Paint digitalClockPaint;

    private Typeface JosefinSansRegularttf,JosefinSansBoldttf;

    /**
     * Both branches of onSettingsChanged set this to white; the visible tint comes from the clock
     * colour filters.
     */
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
        // RGB_565 matches the clock bitmap and has no alpha channel; dithering softens the banding
        // from the reduced colour depth.
        bo.inPreferredConfig = Bitmap.Config.RGB_565;
        bo.inDither=true;

        //Initialize bitmaps
        clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT,Bitmap.Config.RGB_565);
        glassBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.glass_style15,bo);
        // Placeholder so that weatherBitmap is set before onSettingsChanged decodes the icon for
        // the current weather.
        weatherBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.x00d,bo);

        //Initialize canvas
        clockCanvas = new Canvas(clockBitmap);

        //Initialize paints and modify their settings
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

        // Loaded once from the assets; the regular face draws the time and the bold one draws the
        // temperature.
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
            // In ambient mode the background filter uses black as its colour whether or not a
            // custom background colour is set.
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0f, Color.BLACK, getInvertBackgroundColor());
        } else {
            cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
            cfBackgroundSleep = GraphicUtils.setContrastAndColor(0f, Color.BLACK, getInvertBackgroundColor());
        }
        if (getUseClockColor()) {
            //Color and invert options enabled
            cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
            // The clock's ambient filter is built exactly like the normal one, so the clock keeps
            // the user's colour when asleep.
            cfClockSleep= GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
            clockColor=Color.WHITE;
        } else {
            cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
            cfClockSleep=GraphicUtils.setContrast(0f,getInvertClockColor());
            clockColor=Color.WHITE;
        }
        //Load correct weather icon
        Integer resid=getResources().getIdentifier("x"+mWeatherIcon,"drawable",getPackageName());
        // The resource name is x followed by mWeatherIcon, the same naming as the x00d
        // placeholder.
        weatherBitmap=BitmapFactory.decodeResource(getResources(),resid,bo);
    }

    @Override
    public void onTimeChanged(Calendar time) {

        // Vertical offset added to every text baseline; it stays 0 unless the face is inactive
        // with contrast mode on.
        int y_inc=0;
        //Select color filters to use depending on ambient slot state and current state of contrast mode
        if (!mActive && getContrastMode()) {
            // On a round screen this moves the time baseline from 261 to 111 and the temperature
            // from 287 to 137; on a square screen 281 becomes 101 and 311 becomes 131.
            y_inc = isRoundDisplay ? -150: -180;

            mPaintBackground.setColorFilter(cfBackgroundSleep);
            mPaintClock.setColorFilter(cfClockSleep);
            digitalClockPaint.setColorFilter(cfClockSleep);

        } else {
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
        }
        SimpleDateFormat timestrFormat;
        // At 13:05 this gives 13:05 in 24-hour mode and 1:05 otherwise; the hour is not
        // zero-padded.
        if (is24HourModeEnabled())
            timestrFormat=new SimpleDateFormat("H:mm", Locale.getDefault());
        else
            timestrFormat=new SimpleDateFormat("h:mm", Locale.getDefault());
        String timestr=timestrFormat.format(time.getTime());
        digitalClockPaint.setColor(clockColor);
        // A 2px black shadow with no offset outlines the white text against the icon and glass.
        digitalClockPaint.setShadowLayer(2.0f,0.0f,0.0f,Color.BLACK);

        digitalClockPaint.setTextAlign(Paint.Align.CENTER);
        // The typeface goes back to the regular face on each call because the previous call left
        // the bold face on the paint.
        digitalClockPaint.setTypeface(JosefinSansRegularttf);
        if (isRoundDisplay) {
            // Round screens draw the icon 15px higher and the glass at the top edge; square
            // screens draw the icon at the top edge and the glass 13px lower.
            clockCanvas.drawBitmap(weatherBitmap, 0, -15, mPaintBackground);
            clockCanvas.drawBitmap(glassBitmap,0,0,mPaintBackground);
            digitalClockPaint.setTextSize(67);
            // x 160 is half the 320-pixel width, so the centred text sits in the middle of the
            // face.
            clockCanvas.drawText(timestr, 160, y_inc + 261, digitalClockPaint);

            digitalClockPaint.setTextSize(27);
            digitalClockPaint.setTypeface(JosefinSansBoldttf);
            String temperature=getCurrentTemperatureWithUnit();
            clockCanvas.drawText(temperature,160,y_inc + 287,digitalClockPaint);

        } else 	{
            clockCanvas.drawBitmap(weatherBitmap, 0, 0, mPaintBackground);
            clockCanvas.drawBitmap(glassBitmap,0,13,mPaintBackground);
            digitalClockPaint.setTextSize(70);
            clockCanvas.drawText(timestr, 160, y_inc + 281, digitalClockPaint);

            digitalClockPaint.setTextSize(28);
            digitalClockPaint.setTypeface(JosefinSansBoldttf);
            String temperature=getCurrentTemperatureWithUnit();
            // The temperature baseline sits 30px below the time on square screens, against 26px on
            // round ones.
            clockCanvas.drawText(temperature,160,y_inc + 311,digitalClockPaint);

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
