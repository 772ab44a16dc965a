/*
 * Renders a digital watch face for Wear OS, drawing each frame into a fixed 320-pixel offscreen
 * bitmap and then scaling that bitmap onto the screen. It chooses between a full-color interactive
 * layout and a plainer white ambient layout. Style settings arrive from a connected phone as a
 * "/CONFIG" data item and are written to default SharedPreferences. Getters read them back
 * whenever color filters, colors or the system style are rebuilt. A broadcast receiver, registered
 * only while visible, tracks battery level and time changes, and a Handler ticks once per second
 * in interactive mode, where each tick may also ask connected nodes for fresh weather.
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
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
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
import java.util.List;
import java.util.Locale;

/**
 * Supplies the watch face engine; all drawing, settings and messaging state lives in the inner
 * Engine.
 */
public class Style1Service extends CanvasWatchFaceService {

    /**
     * Interactive redraw period; the handler aligns each tick to the next multiple of this value
     * on the wall clock.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
    private static final String TAG = "ClockiWear";

    @Override
    public Engine onCreateEngine() {
        // Each call creates a fresh engine with its own bitmaps, receiver and API client.
        return new Engine();
    }

    /**
     * Draws the face and receives data item changes from the Wearable API; it registers itself as
     * the DataListener only once the client connects.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        /**
         * The only message code the update handler reacts to.
         */
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Loaded from assets in initStyle and used by both draw paths, so they must be set before
         * the first frame.
         */
        Typeface liquidcrttf;
        Typeface digital4ttf;
        Typeface dscrystalttf;

        /**
         * Size of the offscreen clockBitmap; every drawing coordinate in draw and drawAmbient is
         * in this 320 by 320 space, and onDraw scales the result to the real screen bounds.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        /**
         * Whether the display supports fewer bits for each color in ambient mode. When true, we
         * disable anti-aliasing in ambient mode.
         */
        public boolean mLowBitAmbient = false;
        /**
         * Set from the burn-in protection property; when true the ambient layout skips its
         * background image and keeps only text and battery bars over black.
         */
        public boolean mBurnInProtection = false;

        /**
         * Offscreen canvas over clockBitmap; both draw paths clear it to opaque black first, so
         * nothing from the previous frame survives.
         */
        private Canvas clockCanvas;
        private Bitmap clockBitmap;
        /**
         * bitmap_c is the interactive background and bitmap_ca the ambient one; both are decoded
         * in RGB_565 and drawn at the origin without scaling.
         */
        private Bitmap bitmap_c;
        private Bitmap bitmap_ca;

        /**
         * Used for the background bitmap and the model-name text; its color filter is reset from
         * cfBackground at the start of every interactive frame.
         */
        private Paint mPaintBackground;
        /**
         * Shared by all interactive text and battery bars; its style, size, typeface and alignment
         * are changed block by block during draw, so each block sets what it needs before drawing.
         */
        private Paint digitalClockPaint;

        /**
         * Carries no color filter, so ambient output is plain white at full or faint alpha.
         */
        private Paint ambientPaint;

        /**
         * Handles time, time-zone and battery broadcasts while registered, on the main thread, the
         * same thread that draws.
         */
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                /* the time zone or time changed so reset everything*/
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {

                    // Rebuilds color filters, colors and the system style from stored settings; it
                    // does not call invalidate, so the change shows on the next redraw.
                    onStyleSettingsChanged();
                }

                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ) {
                    // Read as floats so the division below is not integer division; missing extras
                    // come back as -1.
                    float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Example: level 45 and scale 100 give 45.0 / 100 * 100 = 45; with both extras
                    // missing, -1 / -1 * 100 gives 100.
                    int bBatteryPct  = (int) (level / scale * 100.0f);

                    // Only stored here; the value reaches the screen when the next frame is drawn.
                    if(mBatteryPct!=bBatteryPct)
                        mBatteryPct = bBatteryPct;

                }

            }

        };


        /**
         * Set from the window insets; onDraw uses it to pick the source rectangle that shrinks the
         * 320-pixel image on round screens.
         */
        public boolean isRoundDisplay = false;
        /**
         * Battery percentage from the last battery broadcast; it is 0 until the first one arrives,
         * which draws all three bars as outlines.
         */
        public int mBatteryPct;

        /**
         * Makes registerReceiver and unregisterReceiver idempotent; Context.unregisterReceiver
         * throws for a receiver that is not registered.
         */
        boolean mRegisteredReceiver = false;

        //-----------------------------------------------//
        //Methods for Google API Client

        private GoogleApiClient mGoogleApiClient;

        /**
         * Gates every weather request: onConnected and onTimeTick call sendNeedUpdateWeather only
         * while this is true.
         */
        public boolean needWeatherForThisFace = false;

        /**
         * Weather text from the last /CONFIG item, held in memory only and never written to
         * preferences; "?" until the first item arrives.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";


        /**
         * Minimum age of the last weather update before a new request goes out; it starts at one
         * hour, is replaced by the "updateinterval" config value, and 0 turns requests off.
         */
        public Long mWeatherUpdateInterval = DateUtils.HOUR_IN_MILLIS * 1L;
        /**
         * Epoch milliseconds; the send time is set both before the background task starts and
         * after each message, and the update time comes from the phone's config.
         */
        public Long mLastSendWeatherRequest =0L;
        public Long mLastUpdateWeather =0L;

        public final boolean LOG = false;
        /**
         * Minimum gap between two weather requests, so a slow or missing reply does not trigger a
         * new request on every one-second tick.
         */
        private final int WEATHER_RESEND_INTERVAL = 60 * 1000;

        /**
         * Resolved colors for the model name and the clock text, recomputed by
         * onStyleSettingsChanged.
         */
        private int logoColor;
        private int clockColor;

        /**
         * Color filters built by onStyleSettingsChanged; cfBackground and cfClock are applied to
         * the two interactive paints at the start of each frame.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfBackgroundSleep;
        private ColorMatrixColorFilter cfClock;
        private ColorMatrixColorFilter cfClockSleep;

        @Override
        public void onCreate(SurfaceHolder holder) {

            super.onCreate(holder);

            // The Wearable client is built before initStyle, and connect is asynchronous, so
            // listener registration and the first weather request happen later in onConnected.
            mGoogleApiClient = new GoogleApiClient.Builder(Style1Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Registered here rather than in onCreate because the DataApi needs a
                            // connected client; onDestroy removes it only while still connected.
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);

                            if(needWeatherForThisFace)
                                sendNeedUpdateWeather();

                        }

                        // Suspension and failure are ignored; the face keeps drawing with the last
                        // stored settings and weather.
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
            // Runs without waiting for the connection; until new settings arrive, the face draws
            // from preferences alone.
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // isRoundDisplay stays false for any frame drawn before the first insets arrive.
            isRoundDisplay = insets.isRound();
        }

        @Override
        public void onDestroy() {
            // Teardown order: the receiver first, then pending ticks, then the data listener and
            // connection, and the base class last.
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

            // Both default to false when the host does not supply the property.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            // Called once a minute by the system in ambient mode and, through the handler, once a
            // second in interactive mode; weather checks run at the same rate, limited by the
            // throttles in sendNeedUpdateWeather.
            super.onTimeTick();
            if(needWeatherForThisFace)     sendNeedUpdateWeather();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // invalidate makes the next onDraw pick the ambient or interactive layout; updateTimer
            // stops the one-second handler in ambient mode and restarts it on return.
            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only forces a redraw; no drawing code reads the filter value.
            invalidate();
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Registering also delivers the current sticky battery broadcast at once, so
            // mBatteryPct is refreshed each time the face becomes visible.
            if (visible) {
                registerReceiver();

            } else {
                unregisterReceiver();
            }
            // Runs in both branches because visibility is one of the two conditions in
            // shouldTimerBeRunning.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            // Three actions share one receiver, which tells them apart by action string.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style1Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style1Service.this.unregisterReceiver(mReceiver);
        }

        /* Seconds are shown while visible, and in ambient mode only when not hidden */
        private boolean getShowSeconds() {
            // The ambient case only matters for draw, which onDraw uses in ambient mode when
            // contrast mode is off; drawAmbient never draws seconds. getHideSeconds reads
            // preferences on each call.
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Clearing first prevents two pending ticks after repeated calls, which would double
            // the redraw rate.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                // An immediate message, so the first tick and redraw happen now and the handler
                // then schedules the rest itself.
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }


        /**
         * Handle updating the time periodically in interactive mode.
         */

        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // onTimeTick redraws and may request weather; the next tick is scheduled
                        // only while the timer should still run, so leaving interactive mode or
                        // visibility ends the loop.
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns ticks to whole seconds: at 12,345,678 ms the delay is 1000 -
                            // 678 = 322 ms, so the next tick lands at 12,346,000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * All three checks must pass: a non-zero interval, a last update at least that old, and no
         * request in the last minute. With the one-hour default, a last update of 0 always passes
         * the age check, and a request sent 30 s ago blocks a new one for another 30 s.
         */
        private void sendNeedUpdateWeather(){
            //Request a weather update from the phone when the current one is stale
            if (mGoogleApiClient.isConnected()) {
                if (mWeatherUpdateInterval != 0L && ((System.currentTimeMillis() - mLastUpdateWeather)>=mWeatherUpdateInterval) && ((System.currentTimeMillis() - mLastSendWeatherRequest)>=WEATHER_RESEND_INTERVAL)) {

                    // Set before the task starts so the ticks within the next minute do not launch
                    // more tasks while the first is still blocked in await.
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... args) {
                            // await blocks, which is why this runs in doInBackground rather than
                            // on the main thread.
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                // One message per connected node on UPDATE_WEATHER_PATH with a
                                // null payload; weather values are read back only from /CONFIG
                                // items in onDataChanged.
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
         * Message path for the weather request sent to every connected node.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {

            // Freezing copies the events so they stay usable after the buffer is released once
            // this callback returns.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

			// These locals hold one config item's values only long enough to copy them into
			// preferences.
			int mBackgroundColor;
			int mClockColor;
			boolean useBgColor;
			boolean useClockColor;
			boolean invBgColor;
			boolean invClockColor;
			boolean mContrastMode;
			boolean mCardOpaque;
			boolean mCardLarge;
			boolean mCardShowinAmbient;
			boolean mHideSeconds;
			
            for (DataEvent event : events) {

                Uri uri = event.getDataItem().getUri();
                // Items with a null URI or any path other than "/CONFIG" are skipped.
                String path = uri != null ? uri.getPath() : null;

                if ("/CONFIG".equals(path)){

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    DataMap config = dataMapItem.getDataMap();

					// getInt without a default returns 0 for a missing key, so a config lacking
					// "backgroundcolor" stores 0 as the color.
					mBackgroundColor = config.getInt("backgroundcolor");
					mClockColor = config.getInt("clockcolor");
					useBgColor = config.getBoolean("usebackgroundcolor", false);
					useClockColor = config.getBoolean("useclockcolor", false);
					invBgColor = config.getBoolean("invertbackgroundcolor", false);
					invClockColor = config.getBoolean("invertclockcolor", false);
					mContrastMode = config.getBoolean("contrastmode", true);
					mCardOpaque = config.getBoolean("cardopaque", false);
					mCardLarge = config.getBoolean("cardlarge", false);
					mCardShowinAmbient = config.getBoolean("cardshowinambient", true);
					mHideSeconds = config.getBoolean("hideseconds", true);
					// A missing "lastupdateweather" gives 0, which makes the current weather count
					// as stale at the next check.
					mLastUpdateWeather = config.getLong("lastupdateweather");
					mCurrentTempC = config.getString("currenttempC", "?");
					mCurrentTempF = config.getString("currenttempF", "?");
					mTempUnits = config.getString("tempunits", "Celsius");
					mWeatherIcon = config.getString("weathericon", "00d");
					// 3,600,000 ms is one hour, matching the field's initial value.
					mWeatherUpdateInterval = config.getLong("updateinterval", 3600000);

                    // Styling values are persisted so they survive restarts and so the getters
                    // below can read them; the weather values above are not persisted.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor mEditor = preferences.edit();

                    mEditor.putInt("backgroundcolor", mBackgroundColor);
                    mEditor.putInt("clockcolor", mClockColor);
                    mEditor.putBoolean("usebackgroundcolor", useBgColor);
                    mEditor.putBoolean("useclockcolor", useClockColor);
                    mEditor.putBoolean("invertbackgroundcolor", invBgColor);
                    mEditor.putBoolean("invertclockcolor", invClockColor);
                    mEditor.putBoolean("contrastmode", mContrastMode);
                    mEditor.putBoolean("cardopaque", mCardOpaque);
                    mEditor.putBoolean("cardlarge", mCardLarge);
                    mEditor.putBoolean("cardshowinambient", mCardShowinAmbient);
                    mEditor.putBoolean("hideseconds", mHideSeconds);
                    // commit writes synchronously, so onStyleSettingsChanged reads the new values
                    // back through the getters.
                    mEditor.commit();

                    // When a batch holds several /CONFIG events, each one rebuilds the style and
                    // the last one wins.
                    onStyleSettingsChanged();
                    invalidate();

                }

            }
        }

        public String getCurrentTemperature() {
            // Only the exact string "Celsius" selects Celsius; any other units value gives
            // Fahrenheit.
            return mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF;
        }

        public String getCurrentTemperatureWithUnit() {
            // Example: mCurrentTempC "21" gives "21°C"; before any config arrives the result is
            // "?°C".
            return mTempUnits.equals("Celsius") ? mCurrentTempC + "°C" : mCurrentTempF + "°F";
        }

        /**
         * Each getter reads default SharedPreferences on every call, with defaults matching those
         * in onDataChanged, so values are current right after a commit; getShowSeconds and
         * getContrastMode cause such reads on every frame.
         */
        public int getClockColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Opaque white when no color has been stored.
            return preferences.getInt("clockcolor", 0xFFFFFFFF);
        }

        public int getBackgroundColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getInt("backgroundcolor", 0xFF000000);
        }

        public boolean getUseClockColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("usebackgroundcolor", false);
        }

        public boolean getInvertClockColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("contrastmode", true);
        }

        public boolean getCardOpaque(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("cardopaque", false);
        }

        public boolean getCardLarge(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("cardlarge", false);
        }

        public boolean getCardShowinAmbient(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds(){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return preferences.getBoolean("hideseconds", true);
        }

        public boolean is24HourModeEnabled() {

            // Follows the system 12/24-hour setting on every call, so a change takes effect at the
            // next frame.
            return DateFormat.is24HourFormat(Style1Service.this);
        }

        /**
         * Must run before the first onDraw, because it creates the offscreen bitmap, canvas,
         * paints and typefaces that both draw paths use directly.
         */
        private void initStyle() {

            BitmapFactory.Options bo = new BitmapFactory.Options();
            // RGB_565 has no alpha channel, so the backgrounds and clockBitmap are fully opaque;
            // dithering reduces banding from the lower color depth.
            bo.inPreferredConfig = Bitmap.Config.RGB_565;
            bo.inDither = true;

            bitmap_c = BitmapFactory.decodeResource(getResources(), R.drawable.style1_c, bo);
            bitmap_ca = BitmapFactory.decodeResource(getResources(), R.drawable.style1_ca, bo);

            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            clockCanvas = new Canvas(clockBitmap);

            mPaintBackground = new Paint();
            mPaintBackground.setColor(0xffffffff);
            mPaintBackground.setAntiAlias(true);
            mPaintBackground.setTextAlign(Paint.Align.LEFT);
            mPaintBackground.setFilterBitmap(true);

            digitalClockPaint = new Paint();
            digitalClockPaint.setAntiAlias(true);
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);

            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(0xffffffff);

            liquidcrttf = loadTypeface("liquidcr.ttf");
            digital4ttf = loadTypeface("digital-4.ttf");
            dscrystalttf = loadTypeface("dscrystal.ttf");

            // Runs last so the color filters exist before drawing starts and the first
            // WatchFaceStyle reflects stored settings.
            onStyleSettingsChanged();

        }

        public void onStyleSettingsChanged(){

            // A contrast of 0 is passed to every GraphicUtils call in this method.
            float contrast = 0.f;

            //background
            if(getUseBackgroundColor()) {
                // With a custom background color, the model name takes that same color; otherwise
                // it uses a fixed color.
                cfBackground = GraphicUtils.setContrastAndColor(contrast, getBackgroundColor(), getInvertBackgroundColor());

				logoColor = getBackgroundColor();
            }
            else {			 
                cfBackground = GraphicUtils.setContrast(contrast, getInvertBackgroundColor());
				
				logoColor = 0xfff0e281;
            }

            //clock
            if(getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(contrast, getClockColor(), getInvertClockColor());
                // When the invert flag is set, the text color is inverted through
                // GraphicUtils.invertColor, so the digits follow the same inversion setting as the
                // clock filter.
                clockColor = getInvertClockColor() ? GraphicUtils.invertColor(getClockColor()) : getClockColor();
            }
            else {
                cfClock = GraphicUtils.setContrast(contrast, getInvertClockColor());
				clockColor = 0xff080808;
            }

			
            // Card peek size, opacity and ambient visibility follow the three card settings; the
            // system time is hidden because the face draws its own.
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style1Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient()?WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR |
                            WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setShowSystemUiTime(false)
                    .build());

        }

        private void draw(Calendar time) {

            // Only the hour is read, for the AM/PM label: 13 gives "PM", and 0 through 11 give
            // "AM".
            final float hour = time.get(Calendar.HOUR_OF_DAY);

            // Filters are applied again each frame so a rebuild in onStyleSettingsChanged takes
            // effect without recreating the paints.
            mPaintBackground.setColorFilter(cfBackground);
            digitalClockPaint.setColorFilter(cfClock);

            // Black first, then the background image on top.
            clockCanvas.drawColor(0xFF000000);

            //DRAW BACKGROUND
            clockCanvas.drawBitmap(bitmap_c, 0f, 0f, mPaintBackground);

            //MODEL NAME
            mPaintBackground.setColor(logoColor);
            mPaintBackground.setTextSize(23);
            // The paint keeps these text settings between frames; they are set again here on every
            // frame.
            mPaintBackground.setTypeface(Typeface.create("Arial", Typeface.BOLD_ITALIC));
            mPaintBackground.setAntiAlias(true);
            mPaintBackground.setTextAlign(Paint.Align.RIGHT);
            String modelName = Build.MODEL;
            // Names wider than 124 pixels at this size are replaced with a fixed word, so the
            // right-aligned text ending at x 262 does not reach past about x 138.
            if(mPaintBackground.measureText(modelName) > 124){
                modelName = "Electronic";
            }
            clockCanvas.drawText(modelName, 262, 54, mPaintBackground);


             /* big clock */

            final SimpleDateFormat timestrFormat;
            // The time is right-aligned at x 225, so "9:05" ends at the same point as "10:05" and
            // the missing digit leaves space on the left.
            if(is24HourModeEnabled())
                timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

            String timestr = timestrFormat.format(time.getTime());
			
            digitalClockPaint.setTextSize(71f);
            digitalClockPaint.setTypeface(liquidcrttf);
            digitalClockPaint.setTextAlign(Paint.Align.RIGHT);

			//shadow
			digitalClockPaint.setColor(0x10ffffff & clockColor);
            // The mask keeps the clock color's RGB and caps alpha at 0x10; 0xff080808 becomes
            // 0x10080808. The all-eights string at the same anchor leaves a faint backdrop behind
            // the real digits.
            clockCanvas.drawText("88:88", 225f, 211f, digitalClockPaint);
			//Text
            digitalClockPaint.setColor(clockColor);
            clockCanvas.drawText(timestr, 225f, 211f, digitalClockPaint);


             /* small clock */

            if(getShowSeconds()) {
                // Seconds use the same right-aligned scheme at x 271, with their own faint "88"
                // backdrop.
                digitalClockPaint.setTextSize(38f);
				//shadow
				digitalClockPaint.setColor(0x10ffffff & clockColor);
                clockCanvas.drawText("88", 271f, 211f, digitalClockPaint);
				
                digitalClockPaint.setColor(clockColor);
                final SimpleDateFormat timestrFormat1 = new SimpleDateFormat("ss", Locale.getDefault());
                timestr = timestrFormat1.format(time.getTime());
				
                digitalClockPaint.setTextSize(38f);
                clockCanvas.drawText(timestr, 271f, 211f, digitalClockPaint);
            }

            /*battery*/

            for(int i=0;i<3;i++) {
                // Thresholds are 10, 40 and 70 percent: at 45 the first two bars fill and the
                // third is an outline, and exactly 10 leaves all three outlined. The bars are 4
                // pixels wide at x 54, 60 and 66.
                if(mBatteryPct>((i*30)+10))
                    digitalClockPaint.setStyle(Paint.Style.FILL);
                else {
                    digitalClockPaint.setStyle(Paint.Style.STROKE);
                }
                clockCanvas.drawRect(54 + (i * 6), 113f, 54 + (i * 6) + 4, 128, digitalClockPaint);
            }

            // Style returns to FILL so the text below is not drawn as outlines when the last bar
            // was a stroke.
            digitalClockPaint.setStyle(Paint.Style.FILL);

            digitalClockPaint.setTypeface(this.digital4ttf);
            digitalClockPaint.setTextAlign(Paint.Align.LEFT);

            digitalClockPaint.setTextSize(23f);
            // Drawn with the clock paint, so the percentage gets the clock filter and color.
            clockCanvas.drawText(mBatteryPct + "%", 74f, 128f, digitalClockPaint);

            /*AM - PM*/

            digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
			
            digitalClockPaint.setTextSize(18f);
            String t;
            // In 24-hour mode the label reads "24h" instead of AM or PM.
            if(is24HourModeEnabled())
                t = "24h";
            else if(hour>=12.0f)
                t = "PM";
            else
                t="AM";
            clockCanvas.drawText(t, 52f, 146f, digitalClockPaint);

            /*DAY - DATE*/
			
			digitalClockPaint.setTextAlign(Paint.Align.RIGHT);
			digitalClockPaint.setTypeface(dscrystalttf);
			
            // Weekday abbreviation right-aligned at x 217 and two-digit day of month at x 270,
            // both formatted in the current locale.
            final SimpleDateFormat timestrFormat2 = new SimpleDateFormat("EEE", Locale.getDefault());
            t = timestrFormat2.format(time.getTime());
            digitalClockPaint.setTextSize(48f);
            clockCanvas.drawText(t, 217f, 146f, digitalClockPaint);

            final SimpleDateFormat timestrFormat3 = new SimpleDateFormat("dd", Locale.getDefault());
            t = timestrFormat3.format(time.getTime());
            clockCanvas.drawText(t, 270f, 146f, digitalClockPaint);

        }

        /*AMBIENT MODE*/
        private void drawAmbient(Calendar time) {

            // Same layout as draw but without seconds, model name or color filters, painted in
            // white with a faint backdrop.
            final float hour = time.get(Calendar.HOUR_OF_DAY);

            // Anti-aliasing is turned off on low-bit ambient screens, which show fewer colors.
            ambientPaint.setAntiAlias(!mLowBitAmbient);

            clockCanvas.drawColor(0xFF000000);

            //DRAW BACKGROUND
            if(!mBurnInProtection){
                // A null paint draws the bitmap unchanged; with burn-in protection the background
                // is skipped and stays black.
                clockCanvas.drawBitmap(bitmap_ca, 0f, 0f, null);
            }

            /* big clock */

            final SimpleDateFormat timestrFormat;
            if(is24HourModeEnabled())
                timestrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
            else
                timestrFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

            String timestr = timestrFormat.format(time.getTime());

            ambientPaint.setTextSize(71f);
            ambientPaint.setTypeface(liquidcrttf);
            ambientPaint.setTextAlign(Paint.Align.RIGHT);

			//shadow
			ambientPaint.setColor(0x10ffffff);
            // Fixed white at alpha 0x10 for the backdrop, then full white for the digits.
            clockCanvas.drawText("88:88", 225f, 211f, ambientPaint);
			//Text
            ambientPaint.setColor(0xffffffff);
            clockCanvas.drawText(timestr, 225f, 211f, ambientPaint);

            /*battery*/

            for(int i=0;i<3;i++) {
                if(mBatteryPct>((i*30)+10))
                    ambientPaint.setStyle(Paint.Style.FILL);
                else {
                    ambientPaint.setStyle(Paint.Style.STROKE);
                }
                clockCanvas.drawRect(54 + (i * 6), 113f, 54 + (i * 6) + 4, 128, ambientPaint);
            }

            ambientPaint.setStyle(Paint.Style.FILL);

            ambientPaint.setTypeface(this.digital4ttf);
            ambientPaint.setTextAlign(Paint.Align.LEFT);

            ambientPaint.setTextSize(23f);
            clockCanvas.drawText(mBatteryPct + "%", 74f, 128f, ambientPaint);

            /*AM - PM*/

            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            ambientPaint.setTextSize(18f);
            // Assigned once, so it can be final; the day and date reuse t2 instead.
            final String t;
            if(is24HourModeEnabled())
                t = "24h";
            else if(hour>=12.0f)
                t = "PM";
            else
                t="AM";
            clockCanvas.drawText(t, 52f, 146f, ambientPaint);

            /*DAY - DATE*/
            ambientPaint.setTextAlign(Paint.Align.RIGHT);
            ambientPaint.setTypeface(dscrystalttf);
			
            final SimpleDateFormat timestrFormat2 = new SimpleDateFormat("EEE", Locale.getDefault());
            String t2 = timestrFormat2.format(time.getTime());
            ambientPaint.setTextSize(48f);
            clockCanvas.drawText(t2, 217f, 146f, ambientPaint);

            final SimpleDateFormat timestrFormat3 = new SimpleDateFormat("dd", Locale.getDefault());
            t2 = timestrFormat3.format(time.getTime());
            clockCanvas.drawText(t2, 270f, 146f, ambientPaint);

        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());

            // Contrast mode selects the white ambient layout; with it off, ambient keeps the
            // colored layout and only quantizes its colors on low-bit screens.
            if(isInAmbientMode() && getContrastMode()){

                drawAmbient(time);
            }
            else {
				
                draw(time);
				
                // Quantization runs after the frame is complete and works in place on clockBitmap.
                if(isInAmbientMode() && mLowBitAmbient ) GraphicUtils.bitmapColorQuantize(clockBitmap);
            }

            // On round screens the source rectangle extends 28 pixels past each edge, so a
            // 376-pixel square maps onto bounds and the 320-pixel image is scaled by 320/376 and
            // centered, starting about 24 pixels in on a 320-pixel screen. Otherwise the canvas
            // clip bounds cover the whole bitmap, which is stretched to fill bounds.
            if (isRoundDisplay)
                canvas.drawBitmap(
                        clockBitmap,
                        new Rect(-28,-28,clockBitmap.getWidth()+28,clockBitmap.getHeight()+28),
                        bounds,
                        new Paint(Paint.FILTER_BITMAP_FLAG)
                );
            else
                canvas.drawBitmap(
                        clockBitmap,
                        clockCanvas.getClipBounds(),
                        bounds,
                        new Paint(Paint.FILTER_BITMAP_FLAG)
                );


        }

        /**
         * Loads a font file from the app's assets folder by file name.
         */
        private Typeface loadTypeface(String typefaceName) {
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }
    }
}
