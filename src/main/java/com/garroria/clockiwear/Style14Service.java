/*
 * Draws a digital watch face showing time, date and temperature over a weather image, and keeps
 * its style and weather data in step with a connected device. The service only creates an Engine.
 * The engine renders each frame into a fixed 320 by 320 offscreen bitmap, through either the
 * full-colour path or a plain black ambient path, then scales that bitmap to the screen bounds.
 * Style settings arrive in a /CONFIG data item and are written to default shared preferences. The
 * getters read them back when onStyleSettingsChanged rebuilds the colour filters, the weather
 * bitmap and the system style. Weather requests go out as messages to connected nodes, throttled
 * by the last update time and the last request time.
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
import android.text.format.DateUtils;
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

public class Style14Service extends CanvasWatchFaceService {
    private static final String TAG = "ClockiWear";
    /**
     * One minute. This sets both the interactive tick period and the boundary that the handler
     * aligns its next tick to.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Each call returns a fresh Engine; all drawing, settings and weather state live in that
     * engine instance.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Listens for Wearable data changes so that a /CONFIG item pushed from the other side can
     * restyle the face while it runs.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener {
        public final boolean LOG = false;
        /**
         * Size of the offscreen clockBitmap. All text coordinates below, such as the centre x of
         * 160 and the right edge at 310, assume this 320 pixel width.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;
        // Minimum gap between two weather update requests
        private final int WEATHER_RESEND_INTERVAL = 1000 * 60;
        public boolean isRoundDisplay = false;
        static final int MSG_UPDATE_TIME = 0;
        private GoogleApiClient mGoogleApiClient;
        /**
         * When true, every connection and every time tick may trigger a weather request through
         * sendNeedUpdateWeather.
         */
        public boolean needWeatherForThisFace = true;
        public int mBatteryPct;
        /**
         * Both temperatures default to "?" until a /CONFIG item supplies them, so the face shows
         * "?°C" before the first update.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        /**
         * Suffix of a drawable name: onStyleSettingsChanged prefixes it with "x", so "00d"
         * resolves to the drawable x00d, the same image initStyle loads first.
         */
        public String mWeatherIcon = "00d";
        /**
         * Weather refresh period in milliseconds, one hour by default. A value of 0 turns off
         * weather requests entirely in sendNeedUpdateWeather.
         */
        public Long mWeatherUpdateInterval = 3600000L;

        /**
         * Time of the last weather request. It is set on the main thread before the background
         * task starts and again after each send, so ticks that follow within a minute are
         * throttled.
         */
        public Long mLastSendWeatherRequest = 0L;

        /**
         * Set only from the "lastupdateweather" value of a /CONFIG item. While it is 0, the
         * weather always counts as stale.
         */
        public Long mLastUpdateWeather = 0L;

        private Paint mPaintBackground;
        private Paint mPaintClock;
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;
        /**
         * Tracks whether mReceiver is registered, so register and unregister calls stay paired.
         * Unregistering a receiver that is not registered would throw.
         */
        boolean mRegisteredReceiver = false;
        final static String UPDATE_WEATHER_PATH = "/update/weather";

        private Paint digitalClockPaint;

        private Paint ambientPaint;



        /**
         * Offscreen RGB_565 target for both draw paths. It has no alpha channel, and onDraw scales
         * it onto the real canvas.
         */
        private Bitmap clockBitmap;
        private Bitmap weatherBitmap;

        /**
         * Decode options shared by initStyle and onStyleSettingsChanged, so that every weather
         * image decodes as dithered RGB_565 like clockBitmap.
         */
        private BitmapFactory.Options bo;
        private Canvas clockCanvas;
        /**
         * Built in onStyleSettingsChanged and applied to the paints at the start of each draw, so
         * new settings take effect on the next frame.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
        /**
         * Text colour for the time, date and temperature. The chosen clock colour reaches the text
         * through cfClock, not through this value.
         */
        private int clockColor;

        private Typeface JosefinSansRegularttf;
        private Typeface JosefinSansBoldttf;


        /**
         * Drives the once-a-minute redraw while interactive. Each message calls onTimeTick, then
         * schedules the next one for the start of the following minute if the face is still
         * visible and not ambient.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next tick to the minute boundary. For example, at 45300
                            // ms past a minute the remainder is 45300, so the delay is 60000 -
                            // 45300 = 14700 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Active only while the face is visible. A time or time zone change reruns
         * onStyleSettingsChanged, and a battery broadcast refreshes mBatteryPct.
         */
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Level and scale are read into floats so the division is not integer
                    // division. A level of 45 on a scale of 100 gives 0.45, which becomes 45
                    // percent.
                    final float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    final float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    final int bBatteryPct = (int) ((level / scale) * 100);
                    if (mBatteryPct != bBatteryPct) mBatteryPct = bBatteryPct;
                }
            }
        };

        /**
         * Builds the Google API client and starts connecting before initStyle runs. Only once the
         * client connects is the data listener added and a first weather request attempted.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mGoogleApiClient = new GoogleApiClient.Builder(Style14Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Adds the listener only after connecting, because DataApi calls need
                            // a connected client. onDestroy removes it under the same condition.
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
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
            if (mGoogleApiClient != null) mGoogleApiClient.connect();
            initStyle();
        }

        /**
         * The round flag picks the layout in both draw paths: centred text on round screens,
         * right-aligned text otherwise.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRoundDisplay = insets.isRound();
        }

        /**
         * Tears down in the reverse order of setup: it stops the receiver and pending ticks before
         * dropping the data listener and disconnecting the client.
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

        /**
         * Stores the low-bit ambient flag, which disables anti-aliasing in drawAmbient and
         * triggers colour quantizing in onDraw, and the burn-in flag.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        /**
         * Called by the system each minute in ambient mode, and by mUpdateTimeHandler while
         * interactive, so weather staleness is checked roughly once a minute in both modes.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (needWeatherForThisFace) sendNeedUpdateWeather();
            invalidate();
        }

        /**
         * Redraws at once in the new mode. updateTimer then starts the handler when leaving
         * ambient mode and stops it when entering.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            invalidate();
        }

        /**
         * The receiver is registered only while visible, so battery and time broadcasts are not
         * handled when the face is hidden. updateTimer then matches the handler to the new
         * visibility.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }
            updateTimer();
        }

        /**
         * Listens for time zone, time and battery broadcasts. The guard flag makes repeated calls
         * harmless.
         */
        private void registerReceiver() {
            if (mRegisteredReceiver) return;
            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style14Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) return;
            mRegisteredReceiver = false;
            Style14Service.this.unregisterReceiver(mReceiver);
        }

        /**
         * Drops any pending tick before deciding, so two visibility or mode changes in a row never
         * leave two tick chains running. When needed, it posts an immediate tick that sets up the
         * aligned chain.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * True when visible, unless the face is ambient and the hide-seconds setting is on. For
         * example, visible in ambient mode with hideseconds at its default of true gives false.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Asks connected nodes for fresh weather only when the client is connected, the interval
         * is nonzero, the last update is at least one interval old and the last request is at
         * least a minute old. For example, with a one-hour interval, an update 59 minutes ago
         * sends nothing.
         */
        private void sendNeedUpdateWeather() {
            if (mGoogleApiClient.isConnected()) {
                if (mWeatherUpdateInterval != 0 && System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval && System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL) {
                    // The timestamp is set before the task starts, so ticks that arrive while the
                    // task is still waiting on node discovery do not start more tasks.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // await blocks until the node list arrives, which is why this runs in
                            // doInBackground and not on the main thread.
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                // Sends an empty message to each connected node on
                                // UPDATE_WEATHER_PATH. With no nodes connected, nothing is sent.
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
         * Handles only items whose URI path is exactly "/CONFIG". Style keys go to shared
         * preferences, where the getters read them, while weather values are held only in engine
         * fields.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {

            // The events are frozen before iterating, so they are not read straight from the
            // DataEventBuffer passed to this callback.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            for (DataEvent currDataEvent : events) {
                final Uri uri = currDataEvent.getDataItem().getUri();
                final String path = (uri != null ? uri.getPath() : null);
                if ("/CONFIG".equals(path)) {
                    final DataMap configToSave = DataMapItem.fromDataItem(currDataEvent.getDataItem()).getDataMap();
                    // Missing integer keys read as 0, while the boolean defaults here match the
                    // defaults used by the getters below.
                    int mBackgroundColor = configToSave.getInt("backgroundcolor");
                    int mClockColor = configToSave.getInt("clockcolor");
                    boolean useBackgroundColor = configToSave.getBoolean("usebackgroundcolor", false);
                    boolean useClockColor = configToSave.getBoolean("useclockcolor", false);
                    boolean invertBackgroundColor = configToSave.getBoolean("invertbackgroundcolor", false);
                    boolean invertClockColor = configToSave.getBoolean("invertclockcolor", false);
                    boolean contrastMode = configToSave.getBoolean("contrastmode", true);
                    boolean cardOpaque = configToSave.getBoolean("cardopaque", false);
                    boolean cardLarge = configToSave.getBoolean("cardlarge", false);
                    boolean cardShowinAmbient = configToSave.getBoolean("cardshowinambient", true);
                    boolean hideSeconds = configToSave.getBoolean("hideseconds", true);

                    // A missing key reads as 0, which makes the weather stale, so the next tick
                    // may request it again.
                    mLastUpdateWeather = configToSave.getLong("lastupdateweather");
                    mCurrentTempC = configToSave.getString("currenttempC", "?");
                    mCurrentTempF = configToSave.getString("currenttempF", "?");
                    mTempUnits = configToSave.getString("tempunits", "Celsius");
                    mWeatherIcon = configToSave.getString("weathericon", "00d");
                    // Falls back to one hour (60 × 60 × 1000 ms) when the item has no interval.
                    mWeatherUpdateInterval = configToSave.getLong("updateinterval", 1000 * 60 * 60);
                    SharedPreferences.Editor mEditor;
                    mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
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

                    // commit writes synchronously, so the getters called by onStyleSettingsChanged
                    // on the next line already see the new values.
                    mEditor.commit();
                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }




        /**
         * Any unit other than exactly "Celsius" selects the Fahrenheit value.
         */
        public String getCurrentTemperature() {
            return mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF;
        }

        /**
         * Example: units "Celsius" and a Celsius value of "21" give "21°C". Before any data
         * arrives this gives "?°C".
         */
        public String getCurrentTemperatureWithUnit() {
            return mTempUnits.equals("Celsius") ? mCurrentTempC + "°C" : mCurrentTempF + "°F";
        }

        /**
         * Each getter reads default shared preferences on every call, so it always reflects the
         * last /CONFIG saved. Missing values fall back to white for the clock and black for the
         * background.
         */
        public int getClockColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("clockcolor", Color.WHITE);
        }

        public int getBackgroundColor() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundcolor", Color.BLACK);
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

        /**
         * Defaults to true. In ambient mode this chooses the plain black drawAmbient path over the
         * full image path.
         */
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
         * Defaults to true, so cards stay visible in ambient mode until a /CONFIG item turns them
         * off.
         */
        public boolean getCardShowinAmbient() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideseconds", true);
        }

        /**
         * Follows the system 24-hour setting, which picks "H:mm" or "h:mm" in both draw paths.
         */
        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style14Service.this);
        }

        /**
         * Creates the offscreen bitmap and canvas, the decode options, the paints and the asset
         * typefaces. It must run before onStyleSettingsChanged, which needs bo, and before any
         * draw.
         */
        private void initStyle() {
            bo = new BitmapFactory.Options();
            bo.inPreferredConfig = Bitmap.Config.RGB_565;
            bo.inDither = true;

            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            // Loads a starting weather image before any weather data exists.
            // onStyleSettingsChanged replaces it from mWeatherIcon.
            weatherBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.x00d, bo);
            clockCanvas = new Canvas(clockBitmap);

            /////// Background image
            mPaintBackground = new Paint(Paint.FILTER_BITMAP_FLAG);
            mPaintBackground.setColor(Color.WHITE);
            mPaintBackground.setAntiAlias(true);
            mPaintBackground.setTextAlign(Paint.Align.LEFT);

            mPaintClock = new Paint(Paint.FILTER_BITMAP_FLAG);
            mPaintClock.setColor(Color.WHITE);
            mPaintClock.setAntiAlias(true);
            mPaintClock.setTextAlign(Paint.Align.LEFT);

            // One paint is reused for the time, the date and the temperature, so each draw sets
            // its size, alignment and typeface before each text.
            digitalClockPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            digitalClockPaint.setAntiAlias(true);
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);

            // Anti-aliasing is left unset here because drawAmbient sets it on each frame from
            // mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            JosefinSansRegularttf = loadTypeface("JosefinSans-Regular.ttf");
            JosefinSansBoldttf = loadTypeface("JosefinSans-Bold.ttf");



            // Builds the initial filters, weather bitmap and system style from the saved
            // preferences.
            onStyleSettingsChanged();
        }

        /**
         * Rebuilds derived state from preferences and the current icon: a background filter and a
         * clock filter, each with or without a chosen colour, plus the weather bitmap. It then
         * pushes a new WatchFaceStyle. It runs on start, on every /CONFIG item and on time or time
         * zone broadcasts.
         */
        public void onStyleSettingsChanged() {

            if (getUseBackgroundColor()) {
                cfBackground = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
            } else {
                cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
            }

            if (getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
                clockColor = Color.WHITE;
            } else {
                cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
                clockColor = Color.WHITE;
            }

            // Builds the drawable name at runtime from the icon code, for example "x" + "00d"
            // gives "x00d".
            Integer resid = getResources().getIdentifier("x" + mWeatherIcon, "drawable", getPackageName());


            weatherBitmap = BitmapFactory.decodeResource(getResources(), resid, bo);

            // Large cards use variable peek and move the hotword indicator to the top, small cards
            // use short peek with the indicator at the bottom. System UI time is off because the
            // face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style14Service.this)
                            .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                            .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                            .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                            .setStatusBarGravity(android.view.Gravity.LEFT | android.view.Gravity.TOP)
                            .setHotwordIndicatorGravity(android.view.Gravity.CENTER_HORIZONTAL | (getCardLarge() ? android.view.Gravity.TOP : android.view.Gravity.BOTTOM))
                            .setShowSystemUiTime(false)
                            .build()

            );
        }

        /**
         * Full-colour frame: the weather image goes down first as the backdrop, then the time, the
         * upper-case date and the temperature are drawn over it with the current filters. Round
         * screens centre the text at x 160, and other screens right-align it at x 310.
         */
        private void draw(Calendar time) {
            // Filters are reapplied every frame, so changes made by onStyleSettingsChanged show
            // without recreating the paints.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
            SimpleDateFormat timestrFormat;
            if (is24HourModeEnabled()){
                timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

            } else {
                timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

            }
            String timestr = timestrFormat.format(time.getTime());
            clockCanvas.drawBitmap(weatherBitmap, 0, 0, mPaintBackground);
            digitalClockPaint.setColor(clockColor);
            digitalClockPaint.setTypeface(JosefinSansRegularttf);
            // A black shadow of radius 2 keeps light text readable over a light weather image.
            digitalClockPaint.setShadowLayer(2,0,0, Color.BLACK);
            if (isRoundDisplay) {

                digitalClockPaint.setTextSize(70);
                digitalClockPaint.setTextAlign(Paint.Align.CENTER);
                clockCanvas.drawText(timestr, 160, 82, digitalClockPaint);
                digitalClockPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                timestr = dateFormat.format(time.getTime()).toUpperCase();
                digitalClockPaint.setTextSize(20);
                // The date sits 24 pixels below the time baseline at 82, and the temperature sits
                // 36 below the date.
                clockCanvas.drawText(timestr, 160, 106, digitalClockPaint);
                digitalClockPaint.setTextSize(38);
                digitalClockPaint.setTypeface(JosefinSansBoldttf);
                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, 160, 142, digitalClockPaint);

            } else {
                digitalClockPaint.setTextSize(80);
                digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
                // Right alignment at x 310 keeps a 10 pixel margin from the right edge of the 320
                // pixel bitmap.
                clockCanvas.drawText(timestr, 310, 67, digitalClockPaint);
                digitalClockPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                timestr = dateFormat.format(time.getTime()).toUpperCase();
                digitalClockPaint.setTextSize(21);
                clockCanvas.drawText(timestr, 310, 92, digitalClockPaint);
                digitalClockPaint.setTextSize(38);
                digitalClockPaint.setTypeface(JosefinSansBoldttf);
                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, 310, 128, digitalClockPaint);


            }

        }

        ///ambientMode

        private void drawAmbient(Calendar time) {
            // Ambient frame: it clears to black and draws the same texts at the same positions as
            // draw, but with no weather image and no colour filter. Anti-aliasing is off on
            // low-bit screens.
            ambientPaint.setAntiAlias(!mLowBitAmbient);
            clockCanvas.drawColor(Color.BLACK);
            SimpleDateFormat timestrFormat;
            if (is24HourModeEnabled()){
                timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

            } else {
                timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

            }
            String timestr = timestrFormat.format(time.getTime());

            ambientPaint.setTypeface(JosefinSansRegularttf);
            if (isRoundDisplay) {
                ambientPaint.setTextSize(70);
                ambientPaint.setTextAlign(Paint.Align.CENTER);
                clockCanvas.drawText(timestr, 160, 82, ambientPaint);
                ambientPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                ambientPaint.setTextSize(20);
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                timestr = dateFormat.format(time.getTime()).toUpperCase();
                clockCanvas.drawText(timestr, 160, 106, ambientPaint);
                ambientPaint.setTextSize(38);
                ambientPaint.setTypeface(JosefinSansBoldttf);
                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, 160, 142, ambientPaint);

            } else {
                ambientPaint.setTextSize(80);
                ambientPaint.setTextAlign(Paint.Align.RIGHT);
                clockCanvas.drawText(timestr, 310, 67, ambientPaint);
                ambientPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                timestr = dateFormat.format(time.getTime()).toUpperCase();
                ambientPaint.setTextSize(21);
                clockCanvas.drawText(timestr, 310, 92, ambientPaint);
                ambientPaint.setTextSize(38);
                ambientPaint.setTypeface(JosefinSansBoldttf);
                String temperature = getCurrentTemperatureWithUnit();
                clockCanvas.drawText(temperature, 310, 128, ambientPaint);


            }

        }

        /**
         * In ambient mode with contrast mode on, the plain ambient frame is drawn. Otherwise the
         * full frame is drawn and, in low-bit ambient mode, quantized by
         * GraphicUtils.bitmapColorQuantize. Either way, the offscreen bitmap is then scaled into
         * the screen bounds.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());

            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            } else {
                draw(time);
                if (isInAmbientMode() && mLowBitAmbient) {
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }
            // The clip bounds of clockCanvas cover the whole offscreen bitmap, so the full frame
            // is stretched to fit the bounds whatever the screen size.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Loads a font file from the app assets by file name. initStyle calls it once for the
         * regular and the bold typeface.
         */
        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }

    }
}
