/*
 * Draws an analog watch face with a day-name ring and a battery gauge, and takes its settings from
 * a paired phone. All drawing goes to a fixed 320x320 offscreen bitmap, which onDraw then scales
 * to the screen bounds. The Engine builds its bitmaps and paints once in initStyle. onDataChanged
 * receives "/CONFIG" items, writes them to default SharedPreferences and calls
 * onStyleSettingsChanged, which reads the preferences back into color filters, colors and the
 * WatchFaceStyle. A broadcast receiver, registered only while visible, tracks battery level and
 * time changes, and a Handler ticks once a second while visible and interactive.
 */
package com.garroria.clockiwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Watch face service; the only shown work it does itself is handing out the Engine that holds all
 * state and drawing.
 */
public class Style3Service extends CanvasWatchFaceService {

    private static final String TAG = "ClockiWear";

    /**
     * Update rate in milliseconds for interactive mode. We update once a second to advance the
     * second hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = DateUtils.SECOND_IN_MILLIS;

    /**
     * Called by the watch face framework; each call creates a fresh Engine with its own bitmaps,
     * receiver and Google API client.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds the whole face, including its state, timers and phone link, and also receives Wearable
     * data item changes once the client has connected.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        public final boolean LOG = false;

        /**
         * Minimum gap between two weather requests, 1 * 60 * 1000 = 60,000 ms, checked in
         * sendNeedUpdateWeather.
         */
        private final int WEATHER_RESEND_INTERVAL = 1 * 60 * 1000;
        /**
         * Set from the window insets each time they are applied.
         */
        public boolean isRoundDisplay = false;

        static final int MSG_UPDATE_TIME = 0;

        /**
         * Interactive-mode layers, all decoded in initStyle and drawn in draw; the hands are
         * rotated about their own centers.
         */
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;
        private Bitmap bkgBitmap;
        private Bitmap smallBitmap;
        /**
         * Ambient-mode layers drawn by drawAmbient; there is no ambient second-hand bitmap, so
         * ambient contrast mode never shows seconds.
         */
        private Bitmap hourAmbBitmap;
        private Bitmap minuteAmbBitmap;
        private Bitmap bkgAmbBitmap;
        private Bitmap smallAmbBitmap;
        /**
         * Drawn first in every ambient contrast frame, even with burn-in protection on, where it
         * is the only background layer.
         */
        private Bitmap bkgBurnBitmap;

        /**
         * Offscreen target for every frame; it stays 320x320 whatever the screen size, and onDraw
         * scales it into the real bounds.
         */
        private Bitmap clockBitmap;
        private Canvas clockCanvas;

        /**
         * Derived in onStyleSettingsChanged from the stored preferences; draw reads them on each
         * frame.
         */
        private int textColor, bkgColor;
        private Paint digitalClockPaint;
        private Paint ambientPaint;
        private Paint mPaintBackground;
        private Paint mPaintClock;
        /**
         * Shared by every hand drawing and reset before each use, so no rotation carries over from
         * one hand to the next.
         */
        private Matrix matrix = new Matrix();
        /**
         * Filters built from the color and invert preferences and reattached to the paints at the
         * start of every draw call.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;

        /**
         * Logical canvas size; every coordinate used when drawing, such as the center (160,160)
         * and the gauge center (109,189), is in this space.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        /**
         * While false, onConnected and onTimeTick skip sendNeedUpdateWeather entirely.
         */
        public boolean needWeatherForThisFace = false;
        /**
         * Weather values are replaced on every "/CONFIG" item; unlike the style settings, they
         * stay in memory only and are not written to preferences.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        /**
         * Default auto-update period of 1 * 60 * 60 * 1000 = 3,600,000 ms (one hour); a value of 0
         * turns auto requests off.
         */
        public Long mWeatherUpdateInterval = 1 * 60 * 60 * 1000L;
        /**
         * Time of the last weather request; it is written both on the main thread and from the
         * background task.
         */
        public Long mLastSendWeatherRequest = 0L;
        public Long mLastUpdateWeather = 0L;
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Battery level 0..100 from the receiver; it stays 0 until the first battery broadcast
         * arrives.
         */
        public int mBatteryPct;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        public boolean mLowBitAmbient = false;
        /**
         * With burn-in protection on, drawAmbient leaves out the ambient background and the gauge
         * labels.
         */
        public boolean mBurnInProtection = false;

        /**
         * Guards register/unregister, because unregistering a receiver that was never registered
         * throws IllegalArgumentException.
         */
        boolean mRegisteredReceiver = false;

        /**
         * Reused for both text circles, the day ring and the gauge scale, and reset before each
         * one.
         */
        private Path path;
        /* notify the time has changed */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Runs the same redraw path as the system's minute tick, including the
                        // weather check.
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aims the next tick at the next whole second; for example, timeMs =
                            // 12,345,678 is 678 ms into its second, so the delay is 1000 - 678 =
                            // 322 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            // The chain keeps rescheduling itself only while shouldTimerBeRunning
                            // holds; updateTimer restarts it.
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // A time or zone change rebuilds the colors and WatchFaceStyle from
                    // preferences; the next invalidate draws with the new time.
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

                    // The values are read as floats so the division is not integer division; for
                    // example, level 45 and scale 100 give 45, and if both extras are missing, -1
                    // / -1 gives 100.
                    float fLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float fScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int batteryPct = (int) (fLevel / fScale * 100);
                    // Only stores the level; the gauge moves on the next redraw, driven by the
                    // handler tick or the system's minute tick.
                    if (mBatteryPct != batteryPct) {
                        mBatteryPct = batteryPct;
                    }
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The client connects asynchronously; the data listener is added only in onConnected,
            // so "/CONFIG" changes arrive only after that.
            mGoogleApiClient = new GoogleApiClient.Builder(Style3Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            // Checks the weather as soon as the link to the phone is up, instead
                            // of waiting for the next tick.
                            if (needWeatherForThisFace) sendNeedUpdateWeather();
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                        }
                    })
                    .build();

            if (mGoogleApiClient != null)
                mGoogleApiClient.connect();

            // Decodes every bitmap synchronously and applies the stored style, so draw never meets
            // unloaded bitmaps.
            initStyle();

        }
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRoundDisplay = insets.isRound();
        }

        @Override
        public void onDestroy() {
            // Teardown order: stop broadcasts and the tick chain first, remove the data listener
            // only while still connected, then disconnect, and call super last.
            unregisterReceiver();
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                }
                mGoogleApiClient.disconnect();
            }
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the device does not report them; they control
            // anti-aliasing, color quantizing and the reduced ambient background.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Also called every second by the handler in interactive mode, so the weather check
            // runs that often and relies on sendNeedUpdateWeather to throttle itself.
            if (needWeatherForThisFace) sendNeedUpdateWeather();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws at once in the new mode; updateTimer then stops the one-second chain in
            // ambient or starts it in interactive mode.
            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // The receiver is kept only while the face is visible, so battery and time changes are
            // not tracked while hidden; the battery broadcast is sticky, so registering delivers
            // the current level.
            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }
            // Visibility changes whether the one-second timer may run, so the chain is
            // re-evaluated here.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            // One receiver covers time zone, time set and battery changes; onReceive tells them
            // apart by action.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style3Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style3Service.this.unregisterReceiver(mReceiver);
        }

        private void updateTimer() {
            // Clearing any pending tick first keeps at most one self-rescheduling chain alive; the
            // new chain fires at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Seconds are hidden only in ambient mode with the hideseconds preference on; this matters
         * only when ambient frames use draw, which happens with contrast mode off.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }


        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * sending a message with onTimeTick() if we need to update weather
         */
        private void sendNeedUpdateWeather() {
            // Sends a request only if auto-update is on, the last weather is older than the
            // interval, and no request was sent in the last 60,000 ms; for example, with the
            // default hour and the last update 30 minutes ago, it returns here.
            if (!mGoogleApiClient.isConnected()) return;
            if (mWeatherUpdateInterval.longValue() == 0 ||  //dont auto update weather
                    (System.currentTimeMillis() - mLastUpdateWeather < mWeatherUpdateInterval) ||  //but dont need update weather now
                            (System.currentTimeMillis() - mLastSendWeatherRequest < WEATHER_RESEND_INTERVAL)   //and recently we already sended request
                    ) {
                return;
            } else {
                // Stamped before the background task starts, so the ticks during the next minute
                // skip the request even while this one is in flight.
                mLastSendWeatherRequest = System.currentTimeMillis();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... args) {
                        // await() blocks, which is why the lookup and the sends run in
                        // doInBackground and not on the main thread.
                        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                        for (Node node : nodes.getNodes()) {
                            // Sends an empty message on UPDATE_WEATHER_PATH to every connected
                            // node; with no connected node, nothing is sent but the resend
                            // timestamp still holds.
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
                            mLastSendWeatherRequest = System.currentTimeMillis();
                        }
                        return null;
                    }
                }.execute();
            }
        }

        private GoogleApiClient mGoogleApiClient;
        /**
         * Message path on which the weather request is sent to connected nodes.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";

        /**
         * Listener for Wearable DataItems events, so we'll know when we pick up
         * CONFIG changes from mobile
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Freezes the events into a list so they can be read independent of the buffer passed
            // to this callback.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            for (DataEvent event : events) {
                Uri uri = event.getDataItem().getUri();
                String path = uri != null ? uri.getPath() : null;
                // Only "/CONFIG" items are handled; items on any other path are ignored.
                if ("/CONFIG".equals(path)) {
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    // Colors are read without defaults, so a map missing them stores 0
                    // (transparent black).
                    int mBackgroundColor = dataMap.getInt("backgroundcolor");
                    int mClockColor = dataMap.getInt("clockcolor");
                    boolean mUseBackgroundColor = dataMap.getBoolean("usebackgroundcolor", false);
                    boolean mUseClockColor = dataMap.getBoolean("useclockcolor", false);
                    boolean mInvertBackgroundColor = dataMap.getBoolean("invertbackgroundcolor", false);
                    boolean mInvertClockColor = dataMap.getBoolean("invertclockcolor", false);
                    // These defaults match the ones the getters use, so a missing key reads the
                    // same before and after an update.
                    boolean mContrastMode = dataMap.getBoolean("contrastmode", true);
                    boolean mCardOpaque = dataMap.getBoolean("cardopaque", false);
                    boolean mCardLarge = dataMap.getBoolean("cardlarge", false);
                    boolean mCardShowinAmbient = dataMap.getBoolean("cardshowinambient", true);
                    boolean mHideSeconds = dataMap.getBoolean("hideseconds", true);

                    // A missing "lastupdateweather" reads as 0, which makes the stored weather
                    // count as older than any nonzero interval.
                    mLastUpdateWeather = dataMap.getLong("lastupdateweather");
                    mCurrentTempC = dataMap.getString("currenttempC", "?");
                    mCurrentTempF = dataMap.getString("currenttempF", "?");
                    mTempUnits = dataMap.getString("tempunits", "Celsius");
                    mWeatherIcon = dataMap.getString("weathericon", "00d");
                    mWeatherUpdateInterval = dataMap.getLong("updateinterval", 1 * 60 * 60 * 1000L);

                    // The style settings go through default preferences because every getter below
                    // reads them from there, not from fields.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    mEditor.putInt("backgroundcolor", mBackgroundColor);
                    mEditor.putInt("clockcolor", mClockColor);
                    mEditor.putBoolean("usebackgroundcolor", mUseBackgroundColor);
                    mEditor.putBoolean("useclockcolor", mUseClockColor);
                    mEditor.putBoolean("invertbackgroundcolor", mInvertBackgroundColor);
                    mEditor.putBoolean("invertclockcolor", mInvertClockColor);
                    mEditor.putBoolean("contrastmode", mContrastMode);
                    mEditor.putBoolean("cardopaque", mCardOpaque);
                    mEditor.putBoolean("cardlarge", mCardLarge);
                    mEditor.putBoolean("cardshowinambient", mCardShowinAmbient);
                    mEditor.putBoolean("hideseconds", mHideSeconds);
                    // commit() writes synchronously, so the onStyleSettingsChanged call right
                    // after already reads the new values.
                    mEditor.commit();

                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }


        public String getCurrentTemperature() {
            // Any unit string other than exactly "Celsius" selects the Fahrenheit value.
            return (mTempUnits.equals("Celsius")) ? mCurrentTempC : mCurrentTempF;
        }

        /**
         * Same unit choice as getCurrentTemperature, with the matching degree suffix appended.
         */
        public String getCurrentTemperatureWithUnit() {
            return (mTempUnits.equals("Celsius")) ? mCurrentTempC + "°C" : mCurrentTempF + "°F";
        }

        /**
         * Each getter reads default preferences on every call; the defaults are an opaque white
         * clock and an opaque black background.
         */
        public int getClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("clockcolor", 0xFFFFFFFF);
        }

        public int getBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundcolor", 0xFF000000);
        }

        public boolean getUseClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("usebackgroundcolor", false);
        }

        public boolean getInvertClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("contrastmode", true);
        }


        public boolean getCardOpaque() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardopaque", false);
        }

        public boolean getCardLarge() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardlarge", false);
        }

        /**
         * Defaults to true, so peek cards stay visible in ambient until the phone turns this off.
         */
        public boolean getCardShowinAmbient() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardshowinambient", true);
        }

        /**
         * Defaults to true, which hides the second hand in non-contrast ambient frames.
         */
        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideseconds", true);
        }

        /**
         * Follows the system 12/24-hour setting.
         */
        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style3Service.this);
        }

        private void initStyle() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_4444 with dithering stores each pixel in 2 bytes instead of the 4 that
            // ARGB_8888 uses.
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            options.inDither = true;

            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_c, options);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_ha, options);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_ma, options);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_sa, options);
            smallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_ba, options);

            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_ca, options);
			hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_haa, options);
			minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_maa, options);	
			smallAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_baa, options);
            bkgBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style3_cb, options);


            // The offscreen target uses the same 4444 format as the decoded layers.
            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_4444);
            clockCanvas = new Canvas(clockBitmap);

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
            digitalClockPaint.setFakeBoldText(true);
            digitalClockPaint.setTypeface(Typeface.MONOSPACE);

            // Anti-aliasing is set per frame in drawAmbient from mLowBitAmbient, not here.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            ambientPaint.setFakeBoldText(true);
            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

            path = new Path();

            // Applies the stored settings right away so the first frame already uses the phone's
            // last configuration.
            onStyleSettingsChanged();
        }

        /**
         * Turns the preferences into paint filters and colors, then pushes a new WatchFaceStyle;
         * for example, usebackgroundcolor false with invert off gives a white fill (0xFFFFFFFF),
         * and with invert on a black one.
         */
        public void onStyleSettingsChanged() {
            if (getUseBackgroundColor()) {
                // First, create a color matrix with the contrast/saturation parameters you want.
                cfBackground = GraphicUtils.setContrastAndColor(0.f, getBackgroundColor(), getInvertBackgroundColor());
                bkgColor = (getInvertBackgroundColor()) ?  0xFF000000: getBackgroundColor();
            } else {
                cfBackground = GraphicUtils.setContrast(0.f, getInvertBackgroundColor());
                bkgColor = (getInvertBackgroundColor()) ?  0xFF000000: 0xFFFFFFFF;
            }

            if (getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0.f, getClockColor(), getInvertClockColor());
                // With a custom clock color, the day text uses that color, or the color
                // GraphicUtils.invertColor returns for it when inverted; without one, the text is
                // black.
                textColor = (getInvertClockColor()) ?  GraphicUtils.invertColor(getClockColor()): getClockColor();
            } else {
                cfClock = GraphicUtils.setContrast(0.f, getInvertClockColor());
                textColor = 0xFF000000;
            }

            int ambientPeekMode = WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN;
            if(getCardShowinAmbient())
                ambientPeekMode = WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE;


            int peekMode = WatchFaceStyle.PEEK_MODE_SHORT;
            // A large card lets peek cards use variable height and moves the status bar and
            // hotword indicator to the top.
            if(getCardLarge())
                peekMode = WatchFaceStyle.PEEK_MODE_VARIABLE;

            int peekOpacity = WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT;
            if(getCardOpaque())
               peekOpacity = WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE;

            int statusBarMode = Gravity.CENTER;
            if(getCardLarge())
                statusBarMode = Gravity.TOP;

            int hotwordIndicatorMode = Gravity.CENTER;
            if(getCardLarge())
                hotwordIndicatorMode = Gravity.TOP;

            // The status bar and hotword gravity is always OR-ed with CENTER, so the large-card
            // case gives TOP|CENTER and the small-card case CENTER.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style3Service.this)
                    .setCardPeekMode(peekMode)
                    .setPeekOpacityMode(peekOpacity)
                    .setAmbientPeekMode(ambientPeekMode)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setStatusBarGravity(statusBarMode | Gravity.CENTER)
                    .setHotwordIndicatorGravity(hotwordIndicatorMode | Gravity.CENTER)
                    .setShowSystemUiTime(false)
                    .build());
        }

        /**
         * Draws in strict layer order: background fill, day ring, background bitmap over it, gauge
         * labels, battery hand, minute hand, hour hand, and the second hand last on top.
         */
        private void draw(Calendar cal) {

            // HOUR_OF_DAY runs 0..23, and the hour angle works for both halves; for example, 15:30
            // gives 360 * 15 / 12 + 30 * 0.5 = 465°, the same position as 105° at 3:30.
            float hour = cal.get(Calendar.HOUR_OF_DAY);
            float minute = cal.get(Calendar.MINUTE);
            float second = cal.get(Calendar.SECOND);

            // The filters are reattached on each frame, so a rebuild in onStyleSettingsChanged
            // takes effect on the next draw.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);

            clockCanvas.drawColor(bkgColor);

            path.reset();
            // Ring of radius 118 around the center with a circumference of about 741 px; the text
            // starts 310 px along it.
            path.addCircle(WIDTH / 2f, HEIGHT / 2f, 118f, Path.Direction.CW);

            digitalClockPaint.setColor(textColor);
            digitalClockPaint.setTextSize(16f);

            // The neighbor days come from the current clock time, which matches cal because onDraw
            // sets cal to that same moment; the result looks like "MON·TUE·WED".
            Date d_prev = new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
            Date d_next = new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
            SimpleDateFormat timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            String timestr = timestrFormat.format(cal.getTime()).toUpperCase(Locale.getDefault());
            String timestr_prev = timestrFormat.format(d_prev).toUpperCase(Locale.getDefault());
            String timestr_next = timestrFormat.format(d_next).toUpperCase(Locale.getDefault());
            timestr = timestr_prev + "·" + timestr + "·" + timestr_next;
            clockCanvas.drawTextOnPath(timestr, path, 310, 0, digitalClockPaint);

            // Drawn after the day ring, so the ring text shows only where the background bitmap is
            // transparent.
            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

            // battery scale labels along the indicator circle
            float indicatorRadius = 68f;
            // Labels are spaced 2 * 36.3 = 72.6 px apart along a gauge circle of about 427 px, so
            // each step is about 61°.
            float textDistance = 0.363f * 100f;

            path.reset();
            path.addCircle(109f, 189f, indicatorRadius, Path.Direction.CW);
            mPaintBackground.setColor(Color.WHITE);
            clockCanvas.drawTextOnPath("100%", path, +3f * textDistance, 0, mPaintBackground);
            clockCanvas.drawTextOnPath("75", path, +1f * textDistance, 0, mPaintBackground);
            clockCanvas.drawTextOnPath("50", path, -1f * textDistance, 0, mPaintBackground);
            clockCanvas.drawTextOnPath("25", path, -3f * textDistance, 0, mPaintBackground);
            clockCanvas.drawTextOnPath("0", path, -5f * textDistance, 0, mPaintBackground);

            matrix.reset();
            // The battery hand sweeps 225° from 135°: for example, 0% gives 135°, 50% gives 247.5°
            // and 100% gives 360°; it turns about its own center and is then placed at (45,122).
            matrix.postRotate((float) (225f * (mBatteryPct / 100f) + 135f), smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            matrix.postTranslate(45, 122);
            clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);

            matrix.reset();
            // For example, minute 45 gives 360 * 45 / 60 = 270°.
            matrix.postRotate((float) (360 * (minute / 60)), minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
            // Centers the rotated bitmap on (160,160); the integer division drops half a pixel for
            // odd sizes.
            matrix.postTranslate((WIDTH - minuteBitmap.getWidth()) / 2, (HEIGHT - minuteBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

            matrix.reset();
            matrix.postRotate((float) (360f * (hour / 12) + (30f * (minute / 60))), hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - hourBitmap.getWidth()) / 2, (HEIGHT - hourBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

            // draw the second hand
            if (getShowSeconds()) {
                matrix.reset();
                // Seconds step once per tick, with no smooth sweep; for example, second 15 gives
                // 90°.
                matrix.postRotate((float) (360 * (second / 60)), secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
                matrix.postTranslate((WIDTH - secondBitmap.getWidth()) / 2, (HEIGHT - secondBitmap.getHeight()) / 2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }

        /**
         * Ambient contrast frame: black fill, today's name only, no color filters and no second
         * hand; burn-in protection also drops the ambient background and the gauge labels.
         */
        private void drawAmbient(Calendar cal) {

            float hour = cal.get(Calendar.HOUR_OF_DAY);
            float minute = cal.get(Calendar.MINUTE);
            // Turns anti-aliasing off on low-bit displays so edges keep to the few colors they can
            // show.
            ambientPaint.setAntiAlias(!mLowBitAmbient);

            clockCanvas.drawColor(Color.BLACK);
            ambientPaint.setTextSize(16f);
            path.reset();
            path.addCircle(WIDTH / 2f, HEIGHT / 2f, 118f, Path.Direction.CW);

            SimpleDateFormat timestrFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            String timestr = timestrFormat.format(cal.getTime()).toUpperCase(Locale.getDefault());
            clockCanvas.drawTextOnPath("· " +timestr+ " ·", path, 310, 0, ambientPaint);

            // Drawn on every ambient contrast frame, so its content is shown even with burn-in
            // protection.
            clockCanvas.drawBitmap(bkgBurnBitmap, 0, 0, ambientPaint);
            if (!mBurnInProtection) {
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);

                float indicatorRadius = 68f;
                float textDistance = 0.363f * 100f;

                path.reset();
                path.addCircle(109f, 189f, indicatorRadius, Path.Direction.CW);
                clockCanvas.drawTextOnPath("100%", path, +3f * textDistance, 0, ambientPaint);
                clockCanvas.drawTextOnPath("75", path, +1f * textDistance, 0, ambientPaint);
                clockCanvas.drawTextOnPath("50", path, -1f * textDistance, 0, ambientPaint);
                clockCanvas.drawTextOnPath("25", path, -3f * textDistance, 0, ambientPaint);
                clockCanvas.drawTextOnPath("0", path, -5f * textDistance, 0, ambientPaint);
            }

            matrix.reset();
            // Same 135° + 225° battery mapping and placement as in draw, using the ambient bitmap.
            matrix.postRotate((float) (225f * (mBatteryPct / 100f) + 135f), smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            matrix.postTranslate(45, 122);
            clockCanvas.drawBitmap(smallAmbBitmap, matrix, ambientPaint);


            matrix.reset();
            matrix.postRotate((float) (360 * (minute / 60)), minuteAmbBitmap.getWidth() / 2, minuteAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - minuteAmbBitmap.getWidth()) / 2, (HEIGHT - minuteAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);

            matrix.reset();
            // Same hour formula as in draw: the 0..23 hour plus 30° per full hour of minutes.
            matrix.postRotate((float) (360 * (hour / 12) + (30 * (minute / 60))), hourAmbBitmap.getWidth() / 2, hourAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - hourAmbBitmap.getWidth()) / 2, (HEIGHT - hourAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);

        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // Ambient mode with contrast mode on uses the reduced ambient frame; ambient with
            // contrast mode off reuses the full draw, color-quantized on low-bit displays.
            if (isInAmbientMode() && getContrastMode())
                drawAmbient(cal);
            else {
                draw(cal);

                if (isInAmbientMode() && mLowBitAmbient)
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
            }
            // The clip bounds of the offscreen canvas are its full 320x320 area, which is
            // stretched with bitmap filtering into the surface bounds.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Loads a typeface from the app's assets folder by a path relative to that folder.
         */
        private Typeface loadTypeface(String fileName) {
            return Typeface.createFromAsset(getAssets(), fileName);
        }

    }

}
