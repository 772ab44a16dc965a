/*
 * Draws an analog Wear watch face. The engine decodes its bitmap resources once, paints each frame
 * into a fixed 320x320 offscreen bitmap, and then scales that frame onto the screen bounds.
 * Interactive frames rotate the hour, minute and second hands, plus a small hand for battery level
 * and another for day of week, under color filters built from settings. Settings arrive as /CONFIG
 * data items over the Wearable Data Layer, are copied into default SharedPreferences, and are read
 * back from there by the getters. A Handler redraws each second only while the face is visible and
 * interactive, and a receiver registered while visible tracks battery and clock changes.
 */
package com.garroria.clockiwear;

import android.app.AlarmManager;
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

import java.util.Calendar;
import java.util.List;

/**
 * Service that only creates Engine instances; all drawing state, settings handling and timers live
 * in the engine.
 */
public class Style11Service extends CanvasWatchFaceService {
    
    private static final String TAG = "ClockiWear";
    
    /**
     * Period of the interactive redraw loop. The handler aligns each tick to the next whole
     * multiple of this value in wall-clock time.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
    
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }
    
    /**
     * One watch face surface with its bitmaps, paints, cached settings and weather values. As a
     * DataApi.DataListener it receives /CONFIG data items once the Google API client has connected
     * and added it as a listener.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
    
        public final boolean LOG = false;
    
        /**
         * Minimum gap of 60000 ms between two weather requests. It applies regardless of
         * mWeatherUpdateInterval, so a failed or unanswered request is not repeated on every tick.
         */
        private final int WEATHER_RESEND_INTERVAL = 1000 * 60;
    
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Message path sent, with no payload, to each connected node to ask for fresh weather.
         */
        static final String UPDATE_WEATHER_PATH = "/update/weather";
        
        /**
         * Set from the window insets in onApplyWindowInsets.
         */
        public boolean isRoundDisplay = false;
    
        /**
         * Shared by every hand drawn in draw and drawAmbient. It is reset before each hand so
         * rotations and translations do not accumulate.
         */
        private Matrix matrix = new Matrix();
    
        /**
         * Interactive layers, decoded once in initStyle with the same RGB_565 options.
         */
        private Bitmap bkgBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;
        private Bitmap smallBitmap;
    
        /**
         * Ambient layers used only by drawAmbient. bkgBurnBitmap replaces bkgAmbBitmap when the
         * device reports burn-in protection.
         */
        private Bitmap bkgAmbBitmap;
        private Bitmap hourAmbBitmap;
        private Bitmap minuteAmbBitmap;
        private Bitmap smallAmbBitmap;
        private Bitmap bkgBurnBitmap;
    
        /**
         * Offscreen 320x320 frame that both draw paths paint into. Because onDraw scales it to the
         * real bounds, every coordinate in draw and drawAmbient is in this 320x320 space.
         */
        private Bitmap clockBitmap;
        private Canvas clockCanvas;
    
        private Paint mPaintBackground;
        private Paint mPaintClock;
        private Paint digitalClockPaint;
        private Paint ambientPaint;
        private Typeface michromattf;
        /**
         * Circle that the curved label text in draw follows; it is built in initStyle.
         */
        private Path path;
    
        /**
         * Rebuilt by onStyleSettingsChanged and attached to the paints at the start of each
         * interactive frame: cfBackground for the background, cfClock for hands and date.
         */
        private ColorMatrixColorFilter cfBackground;
        private ColorMatrixColorFilter cfClock;
    
        /**
         * Size of the offscreen frame. The hand centering and the text circle are derived from
         * these values.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;
        
        /**
         * Weather values replaced on every /CONFIG item and held only in memory, so a new engine
         * starts again from these defaults.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * Minimum age in ms of the last weather update before a new request is sent; a value of 0
         * turns requests off entirely.
         */
        public Long mWeatherUpdateInterval = AlarmManager.INTERVAL_HOUR;
        /**
         * Wall-clock timestamps in ms. The request stamp is also written from the AsyncTask thread
         * in sendNeedUpdateWeather.
         */
        public Long mLastSendWeatherRequest = 0L;
        public Long mLastUpdateWeather = 0L;
        /**
         * Device properties copied in onPropertiesChanged and read by onDraw and drawAmbient.
         */
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;
        
        /**
         * Battery percentage for the small battery hand. It stays 0 until the first
         * ACTION_BATTERY_CHANGED broadcast arrives after the receiver is registered.
         */
        public int mBatteryPct;
    
        /**
         * Drives the interactive one-second loop. Each MSG_UPDATE_TIME redraws through onTimeTick
         * and then schedules the next message while shouldTimerBeRunning still holds.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole second. For example, if timeMs ends in 1234,
                            // then 1234 % 1000 = 234 and the delay is 766 ms, so the next tick
                            // lands on a ...2000 boundary.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
    
        /**
         * Registered only while visible. Clock or timezone changes re-apply the style, and battery
         * broadcasts update mBatteryPct.
         */
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    // Rebuilds filters and the system UI style only; the new time is picked up by
                    // the next redraw, since onDraw reads the current time itself.
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // Both extras are read as floats so the division below is not integer
                    // division.
                    float mlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Example: level 45 and scale 100 give 45 / 100 * 100 = 45; level 3 and scale
                    // 4 give 75. The cast truncates any fraction.
                    int mcurBatteryPct = (int) (mlevel / scale * 100);
                
                    // Only the value is stored; no redraw is requested here, so the hand moves on
                    // the next frame.
                    if (mBatteryPct != mcurBatteryPct) {
                        mBatteryPct = mcurBatteryPct;
                    }
                }
            }
        };
        /**
         * Guard that makes registerReceiver and unregisterReceiver safe to call repeatedly.
         * Android throws if a receiver that is not registered is unregistered.
         */
        boolean mRegisteredReceiver = false;
        
        private GoogleApiClient mGoogleApiClient;
    
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            
            // The client adds the engine as a data listener once connected, and may send a weather
            // request at the same moment.
            mGoogleApiClient = new GoogleApiClient.Builder(Style11Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override // ConnectionCallbacks
                        public void onConnected(Bundle connectionHint) {
                            // From here on, /CONFIG changes reach onDataChanged.
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            // Now you can use the Data Layer API
                    
                            if (needWeatherForThisFace) {
                                sendNeedUpdateWeather();
                            }
                        }
                
                        @Override // ConnectionCallbacks
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override // OnConnectionFailedListener
                        public void onConnectionFailed(ConnectionResult result) {
                        }
                    })
                    .build();
    
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
            
            // Must run before the first onDraw, because draw and drawAmbient need clockCanvas, the
            // paints and the bitmaps it creates.
            initStyle();
        }
    
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRoundDisplay = insets.isRound();
        }
    
        @Override
        public void onDestroy() {
            // Stops the broadcasts and the tick loop first, then detaches the data listener (only
            // possible while connected) before disconnecting the client.
            unregisterReceiver();
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (null != mGoogleApiClient) {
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
            // Both default to false when the property is absent.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }
    
        /**
         * Off by default. When it is true, both a new connection and every onTimeTick try to send
         * a weather request, subject to the throttles in sendNeedUpdateWeather.
         */
        public boolean needWeatherForThisFace = false;
    
        @Override
        public void onTimeTick() {
            // Called by the system about once a minute in ambient mode, and by mUpdateTimeHandler
            // each second while interactive, so the weather throttle is checked at either rate.
            super.onTimeTick();
            if (needWeatherForThisFace) {
                sendNeedUpdateWeather();
            }
            invalidate();
        }
    
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws in the new mode, then updateTimer stops the per-second loop in ambient or
            // restarts it when leaving ambient.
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
            // The receiver is registered only while visible, so battery and clock broadcasts are
            // missed while hidden. ACTION_BATTERY_CHANGED is sticky, though, so it is delivered
            // again on the next registration.
            if (visible) {
                registerReceiver();
            } else {
                unregisterReceiver();
            }
            // Visibility is part of shouldTimerBeRunning, so the loop is started or stopped here
            // too.
            updateTimer();
        }
    
        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
        
            // One filter covers all three actions handled in mReceiver.onReceive.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style11Service.this.registerReceiver(mReceiver, filter);
        }
    
        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style11Service.this.unregisterReceiver(mReceiver);
        }
    
        private void updateTimer() {
            // Clears any pending tick first so two self-rescheduling chains never run at once.
            // sendEmptyMessage then fires a tick at once, and the handler aligns the following
            // ones.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }
        
        private boolean getShowSeconds() {
            // True when visible, unless the face is in ambient mode with hide-seconds on. It is
            // used only in draw, which runs in ambient only when contrast mode is off; there, with
            // hide-seconds off, the second hand shows the second at which that frame was drawn.
            return (isVisible() && !(isInAmbientMode() && getHideSeconds()));
        }
        
        private boolean shouldTimerBeRunning() {
            // The per-second loop runs only while the face is visible and interactive; ambient
            // frames rely on the system's minute ticks.
            return isVisible() && !isInAmbientMode();
        }
    
        private void sendNeedUpdateWeather() {
            if (mGoogleApiClient.isConnected()) {
                // All three conditions must hold. Example: with an interval of 3600000, a last
                // update 4000000 ms ago and a last request 30000 ms ago, the 60000 ms resend gap
                // blocks the request.
                if (mWeatherUpdateInterval != 0 && System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval
                        && System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL) {
        
                    // Send needs update weather message
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    // Runs on a background thread because await() blocks until the node list is
                    // returned.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                                    .await();
                            for (Node node : nodes.getNodes()) {
                                // Sends to every connected node, with no payload; with no nodes,
                                // nothing is sent.
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
                                // Re-stamps after each send, which pushes the resend gap forward
                                // to the time of the last send.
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
            // Freezing copies the events so they stay usable while the loop runs, independent of
            // the buffer passed in.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
    
            for (DataEvent event : events) {
                Uri uri = event.getDataItem().getUri();
                String path = uri != null ? uri.getPath() : null;
                // Items with any other path, or with no URI path, are ignored.
                if ("/CONFIG".equals(path)) {
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        
                    int mBackgroundColor = dataMap.getInt("backgroundcolor");
                    int mClockColor = dataMap.getInt("clockcolor");
                    boolean useBackgroundColor = dataMap.getBoolean("usebackgroundcolor", false);
                    boolean useClockColor = dataMap.getBoolean("useclockcolor", false);
        
                    boolean invertBackgroundColor = dataMap.getBoolean("invertbackgroundcolor", false);
                    boolean invertClockColor = dataMap.getBoolean("invertclockcolor", false);
        
                    boolean contrastMode = dataMap.getBoolean("contrastmode", true);
                    
                    boolean cardopaque = dataMap.getBoolean("cardopaque", false);
                    boolean cardlarge = dataMap.getBoolean("cardlarge", false);
                    boolean cardshowinambient = dataMap.getBoolean("cardshowinambient", true);
                    boolean hideseconds = dataMap.getBoolean("hideseconds", true);
        
                    // Weather values go into fields only; the style values below go into
                    // SharedPreferences, where the getters read them.
                    mLastUpdateWeather = dataMap.getLong("lastupdateweather");
                    mCurrentTempC = dataMap.getString("currenttempC", "?");
                    mCurrentTempF = dataMap.getString("currenttempF", "?");
                    mTempUnits = dataMap.getString("tempunits", "Celsius");
                    mWeatherIcon = dataMap.getString("weathericon", "00d");
                    mWeatherUpdateInterval = dataMap.getLong("updateinterval", AlarmManager.INTERVAL_HOUR);
        
                    // commit() writes synchronously, so the getters called from
                    // onStyleSettingsChanged right after see the new values.
                    SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    mEditor.putInt("backgroundcolor", mBackgroundColor);
                    mEditor.putInt("clockcolor", mClockColor);
                    mEditor.putBoolean("usebackgroundcolor", useBackgroundColor);
                    mEditor.putBoolean("useclockcolor", useClockColor);
                    mEditor.putBoolean("invertbackgroundcolor", invertBackgroundColor);
                    mEditor.putBoolean("invertclockcolor", invertClockColor);
                    mEditor.putBoolean("contrastmode", contrastMode);
                    mEditor.putBoolean("cardopaque", cardopaque);
                    mEditor.putBoolean("cardlarge", cardlarge);
                    mEditor.putBoolean("cardshowinambient", cardshowinambient);
                    mEditor.putBoolean("hideseconds", hideseconds);
                    mEditor.commit();
        
                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }
        
        public String getCurrentTemperature() {
            // Any unit string other than exactly "Celsius" selects the Fahrenheit value.
            return mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF;
        }
        
        public String getCurrentTemperatureWithUnit() {
            // Same unit choice as getCurrentTemperature, with the matching degree suffix appended.
            return mTempUnits.equals("Celsius") ? mCurrentTempC + "°C" : mCurrentTempF + "°F";
        }
        
        /**
         * Each setting getter reads default SharedPreferences on every call. The defaults here
         * match those used in onDataChanged, such as white clock, black background, contrast mode
         * on and seconds hidden.
         */
        public int getClockColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getInt("clockcolor", Color.WHITE);
        }
    
        public int getBackgroundColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getInt("backgroundcolor", Color.BLACK);
        }
        
        public boolean getUseClockColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("useclockcolor", false);
        }
        
        public boolean getUseBackgroundColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("usebackgroundcolor", false);
        }
        
        public boolean getInvertClockColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("invertclockcolor", false);
        }
        
        public boolean getInvertBackgroundColor() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("invertbackgroundcolor", false);
        }
        
        public boolean getContrastMode() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("contrastmode", true);
        }
        
        public boolean getCardOpaque() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("cardopaque", false);
        }
    
        public boolean getCardLarge() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("cardlarge", false);
        }
    
        public boolean getCardShowinAmbient() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("cardshowinambient", true);
        }
    
        public boolean getHideSeconds() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return pref.getBoolean("hideseconds", true);
        }
        
        public boolean is24HourModeEnabled(){
            // Follows the system 12/24-hour setting for this context.
            return DateFormat.is24HourFormat(Style11Service.this);
        }
    
        private void initStyle() {
            // Shared decode options. Every resource is requested as RGB_565 with dithering, the
            // same format as clockBitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            
            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_c, options);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_ha, options);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_ma, options);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_sa, options);
            smallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_ba, options);
    
            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_ca, options);
            hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_haa, options);
            minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_maa, options);
            smallAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_baa, options);
            bkgBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style11_cb, options);
    
            // Frame buffer sized WIDTH x HEIGHT; clockCanvas draws into it for the engine's whole
            // lifetime.
            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            clockCanvas = new Canvas(clockBitmap);
            
            mPaintBackground = new Paint();
            mPaintBackground.setColor(Color.WHITE);
            mPaintBackground.setAntiAlias(true);
            // Center alignment applies to the curved label text drawn with this paint in draw.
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
            // Bitmap filtering smooths the rotated ambient hands. Anti-aliasing is set per frame
            // in drawAmbient from mLowBitAmbient.
            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
    
            path=new Path();
            // Circle centered at (160,160) with radius 160 - 28 = 132, used as the baseline for
            // the curved label.
            path.addCircle((float) WIDTH/2, (float) HEIGHT/2, (float) WIDTH/2-28, Path.Direction.CCW );
    
            michromattf = loadTypeface( "michroma.ttf");
    
            // Applies the stored settings at once, so the first frame already has filters and a
            // watch face style.
            onStyleSettingsChanged();
        }
    
        /**
         * Builds both color filters from stored settings, using the color-plus-contrast variant
         * when a custom color is enabled, and then pushes a WatchFaceStyle. The large-card setting
         * switches peek mode to variable and moves the status bar and hotword indicator to the
         * top.
         */
        public void onStyleSettingsChanged(){
            if (getUseBackgroundColor()) {
                cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            } else{
                cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
            }
            if (getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
            } else{
                cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
            }
    
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style11Service.this)
                            .setCardPeekMode(getCardLarge()?WatchFaceStyle.PEEK_MODE_VARIABLE:WatchFaceStyle.PEEK_MODE_SHORT)
                            .setPeekOpacityMode(getCardOpaque()?WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE:WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                            .setAmbientPeekMode(getCardShowinAmbient()?WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE:WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR|WatchFaceStyle.PROTECT_STATUS_BAR)
                            .setStatusBarGravity(Gravity.CENTER|(getCardLarge()?Gravity.TOP:Gravity.CENTER))
                            .setHotwordIndicatorGravity(Gravity.CENTER|(getCardLarge()?Gravity.TOP:Gravity.CENTER))
                            .setShowSystemUiTime(false)
                            .build());
        }
    
        /**
         * Interactive frame. The layers are painted in order, later ones on top: background, date,
         * curved label, the battery and weekday hands, then the minute, hour and, optionally,
         * second hands.
         */
        private void draw(Calendar time) {
            // HOUR_OF_DAY runs 0-23, so afternoon hours rotate past 360 degrees to the same angle
            // as the morning hour.
            float hr = time.get(Calendar.HOUR_OF_DAY);
            float min = time.get(Calendar.MINUTE);
            float sec = time.get(Calendar.SECOND);
            float dayWeek =  time.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth =  time.get(Calendar.DAY_OF_MONTH);
    
            // Filters are re-attached every frame because onStyleSettingsChanged may have replaced
            // them between frames.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);
    
            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);
    
            int datecolorshadow=Color.BLACK;
    
            digitalClockPaint .setColor(datecolorshadow);
            digitalClockPaint.clearShadowLayer();
            digitalClockPaint .setTextSize(21);
            digitalClockPaint.setTypeface(Typeface.create("Arial",Typeface.NORMAL));
            // Day of month, centered horizontally on x = 261 with its baseline at y = 168.
            clockCanvas.drawText(dayOfMonth+"", 261, 168, digitalClockPaint);
    
            mPaintBackground .setTypeface(michromattf);
            mPaintBackground .setShadowLayer(3, 0, 0, datecolorshadow);
            mPaintBackground .setTextSize(7);
            mPaintBackground .setColor(Color.WHITE);
            // The label is laid along the circle starting 209 px from the path's start. The run of
            // spaces sets the gap between the two words.
            clockCanvas.drawTextOnPath("SMART                      WATCH",path, 209, 0, mPaintBackground );
            // Cleared so the shadow does not stay on mPaintBackground when it paints the
            // background bitmap in the next frame.
            mPaintBackground.clearShadowLayer();
    
            matrix.reset();
            // Battery hand covers a 113 degree arc starting at 259: 0% gives 259, 50% gives 315.5,
            // and 100% gives 372, the same as 12 degrees. It rotates about its own center, then
            // moves to (193,193).
            matrix.postRotate(259+(mBatteryPct/100f)*113, smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            matrix.postTranslate(193, 193);
            clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);
    
            matrix.reset();
            // Weekday hand covers the same 113 degree arc starting at 79: Sunday (1) gives 79,
            // Wednesday (4) gives 135.5, and Saturday (7) gives 192.
            matrix.postRotate((79 + (((dayWeek - 1) / 6) * 113)), smallBitmap.getWidth() / 2, smallBitmap.getHeight() / 2);
            matrix.postTranslate(15, 15);
            clockCanvas.drawBitmap(smallBitmap, matrix, mPaintClock);
            
            matrix.reset();
            // Each minute adds 6 degrees; for example, minute 15 gives 90.
            matrix.postRotate(360f * (min / 60f), minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
            // Centers the rotated bitmap in the frame, using integer division: a 40 px wide bitmap
            // sits at x = (320 - 40) / 2 = 140.
            matrix.postTranslate((WIDTH-minuteBitmap.getWidth()) / 2, (HEIGHT-minuteBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);
            
            matrix.reset();
            // 30 degrees per hour plus half a degree per minute. For example, 14:30 gives 420 + 15
            // = 435, which is the same angle as 75 degrees, i.e. 2:30.
            matrix.postRotate(360f * (hr / 12f) + 30f * (min / 60f), hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-hourBitmap.getWidth()) / 2, (HEIGHT-hourBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);
            
            if (getShowSeconds()) {
                matrix.reset();
                matrix.postRotate(360f * (sec / 60f), secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
                matrix.postTranslate((WIDTH-secondBitmap.getWidth()) / 2, (HEIGHT-secondBitmap.getHeight()) / 2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }
        
        /**
         * Ambient frame in contrast mode. It uses separate ambient bitmaps and no color filters,
         * curved label or second hand.
         */
        private void drawAmbient(Calendar time){
            float hr = time.get(Calendar.HOUR_OF_DAY);
            float min = time.get(Calendar.MINUTE);
            float dayWeek =  time.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth =  time.get(Calendar.DAY_OF_MONTH);
        
            // Anti-aliasing is off on low-bit ambient screens.
            ambientPaint.setAntiAlias(!mLowBitAmbient);
        
            // Clears the frame to black before the ambient background is drawn over it.
            clockCanvas.drawColor(Color.BLACK);
        
            if (mBurnInProtection) {
                clockCanvas.drawBitmap(bkgBurnBitmap, 0, 0, ambientPaint);
            } else {
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);
            }
        
            ambientPaint .setTextSize(21);
            ambientPaint.setTypeface(Typeface.create("Arial",Typeface.NORMAL));
            clockCanvas.drawText(dayOfMonth+"", 261, 168, ambientPaint);
        
            matrix.reset();
            // Same battery arc and placement as in draw, using the ambient bitmap of the small
            // hand.
            matrix.postRotate(259f+(mBatteryPct/100f)*113f, smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            matrix.postTranslate(193, 193);
            clockCanvas.drawBitmap(smallAmbBitmap, matrix, ambientPaint);
        
            matrix.reset();
            // Same weekday arc as in draw: Sunday gives 79, Saturday gives 192.
            matrix.postRotate(79f + (((dayWeek - 1f) / 6f) * 113f), smallAmbBitmap.getWidth() / 2, smallAmbBitmap.getHeight() / 2);
            matrix.postTranslate(15, 15);
            clockCanvas.drawBitmap(smallAmbBitmap, matrix, ambientPaint);
        
            matrix.reset();
            matrix.postRotate(360f * (min / 60f), minuteAmbBitmap.getWidth() / 2, minuteAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-minuteAmbBitmap.getWidth()) / 2, (HEIGHT-minuteAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);
        
            matrix.reset();
            // Same hour formula as draw, so both modes show the hour hand at the same angle.
            matrix.postRotate(360f * (hr / 12f) + 30f * (min / 60f), hourAmbBitmap.getWidth() / 2, hourAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-hourAmbBitmap.getWidth()) / 2, (HEIGHT-hourAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);
    
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Each frame reads the current time itself, so the exact moment a tick arrives does
            // not matter.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            // Ambient with contrast mode on uses drawAmbient. Otherwise the full interactive face
            // is drawn, even in ambient, and on low-bit screens GraphicUtils.bitmapColorQuantize
            // is then applied to the finished frame.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            } else {
                draw(time);
                if( isInAmbientMode() && mLowBitAmbient) GraphicUtils.bitmapColorQuantize(clockBitmap);
            }
            // No clip is set on clockCanvas, so its clip bounds are the full 320x320 frame, which
            // is scaled with filtering into the surface bounds.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    
        private Typeface loadTypeface(String typefaceName) {
            // Loads a font file by name from the app's assets folder.
            return  Typeface.createFromAsset(getAssets(), typefaceName);
        }

    }

}
