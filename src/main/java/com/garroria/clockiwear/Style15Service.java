/*
 * Draws a watch face that shows the time and the current temperature over a weather picture, with
 * style settings and weather data pushed from a connected phone. The Engine draws each frame into
 * a fixed 320x320 offscreen bitmap, then scales it onto the screen, and uses a separate black
 * layout for ambient contrast mode. Phone data arrives on the "/CONFIG" path: style flags are
 * saved to default SharedPreferences and weather values to fields, and onStyleSettingsChanged then
 * rebuilds color filters, the weather bitmap and the system style from those preferences. Minute
 * ticks redraw the face and, throttled by two intervals, send an "/update/weather" message to
 * every connected node. A handler drives the ticks only while the face is visible and interactive,
 * and a broadcast receiver registered only while visible tracks time, time zone and battery
 * changes.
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
import android.graphics.Paint;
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
import java.util.List;
import java.util.Locale;

/**
 * Service that hands the system an Engine; all drawing, settings and weather logic live in that
 * engine.
 */
public class Style15Service extends CanvasWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Update rate in milliseconds for interactive mode. We update once a minute to advance the
     * displayed time.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 60000L;

    private static final String TAG = "ClockiWear";

    /**
     * Per-surface engine that also listens to the Wearable data layer so it can receive the
     * phone's configuration.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {

        /**
         * Handler message id for updating the time periodically in interactive mode.
         */
        static final int MSG_UPDATE_TIME = 0;

        public final boolean LOG = false;
        /**
         * Minimum gap between two weather requests (60000 ms), so ticks that fall inside one
         * minute don't send repeated requests.
         */
        private final int WEATHER_RESEND_INTERVAL = 1000 * 60;
        /**
         * Size of the offscreen clock bitmap; every drawing coordinate in draw and drawAmbient is
         * in this 320x320 space, not screen pixels.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        /**
         * Set from the window insets and used by draw to choose between the round and square
         * layouts.
         */
        public boolean isRoundDisplay = false;
        public boolean needWeatherForThisFace = true; // this face display weather
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Wanted age of weather data before a new request is sent; 0 turns requests off
         * completely. The phone can replace it through "updateinterval".
         */
        public Long mWeatherUpdateInterval = 3600000L; //1 hour
        /**
         * Time of the last request sent; compared with WEATHER_RESEND_INTERVAL.
         */
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Time of the last weather update, as reported by the phone in "lastupdateweather".
         */
        public Long mLastUpdateWeather = 0L;

        private GoogleApiClient mGoogleApiClient;

        /**
         * Hardware flags from onPropertiesChanged; mLowBitAmbient turns off ambient anti-aliasing
         * and makes onDraw quantize colors.
         */
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;
        private Bitmap weatherBitmap;

        //-----Style content---//
        private BitmapFactory.Options bitmapOptions;
        /**
         * Color filters built in onStyleSettingsChanged and applied to the paints at the start of
         * each draw call.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
        private int clockColor;

        /**
         * glassBitmap is drawn over the weather picture; clockBitmap is the offscreen frame buffer
         * that clockCanvas draws into.
         */
        private Bitmap glassBitmap;
        private Bitmap clockBitmap;
        private Canvas clockCanvas;
        private Paint mPaintBackground;
        private Paint mPaintClock;
        private Paint digitalClockPaint;
        private Paint ambientPaint;

        /**
         * Typefaces are loaded from assets once in initStyle and shared by both draw paths.
         */
        private Typeface JosefinSansRegularttf;
        private Typeface JosefinSansBoldttf;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The connection is asynchronous, so the data listener is added and the first weather
            // request is sent only from onConnected.
            mGoogleApiClient = new GoogleApiClient.Builder(Style15Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            if (needWeatherForThisFace) {
                                sendNeedUpdateWeather();
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();
            if (mGoogleApiClient != null)
                mGoogleApiClient.connect();

            // initStyle runs right after connect() starts and does not wait for the connection; it
            // only needs saved preferences and resources.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Only updates the flag; the next draw call uses the new layout.
            isRoundDisplay = insets.isRound();
        }


        @Override
        public void onDestroy() {
            // Tear down in order: broadcasts, pending ticks, data listener (removed only while
            // connected), then the client connection, before the superclass cleans up.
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

        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        /**
         * Redraws on each tick and requests a weather update if needed.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (needWeatherForThisFace) {
                sendNeedUpdateWeather();
            }
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            invalidate();
            // Entering ambient stops the handler, because shouldTimerBeRunning is then false;
            // leaving it starts the handler again.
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

            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * The flag keeps the receiver from being registered twice; unregistering a receiver that
         * is not registered throws, which unregisterReceiver avoids the same way.
         */
        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style15Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style15Service.this.unregisterReceiver(mReceiver);
        }

        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * True when visible, unless the face is in ambient mode and the "hideseconds" preference
         * is set.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }

        /**
         * The handler runs only when visible and interactive; in ambient mode the system's time
         * ticks take over.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        // battery data
        public int mBatteryPct;
        boolean mRegisteredReceiver = false;


        /**
         * Created with no Looper, so it runs on the thread that builds the engine, where
         * invalidate and the preference reads also run.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delays until the next whole minute: at 125000 ms, 125000 % 60000 =
                            // 5000, so the delay is 55000 and the next tick lands on 180000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A clock or time zone change re-runs onStyleSettingsChanged, which also ends in a
                // new style being set.
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {

                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Read into floats so the division below is not integer division, which would
                    // give 0 for any level below scale.
                    float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Example: level 45, scale 100 gives 45. If both extras are missing, -1 / -1
                    // gives 100.
                    int bBatteryPct = (int) ((level / scale) * 100);
                    if (mBatteryPct != bBatteryPct) {
                        mBatteryPct = bBatteryPct;
                    }
                }
            }
        };


        private void sendNeedUpdateWeather() {
            if (mGoogleApiClient.isConnected()) {
                // Both gates must pass: the weather data is at least mWeatherUpdateInterval old,
                // and no request went out in the last minute. With the defaults and
                // mLastUpdateWeather at 0, the first connected tick sends a request.
                if (mWeatherUpdateInterval != 0 && ((System.currentTimeMillis() - mLastUpdateWeather) >= mWeatherUpdateInterval) &&
                        (System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL)) {
                    // Stamped before the task starts, so ticks that arrive while the task runs are
                    // blocked by the resend gate.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    // getConnectedNodes().await() blocks, so the node lookup and sends run off the
                    // main thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            NodeApi.GetConnectedNodesResult rawNodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : rawNodes.getNodes()) {
                                // The message has no payload; only its path tells the receiver to
                                // refresh the weather. It goes to each connected node.
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
                                mLastSendWeatherRequest = System.currentTimeMillis();
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }

        /**
         * Message path the phone side must listen on for weather refresh requests.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";

        @Override  // DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {

            // Iterates a frozen list of the events instead of the live buffer.
            final List<DataEvent> events = FreezableUtils
                    .freezeIterable(dataEvents);

            for (DataEvent event : events) {
                final Uri uri = event.getDataItem().getUri();
                final String path = uri != null ? uri.getPath() : null;
                // Only the "/CONFIG" item is handled; events with any other path, or with no URI,
                // are ignored.
                if ("/CONFIG".equals(path)) {
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    // DataMap.getInt returns 0 when a key is absent, so a config without colors
                    // stores 0 rather than the getters' defaults.
                    int mBackgroundColor = dataMap.getInt("backgroundcolor");
                    int mClockColor = dataMap.getInt("clockcolor");

                    boolean useBackgroundColor = dataMap.getBoolean("usebackgroundcolor", false);
                    boolean useClockColor = dataMap.getBoolean("useclockcolor", false);
                    boolean invertBackgroundColor = dataMap.getBoolean("invertbackgroundcolor", false);
                    boolean invertClockColor = dataMap.getBoolean("invertclockcolor", false);
                    // These defaults match those in the get... methods below, so a missing key
                    // gives the same result whether it is read here or later.
                    boolean contrastMode = dataMap.getBoolean("contrastmode", true);
                    boolean cardOpaque = dataMap.getBoolean("cardopaque", false);
                    boolean cardLarge = dataMap.getBoolean("cardlarge", false);
                    boolean cardShowinAmbient = dataMap.getBoolean("cardshowinambient", true);
                    boolean hideSeconds = dataMap.getBoolean("hideseconds", true);

                    // Weather values are kept only in fields, not in preferences, so they start
                    // again from their defaults when the engine is recreated.
                    mLastUpdateWeather = dataMap.getLong("lastupdateweather");
                    mCurrentTempC = dataMap.getString("currenttempC", "?");
                    mCurrentTempF = dataMap.getString("currenttempF", "?");
                    mTempUnits = dataMap.getString("tempunits", "Celsius");
                    mWeatherIcon = dataMap.getString("weathericon", "00d");
                    mWeatherUpdateInterval = dataMap.getLong("updateinterval", 3600000);

                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).edit();

                    mEditor.putInt("backgroundcolor", mBackgroundColor);
                    mEditor.putInt("clockcolor", mClockColor);

                    mEditor.putBoolean("usebackgroundcolor", useBackgroundColor);
                    mEditor.putBoolean("useclockcolor", useClockColor);
                    mEditor.putBoolean("invertbackgroundcolor", invertBackgroundColor);
                    mEditor.putBoolean("invertclockcolor", invertClockColor);
                    mEditor.putBoolean("contrastmode", contrastMode);
                    mEditor.putBoolean("cardopaque", cardOpaque);
                    mEditor.putBoolean("cardlarge", cardLarge);
                    mEditor.putBoolean("cardshowinambient", cardShowinAmbient);
                    mEditor.putBoolean("hideseconds", hideSeconds);

                    // commit() is synchronous, so onStyleSettingsChanged on the next line already
                    // reads the new values back through the getters.
                    mEditor.commit();
                    onStyleSettingsChanged();
                    invalidate();
                }
            }

        }

        public String getCurrentTemperature() {
            // Any units string other than exactly "Celsius" selects Fahrenheit.
            return (mTempUnits.equals("Celsius")) ? mCurrentTempC : mCurrentTempF;
        }

        public String getCurrentTemperatureWithUnit() {
            return (mTempUnits.equals("Celsius")) ? mCurrentTempC + "°C" : mCurrentTempF + "°F";
        }

        /**
         * Each getter reads default SharedPreferences on every call; defaults are opaque white for
         * the clock and opaque black for the background.
         */
        public int getClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getInt("clockcolor", 0xffffffff);
        }

        public int getBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getInt("backgroundcolor", 0xff000000);
        }

        public boolean getUseClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("usebackgroundcolor", false);
        }

        public boolean getInvertClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("contrastmode", true);
        }

        public boolean getCardOpaque() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("cardopaque", false);
        }

        public boolean getCardLarge() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("cardlarge", false);
        }

        public boolean getCardShowinAmbient() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences(Style15Service.this.getApplicationContext()).getBoolean("hideseconds", true);
        }

        /**
         * Follows the device's 12/24-hour setting and picks the "H:mm" or "h:mm" pattern in both
         * draw paths.
         */
        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style15Service.this);
        }

        private void initStyle() {

            bitmapOptions = new BitmapFactory.Options();
            // Decoded bitmaps ask for the same 16-bit config as the offscreen buffer.
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmapOptions.inDither = true;

            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            glassBitmap = BitmapFactory.decodeResource(Style15Service.this.getResources(), R.drawable.style15_glass, bitmapOptions);
            // Starting weather picture; onStyleSettingsChanged replaces it right away with the one
            // named by mWeatherIcon.
            weatherBitmap = BitmapFactory.decodeResource(Style15Service.this.getResources(), R.drawable.x00d, bitmapOptions);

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

            // FILTER_BITMAP_FLAG only; anti-aliasing is set on each ambient draw from
            // mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);

            JosefinSansRegularttf = loadTypeface("JosefinSans-Regular.ttf");
            JosefinSansBoldttf = loadTypeface("JosefinSans-Bold.ttf");

            // Applies the saved settings so the first frame already uses them.
            onStyleSettingsChanged();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            invalidate();
        }

        public void onStyleSettingsChanged() {

            // The filter gets the stored color only when the matching "use" flag is set; otherwise
            // only the invert flag is passed to GraphicUtils.
            if (getUseBackgroundColor())
                cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            else
                cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());

            if (getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
                // The text color is white in both branches, so the clock's tint comes only from
                // cfClock.
                clockColor = Color.WHITE;
            } else {
                cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
                clockColor = Color.WHITE;
            }

            // Builds the resource name from the icon code: "00d" looks up drawable "x00d", the
            // same one initStyle loads.
            Integer resid = Style15Service.this.getResources().getIdentifier("x" + mWeatherIcon, "drawable", Style15Service.this.getPackageName());
            weatherBitmap = BitmapFactory.decodeResource(Style15Service.this.getResources(), resid, bitmapOptions);

            // Sets peek card size, opacity and ambient visibility from the preferences; the system
            // clock is hidden because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style15Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR
                            | WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .build());
        }


        /**
         * Draws the interactive face into clockBitmap; onDraw then scales that bitmap onto the
         * screen.
         */
        private void draw(Calendar time, Rect bounds) {

            // Filters are set again on each frame, so changes from onStyleSettingsChanged appear
            // on the next draw.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
            String timestr;
            SimpleDateFormat formatter;
            if (is24HourModeEnabled())
                formatter = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                formatter = new SimpleDateFormat("h:mm", Locale.getDefault());

            timestr = formatter.format(time.getTime());

            digitalClockPaint.setColor(clockColor);
            // A black shadow with radius 2 keeps the white text readable over the weather picture.
            digitalClockPaint.setShadowLayer(2.0f, 0, 0, 0xff000000);
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);

            // Reset to regular on every frame, because the same paint is switched to bold for the
            // temperature below.
            digitalClockPaint.setTypeface(JosefinSansRegularttf);

            float _y = 0;

            // Shift the face up when a peek card covers the bottom of the screen
            if (getPeekCardPosition().top != 0) {
                // Maps the card top from screen pixels into the 320 space and keeps 34 units clear
                // below. With bounds height 320 and top 240: 320 - 240 - 34 = 46 units up. With
                // top 300 the result is -14, which is clamped to 0.
                _y = HEIGHT - (((float) getPeekCardPosition().top / bounds.height()) * HEIGHT) - 34;
                if (_y < 0) _y = 0;
            }

            if (isRoundDisplay) {

                // Round layout: the weather picture stays fixed 15 units up; the glass, the time
                // (baseline 261) and the temperature (baseline 287) all move up by _y.
                clockCanvas.drawBitmap(weatherBitmap, 0, -15, mPaintBackground);

                clockCanvas.drawBitmap(glassBitmap, 0, 0 - _y, mPaintBackground);

                digitalClockPaint.setTextSize(67);
                clockCanvas.drawText(timestr, WIDTH / 2, 261 - _y, digitalClockPaint);

                digitalClockPaint.setTextSize(27);
                digitalClockPaint.setTypeface(JosefinSansBoldttf);

                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, WIDTH / 2, 287 - _y, digitalClockPaint);

            } else {

                // Square layout: the weather picture is at the top left, the glass starts 13 down,
                // and the time and temperature baselines are 281 and 311, all shifted by _y except
                // the weather picture.
                clockCanvas.drawBitmap(weatherBitmap, 0, 0, mPaintBackground);

                clockCanvas.drawBitmap(glassBitmap, 0, 13 - _y, mPaintBackground);

                digitalClockPaint.setTextSize(70);
                clockCanvas.drawText(timestr, WIDTH / 2, 281 - _y, digitalClockPaint);

                digitalClockPaint.setTextSize(28);
                digitalClockPaint.setTypeface(JosefinSansBoldttf);

                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, WIDTH / 2, 311 - _y, digitalClockPaint);

            }
        }

        /**
         * Ambient contrast layout: clears to black, then stacks the time, the upper-cased weekday,
         * month and day, and the temperature at baselines 118, 144 and 172.
         */
        private void drawAmbient(Calendar time) {

            // Low-bit ambient screens get no anti-aliasing, so only pure pixel values are drawn.
            ambientPaint.setAntiAlias(!mLowBitAmbient);

            clockCanvas.drawColor(Color.BLACK);

            String timestr;
            SimpleDateFormat formatter;
            if (is24HourModeEnabled())
                formatter = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                formatter = new SimpleDateFormat("h:mm", Locale.getDefault());

            timestr = formatter.format(time.getTime());

            ambientPaint.setTextAlign(Paint.Align.CENTER);
            ambientPaint.setTypeface(JosefinSansRegularttf);
            ambientPaint.setTextSize(72);
            clockCanvas.drawText(timestr, WIDTH / 2, 118, ambientPaint);

            ambientPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            formatter = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
            timestr = formatter.format(time.getTime()).toUpperCase();

            ambientPaint.setTextSize(24);
            clockCanvas.drawText(timestr, WIDTH / 2, 144, ambientPaint);

            ambientPaint.setTextSize(30);
            ambientPaint.setTypeface(JosefinSansBoldttf);

            String temperature = getCurrentTemperatureWithUnit();
            clockCanvas.drawText(temperature, WIDTH / 2, 172, ambientPaint);

        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());

            // Ambient mode uses the plain layout only when contrast mode is on; otherwise it draws
            // the full face, with colors reduced on low-bit screens.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            } else {
                draw(time, bounds);
                if (isInAmbientMode() && mLowBitAmbient) {
                    // Reduce colors for low-bit ambient screens
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }
            // The canvas clip is the whole 320x320 bitmap, so the full frame is scaled with
            // filtering into the surface bounds.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Loads a font file by name from the app's assets.
         */
        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }

    }
}
