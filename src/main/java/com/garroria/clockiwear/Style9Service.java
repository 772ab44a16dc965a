/*
 * Draws a watch face (analog hands over a digital time, battery level, day, date, temperature and
 * weather icon) into a fixed 320x320 off-screen bitmap, then scales that bitmap onto the screen in
 * each onDraw. The Engine ties these pieces to the watch face lifecycle. While the face is visible
 * it keeps a broadcast receiver for time, timezone and battery changes, and while it is also
 * interactive a handler ticks once a second. The Wearable data layer delivers "/CONFIG" items:
 * their style fields are stored in the default shared preferences and turned into color filters
 * and a WatchFaceStyle, and their weather fields are kept in memory. Weather requests go out as
 * messages to every connected node, limited by the configured update interval and a one-minute
 * resend gap. onDraw chooses between the full-color drawing and a reduced ambient drawing, based
 * on ambient mode and the contrast setting.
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
 * Watch face with digital time, analog hands, battery level, date and weather. In ambient mode
 * the seconds can be hidden, and on devices with low-bit ambient mode anti-aliasing is turned off.
 */
public class Style9Service extends CanvasWatchFaceService {

    private static final String TAG = "ClockiWear";

    /**
     * Update rate in milliseconds for interactive mode. We update once a second to advance the
     * second hand.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;

    /**
     * Each call returns a new Engine with its own bitmaps, API client, receiver and timer, so no
     * drawing state is shared between engines.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing and weather state for one face instance. It implements
     * DataApi.DataListener so it can be registered for config items once the API client connects.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener  {

        public final boolean LOG = false;
        /**
         * Minimum gap in milliseconds between two weather requests (one minute). It applies
         * separately from mWeatherUpdateInterval, so a stale forecast is requested at most once a
         * minute.
         */
        private final int WEATHER_RESEND_INTERVAL = 60000;
        /**
         * Message path sent to each connected node to request weather; the message carries a null
         * payload.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";

        /**
         * Set from the window insets in onApplyWindowInsets.
         */
        public boolean isRoundDisplay = false;
        /**
         * Gates weather requests both on connect and on every time tick.
         */
        public boolean needWeatherForThisFace = true;

        /**
         * Weather values keep these defaults until the first "/CONFIG" item arrives; mWeatherIcon
         * is appended to "w" to form a drawable name.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Milliseconds between forecast refreshes, one hour by default; a value of zero stops
         * sendNeedUpdateWeather from sending anything.
         */
        public Long mWeatherUpdateInterval = 3600000L;
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Starts at zero, so the "time since last update" check passes on the first attempt after
         * start.
         */
        public Long mLastUpdateWeather = 0L;
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;
        /**
         * Tracks receiver registration so register and unregister each run at most once per state
         * change; Android throws when unregistering a receiver that is not registered.
         */
        boolean mRegisteredReceiver = false;
        /**
         * Stays 0 until the first ACTION_BATTERY_CHANGED arrives; that broadcast is sticky, so it
         * is normally delivered right after registerReceiver.
         */
        public int mBatteryPct;

        private GoogleApiClient mGoogleApiClient;

        /**
         * All drawing goes to this 320x320 RGB_565 buffer, and onDraw scales it to the real screen
         * bounds.
         */
        private Canvas clockCanvas;
        private Bitmap clockBitmap;
        /**
         * Decoded once in initStyle and reused on every frame.
         */
        private Bitmap bkgBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;
        private Bitmap bkgAmbBitmap;
        private Bitmap bkgBurnBitmap;

        private Typeface digircuttf;
        private Typeface modern_led_board7ttf;

        /**
         * Rebuilt by onStyleSettingsChanged and attached to the paints at the start of each draw
         * call.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
        private ColorMatrixColorFilter cfDigitalClock;

        private Paint mPaintBackground;
        private Paint mPaintClock;
        private Paint digitalClockPaint;
        /**
         * Used only by drawAmbient; it never gets a color filter, so ambient output stays white on
         * black.
         */
        private Paint ambientPaint;

        /**
         * One matrix is shared by all three hands and reset before each use.
         */
        private Matrix matrix = new Matrix();
        /**
         * Design size of the face; all text and icon coordinates below assume this 320x320 space.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        /* Handler to update the time once a second in interactive mode. */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Each tick schedules the next one to land on a whole second: at 12345 ms the
                // delay is 1000 - 345 = 655, so the next tick fires at 13000 ms.
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Runs the same path as the system tick, so weather checks and
                        // invalidation also happen once a second in interactive mode.
                        onTimeTick();
                        // The chain stops as soon as the face is hidden or enters ambient mode;
                        // updateTimer starts it again.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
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

                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // A clock or timezone change rebuilds the filters and style; the new time
                    // appears on the next invalidate.
                    onStyleSettingsChanged();
                }

                if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                {
                    // The extras are read into floats so the division is not integer division:
                    // level 45 with scale 50 gives 0.9, which becomes 90.
                    float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int pct = (int) ((level / scale) * 100.0f);
                    // The value is only stored here; the face shows it on its next redraw.
                    if(mBatteryPct != pct){
                        mBatteryPct = pct;
                    }
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Builds a client for the Wearable API. The callbacks below run after connect()
            // completes asynchronously.
            mGoogleApiClient = new GoogleApiClient.Builder(Style9Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // The data listener is added only once the client is connected, so no
                            // config items arrive before this point.
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            // Asks for weather as soon as the connection exists instead of waiting
                            // for the next tick.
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

            if( mGoogleApiClient != null )
                mGoogleApiClient.connect();

            // Runs after the client is built; it decodes bitmaps, creates paints and fonts, and
            // applies the stored style.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRoundDisplay = insets.isRound();
        }

        /**
         * Tear-down order: stop the receiver and the timer first, then remove the data listener
         * while the client is still connected, and only then disconnect.
         */
        @Override
        public void onDestroy() {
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
            // Both flags are read at draw time: low-bit turns off anti-aliasing and triggers color
            // quantizing, and burn-in protection skips the ambient background image.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Called every minute by the system in ambient mode and every second by the handler in
            // interactive mode; sendNeedUpdateWeather limits how often a request actually goes
            // out.
            if (needWeatherForThisFace) sendNeedUpdateWeather();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            invalidate();
            // Leaving ambient mode restarts the one-second ticks, and entering it stops them.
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
                // The receiver is only kept while the face is visible, so battery and time
                // broadcasts are ignored when it is hidden.
                registerReceiver();
            } else {
                unregisterReceiver();
            }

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
            Style9Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style9Service.this.unregisterReceiver(mReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Pending ticks are removed before an immediate one is queued, so at most one tick
            // chain is active at any time.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean getShowSeconds() {
            // Seconds are drawn whenever the face is visible and interactive, and in ambient mode
            // only when "hideseconds" is false. drawAmbient never draws seconds, so this matters
            // only for the draw path.
            return isVisible() &&
                    !(isInAmbientMode() && getHideSeconds());
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void sendNeedUpdateWeather() {
            // With no connection nothing is sent and nothing is queued; the next tick tries again.
            if( mGoogleApiClient.isConnected() ){
                // Three conditions must all hold: the interval is nonzero, at least one interval
                // has passed since the last forecast, and at least 60 s have passed since the last
                // request. With a one-hour interval, a forecast 65 minutes old and a request sent
                // 30 s ago, nothing is sent until 30 s later.
                if( mWeatherUpdateInterval != 0
                        && System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval
                        && System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL ){
                    // The timestamp is set before the task starts, so ticks that arrive while the
                    // background work runs do not start more tasks.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // await() blocks, which is why this runs in doInBackground rather than
                            // on the UI thread.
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

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Freezes the events into a plain list so their data items can be read inside the
            // loop.
            List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

            for (DataEvent event : events) {
                Uri uri = event.getDataItem().getUri();
                String path = uri != null ? uri.getPath() : null;

                // Only items on the "/CONFIG" path are handled; events for any other path are
                // ignored.
                if ("/CONFIG".equals(path)) {
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    // getInt returns 0 when the key is missing, and the boolean reads use defaults
                    // that match the preference getters below.
                    int mBackgroundColor = dataMap.getInt("backgroundcolor");
                    int mClockColor = dataMap.getInt("clockcolor");
                    boolean mUseBackgroundColor = dataMap.getBoolean("usebackgroundcolor", false);
                    boolean mUseClockColor = dataMap.getBoolean("useclockcolor", false);
                    boolean mInvertBackgroundColor = dataMap.getBoolean("invertbackgroundcolor", false);
                    boolean mInvertClockColor = dataMap.getBoolean("invertclockcolor", false);
                    boolean mContrastMode = dataMap.getBoolean("contrastmode", true);
                    boolean mCardOpaque = dataMap.getBoolean("cardopaque", false);
                    boolean mCardLarge = dataMap.getBoolean("cardlarge", false);
                    boolean mCardShowinAmbient = dataMap.getBoolean("cardshowinambient", true);
                    boolean mHideSeconds = dataMap.getBoolean("hideseconds", true);

                    // The weather fields are kept only in memory and are not written to
                    // preferences, so after a restart they show their defaults until the next
                    // config item.
                    mLastUpdateWeather = dataMap.getLong("lastupdateweather");
                    mCurrentTempC = dataMap.getString("currenttempC", "?");
                    mCurrentTempF = dataMap.getString("currenttempF", "?");
                    mTempUnits = dataMap.getString("tempunits", "Celsius");
                    mWeatherIcon = dataMap.getString("weathericon", "00d");
                    mWeatherUpdateInterval = dataMap.getLong("updateinterval", 3600000L);

                    // The style fields go to the default shared preferences, which the getter
                    // methods read on each call.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(
                            Style9Service.this.getApplicationContext()).edit();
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
                    // commit() writes synchronously, so onStyleSettingsChanged on the next line
                    // already reads the new values.
                    mEditor.commit();

                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }

        /**
         * Any unit other than exactly "Celsius" selects the Fahrenheit value.
         */
        public String getCurrentTemperature()
        {
            return mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF;
        }

        public String getCurrentTemperatureWithUnit()
        {
            return mTempUnits.equals("Celsius") ? mCurrentTempC+"°C" : mCurrentTempF+"°F";
        }

        /**
         * Every style getter reads the shared preferences on each call; the defaults are a white
         * clock color and a black background color.
         */
        public int getClockColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getInt("clockcolor", 0xffffffff);
        }

        public int getBackgroundColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getInt("backgroundcolor", 0xff000000);
        }

        public boolean getUseClockColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("usebackgroundcolor", false);
        }

        public boolean getInvertClockColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode()
        {
            // Defaults to true, which sends ambient frames through drawAmbient.
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("contrastmode", true);
        }

        public boolean getCardOpaque()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("cardopaque", false);
        }

        public boolean getCardLarge()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("cardlarge", false);
        }

        public boolean getCardShowinAmbient()
        {
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds()
        {
            // Defaults to true, so ambient frames that use the full draw path omit the seconds.
            return PreferenceManager.getDefaultSharedPreferences(Style9Service.this.getApplicationContext()).getBoolean("hideseconds", true);
        }

        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style9Service.this);
        }

        /**
         * The only message id the tick handler handles.
         */
        static final int MSG_UPDATE_TIME = 0;

        private void initStyle()
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 has no alpha channel and uses two bytes per pixel; dithering reduces banding
            // when images are decoded into that format.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;

            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_c, opts);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_ha, opts);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_ma, opts);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_sa, opts);
            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_ca, opts);
            bkgBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style9_cb, opts);

            // The buffer is also RGB_565, so it has no transparency; each frame paints a
            // background first, over the previous contents.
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

            // Bitmap filtering is set at construction; anti-aliasing is set on each ambient frame
            // from mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);

            // Both fonts are loaded once from the app assets and reused on every frame.
            digircuttf = loadTypeface("Digircu.ttf");
            modern_led_board7ttf = loadTypeface("modern_led_board-7.ttf");

            // Applies the stored settings so the first frame already uses the saved colors and
            // card style.
            onStyleSettingsChanged();
        }

        public void onStyleSettingsChanged()
        {
            // With a custom background color, the filter tints to that color; without one, it
            // applies contrast only. The invert flag is passed in both cases.
            if( getUseBackgroundColor() ){
                cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            }
            else{
                cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
            }
            // The analog hands and the digital text get separate filters. Without a custom clock
            // color, the hands use contrast only while the text is tinted with a fixed color.
            if( getUseClockColor() ){
                cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
                cfDigitalClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
            }
            else{
                cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
                cfDigitalClock = GraphicUtils.setContrastAndColor(0, 0xffd3cda3, getInvertClockColor());
            }
            // A large card selects variable peek mode and moves the status bar and the hotword
            // indicator to the top; otherwise cards peek short and the indicators stay centered or
            // at the bottom.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style9Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode( getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN )
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR )
                    .setStatusBarGravity(Gravity.CENTER_HORIZONTAL | (getCardLarge() ? Gravity.TOP : Gravity.CENTER_VERTICAL))
                    .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL | (getCardLarge() ? Gravity.TOP : Gravity.BOTTOM) )
                    .setShowSystemUiTime(false)
                    .build());
        }

        /**
         * Paints the interactive face in this order: background, digital time, seconds, AM/PM
         * label, battery, weekday, date, temperature, weather icon, then the hands. Later items
         * are drawn over earlier ones.
         */
        private void draw(Calendar time)
        {
            // HOUR_OF_DAY ranges from 0 to 23 and feeds both the AM/PM choice and the hour-hand
            // angle.
            float hours = time.get(Calendar.HOUR_OF_DAY);
            float minutes = time.get(Calendar.MINUTE);
            float seconds = time.get(Calendar.SECOND);

            // Filters are set on each frame because onStyleSettingsChanged may replace the filter
            // objects at any time.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfDigitalClock);

            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

            SimpleDateFormat sdfHHMM;
            if (is24HourModeEnabled())
                sdfHHMM = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                sdfHHMM = new SimpleDateFormat("h:mm", Locale.getDefault());
            String sHHMM = sdfHHMM.format(time.getTime());

            // The text is drawn white and then recolored by cfDigitalClock.
            digitalClockPaint.setColor(Color.WHITE);
            digitalClockPaint.setTextSize(128);
            digitalClockPaint.setTypeface(digircuttf);
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);
            clockCanvas.drawText(sHHMM, 160, 274, digitalClockPaint);

            if( getShowSeconds() ) {
                SimpleDateFormat sdfSS = new SimpleDateFormat("ss", Locale.getDefault());
                String sSS = sdfSS.format(time.getTime());
                digitalClockPaint.setTextSize(76);
                // Seconds are drawn at a smaller size to the upper right of the centered hours and
                // minutes.
                clockCanvas.drawText(sSS, 247, 237, digitalClockPaint);
            }

            digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            digitalClockPaint.setTextSize(20);

            String sAMPM;
            // In 24-hour mode the label is "24h" instead of AM or PM.
            if (is24HourModeEnabled())
                sAMPM = "24h";
            else if (hours >= 12)
                sAMPM = "PM";
            else
                sAMPM = "AM";
            clockCanvas.drawText(sAMPM, 58, 202, digitalClockPaint);

            digitalClockPaint.setTextAlign(Paint.Align.CENTER);
            digitalClockPaint.setTypeface(modern_led_board7ttf);
            digitalClockPaint.setTextSize(16);
            clockCanvas.drawText(mBatteryPct + "%", 172, 63, digitalClockPaint);

            SimpleDateFormat sdfDOW = new SimpleDateFormat("EEE", Locale.getDefault());
            // The weekday abbreviation comes from the default locale and is upper-cased.
            String sDOW = sdfDOW.format(time.getTime()).toUpperCase();
            digitalClockPaint.setTextSize(16);
            clockCanvas.drawText(sDOW, 204, 96, digitalClockPaint);

            // The month is always two digits while the day is not padded, so March 5 prints as
            // "03-5".
            SimpleDateFormat sdfMMdd = new SimpleDateFormat("MM-d", Locale.getDefault());
            String sMMdd = sdfMMdd.format(time.getTime());
            digitalClockPaint.setTextSize(16);
            clockCanvas.drawText(sMMdd, 224, 130, digitalClockPaint);

            // Shows the bare number with a degree sign; the unit letter is left out here.
            String sTemperature = getCurrentTemperature() + "°";
            digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
            digitalClockPaint.setTextSize(22);
            clockCanvas.drawText(sTemperature, 292, 172, digitalClockPaint);

            int paddingl = 42;
            int paddingt = 70;
            // The icon drawable is found by name, so the icon "00d" maps to "w00d". It is decoded
            // on each frame.
            Integer weatherResId = getResources().getIdentifier("w"+mWeatherIcon, "drawable", getPackageName());
            Bitmap img = BitmapFactory.decodeResource(getResources(), weatherResId);
            // The icon is scaled into a 106x106 box that spans (42,70) to (148,176).
            clockCanvas.drawBitmap(img,
                    new Rect(0, 0, img.getWidth(), img.getHeight()),
                    new Rect(paddingl, paddingt, 148, 176),
                    digitalClockPaint);
            // Recycling right after drawing frees the pixels of this bitmap, which is decoded
            // again on each frame.
            img.recycle();

            matrix.reset();
            // The hour angle adds 0.5 degrees per minute. At 14:30 it is 360*14/12 + 30*0.5 = 435
            // degrees, which is the same as 75 degrees, because 24-hour values wrap past 360.
            matrix.postRotate((360f * (hours / 12f)) + ((360f * 1f / 12f) * (minutes / 60f)),
                    hourBitmap.getWidth() / 2,
                    hourBitmap.getHeight() / 2);
            // The bitmap is rotated about its own center and then shifted so that center lands on
            // the canvas center at (160,160).
            matrix.postTranslate((WIDTH - hourBitmap.getWidth()) / 2,
                    (HEIGHT - hourBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

            matrix.reset();
            // The minute hand moves once per minute with no seconds fraction: 30 minutes gives 180
            // degrees.
            matrix.postRotate((360f * (minutes / 60f)),
                    minuteBitmap.getWidth() / 2,
                    minuteBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - minuteBitmap.getWidth()) / 2,
                    (HEIGHT - minuteBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

            if( getShowSeconds() ) {
                matrix.reset();
                // Six degrees per second, so 15 seconds gives 90 degrees.
                matrix.postRotate((360f * (seconds / 60f)),
                        secondBitmap.getWidth() / 2,
                        secondBitmap.getHeight() / 2);
                matrix.postTranslate((WIDTH - secondBitmap.getWidth()) / 2,
                        (HEIGHT - secondBitmap.getHeight()) / 2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }

        /**
         * The reduced ambient face has no color filters, hands or seconds. It fills black and then
         * draws the burn-in layer, adding the full ambient background only when burn-in protection
         * is off.
         */
        private void drawAmbient(Calendar time) {
            float hours = time.get(Calendar.HOUR_OF_DAY);

            // Low-bit ambient screens get no anti-aliasing, so edges stay at pure on/off pixels.
            ambientPaint.setAntiAlias(!mLowBitAmbient);
            clockCanvas.drawColor(Color.BLACK);
            clockCanvas.drawBitmap(bkgBurnBitmap, 0, 0, ambientPaint);
            if( !mBurnInProtection )
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);

            SimpleDateFormat sdfHHMM;
            if (is24HourModeEnabled())
                sdfHHMM = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                sdfHHMM = new SimpleDateFormat("h:mm", Locale.getDefault());
            String sHHMM = sdfHHMM.format(time.getTime());

            ambientPaint.setTextSize(128);
            ambientPaint.setTypeface(digircuttf);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            clockCanvas.drawText(sHHMM, 160, 274, ambientPaint);

            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            ambientPaint.setTextSize(20);

            String sAMPM;
            if (is24HourModeEnabled())
                sAMPM = "24h";
            else if (hours >= 12)
                sAMPM = "PM";
            else
                sAMPM = "AM";
            clockCanvas.drawText(sAMPM, 58, 202, ambientPaint);

            ambientPaint.setTextAlign(Paint.Align.CENTER);
            ambientPaint.setTypeface(modern_led_board7ttf);
            ambientPaint.setTextSize(16);
            clockCanvas.drawText(mBatteryPct + "%", 172, 63, ambientPaint);

            SimpleDateFormat sdfDOW = new SimpleDateFormat("EEE", Locale.getDefault());
            String sDOW = sdfDOW.format(time.getTime()).toUpperCase();
            // Reuses the size 16 and centered alignment set for the battery text just above.
            clockCanvas.drawText(sDOW, 204, 96, ambientPaint);

            SimpleDateFormat sdfMMdd = new SimpleDateFormat("MM-d", Locale.getDefault());
            String sMMdd = sdfMMdd.format(time.getTime());
            clockCanvas.drawText(sMMdd, 224, 130, ambientPaint);

            String sTemperature = getCurrentTemperature() + "°";
            ambientPaint.setTextAlign(Paint.Align.RIGHT);
            ambientPaint.setTextSize(22);
            clockCanvas.drawText(sTemperature, 292, 172, ambientPaint);

            int paddingl = 42;
            int paddingt = 70;
            Integer weatherResId = getResources().getIdentifier("w"+mWeatherIcon, "drawable", getPackageName());
            Bitmap img = BitmapFactory.decodeResource(getResources(), weatherResId);
            clockCanvas.drawBitmap(img,
                    new Rect(0, 0, img.getWidth(), img.getHeight()),
                    new Rect(paddingl, paddingt, 148, 176),
                    ambientPaint);
            // Recycled for the same reason as in draw, since the icon is decoded again on each
            // frame.
            img.recycle();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Every frame takes a fresh Calendar in the default timezone, so timezone changes take
            // effect on the next draw.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());

            // With contrast mode on, ambient frames use drawAmbient. Otherwise the full face is
            // drawn, and on low-bit ambient screens it is then reduced by
            // GraphicUtils.bitmapColorQuantize.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            }
            else
            {
                draw(time);
                if( isInAmbientMode() && mLowBitAmbient )
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
            }

            // The clip bounds of the off-screen canvas are the full 320x320 buffer, which is
            // scaled with bitmap filtering to whatever size the screen bounds are.
            canvas.drawBitmap(clockBitmap,
                    clockCanvas.getClipBounds(),
                    bounds,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Reads the font file by name from the app assets; it is called only from initStyle.
         */
        private Typeface loadTypeface( String typefaceName )
        {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }
    }
}
