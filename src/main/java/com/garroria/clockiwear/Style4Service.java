/*
 * Renders a watch face into a 320×320 offscreen bitmap. The bitmap holds hands over a plate image,
 * plus digital time, seconds, date, battery, weekday and an AM/PM or 24h tag, and onDraw scales it
 * onto the screen each frame. While visible and interactive, a Handler runs a one-second tick; in
 * ambient mode only system ticks redraw. Settings arrive as a "/CONFIG" data item through the
 * Wearable Data API and are written to the default SharedPreferences. The getters read them back
 * whenever onStyleSettingsChanged rebuilds the color filters and the WatchFaceStyle. A receiver
 * registered only while visible supplies battery percent.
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
import android.support.wearable.watchface.WatchFaceService;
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
 * Hosts the watch face; the service only supplies a new Engine, which owns all drawing state and
 * callbacks.
 */
public class Style4Service extends CanvasWatchFaceService {
    public Style4Service() {
    }

    /**
     * Period of the interactive tick in milliseconds; the handler aligns each delay to the next
     * multiple of it, so ticks land on whole seconds.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;

    private static final String TAG = "ClockiWear";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }



    /**
     * Also listens for Data API changes, so configuration pushed from another node restyles this
     * face while it is running.
     */
    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener
    {
        public final boolean LOG = false;


        Typeface dscrystalttf;
        Typeface liquidcrttf;

        /**
         * Offscreen target of every draw pass. clockCanvas wraps it and onDraw copies it to the
         * real canvas, so both are created together in initStyle before the first frame.
         */
        private Bitmap clockBitmap;
        private Canvas clockCanvas;
        /**
         * Decoded once in initStyle: the plate for the full layout, plate variants for ambient and
         * burn-in protection, and one image per hand, each rotated about its own center in draw.
         */
        private Bitmap bkgBitmap;
        private Bitmap bkgAmbBitmap;
        private Bitmap bkgBurnBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;

        private Paint mPaintClock;
        private Paint mPaintBackground;
        private Paint ambientPaint;
        private Paint digitalClockPaint;

        /**
         * Reused for every hand by reset, rotate, then translate, so nothing is allocated per
         * hand.
         */
        private Matrix transformMatrix;

        /**
         * Built by onStyleSettingsChanged and applied to the paints at the start of each draw
         * pass; cfClock tints both the hands and the digital text.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;

        /**
         * Text color for the digital readouts: the configured clock color (inverted if requested)
         * or a fixed default.
         */
        private int clockColor;

        /**
         * All text coordinates and hand offsets are in this 320-pixel frame, and onDraw scales the
         * result to the real bounds.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;
        /**
         * Minimum gap of 60000 ms between two weather requests, independent of the update
         * interval.
         */
        private final int WEATHER_RESEND_INTERVAL = 60*1000;

        private GoogleApiClient mGoogleApiClient;
        public boolean isRoundDisplay = false;

        /**
         * Message path sent to each connected node to ask for fresh weather.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";


        /**
         * Gates every weather request; while false, neither onConnected nor onTimeTick sends one.
         */
        public boolean needWeatherForThisFace = false;
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Weather freshness window in ms, one hour by default; 0 turns requests off in
         * sendNeedUpdateWeather. Replaced from the /CONFIG item.
         */
        public Long mWeatherUpdateInterval = 3600000L;
        public Long mLastSendWeatherRequest = 0L;
        public Long mLastUpdateWeather = 0L;

        /**
         * Stays 0 until the first ACTION_BATTERY_CHANGED broadcast is handled; drawn as text in
         * both layouts.
         */
        public int mBatteryPct;

        /**
         * Set in onPropertiesChanged. drawAmbient picks its plate and antialiasing from these
         * flags, and onDraw uses them to decide on quantizing.
         */
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;

        /**
         * Keeps registration and unregistration strictly alternating; Android throws when
         * unregistering a receiver that is not registered.
         */
        boolean mRegisteredReceiver = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            // connect() starts here, but the data listener is attached only in onConnected, so no
            // configuration arrives until the connection completes.
            super.onCreate(holder);
            mGoogleApiClient = new GoogleApiClient.Builder(Style4Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Adding the listener needs a connected client, which is why it
                            // happens in the callback and not right after connect().
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            if (needWeatherForThisFace)
                                sendNeedUpdateWeather();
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
            if( mGoogleApiClient != null ) {
                mGoogleApiClient.connect();
            }
            // Runs after super.onCreate because it reaches setWatchFaceStyle through
            // onStyleSettingsChanged. It must finish before the first onDraw, which uses its
            // bitmaps and paints.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Recorded only; drawing scales the same square bitmap onto round and square screens
            // alike.
            isRoundDisplay = insets.isRound();
        }
        @Override
        public void onDestroy() {
            // The receiver and pending ticks are released first, so no callback reaches the engine
            // afterwards. The data listener is removed only while the client is connected.
            unregisterReceiver();
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (mGoogleApiClient!=null) {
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
            // Both flags fall back to false when absent, which selects the normal ambient plate
            // with antialiasing.
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            // Called by the system once a minute and by the handler every second in interactive
            // mode. The weather check therefore runs at that rate, throttled inside
            // sendNeedUpdateWeather.
            super.onTimeTick();
            if (needWeatherForThisFace)
                sendNeedUpdateWeather();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws at once to switch layout; updateTimer then stops the one-second loop on
            // entering ambient and restarts it on leaving.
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
            // Registering delivers the sticky ACTION_BATTERY_CHANGED at once, so the battery text
            // fills in without waiting for a level change.
            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }
            // Visibility is part of shouldTimerBeRunning, so this starts or stops the tick loop.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style4Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style4Service.this.unregisterReceiver(mReceiver);
        }

        /**
         * In ambient mode with hide-seconds off, the full layout still draws seconds, but they
         * refresh only at ambient ticks because the timer is stopped.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }

        static final int MSG_UPDATE_TIME = 0;
        /**
         * Clears any queued tick first, so repeated calls never leave two loops running; when the
         * timer should run, the first tick fires immediately.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Each message redraws through onTimeTick and reposts itself while shouldTimerBeRunning
         * holds; once that turns false, no message is posted and the chain ends.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // At 12345 ms the delay is 1000 - 345 = 655, so the next tick falls on
                            // 13000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A time or zone change reapplies the style; the time itself needs no state,
                // because each frame reads a fresh Calendar.
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                {
                    // Read as floats so the division is not integer division: level 57 on scale
                    // 100 gives 57, and level 2 on scale 3 gives 66 after truncation.
                    final float batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    final float batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    int pct = (int)((batteryLevel / batteryScale) * 100);

                    // Only stored here; the new text appears at the next redraw.
                    if( mBatteryPct != pct)
                        mBatteryPct = pct;
                }
            }
        };

        /**
         * Sends only when connected, the interval is non-zero, the last update is at least one
         * interval old, and the last request is at least WEATHER_RESEND_INTERVAL old. Example:
         * with the update 4000000 ms old but a request 30000 ms ago, nothing goes out until that
         * gap reaches 60000.
         */
        private void sendNeedUpdateWeather()
        {
            if (mGoogleApiClient.isConnected()) {
                if (mWeatherUpdateInterval!=0 &&
                        System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval &&
                        System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL) {
                    // Stamped before the task starts, so ticks in the next minute do not launch
                    // more tasks while this one still waits for nodes.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // await() blocks, so this must stay off the main thread. Each
                            // connected node gets the path with no payload, and each send
                            // refreshes the timestamp.
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
                                mLastSendWeatherRequest = System.currentTimeMillis();
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }

        private final String CONFIG_PATH = "/CONFIG";
        @Override // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Freezing copies the events so they stay usable while the loop runs; items on other
            // paths are skipped.
            final List<DataEvent> events = FreezableUtils
                    .freezeIterable(dataEvents);
            for (DataEvent event : events) {
                Uri uri = event.getDataItem().getUri();
                String path = uri != null ? uri.getPath() : null;
                if (CONFIG_PATH.equals(path)) {
                    DataMap map = DataMapItem.fromDataItem(event.getDataItem())
                            .getDataMap();

                    // The getBoolean defaults here match those in the getters below, so an absent
                    // key gives the same result either way. The two colors have no explicit
                    // default.
                    int mBackgroundColor = map.getInt("backgroundcolor");
                    int mClockColor = map.getInt("clockcolor");
                    boolean useBackgroundColor = map.getBoolean("usebackgroundcolor", false);
                    boolean useClockColor = map.getBoolean("useclockcolor", false);
                    boolean invertBackgroundColor = map.getBoolean("invertbackgroundcolor", false);
                    boolean invertClockColor = map.getBoolean("invertclockcolor", false);
                    boolean contrastMode = map.getBoolean("contrastmode", true);
                    boolean cardOpaque = map.getBoolean("cardopaque", false);
                    boolean cardLarge = map.getBoolean("cardlarge", false);
                    boolean cardShowinAmbient = map.getBoolean("cardshowinambient", true);
                    boolean hideSeconds = map.getBoolean("hideseconds", true);

                    // Weather values are held only in memory; an absent lastupdateweather reads as
                    // 0, which makes the next check treat the weather as stale.
                    mLastUpdateWeather = map.getLong("lastupdateweather");
                    mCurrentTempC   = map.getString("currenttempC", "?");
                    mCurrentTempF   = map.getString("currenttempF", "?");
                    mTempUnits = map.getString("tempunits", "Celsius");
                    mWeatherIcon = map.getString("weathericon", "00d");
                    mWeatherUpdateInterval = map.getLong("updateinterval", 3600000L);

                    // Style settings go to the default SharedPreferences because every getter
                    // reads from there. commit() writes synchronously, so onStyleSettingsChanged
                    // below sees the new values.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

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

                    mEditor.commit();

                    // Rebuilds the filters, clock color and WatchFaceStyle from the stored values;
                    // invalidate then requests a frame that uses them.
                    onStyleSettingsChanged();

                    invalidate();

                }
            }
        }

        public String getCurrentTemperature() {
            // Only the exact string "Celsius" selects the Celsius value; any other unit string
            // selects Fahrenheit.
            return mTempUnits.equals("Celsius")?mCurrentTempC:mCurrentTempF;
        }

        public String getCurrentTemperatureWithUnit() {
            return mTempUnits.equals("Celsius")?mCurrentTempC+"°C":mCurrentTempF+"°F";
        }


        /**
         * Each getter reads the preferences on every call, so values written by onDataChanged
         * apply without a cache. Defaults are a white clock and black background, with contrast
         * mode, ambient cards and hidden seconds on and all else off.
         */
        public int getClockColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getInt("clockcolor", Color.WHITE);
        }

        public int getBackgroundColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getInt("backgroundcolor", Color.BLACK);
        }

        public boolean getUseClockColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("usebackgroundcolor", false);
        }
        public boolean getInvertClockColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("contrastmode", true);
        }

        public boolean getCardOpaque() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("cardopaque", false);
        }

        public boolean getCardLarge() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("cardlarge", false);
        }

        public boolean getCardShowinAmbient() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()) ;
            return prefs.getBoolean("hideseconds", true);
        }

        /**
         * Follows the system 12/24-hour setting at each call, so a change shows on the next frame.
         */
        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style4Service.this);
        }


        private void initStyle()
        {
            // RGB_565 with dithering is requested for every resource image; the offscreen bitmap
            // uses the same config.
            BitmapFactory.Options bfo=new BitmapFactory.Options();

            bfo.inPreferredConfig=Bitmap.Config.RGB_565;
            bfo.inDither=true;

            // load style bitmaps
            bkgBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_c, bfo);
            hourBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_ha, bfo);
            minuteBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_ma, bfo);
            secondBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_sa, bfo);
            bkgAmbBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_ca, bfo);
            bkgBurnBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.style4_cb, bfo);

            // init bitmap and canvas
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
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);

            // FILTER_BITMAP_FLAG smooths the ambient plate; antialiasing on this paint is set per
            // frame in drawAmbient.
            ambientPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);

            transformMatrix = new Matrix();

            // Loaded from app assets by file name: liquidcrttf serves time, seconds, date and
            // battery, and dscrystalttf the weekday.
            liquidcrttf=loadTypeface("liquidcr.ttf");
            dscrystalttf=loadTypeface("dscrystal.ttf");

            // Applies the stored style at startup, so both filters and clockColor are set before
            // draw first uses them.
            onStyleSettingsChanged();

        }


        public void onStyleSettingsChanged()
        {
            // Both branches of each if assign the filter, so the filters and clockColor are always
            // set afterwards; the contrast argument is 0.0f in all four calls.
            if (getUseBackgroundColor()) {
                // make matrix color filter for background with custom color
                cfBackground = GraphicUtils.setContrastAndColor(0.0f, getBackgroundColor(), this.getInvertBackgroundColor());
            } else {
                // make matrix color filter for background
                cfBackground = GraphicUtils.setContrast(0.0f, this.getInvertBackgroundColor());
            }
            if (getUseClockColor()) {
                // make matrix color filter for clock with custom color
                cfClock = GraphicUtils.setContrastAndColor(0.0f, getClockColor(), this.getInvertClockColor());
                // With inversion on, the text color is inverted too, so the digits match the
                // inverted tint that cfClock gives the hands.
                clockColor=this.getInvertClockColor()?GraphicUtils.invertColor(this.getClockColor()):this.getClockColor();
            } else {
                // make matrix color filter for clock
                cfClock = GraphicUtils.setContrast(0.0f, this.getInvertClockColor());
                clockColor=0xff999e9a;
            }

            // Card peek size, opacity and ambient visibility come from the stored flags; system
            // time is hidden because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style4Service.this)
                    .setCardPeekMode(getCardLarge()?WatchFaceStyle.PEEK_MODE_VARIABLE:WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque()?WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE:WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient()?WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE:WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection( WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setStatusBarGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    .setHotwordIndicatorGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .build());
        }

        private void draw(Calendar time) {
            // HOUR_OF_DAY (0 to 23) drives both the hour hand angle and the AM/PM tag.
            float hour = time.get(Calendar.HOUR_OF_DAY);
            float minute = time.get(Calendar.MINUTE);
            float second = time.get(Calendar.SECOND);

            // Reapplied every frame because onStyleSettingsChanged can replace the filters between
            // frames.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);

            // Drawn first at the origin so it overwrites the previous frame before any text or
            // hands go on top.
            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground); // draw plate


            SimpleDateFormat sdf;

            // Rebuilt each frame. "H:mm" gives 9:05 and 21:05, while "h:mm" gives 9:05 for both.
            if (is24HourModeEnabled())
                sdf=new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                sdf=new SimpleDateFormat("h:mm", Locale.getDefault());

            String timestr = sdf.format(time.getTime());

            // digitalClockPaint carries its state from one drawText to the next, and each block
            // sets only what it changes. Moving a block therefore changes which size, font or
            // alignment it inherits.
            digitalClockPaint.setColor(clockColor);
            digitalClockPaint.setTextSize(62);
            digitalClockPaint.setTypeface(liquidcrttf);
            digitalClockPaint.setAntiAlias(true);
            digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment pins the last digit at x 219, so "9:05" and "12:05" end at the same
            // place.
            clockCanvas.drawText(timestr, 219, 229, digitalClockPaint); // draw digital clock

            if (getShowSeconds()) {
                sdf=new SimpleDateFormat("ss", Locale.getDefault());
                timestr = sdf.format(time.getTime());

                digitalClockPaint.setTextSize(36);
                clockCanvas.drawText(timestr, 262, 210, digitalClockPaint); // draw seconds
            }

            // Two-digit month and unpadded day: 3 March becomes "03-3".
            sdf=new SimpleDateFormat("MM-d", Locale.getDefault());
            timestr = sdf.format(time.getTime());

            digitalClockPaint.setTextSize(38);
            clockCanvas.drawText(timestr, 228, 95, digitalClockPaint); // draw date

            digitalClockPaint.setTextAlign(Paint.Align.LEFT);

            digitalClockPaint.setTextSize(29);

            clockCanvas.drawText(mBatteryPct+"%", 202, 140, digitalClockPaint); // draw battery

            digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            digitalClockPaint.setTextSize(15);

            // 24-hour mode shows "24h"; otherwise hours 12 to 23 give PM and 0 to 11 give AM.
            if (is24HourModeEnabled())
                timestr="24h";
            else
            if (hour >= 12)
                timestr="PM";
            else
                timestr="AM";

            clockCanvas.drawText(timestr, 45, 194, digitalClockPaint); // draw AM/PM or 24Hr

            digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
            digitalClockPaint.setTypeface(dscrystalttf);

            sdf=new SimpleDateFormat("EEE", Locale.getDefault());
            timestr = sdf.format(time.getTime());

            digitalClockPaint.setTextSize(42);
            clockCanvas.drawText(timestr, 126, 141, digitalClockPaint); // draw day of week


            // clear transform settings matrix
            transformMatrix.reset();
            // Adds 30 degrees per hour spread over the minutes: 15:30 gives 450 + 15 = 465
            // degrees, the same as 105, between 3 and 4. Rotation is about the bitmap center
            // before translating.
            transformMatrix.postRotate((hour / 12.0f) * 360.0f + (minute / 60.0f) * 30,
                    hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
            // Centers the bitmap in the frame by integer division: a 100-pixel-wide hand shifts by
            // (320 - 100) / 2 = 110, and an odd difference drops the half pixel.
            transformMatrix.postTranslate((WIDTH - hourBitmap.getWidth()) / 2, (HEIGHT - hourBitmap.getHeight()) / 2);
            // draw rotated bitmap hand
            clockCanvas.drawBitmap(hourBitmap, transformMatrix, mPaintClock);


            // clear transform settings matrix
            transformMatrix.reset();
            // Minutes alone set the angle, so the hand steps once a minute; 30 minutes give 180
            // degrees.
            transformMatrix.postRotate((minute / 60.0f) * 360.0f, minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
            transformMatrix.postTranslate((WIDTH - minuteBitmap.getWidth()) / 2, (HEIGHT - minuteBitmap.getHeight()) / 2);
            // draw rotated bitmap hand
            clockCanvas.drawBitmap(minuteBitmap, transformMatrix, mPaintClock);


            // show seconds hand unless seconds are hidden
            if (getShowSeconds()) {
                // clear transform settings matrix
                transformMatrix.reset();
                // 15 seconds give 90 degrees; the hand moves only on the one-second ticks.
                transformMatrix.postRotate((second / 60) * 360.0f, secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
                transformMatrix.postTranslate((WIDTH - secondBitmap.getWidth()) / 2, (HEIGHT - secondBitmap.getHeight()) / 2);
                // draw rotated bitmap hand
                clockCanvas.drawBitmap(secondBitmap, transformMatrix, mPaintClock);
            }
        }

        /**
         * Layout used in ambient with contrast mode: a plate, fixed labels and the same readouts
         * as draw, using ambientPaint with no hands, seconds or color filters.
         */
        private void drawAmbient(Calendar time) {
            float hour = time.get(Calendar.HOUR_OF_DAY);

            // anti-aliasing off on low-bit devices
            ambientPaint.setAntiAlias(!mLowBitAmbient);


            // background
            clockCanvas.drawColor(Color.BLACK);
            // The canvas is first filled black so areas the plate leaves uncovered do not keep the
            // full layout. Burn-in devices get their own plate; others get the normal ambient one.
            if (mBurnInProtection)
                clockCanvas.drawBitmap(bkgBurnBitmap, 0, 0, ambientPaint);
            else
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);

            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
            ambientPaint.setTextSize(11);
            ambientPaint.setTextAlign(Paint.Align.LEFT);
            // Labels use size 11 before the large readouts change the paint size.
            clockCanvas.drawText("MONTH-DATE", 136, 114, ambientPaint); // "MONTH-DATE" title
            clockCanvas.drawText("BATTERY %", 194, 159, ambientPaint); // "BATTERY %" title

            ambientPaint.setTextAlign(Paint.Align.RIGHT);
            clockCanvas.drawText("DAY OF WEEK", 127, 159, ambientPaint); // "DAY OF WEEK" title
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            clockCanvas.drawText("HOUR:MIN.", 160, 250, ambientPaint); // "HOUR:MIN." title


            SimpleDateFormat sdf;

            if (is24HourModeEnabled())
                sdf=new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                sdf=new SimpleDateFormat("h:mm", Locale.getDefault());

            String timestr = sdf.format(time.getTime());


            ambientPaint.setTextSize(62);
            ambientPaint.setTypeface(liquidcrttf);
            ambientPaint.setTextAlign(Paint.Align.RIGHT);
            // Same position and alignment as in draw, so the readouts do not jump when switching
            // modes.
            clockCanvas.drawText(timestr, 219, 229, ambientPaint); // draw digital clock


            sdf=new SimpleDateFormat("MM-d", Locale.getDefault());
            timestr = sdf.format(time.getTime());

            ambientPaint.setTextSize(38);
            clockCanvas.drawText(timestr, 228, 95, ambientPaint); // draw date

            ambientPaint.setTextAlign(Paint.Align.LEFT);

            ambientPaint.setTextSize(29);
            clockCanvas.drawText(mBatteryPct+"%", 202, 140, ambientPaint); // draw battery

            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            ambientPaint.setTextSize(15);

            if (is24HourModeEnabled())
                timestr="24h";
            else if (hour >= 12)
                timestr="PM";
            else
                timestr="AM";

            clockCanvas.drawText(timestr, 45, 194, ambientPaint); // draw AM/PM or 24Hr

            ambientPaint.setTextAlign(Paint.Align.RIGHT);
            ambientPaint.setTypeface(dscrystalttf);

            sdf=new SimpleDateFormat("EEE", Locale.getDefault());
            timestr = sdf.format(time.getTime());

            ambientPaint.setTextSize(42);

            clockCanvas.drawText(timestr, 126, 141, ambientPaint); // draw day of week

        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // A fresh Calendar per frame picks up time and zone changes without extra state.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            // Ambient without contrast mode reuses the full layout. On low-bit devices, that
            // result goes through GraphicUtils.bitmapColorQuantize before display.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            }
            else {
                draw(time);
                if (isInAmbientMode()) {
                    if (mLowBitAmbient)
                        GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }

            // The source rectangle is the canvas clip, which for a canvas on a bitmap is the whole
            // 320×320 bitmap; it is scaled into bounds with filtering.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }

    }
}
