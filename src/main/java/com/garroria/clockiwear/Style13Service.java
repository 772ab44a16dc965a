/*
 * Renders an analog watch face for a wearable into a fixed 320x320 offscreen bitmap, which is then
 * scaled onto the screen. The engine takes colour and card settings from "/CONFIG" data items sent
 * over the Wearable Data API and stores them in default SharedPreferences; the getters read them
 * back on demand. onStyleSettingsChanged turns those preferences into colour filters and a
 * WatchFaceStyle. While the face is visible and interactive, a handler ticks once per second to
 * redraw and, when weather is enabled, to ask every connected node for a weather update, throttled
 * by two timestamps. A broadcast receiver, registered only while the face is visible, tracks
 * battery percentage and time changes.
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

public class Style13Service extends CanvasWatchFaceService {

    private static final String TAG = "ClockiWear";
    /**
     * Period of the interactive tick; the handler also aligns each tick to a whole multiple of
     * this value.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000L;

    @Override
    public Engine onCreateEngine() {
        // Each call builds a new engine holding its own bitmaps, receiver and API client.
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener {

        public final boolean LOG = false;
        /**
         * Minimum gap between two weather requests, whatever the outcome of the previous one.
         */
        private final int WEATHER_RESEND_INTERVAL = 60000; // once a minute
        private GoogleApiClient mGoogleApiClient;
        private Paint ambientPaint;
        private Canvas clockCanvas;
        private Paint mPaintBackground, mPaintClock;
        private Bitmap clockBitmap, bkgBitmap, bkgAmbBitmap, hourBitmap, minuteBitmap, secondBitmap, hourAmbBitmap,
                minuteAmbBitmap;
        public int mBatteryPct;
        public boolean mLowBitAmbient;
        public boolean isRoundDisplay = false;
        public boolean needWeatherForThisFace = false;
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        /**
         * How long a weather reading stays fresh; the "/CONFIG" item can overwrite it, and a value
         * of 0 turns weather requests off.
         */
        public Long mWeatherUpdateInterval = 3600000L; // 60 minutes in ms
        /**
         * Set both when a request is scheduled and after each node is messaged, so the one-minute
         * resend gap counts from the latest send.
         */
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Time of the last weather reading, taken from the "/CONFIG" item; it is compared with the
         * local clock when deciding whether a new request is due.
         */
        public Long mLastUpdateWeather = 0L;
        public boolean mBurnInProtection;
        private ColorMatrixColorFilter cfBackground, cfClock;
        private Matrix matrix = new Matrix();
        private Path path;
        static final int MSG_UPDATE_TIME = 0;
        /**
         * Size of the offscreen bitmap that every drawing coordinate below refers to; onDraw
         * scales it to the real surface bounds.
         */
        private final int WIDTH = 320, HEIGHT = 320;
        /**
         * Tracks registration so register and unregister calls can repeat safely; unregistering a
         * receiver that is not registered throws on Android.
         */
        boolean mRegisteredReceiver = false;
        static final String UPDATE_WEATHER_PATH = "/update/weather";

        /**
         * Drives the one-second interactive tick. Each message redraws through onTimeTick and then
         * reposts itself only while shouldTimerBeRunning holds, so the loop stops on its own in
         * ambient mode or when the face is hidden.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        onTimeTick();
                        if (shouldTimerBeRunning()){
                            long timeMs = System.currentTimeMillis();
                            // Delays until the next whole second, e.g. at 12:00:00.250 the delay
                            // is 1000 - 250 = 750 ms, so the second hand moves on the second
                            // boundary.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(
                                    MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // After a time or zone change, filters and style are rebuilt from preferences; the
                // new time itself appears on the next draw.
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                    onStyleSettingsChanged();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
                    // Level and scale are read as floats so the division is not truncated, e.g.
                    // 45/100 gives 0.45, which becomes 45.
                    float bLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    float bScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int bBatteryPct = (int)((bLevel/bScale)*100);
                    if (mBatteryPct != bBatteryPct){
                        mBatteryPct = bBatteryPct;
                    }
                }
            }
        };

        /**
         * Starts connecting the Wearable API client and then builds all bitmaps and paints;
         * initStyle does not wait for the connection.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            mGoogleApiClient = new GoogleApiClient.Builder(Style13Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // The data listener is added only once connected, so "/CONFIG" changes
                            // are received from that point on.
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
            if( null != mGoogleApiClient ) {
                mGoogleApiClient.connect();
            }
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            isRoundDisplay = insets.isRound();
        }

        /**
         * Stops the receiver and the pending tick before the client goes away; the listener can
         * only be removed while the client is still connected.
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
            // Low-bit ambient later turns off ambient anti-aliasing and makes onDraw quantize the
            // frame.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        /**
         * Called by the system in ambient mode and by the handler every second in interactive
         * mode, so the weather check runs on each tick and relies on its own throttling.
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
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            invalidate();
        }

        /**
         * The receiver is registered only while the face is visible, so battery and time
         * broadcasts are not received while it is hidden. Battery changes are sticky, so
         * registering delivers the current level at once.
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

        private void registerReceiver() {
            if (mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style13Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceiver) {
                return;
            }
            mRegisteredReceiver = false;
            Style13Service.this.unregisterReceiver(mReceiver);
        }

        /**
         * Clearing first ensures at most one tick chain runs; the immediate send starts a fresh
         * chain that realigns itself to the second.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * In interactive mode seconds always show; in ambient mode they show only when the
         * hide-seconds preference is off.
         */
        private boolean getShowSeconds() {
            return isVisible() && !(isInAmbientMode() && getHideSeconds());
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Sends only when connected, when weather is enabled (interval not 0), when the last
         * reading is older than the interval and when no request went out in the last minute. For
         * example, with the default 60-minute interval and a reading 40 minutes old, nothing is
         * sent. The timestamp is set before the task starts, so later ticks in the same minute do
         * not start more tasks.
         */
        private void sendNeedUpdateWeather() {
            if (mGoogleApiClient.isConnected()) {
                if (mWeatherUpdateInterval != 0L &&
                        System.currentTimeMillis() - mLastUpdateWeather >= mWeatherUpdateInterval &&
                        System.currentTimeMillis() - mLastSendWeatherRequest >= WEATHER_RESEND_INTERVAL){
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The blocking await is allowed here because it runs on the AsyncTask
                            // background thread, not on the UI thread.
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                // Sends the same empty-payload message to every connected node; no
                                // reply is awaited here, and the new weather arrives later through
                                // the "/CONFIG" item.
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
            // Works on frozen copies of the events, so the list can be used independently of the
            // buffer.
            final List<DataEvent> events = FreezableUtils
                    .freezeIterable(dataEvents);

            for (DataEvent event : events) {
                Uri uri = event.getDataItem().getUri();
                String path = uri != null ? uri.getPath() : null;
                // Only the "/CONFIG" path is handled; events for other paths or without a URI are
                // skipped.
                if ("/CONFIG".equals(path)) {
                    DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    // These defaults match the defaults used by the getters below, so a missing
                    // key acts the same whether it is read from the item or from preferences.
                    int mBackgroundColor = data.getInt("backgroundcolor");
                    int mClockColor = data.getInt("clockcolor");
                    boolean useBackgroundColor = data.getBoolean("usebackgroundcolor", false);
                    boolean useClockColor = data.getBoolean("useclockcolor", false);
                    boolean invertBackgroundColor = data.getBoolean("invertbackgroundcolor", false);
                    boolean invertClockColor = data.getBoolean("invertclockcolor", false);
                    boolean contrastMode = data.getBoolean("contrastmode", true);
                    boolean cardOpaque = data.getBoolean("cardopaque", false);
                    boolean cardLarge = data.getBoolean("cardlarge", false);
                    boolean cardShowinAmbient = data.getBoolean("cardshowinambient", true);
                    boolean hideSeconds = data.getBoolean("hideseconds", true);
                    // Weather values go into engine fields only, not into preferences, so a new
                    // engine starts with "?" and the defaults until the next "/CONFIG" item
                    // arrives.
                    mLastUpdateWeather = data.getLong("lastupdateweather");
                    mCurrentTempC = data.getString("currenttempC", "?");
                    mCurrentTempF = data.getString("currenttempF", "?");
                    mTempUnits = data.getString("tempunits", "Celsius");
                    mWeatherIcon = data.getString("weathericon", "00d");
                    mWeatherUpdateInterval = data.getLong("updateinterval", 3600000L);

                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor mEditor = mPrefs.edit();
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
                    // commit writes synchronously, so the preference reads inside
                    // onStyleSettingsChanged below already see the new values.
                    mEditor.commit();

                    onStyleSettingsChanged();
                    invalidate();
                }
            }
        }

        public String getCurrentTemperature(){
            // Any unit string other than exactly "Celsius" selects the Fahrenheit value.
            return (mTempUnits.equals("Celsius") ?  mCurrentTempC : mCurrentTempF);
        }

        public String getCurrentTemperatureWithUnit(){
            return (mTempUnits.equals("Celsius") ? mCurrentTempC + "°C" : mCurrentTempF + "°F");
        }

        public int getClockColor(){
            // Each getter reads default SharedPreferences afresh, so values written by
            // onDataChanged take effect without caching.
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getInt("clockcolor", Color.WHITE);
        }

        public int getBackgroundColor(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getInt("backgroundcolor", Color.BLACK);
        }

        public boolean getUseClockColor(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("useclockcolor", false);
        }

        public boolean getUseBackgroundColor(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("usebackgroundcolor", false);
        }

        public boolean getInvertClockColor(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("invertclockcolor", false);
        }

        public boolean getInvertBackgroundColor(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("invertbackgroundcolor", false);
        }

        public boolean getContrastMode(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("contrastmode", true);
        }

        public boolean getCardOpaque(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("cardopaque", false);
        }

        public boolean getCardLarge(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("cardlarge", false);
        }

        public boolean getCardShowinAmbient(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("cardshowinambient", true);
        }

        public boolean getHideSeconds(){
            SharedPreferences mPrefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            return mPrefs.getBoolean("hideseconds", true);
        }

        public boolean is24HourModeEnabled(){
            // Follows the system 12/24-hour setting for this service's context.
            return(DateFormat.is24HourFormat(Style13Service.this));
        }

        /**
         * Must run before the first draw: it decodes the normal and ambient artwork, creates the
         * offscreen RGB_565 bitmap and its canvas, and sets up the paints. Filters and style are
         * applied last because draw uses them.
         */
        private void initStyle() {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inPreferredConfig = Bitmap.Config.RGB_565;
            bo.inDither = true;

            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_c, bo);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_ha, bo);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_ma, bo);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_sa, bo);
            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_ca, bo);
            hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_haa, bo);
            minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style13_maa, bo);

            // Every draw method paints into this bitmap through clockCanvas; onDraw then copies it
            // to the screen.
            clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            clockCanvas = new Canvas(clockBitmap);

            mPaintBackground = new Paint();
            mPaintBackground.setColor(Color.WHITE);
            mPaintBackground.setAntiAlias(true);
            mPaintBackground.setTextAlign(Paint.Align.CENTER);
            mPaintBackground.setFilterBitmap(true);
            mPaintBackground.setTextSize(16);

            mPaintClock = new Paint();
            mPaintClock.setColor(Color.WHITE);
            mPaintClock.setAntiAlias(true);
            mPaintClock.setTextAlign(Paint.Align.CENTER);
            mPaintClock.setFilterBitmap(true);
            mPaintClock.setTypeface(loadTypeface("michroma.ttf"));
            mPaintClock.setTextSize(13.5f);

            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);

            path = new Path();
            // Circle centred in the 320x320 bitmap with a radius of 140.
            path.addCircle(160, 160, 140, Path.Direction.CW);

            onStyleSettingsChanged();
        }

        /**
         * Rebuilds both colour filters from the preferences (tinted and/or inverted when the
         * matching flags are set) and sets the card, peek, status bar and hotword layout. A large
         * card switches the peek mode to variable and adds TOP to the status bar and hotword
         * gravity.
         */
        public void onStyleSettingsChanged(){
            if (getUseBackgroundColor()){
               cfBackground = GraphicUtils.setContrastAndColor(0f, getBackgroundColor(), getInvertBackgroundColor());
            } else {
               cfBackground = GraphicUtils.setContrast(0f, getInvertBackgroundColor());
            }
            if (getUseClockColor()){
                cfClock = GraphicUtils.setContrastAndColor(0f, getClockColor(), getInvertClockColor());
            } else {
                cfClock = GraphicUtils.setContrast(0f, getInvertClockColor());
            }

            setWatchFaceStyle(new WatchFaceStyle.Builder(Style13Service.this)
                    .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setStatusBarGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL | (getCardLarge() ? Gravity.TOP : Gravity.CENTER_VERTICAL))
                    .setHotwordIndicatorGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL | (!getCardLarge() ? Gravity.CENTER_VERTICAL : Gravity.TOP))
                    .setShowSystemUiTime(false)
                    .build());
        }

        /**
         * Draws the interactive frame: the filtered background, the battery number and its arc of
         * ticks, then the minute, hour and, when allowed, second hands, each rotated about the
         * bitmap centre.
         */
        private void draw(Calendar time){
            float hours = time.get(Calendar.HOUR_OF_DAY);
            float minutes = time.get(Calendar.MINUTE);
            float seconds = time.get(Calendar.SECOND);

            // background
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);

            // battery
            mPaintClock.setColor(0xFF606060);
            mPaintClock.setFakeBoldText(true);
            // The battery percentage is drawn centred at x = 159.5 and y = 320/80*5.75 = 23, just
            // below the tick arc.
            clockCanvas.drawText(""+mBatteryPct, WIDTH/2-.5f, HEIGHT/80f*5.75f, mPaintClock);

            // Draws (pct-1)/10+1 pairs of ticks using integer division, e.g. 45% gives 44/10+1 = 5
            // pairs and 100% gives 10 pairs. At 0% it gives (-1)/10+1 = 1 pair, because Java
            // division truncates toward zero.
            for (int i = 0; i < (mBatteryPct-1)/10+1 ; i++) {
                // Alpha falls along the arc while RGB stays 0x606060. At 45% the first pair has
                // alpha 0x05 + 4*0x19 = 0x69 and each later pair loses 0x13, so the fifth pair has
                // 0x1D. At 100% the first alpha is 0x05 + 0xFA = 0xFF; the int wraps past the sign
                // bit, but the bit pattern comes out correct.
                int bColor = 0x05000000 + (0x19000000 * (mBatteryPct / 10)) + 0x00606060 - (0x13000000 * i);

                clockCanvas.save(); // Save the position of the canvas.
                // Pair i sits at +/-(9 + 2i) degrees from 12 o'clock, so the ticks spread outward
                // on both sides of the number, 2 degrees apart. Each tick runs from y = 12 to y =
                // 22.
                clockCanvas.rotate( 9 + i*2 , HEIGHT/2, WIDTH/2); // rotate the canvas around its center
                mPaintClock.setColor(bColor);
                clockCanvas.drawRect(WIDTH/2-1, HEIGHT/ 80f*3, WIDTH/2+1, HEIGHT/80f*5.5f, mPaintClock);
                clockCanvas.restore(); // Restore the canvas.

                clockCanvas.save(); // Save the position of the canvas.
                clockCanvas.rotate( -9 - i*2 , HEIGHT/2, WIDTH/2); // rotate the canvas around its center
                mPaintClock.setColor(bColor);
                clockCanvas.drawRect(WIDTH/2-1, HEIGHT/ 80f*3, WIDTH/2+1, HEIGHT/80f*5.5f, mPaintClock);
                clockCanvas.restore(); // Restore the canvas.
            }

            // hands
            mPaintClock.setColor(Color.WHITE);
            // minute hand
            matrix.reset();
            // Angle = minutes*6 plus seconds/10, so the minute hand moves smoothly, e.g. 15:30
            // gives 90 + 3 = 93 degrees. The rotation is about the bitmap centre, and the
            // translation then centres the bitmap in the frame.
            matrix.postRotate((minutes/60) * 360f + 6f*(seconds/60), minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-minuteBitmap.getWidth())/2, (HEIGHT-minuteBitmap.getHeight())/2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);
            // hour hand
            matrix.reset();
            // Hours are 0-23, so 15:30 gives 450 + 15 = 465 degrees, which points the same way as
            // 105 degrees.
            matrix.postRotate((hours/12) * 360f + 30f*(minutes/60), hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-hourBitmap.getWidth())/2, (HEIGHT-hourBitmap.getHeight())/2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);
            // optional second hand
            if (getShowSeconds()) {
                matrix.reset();
                matrix.postRotate(seconds/60 * 360f, secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
                matrix.postTranslate((WIDTH-secondBitmap.getWidth())/2, (HEIGHT-secondBitmap.getHeight())/2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }

        /**
         * Draws the contrast-mode ambient frame on black with dedicated ambient artwork. There are
         * no colour filters, no battery display and no second hand, and anti-aliasing is off on
         * low-bit screens.
         */
        private void drawAmbient(Calendar time){
            float hours = time.get(Calendar.HOUR_OF_DAY);
            float minutes = time.get(Calendar.MINUTE);
            float seconds = time.get(Calendar.SECOND);

            ambientPaint.setAntiAlias(!mLowBitAmbient);

            // background
            clockCanvas.drawColor(Color.BLACK);
            clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);

            // hands
            // minute hand
            matrix.reset();
            matrix.postRotate((minutes/60) * 360f + 6f*(seconds/60), minuteAmbBitmap.getWidth() / 2, minuteAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-minuteAmbBitmap.getWidth())/2, (HEIGHT-minuteAmbBitmap.getHeight())/2);
            clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);
            // hour hand
            matrix.reset();
            matrix.postRotate((hours/12) * 360f + 30f*(minutes/60), hourAmbBitmap.getWidth() / 2, hourAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH-hourAmbBitmap.getWidth())/2, (HEIGHT-hourAmbBitmap.getHeight())/2);
            clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // In ambient mode with contrast mode off, the full interactive frame is drawn instead,
            // then quantized in place on low-bit screens.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(calendar);
            } else {
                draw(calendar);
                if (isInAmbientMode() && mLowBitAmbient){
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }

            // The source rectangle is the offscreen canvas clip, which covers the whole 320x320
            // bitmap because the drawing code only rotates within save/restore. The bitmap is
            // scaled with filtering to the surface bounds.
            canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG) );
        }

        private Typeface loadTypeface(String typefaceName){
            // Loads the font from the app's assets folder; a missing file makes
            // Typeface.createFromAsset throw.
            return Typeface.createFromAsset(getAssets(), typefaceName);
        }

    }
    
}
