/*
 * Renders an analog watch face into a private 320×320 bitmap, then scales that bitmap onto the
 * screen in onDraw. The Engine's onCreate connects a Wearable API client and calls initStyle,
 * which decodes the artwork and calls onStyleSettingsChanged to turn stored preferences into
 * colour filters and the system WatchFaceStyle. While the face is visible and interactive, a
 * Handler fires onTimeTick on every whole second; in ambient mode only the system's ticks arrive.
 * Each tick may ask connected nodes for weather and always invalidates, and onDraw then picks the
 * full or the ambient drawing path. A "/CONFIG" data item writes style flags to shared preferences
 * and re-applies the style, while a broadcast receiver keeps the battery percentage for the gauge.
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
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Watch face service; every drawing and sync concern lives in the inner Engine that it hands out.
 */
public class Style7Service extends CanvasWatchFaceService {
    private static final String TAG = "ClockiWear";

    /**
     * One second; the handler aligns each delay so ticks land on whole-second boundaries.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = DateUtils.SECOND_IN_MILLIS;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * One engine per face instance; it is also the data-layer listener, attached only once the API
     * client reports a connection.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        public final boolean LOG = false;
        /**
         * Minimum gap of 60000 ms (one minute) between weather requests, enforced apart from
         * mWeatherUpdateInterval so a tick every second cannot flood the phone with requests.
         */
        private final int WEATHER_RESEND_INTERVAL = 60000;

        private GoogleApiClient mGoogleApiClient;
        public boolean isRoundDisplay = false;
        public boolean needWeatherForThisFace = false;
        /**
         * Placeholder "?" until a /CONFIG item supplies a temperature; the same holds for the
         * Fahrenheit value, the unit and the icon code below.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Weather refresh period in milliseconds; a /CONFIG item replaces it, and a value of 0
         * stops sendNeedUpdateWeather from sending any request.
         */
        public Long mWeatherUpdateInterval = 3600000L; // milliseconds
        /**
         * Time of the last request, stamped both before the background task starts and after each
         * message is sent.
         */
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Time the weather was last refreshed, taken from the config item; sendNeedUpdateWeather
         * compares it with the update interval.
         */
        public Long mLastUpdateWeather = 0L;
        static final String UPDATE_WEATHER_PATH = "/update/weather";

        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;
        /**
         * Battery level in percent, worked out in mReceiver; it stays 0 until the first battery
         * broadcast and sets the rotation of the battery gauge.
         */
        public int mBatteryPct;
        /**
         * Tracks registration so that registering twice, or unregistering a receiver that is not
         * registered (which makes Android throw), cannot happen.
         */
        boolean mRegisteredReceiver = false;

        /**
         * Size of the drawing space; every coordinate in draw and drawAmbient is in these 320×320
         * units, and onDraw scales the result to the real screen bounds.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;
        private Bitmap bkgBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;
        private Bitmap boltBitmap;
        private Bitmap smallBitmap;
        private Bitmap bkgAmbBitmap;
        private Bitmap hourAmbBitmap;
        private Bitmap minuteAmbBitmap;
        private Bitmap boltAmbBitmap;
        private Bitmap smallAmbBitmap;
        private Bitmap bkgBurnBitmap;
        /**
         * Offscreen buffer that both drawing paths paint into; clockCanvas wraps it and is reused
         * on every frame.
         */
        private Bitmap clockBitmap;
        private Canvas clockCanvas;
        private Paint mPaintBackground;
        private Paint mPaintClock;
        private Paint digitalClockPaint;
        private Paint ambientPaint;
        /**
         * Filters and colours that onStyleSettingsChanged derives from preferences; draw only
         * reads them, so they must be computed before the first frame.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
        private int bkgColor;
        private int clockColor;
        /**
         * Shared scratch objects; every use resets them first, so no transform or path carries
         * over from one element to the next.
         */
        private Matrix matrix = new Matrix();
        private Path path;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The data listener and the first weather request wait for onConnected, so config
            // items cannot arrive before the client is connected.
            mGoogleApiClient = new GoogleApiClient.Builder(Style7Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            if (needWeatherForThisFace) {
                                sendNeedUpdateWeather();
                            }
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
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
            // Called after the client is built; initStyle ends by applying the stored style, so
            // preferences written earlier take effect at startup.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Records from the insets whether the screen is round.
            isRoundDisplay = insets.isRound();
        }

        @Override
        public void onDestroy() {
            // Stops the receiver and any pending tick message first, then detaches the listener
            // (only while connected) and disconnects the client.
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
            // Low-bit ambient later turns off antialiasing in drawAmbient, or causes colour
            // quantizing in onDraw; burn-in protection drops the full ambient background and the
            // bolt images.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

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
            // Entering ambient mode stops the per-second handler through updateTimer; leaving it
            // restarts the handler.
            super.onAmbientModeChanged(inAmbientMode);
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
            // The receiver is held only while the face is visible, so the battery level is not
            // refreshed while the face is hidden.
            if (visible) {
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
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery level at once.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style7Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style7Service.this.unregisterReceiver(mReceiver);
        }

        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // A time or time-zone change re-runs the style setup; it does not itself
                    // invalidate the face.
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    // Scales the raw level to percent, e.g. level 150 of scale 200 gives 0.75 ×
                    // 100 = 75; if both extras are absent, -1 / -1 gives 100.
                    int level = (int) (((float) rawlevel / scale) * 100.0f);
                    if (mBatteryPct != level) {
                        mBatteryPct = level;
                    }
                }
            }
        };

        private void updateTimer() {
            // Clearing pending messages first keeps at most one tick chain alive, even when this
            // runs twice in a row.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Seconds are shown when visible and either interactive or not set to hide; only draw
         * checks this, and drawAmbient never draws a second hand.
         */
        private boolean getShowSeconds() {
            return isVisible() && (!isInAmbientMode() || !getHideSeconds());
        }

        private boolean shouldTimerBeRunning() {
            // The per-second handler runs only while visible and interactive; in ambient mode,
            // redraws depend on the system's onTimeTick.
            return isVisible() && !isInAmbientMode();
        }

        private void sendNeedUpdateWeather() {
            if (mGoogleApiClient.isConnected()) {
                // All gates must pass, e.g. with an interval of 3600000, a last update at 10:00:00
                // and a last request at 11:00:00, a tick at 11:00:30 is past the interval but only
                // 30000 ms after the request, so nothing is sent.
                if ((mWeatherUpdateInterval != 0) &&
                        (System.currentTimeMillis() - mLastUpdateWeather) >= mWeatherUpdateInterval &&
                                (System.currentTimeMillis() - mLastSendWeatherRequest) >= WEATHER_RESEND_INTERVAL) {
                    // Stamped before the task starts, so ticks that fire while it is still running
                    // see a fresh request time and do not start a second task.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // await() blocks until the node list arrives, which is why this runs
                            // in doInBackground and not on the main thread.
                            NodeApi.GetConnectedNodesResult nodes =
                                    Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                // Sends an empty message on the weather path to every connected
                                // node; the path alone carries the request.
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
        public void onDataChanged(DataEventBuffer dataEventBuffer) {
            // Freezing copies the events, so they stay usable beyond the lifetime of the buffer
            // the callback received.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);

            for (DataEvent event : events) {
                final Uri uri = event.getDataItem().getUri();
                final String path = uri != null ? uri.getPath() : null;
                // Only items on the exact path "/CONFIG" are handled; all other data events are
                // ignored.
                if ("/CONFIG".equals(path)) {
                    final DataMap mapData = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    final int mBackgroundColor = mapData.getInt("backgroundcolor");
                    final int mClockColor = mapData.getInt("clockcolor");
                    final boolean useBackgroundColor = mapData.getBoolean("usebackgroundcolor", false);
                    final boolean useClockColor = mapData.getBoolean("useclockcolor", false);
                    final boolean invertBackgroundColor = mapData.getBoolean("invertbackgroundcolor", false);
                    final boolean invertClockColor = mapData.getBoolean("invertclockcolor", false);
                    final boolean contrastMode = mapData.getBoolean("contrastmode", true);
                    final boolean cardOpaque = mapData.getBoolean("cardopaque", false);
                    final boolean cardLarge = mapData.getBoolean("cardlarge", false);
                    final boolean cardShowinAmbient = mapData.getBoolean("cardshowinambient", true);
                    final boolean hideSeconds = mapData.getBoolean("hideseconds", true);
                    // Weather values are kept only in engine fields, while the style flags below
                    // go to shared preferences.
                    mLastUpdateWeather = mapData.getLong("lastupdateweather");
                    mCurrentTempC = mapData.getString("currenttempC", "?");
                    mCurrentTempF = mapData.getString("currenttempF", "?");
                    mTempUnits = mapData.getString("tempunits", "Celsius");
                    mWeatherIcon = mapData.getString("weathericon", "00d");
                    mWeatherUpdateInterval = mapData.getLong("updateinterval", 3600000L);

                    // The style flags are persisted because every getter below reads shared
                    // preferences; commit() writes synchronously, so onStyleSettingsChanged reads
                    // the new values back.
                    final SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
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

                    // Rebuilds filters and the system style from the values just saved, then
                    // redraws.
                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }

        public String getCurrentTemperature() {
            // Any unit string other than exactly "Celsius" selects the Fahrenheit value.
            if (mTempUnits.equals("Celsius")) {
                return mCurrentTempC;
            }
            else {
                return mCurrentTempF;
            }
        }
        public String getCurrentTemperatureWithUnit() {
            if (mTempUnits.equals("Celsius")) {
                return mCurrentTempC + "°C";
            }
            else {
                return mCurrentTempF + "°F";
            }
        }
        /**
         * Each getter reads the default shared preferences on every call; the defaults here (white
         * clock, black background, contrast mode on, seconds hidden, card shown in ambient) match
         * the defaults used when a config item lacks a key.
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
        public boolean getContrastMode() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("contrastmode", true);
        }
        public boolean getCardOpaque() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardopaque", false);
        }
        public boolean getCardLarge() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardlarge", false);
        }
        public boolean getCardShowinAmbient() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardshowinambient", true);
        }
        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideseconds", true);
        }
        /**
         * Follows the device's 12/24-hour system setting.
         */
        public boolean is24HourModeEnabled(){
            return DateFormat.is24HourFormat(Style7Service.this);
        }

        private void initStyle() {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // Artwork is decoded as RGB_565, which has no alpha channel, with dithering to soften
            // the reduced colour depth.
            bo.inPreferredConfig = Bitmap.Config.RGB_565;
            bo.inDither = true;

            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_c, bo);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_ha, bo);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_ma, bo);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_sa, bo);
            boltBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_bolt, bo);
            smallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_ba, bo);
            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_ca, bo);
            hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_haa, bo);
            minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_maa, bo);
            boltAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_bolta, bo);
            smallAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_baa, bo);
            bkgBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style7_cb, bo);

            // The frame buffer uses the same 16-bit format as the artwork.
            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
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
            // Centred monospace bold text; draw sets its size and colour on every frame before
            // use.
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);
            digitalClockPaint.setFakeBoldText(true);
            digitalClockPaint.setTypeface(Typeface.MONOSPACE);

            // Ambient paint is white with bitmap filtering; drawAmbient sets its antialiasing on
            // each frame from mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            ambientPaint.setFakeBoldText(true);
            ambientPaint.setTypeface(Typeface.MONOSPACE);

            path = new Path();

            // Applies the stored preferences before the first frame, so the filters used by draw
            // are never null.
            onStyleSettingsChanged();
        }

        /**
         * With a custom background colour, the filter tints with it; without one, only contrast
         * and inversion apply. Inversion forces the fill to black, and the clock fill is black
         * whenever custom clock colour is off, inverted or not.
         */
        public void onStyleSettingsChanged() {
            if (getUseBackgroundColor()) {
                cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
                bkgColor = getInvertBackgroundColor() ? Color.BLACK : getBackgroundColor();
            }
            else {
                cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
                bkgColor = getInvertBackgroundColor() ? Color.BLACK : Color.WHITE;
            }

            if (getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
                // An inverted custom clock colour is passed through GraphicUtils.invertColor, so
                // the text matches the inverted hands.
                clockColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
            }
            else {
                cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
                clockColor = Color.BLACK;
            }

            // Large cards peek at variable height and move the status bar and hotword indicator to
            // the top; small cards peek short with both centred vertically. The system clock is
            // hidden because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style7Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setStatusBarGravity(Gravity.CENTER_HORIZONTAL | (getCardLarge() ? Gravity.TOP : Gravity.CENTER_VERTICAL))
                    .setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL | (getCardLarge() ? Gravity.TOP : Gravity.CENTER_VERTICAL))
                    .setShowSystemUiTime(false)
                    .build());
        }

        /**
         * Paints in layers, with later draws on top: fill colour, the date and weekday rings, the
         * background artwork, both gauges with their bolts, and then the minute, hour and second
         * hands.
         */
        private void draw(Calendar time) {
            float hour = time.get(Calendar.HOUR_OF_DAY);
            float minute = time.get(Calendar.MINUTE);
            float second = time.get(Calendar.SECOND);

            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
            digitalClockPaint.setColor(clockColor);

            // draw background
            clockCanvas.drawColor(bkgColor);

            // digital clock
            digitalClockPaint.setTextSize(18);

            // draw days
            path.reset();
            // Circle of radius 112 around the 160,160 centre; the text offset of 177 is about a
            // quarter of its circumference, 2·π·112 ≈ 704.
            path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CW);
            // Yesterday and tomorrow are taken as 24 hours either side of now, e.g. on the 31st
            // the ring reads "30·31·01" when the next month starts.
            Date d_prev = new Date(System.currentTimeMillis() - 86400000L);
            Date d_next = new Date(System.currentTimeMillis() + 86400000L);
            SimpleDateFormat timestrFormat = new SimpleDateFormat("dd", Locale.getDefault());
            String timestr = timestrFormat.format(time.getTime());
            String timestr_prev = timestrFormat.format(d_prev);
            String timestr_next = timestrFormat.format(d_next);
            clockCanvas.drawTextOnPath(timestr_prev + "·" + timestr + "·" + timestr_next, path, 160 + 17, 0, digitalClockPaint);
            // draw weekday
            path.reset();
            // The counter-clockwise circle runs the weekday ring in the opposite direction; the
            // vertical offset of 13 moves it off the path.
            path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CCW);
            digitalClockPaint.setTextSize(17);
            SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE", Locale.getDefault());
            // Weekday names are uppercased for the default locale, giving for example
            // "MON·TUE·WED".
            timestr = timestrFormat1.format(time.getTime()).toUpperCase(Locale.getDefault());
            timestr_prev = timestrFormat1.format(d_prev).toUpperCase(Locale.getDefault());
            timestr_next = timestrFormat1.format(d_next).toUpperCase(Locale.getDefault());
            clockCanvas.drawTextOnPath(timestr_prev + "·" + timestr + "·" + timestr_next, path, 160 + 17, 13, digitalClockPaint);

            // draw background
            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

            // draw battery
            matrix.reset();
            // Gauge angle is 180 + 180·pct/100, so 0% gives 180°, 50% gives 270° and 100% gives
            // 360°. It rotates about the bitmap centre before moving to (54,119).
            matrix.postRotate(180 + 180*((float)mBatteryPct/100), smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            matrix.postTranslate(54, 119);
            clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);
            clockCanvas.drawBitmap(boltBitmap, 81, 145, mPaintBackground);

            // draw day/night
            matrix.reset();
            // The same pointer image shows AM at 45° and PM at 135° in the right-hand gauge.
            if (time.get(Calendar.AM_PM) == Calendar.AM) {
                matrix.postRotate(45, smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            }
            else {
                matrix.postRotate(135, smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            }
            matrix.postTranslate(182, 119);
            clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);
            clockCanvas.drawBitmap(boltBitmap, 211, 145, mPaintBackground);

            // draw minute
            matrix.reset();
            // 360·minute/60, e.g. minute 15 gives 90°, turned about the hand's own centre.
            matrix.postRotate(360*(minute/60), minuteBitmap.getWidth()/2, minuteBitmap.getHeight()/2);
            // Centres the hand in the 320×320 space; (WIDTH - w)/2 uses integer division.
            matrix.postTranslate((WIDTH - minuteBitmap.getWidth())/2, (HEIGHT - minuteBitmap.getHeight())/2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

            // draw hours
            matrix.reset();
            // HOUR_OF_DAY gives 0–23, so 14:30 gives 360·14/12 + 30·30/60 = 420 + 15 = 435°, the
            // same as 75°, where 30° is one hour on the dial.
            matrix.postRotate(360*(hour/12)+30*(minute/60), hourBitmap.getWidth()/2, hourBitmap.getHeight()/2);
            matrix.postTranslate((WIDTH - hourBitmap.getWidth())/2, (HEIGHT - hourBitmap.getHeight())/2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

            if (getShowSeconds()) {
                // draw seconds
                matrix.reset();
                // Same formula as the minute hand, drawn last so it lies on top.
                matrix.postRotate(360*(second/60), secondBitmap.getWidth()/2, secondBitmap.getHeight()/2);
                matrix.postTranslate((WIDTH - secondBitmap.getWidth())/2, (HEIGHT - secondBitmap.getHeight())/2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }

        private void drawAmbient(Calendar time) {
            float hour = time.get(Calendar.HOUR_OF_DAY);
            float minute = time.get(Calendar.MINUTE);

            // Low-bit ambient screens get hard-edged drawing with no antialiasing.
            ambientPaint.setAntiAlias(!mLowBitAmbient);

            // draw background
            clockCanvas.drawColor(Color.BLACK);
            // The reduced background is always drawn; the full ambient background goes over it
            // only without burn-in protection.
            clockCanvas.drawBitmap(bkgBurnBitmap, 0, 0, ambientPaint);
            // full ambient background only when burn-in protection is off
            if (!mBurnInProtection) {
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);
            }

            // digital clock
            ambientPaint.setTextSize(20);

            // draw days
            path.reset();
            path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CW);
            SimpleDateFormat timestrFormat = new SimpleDateFormat("dd", Locale.getDefault());
            String timestr = timestrFormat.format(time.getTime());
            // Ambient mode shows only today's date between dots, e.g. "·07·", with no neighbouring
            // days.
            clockCanvas.drawTextOnPath("·" + timestr + "·", path, 160 + 17, 0, ambientPaint);
            // draw weekday
            path.reset();
            path.addCircle(WIDTH/2, HEIGHT/2, 112, Path.Direction.CCW);
            ambientPaint.setTextSize(20);
            SimpleDateFormat timestrFormat1 = new SimpleDateFormat("EEE", Locale.getDefault());
            timestr = timestrFormat1.format(time.getTime()).toUpperCase(Locale.getDefault());
            clockCanvas.drawTextOnPath("·" + timestr + "·", path, 160 + 17, 13, ambientPaint);

            // draw battery
            matrix.reset();
            // Same battery angle as draw, using the ambient pointer image.
            matrix.postRotate(180 + 180*((float)mBatteryPct/100), smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            matrix.postTranslate(54, 119);
            clockCanvas.drawBitmap(smallAmbBitmap, matrix, ambientPaint);

            // draw day/night
            matrix.reset();
            if (time.get(Calendar.AM_PM) == Calendar.AM) {
                matrix.postRotate(45, smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            }
            else {
                matrix.postRotate(135, smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            }
            matrix.postTranslate(182, 119);
            clockCanvas.drawBitmap(smallAmbBitmap, matrix, ambientPaint);
            // The bolt images are left out under burn-in protection.
            if (!mBurnInProtection) {
                clockCanvas.drawBitmap(boltAmbBitmap, 81, 145, ambientPaint);
                clockCanvas.drawBitmap(boltAmbBitmap, 211, 145, ambientPaint);
            }

            // draw minute
            matrix.reset();
            matrix.postRotate(360*(minute/60), minuteAmbBitmap.getWidth()/2, minuteAmbBitmap.getHeight()/2);
            matrix.postTranslate((WIDTH - minuteAmbBitmap.getWidth())/2, (HEIGHT - minuteAmbBitmap.getHeight())/2);
            clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);

            // draw hours
            matrix.reset();
            matrix.postRotate(360*(hour/12)+30*(minute/60), hourAmbBitmap.getWidth()/2, hourAmbBitmap.getHeight()/2);
            matrix.postTranslate((WIDTH - hourAmbBitmap.getWidth())/2, (HEIGHT - hourAmbBitmap.getHeight())/2);
            clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);
        }

        /**
         * Only message code the handler reacts to.
         */
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Drives interactive updates by rescheduling itself after each tick for as long as
         * shouldTimerBeRunning holds.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole second, e.g. at a time ending in .730 s it
                            // waits 1000 - 730 = 270 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            // The dedicated ambient drawing runs only in contrast mode; otherwise ambient mode
            // reuses the full-colour path, quantized when the screen is low-bit.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            }
            else {
                draw(time);
                if (isInAmbientMode() && mLowBitAmbient) {
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }
            // show scaled bitmap on canvas
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /**
         * Loads a typeface from the app's assets by file name.
         */
        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }
    }
}
