/*
 * Renders a digital watch face by drawing the time, the date and a temperature with a weather icon
 * onto a fixed 320x320 off-screen bitmap, then scaling that bitmap into the screen bounds in
 * onDraw. Style settings arrive as a "/CONFIG" data item through the Wearable Data API and are
 * written to default shared preferences. Every style getter reads them back from there, so
 * onStyleSettingsChanged must run after each write to rebuild the color filters and the system
 * style. Weather requests go out as messages to connected nodes, limited by the update interval
 * and a one-minute resend gap. A handler ticks on each minute boundary while the face is visible
 * and interactive; in ambient mode the system's onTimeTick drives redraws.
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
import android.util.Log;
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
 * The service only hands the framework a new Engine, and all face state lives in that engine
 * instance.
 */
public class Style8Service extends CanvasWatchFaceService {
    private static final String TAG = "ClockiWear";
    /**
     * One minute, used both as the handler's tick period and as the modulus that aligns each tick
     * to the next minute boundary.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = DateUtils.MINUTE_IN_MILLIS;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Also acts as the Data API listener, registered once the client connects and removed in
     * onDestroy.
     */
    private class Engine extends android.support.wearable.watchface.CanvasWatchFaceService.Engine
            implements DataApi.DataListener {
        /**
         * The only message code the handler acts on; updateTimer and onDestroy remove pending
         * messages by this code.
         */
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Constant false, so every Log.v call guarded by it is skipped.
         */
        public final boolean LOG = false;
        /**
         * Message path sent with no payload to each connected node to ask for fresh weather.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";
        /**
         * Minimum gap in milliseconds (one minute) between two weather requests, measured against
         * mLastSendWeatherRequest.
         */
        private final int WEATHER_RESEND_INTERVAL = 60000;

        /**
         * Set from the window insets and used in onDraw to pick the source rectangle for a round
         * screen.
         */
        public boolean isRoundDisplay = false;
        /**
         * When true, onConnected and every onTimeTick call try a weather request;
         * sendNeedUpdateWeather applies its own limits.
         */
        public boolean needWeatherForThisFace = true;

        /**
         * "?" is shown until a config data item supplies a value, and the string is drawn exactly
         * as received.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        /**
         * Only the exact string "Celsius" selects the Celsius value; any other string selects
         * Fahrenheit.
         */
        public String mTempUnits = "Celsius";
        /**
         * Appended to "w" to form a drawable resource name, so "00d" looks up "w00d".
         */
        public String mWeatherIcon = "00d";
        /**
         * Milliseconds between weather refreshes, one hour by default; a value of 0 stops
         * sendNeedUpdateWeather from sending at all.
         */
        public Long mWeatherUpdateInterval = 3600000L;
        /**
         * Time of the last request attempt, stamped before the background task starts and again
         * after each node is messaged.
         */
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Comes from the config data item, so the interval check compares this device's clock with
         * a time stamp the sender wrote.
         */
        public Long mLastUpdateWeather = 0L;
        /**
         * Percentage computed from battery broadcasts in mReceiver.
         */
        public int mBatteryPct;

        /**
         * Built by onStyleSettingsChanged and set on the paints at the start of every draw call.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
        private int bkgColor, clockColor;

        /**
         * Logical drawing size; all text and icon coordinates assume 320x320, and onDraw scales
         * the result to the real bounds.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        /**
         * Off-screen RGB_565 bitmap reused for every frame; it has no alpha channel, so the
         * drawColor at the start of each draw fully overwrites the previous frame.
         */
        private Bitmap clockBitmap;
        private Canvas clockCanvas;

        private Typeface ubuntuLttf;
        private Typeface ubuntuBttf;

        /**
         * digitalClockPaint is reused for several text runs in one frame, so draw resets its size,
         * typeface and alignment before each run.
         */
        private Paint mPaintBackground, mPaintClock, digitalClockPaint, ambientPaint;

        /**
         * Both are taken from the device properties; mLowBitAmbient decides antialiasing in
         * drawAmbient and quantization in onDraw.
         */
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;

        private GoogleApiClient mGoogleApiClient;

        /**
         * Creates the Play services client and starts connecting. The connection completes
         * asynchronously, so the listener registration and the first weather request happen later
         * in onConnected. initStyle runs in the meantime, so the bitmap and paints exist before
         * the first onDraw.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            if (LOG) Log.v(TAG, "onCreate");
            super.onCreate(holder);
            mGoogleApiClient = new GoogleApiClient.Builder(Style8Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            if (LOG) Log.v(TAG, "onConnected: " + connectionHint);
                            // The data listener can only be added on a connected client, so config
                            // changes are not delivered before this point.
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            if (needWeatherForThisFace)
                                sendNeedUpdateWeather();
                        }
                        // Suspension is only logged; the listener is not re-added here.
                        @Override
                        public void onConnectionSuspended(int cause) {
                            if (LOG) Log.v(TAG, "onConnectionSuspended: " + cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            if (LOG) Log.v(TAG, "onConnectionFailed: " + result);
                        }
                    })
                    .build();
            if( mGoogleApiClient != null )
                mGoogleApiClient.connect();

            // Creates the bitmap, paints and typefaces that onDraw uses, so it must run before any
            // frame is drawn.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            if (LOG) Log.v(TAG, "onApplyWindowInsets");
            super.onApplyWindowInsets(insets);
            // Only the shape is recorded; chin or inset sizes are not used.
            isRoundDisplay = insets.isRound();
        }

        /**
         * Tears down in order: receiver, pending ticks, data listener (removed only while
         * connected, since removal needs a live client), client connection, and then the
         * superclass.
         */
        @Override
        public void onDestroy() {
            if (LOG) Log.v(TAG, "onDestroy");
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
            // Keys missing from the bundle read as false.
            mLowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            mBurnInProtection = properties.getBoolean("burn_in_protection", false);
            if (LOG) Log.v(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
        }

        /**
         * Called by the system in ambient mode and by the handler each interactive minute. Every
         * call may send a weather request, which sendNeedUpdateWeather limits, and then forces a
         * redraw.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (LOG) Log.v(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            if (needWeatherForThisFace)
                sendNeedUpdateWeather();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (LOG) Log.v(TAG, "onAmbientModeChanged: " + inAmbientMode);
            invalidate();
            // Entering or leaving ambient mode changes shouldTimerBeRunning, so the handler chain
            // is restarted or stopped here.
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
            if (LOG) Log.v(TAG, "onVisibilityChanged: " + visible);
            // The receiver is registered only while the face is visible. Battery changes are a
            // sticky broadcast, so registering delivers the current level right away.
            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }
            // Visibility also feeds shouldTimerBeRunning, so the tick chain follows it.
            updateTimer();
        }

        /**
         * Guard flag that makes registerReceiver and unregisterReceiver safe to call repeatedly;
         * unregistering a receiver that is not registered would throw.
         */
        boolean mRegisteredReceiver = false;
        /**
         * Created without an explicit Looper, so messages run on the thread that built the engine.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (LOG) Log.v(TAG, "updating time");
                        // Reuses onTimeTick, so interactive ticks also check for weather and
                        // invalidate.
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole minute of epoch time. For example, if now
                            // mod 60000 is 15000, the delay is 45000 ms, and the next tick lands
                            // at the start of the following minute.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Handles time, time zone and battery broadcasts while registered.
         */
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // Reapplies the style; the time drawn on screen comes from a fresh Calendar in
                    // each onDraw.
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Both values are read as floats so the division below is not integer
                    // division. For example, level 45 and scale 100 give 0.45 × 100 = 45, where
                    // integer division would give 0.
                    float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int bBatteryPct = (int) (level / scale * 100f);
                    if( mBatteryPct != bBatteryPct ) {
                        mBatteryPct = bBatteryPct;
                    }
                }
            }
        };

        /**
         * Listens for time zone, battery and time changes on the service context; the flag
         * prevents double registration.
         */
        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style8Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style8Service.this.unregisterReceiver(mReceiver);
        }

        /**
         * Removes any pending tick before optionally sending an immediate one, so only one tick
         * chain exists at a time. The immediate message ticks now, and the handler then schedules
         * itself on minute boundaries.
         */
        private void updateTimer() {
            if (LOG) Log.v(TAG, "updateTimer");
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * False when the face is hidden, or in ambient mode with the hide-seconds setting on. For
         * example, visible, ambient and hideseconds true give false.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }
        /**
         * Interactive ticks run only while the face is visible and not in ambient mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Sends only when the client is connected, the interval is non-zero, the last weather
         * update is at least one interval old and the last request is at least 60000 ms old. For
         * example, with the default one-hour interval, weather 70 minutes old and a request sent
         * 30 s ago, nothing is sent until 30 s more have passed.
         */
        private void sendNeedUpdateWeather() {
            if( mGoogleApiClient.isConnected() ) {
                if (mWeatherUpdateInterval != 0 &&
                        System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval &&
                        System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL
                        ) {
                    if (LOG) Log.v(TAG, "sendNeedUpdateWeather");
                    // Stamped before the task starts, so ticks that arrive while the task is still
                    // running do not start a second one.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    // Runs on a background thread because await below blocks until the node list
                    // arrives.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                // The send result is not awaited; each connected node gets the
                                // same path with a null payload.
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                        UPDATE_WEATHER_PATH, null);
                                if (LOG) Log.v(TAG, "sendMessage");
                                // Updated after each node, so the resend gap is measured from the
                                // last message sent.
                                mLastSendWeatherRequest = System.currentTimeMillis();
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }

        /**
         * Freezes the buffer's events so they remain usable while they are read. Only items whose
         * URI path is exactly "/CONFIG" are handled; other paths and items with a null URI are
         * skipped.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            if (LOG) Log.v(TAG, "onDataChanged");
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
            for (DataEvent event : events) {
                final Uri uri = event.getDataItem().getUri();
                final String path = uri != null ? uri.getPath() : null;
                if ("/CONFIG".equals(path)) {
                    final DataMap config = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    int mBackgroundColor = config.getInt("backgroundcolor");
                    int mClockColor = config.getInt("clockcolor");
                    boolean useBackgroundColor = config.getBoolean("usebackgroundcolor",false);
                    boolean useClockColor = config.getBoolean("useclockcolor",false);
                    boolean invertBackgroundColor = config.getBoolean("invertbackgroundcolor",false);
                    boolean invertClockColor = config.getBoolean("invertclockcolor",false);
                    boolean contrastMode = config.getBoolean("contrastmode",true);
                    boolean cardOpaque = config.getBoolean("cardopaque",false);
                    boolean cardLarge = config.getBoolean("cardlarge",false);
                    boolean cardShowinAmbient = config.getBoolean("cardshowinambient",true);
                    boolean hideSeconds = config.getBoolean("hideseconds",true);

                    // The weather values are held only in engine fields, while the style flags
                    // below are also written to shared preferences.
                    mLastUpdateWeather = config.getLong("lastupdateweather");
                    mCurrentTempC = config.getString("currenttempC","?");
                    mCurrentTempF = config.getString("currenttempF","?");
                    mTempUnits = config.getString("tempunits","Celsius");
                    mWeatherIcon = config.getString("weathericon","00d");
                    mWeatherUpdateInterval = config.getLong("updateinterval", 3600000L);

                    // The style flags are persisted under the same keys the getters read, and
                    // commit writes them before returning. The defaults used here (contrastmode,
                    // cardshowinambient and hideseconds true) must match the getters' defaults.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor mEditor = sp.edit();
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
                    // Rebuilds the filters and the system style from the values just stored, then
                    // requests a redraw.
                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }

        /**
         * Returns the bare value for the selected unit; draw appends only a degree sign.
         */
        public String getCurrentTemperature() {
            return mTempUnits.equals("Celsius")?mCurrentTempC:mCurrentTempF;
        }
        /**
         * Same unit choice as getCurrentTemperature, with the unit letter added after the degree
         * sign.
         */
        public String getCurrentTemperatureWithUnit() {
            return mTempUnits.equals("Celsius")?mCurrentTempC+"°C":mCurrentTempF+"°F";
        }

        /**
         * Each getter reads default shared preferences on every call, and each default must stay
         * equal to the one used in onDataChanged for the same key.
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
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("invertbackgroundcolor",false);
        }
        public boolean getContrastMode() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("contrastmode",true);
        }
        public boolean getCardOpaque() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardopaque",false);
        }
        public boolean getCardLarge() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardlarge",false);
        }
        public boolean getCardShowinAmbient() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardshowinambient",true);
        }
        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideseconds",true);
        }
        /**
         * Follows the system 12/24-hour setting on every call, so a change takes effect on the
         * next frame.
         */
        public boolean is24HourModeEnabled(){
            return DateFormat.is24HourFormat(Style8Service.this);
        }


        /**
         * Builds the RGB_565 canvas, four paints and the two bundled typefaces, then applies the
         * stored settings so the filters are ready before the first frame.
         */
        private void initStyle() {
            if (LOG) Log.v(TAG, "initStyle");

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inDither = true;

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

            // Antialiasing is not set here because drawAmbient sets it on every frame from
            // mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);

            ubuntuLttf = loadTypeface("ubuntu-l.ttf");
            ubuntuBttf = loadTypeface("ubuntu-b.ttf");

            onStyleSettingsChanged();
        }

        /**
         * With a background color, the filter is built from that color and its inversion flag, and
         * the fill is the color or its inverse; without one, the fill is white when inverted and
         * black otherwise. Clock text is always drawn white, and any tint or inversion comes only
         * from cfClock, applied as a color filter in draw.
         */
        public void onStyleSettingsChanged() {
            if (LOG) Log.v(TAG, "onStyleSettingsChanged");

            if( getUseBackgroundColor() ) {
                cfBackground = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
                bkgColor = getInvertBackgroundColor() ? GraphicUtils.invertColor(getBackgroundColor()) : getBackgroundColor();
            } else {
                cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
                bkgColor = getInvertBackgroundColor() ? Color.WHITE : Color.BLACK;
            }
            if( getUseClockColor() ) {
                cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
                clockColor = Color.WHITE;
            } else {
                cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
                clockColor = Color.WHITE;
            }

            // setShowSystemUiTime(false) hides the system clock because the face draws its own
            // time. The card peek, opacity and ambient peek modes follow the three card settings.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style8Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR|WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setStatusBarGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    .setHotwordIndicatorGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .build());
        }

        /**
         * Draws the interactive layout: the time on baseline 137, the date on 184 and the
         * temperature on 274, with the icon in the box from y 204 to 290. That box is 86 tall,
         * matching the 86-wide icon slot.
         */
        private void draw(Calendar time) {
            if (LOG) Log.v(TAG, "draw interactive");

            // Filters are set every frame because onStyleSettingsChanged may replace them between
            // frames.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);

            clockCanvas.drawColor(bkgColor);
            digitalClockPaint.setColor(clockColor);

            digitalClockPaint.setTextSize(125);
            digitalClockPaint.setTypeface(ubuntuLttf);
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);
            SimpleDateFormat timestrFormat;
            // "hh" gives hours 01 to 12 with a leading zero, and no AM/PM marker is drawn.
            if(is24HourModeEnabled()) {
                timestrFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timestrFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
            }
            String timestr = timestrFormat.format(time.getTime());
            clockCanvas.drawText(timestr, WIDTH/2, 137, digitalClockPaint);

            digitalClockPaint.setTypeface(Typeface.create("Arial",0));
            // Weekday and month abbreviations follow the default locale.
            SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            timestr = timestrFormat1.format(time.getTime());
            digitalClockPaint.setTextSize(34);
            clockCanvas.drawText(timestr, WIDTH/2, 184, digitalClockPaint);

            digitalClockPaint.setTextAlign(Paint.Align.LEFT);
            digitalClockPaint.setTypeface(ubuntuBttf);
            digitalClockPaint.setTextSize(80);
            String temperature = getCurrentTemperature()+"°";

            int iconWidth = 86;
            int spaceWidth = 0;
            // Centers the temperature and the icon as one line. For example, text 60 wide plus
            // icon 86 gives 146, so padding = (320 − 146) / 2 = 87. The text starts at x 87, and
            // the icon spans 320 − 87 − 86 = 147 to 233, right after the text.
            int tempLineWidth = ((int)digitalClockPaint.measureText(temperature) + iconWidth + spaceWidth);
            int padding = (WIDTH - tempLineWidth)/2;
            clockCanvas.drawText(temperature, padding, 274, digitalClockPaint);

            // Resolves the icon by name at draw time, so every weather code needs a matching
            // "w"-prefixed drawable.
            Integer resourceId = getResources().getIdentifier("w"+mWeatherIcon,"drawable",getPackageName());
            Bitmap weatherBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            clockCanvas.drawBitmap(weatherBitmap, new Rect(0, 0, weatherBitmap.getWidth(), weatherBitmap.getHeight()),
                    new Rect(WIDTH - padding - iconWidth, 204, WIDTH - padding, 290), digitalClockPaint);

            // The icon is decoded again on every frame, and recycling frees the decoded copy right
            // after drawing.
            weatherBitmap.recycle();
        }

        /**
         * Same layout as draw, but with one white paint on black and no color filters;
         * antialiasing is turned off on low-bit ambient screens.
         */
        private void drawAmbient(Calendar time) {
            if (LOG) Log.v(TAG, "draw ambient");
            ambientPaint.setAntiAlias(!mLowBitAmbient);

            clockCanvas.drawColor(Color.BLACK);
            ambientPaint.setTextSize(125);
            ambientPaint.setTypeface(ubuntuLttf);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            SimpleDateFormat timestrFormat;
            if(is24HourModeEnabled()) {
                timestrFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timestrFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
            }
            String timestr = timestrFormat.format(time.getTime());
            clockCanvas.drawText(timestr, WIDTH/2, 137, ambientPaint);

            ambientPaint.setTypeface(Typeface.create("Arial",0));
            SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            timestr = timestrFormat1.format(time.getTime());
            ambientPaint.setTextSize(34);
            clockCanvas.drawText(timestr, WIDTH/2, 184, ambientPaint);

            ambientPaint.setTextAlign(Paint.Align.LEFT);
            ambientPaint.setTypeface(ubuntuBttf);
            ambientPaint.setTextSize(80);
            String temperature = getCurrentTemperature()+"°";
            int iconWidth = 86;
            int spaceWidth = 0;
            int tempLineWidth = ((int)ambientPaint.measureText(temperature) + iconWidth + spaceWidth);
            int padding = (WIDTH - tempLineWidth)/2;
            clockCanvas.drawText(temperature, padding, 274, ambientPaint);

            Integer resourceId = getResources().getIdentifier("w"+mWeatherIcon,"drawable",getPackageName());
            Bitmap weatherBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            clockCanvas.drawBitmap(weatherBitmap, new Rect(0, 0, weatherBitmap.getWidth(), weatherBitmap.getHeight()),
                    new Rect(WIDTH - padding - iconWidth, 204, WIDTH - padding, 290), ambientPaint);

            weatherBitmap.recycle();
        }

        /**
         * In ambient mode with contrast mode on, drawAmbient is used. Otherwise draw runs, and in
         * low-bit ambient its output is passed through GraphicUtils.bitmapColorQuantize.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            boolean isAmbient = isInAmbientMode();

            if (isAmbient && getContrastMode()) {
                drawAmbient(time);
            } else {
                draw(time);
                if (isAmbient && mLowBitAmbient) {
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }

            // On round screens, the source rectangle extends past the bitmap to 372x372 (x from
            // −26 to 346, y from −32 to 340), so the 320 content shrinks and sits slightly low. On
            // a 320 screen the scale is about 0.86, and the content lands at about x 22 to 298 and
            // y 27.5 to 303.
            if (isRoundDisplay) {
                canvas.drawBitmap(clockBitmap, new Rect(-26,-32,clockBitmap.getWidth()+26,clockBitmap.getHeight()+20), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
            } else {
                // The clip bounds of a canvas wrapping the bitmap cover the whole 320x320 image,
                // which is stretched to the bounds.
                canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        }

        /**
         * Loads the named font file from the app's assets.
         */
        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }
    }
}
