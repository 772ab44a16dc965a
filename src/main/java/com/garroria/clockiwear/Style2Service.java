/*
 * Draws an analog watch face with rotating hour, minute and optional second-hand bitmaps plus
 * day-of-month and weekday labels. Each frame is rendered into a fixed 320×320 offscreen bitmap,
 * which onDraw then scales onto the screen. Style settings arrive from a paired node as a
 * "/CONFIG" data item and are copied into the default shared preferences. The getters read them
 * back whenever onStyleSettingsChanged rebuilds the color filters and system UI style. While the
 * face is visible and interactive, a handler ticks once per second aligned to whole seconds; in
 * ambient mode the system's minute tick drives redraws. Weather values from the same data item are
 * kept in fields, and a throttled message asks connected nodes for fresh weather when the face
 * needs it.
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

public class Style2Service extends CanvasWatchFaceService {
    /**
     * Interactive redraw period; the handler aligns each tick to a multiple of this value, so 1000
     * puts every tick on a whole second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
    private static final String TAG = "ClockiWear";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Owns all drawing state and the Wear client connection, and receives data item changes as a
     * DataApi listener that is registered once the client connects.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        static final int MSG_UPDATE_TIME = 0;

        private final boolean LOG = false;

        static final String UPDATE_WEATHER_PATH       = "/update/weather";
        private final int WEATHER_RESEND_INTERVAL = 60000; //minimum 60 sec between resends of weather request

        /**
         * Size of the offscreen clockBitmap; all drawing coordinates and hand centering are in
         * this 320-pixel space, and onDraw scales the result to the real bounds.
         */
        private final int WIDTH = 320;
        private final int HEIGHT = 320;

        private Paint ambientPaint;
        private Paint digitalClockPaint;

        //true on round displays
        public boolean isRoundDisplay = false;

        //watchface needs weather
        public boolean needWeatherForThisFace = false;

        // Battery level in percent
        public int mBatteryPct;

        /**
         * Weather values are replaced from each "/CONFIG" data item; "?" shows until the first
         * item arrives, and getCurrentTemperature picks C or F by mTempUnits.
         */
        public String mCurrentTempC = "?";
        public String mCurrentTempF = "?";
        public String mTempUnits = "Celsius";
        public String mWeatherIcon = "00d";
        public Long mWeatherUpdateInterval = 3600000L; // 1hr minimum in millisecs between new weather updates
        /**
         * Time of the last weather request; it is set before the background task starts, so a
         * second tick within WEATHER_RESEND_INTERVAL is already throttled.
         */
        public Long mLastSendWeatherRequest = 0L;
        /**
         * Timestamp taken from the data item's "lastupdateweather"; together with
         * mWeatherUpdateInterval it decides when a new request is due.
         */
        public Long mLastUpdateWeather = 0L;
        /**
         * Display properties set in onPropertiesChanged; low-bit ambient turns off anti-aliasing
         * and triggers quantization, and burn-in protection skips the ambient background bitmap.
         */
        public boolean mLowBitAmbient = false;
        public boolean mBurnInProtection = false;

        /**
         * Tracks receiver registration so that registerReceiver and unregisterReceiver each do
         * nothing when repeated; Android throws if a receiver that is not registered is
         * unregistered.
         */
        boolean mRegisteredReceiver = false;

        final Handler mUpdateTimeHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case MSG_UPDATE_TIME:
                        onTimeTick();

                        // Reschedules only while visible and interactive; in ambient mode the loop
                        // stops and the system's onTimeTick drives redraws.
                        if (shouldTimerBeRunning())
                        {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole second: at 12,345,678 ms the remainder is
                            // 678, so the next tick comes 322 ms later, at 12,346,000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A clock or time zone change rebuilds the style from stored settings; the next
                // tick redraws with the new time.
                if ((Intent.ACTION_TIME_CHANGED).equals(intent.getAction()) || (Intent.ACTION_TIMEZONE_CHANGED).equals(intent.getAction()))
                {
                    onStyleSettingsChanged();
                }

                if( Intent.ACTION_BATTERY_CHANGED.equals( intent.getAction() ) ) {
                    float level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
                    float scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );

                    // Integer percentage from level and scale; for example, level 50 of scale 100
                    // gives 0.5 × 100 = 50.
                    int bBatteryPct = (int)( (level / scale) * 100.0f );
                    if (mBatteryPct != bBatteryPct ) {
                        mBatteryPct = bBatteryPct;
                    }
                }
            }
        };

        private GoogleApiClient mGoogleApiClient;


        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The client is built with the Wearable API; connect() returns before the connection
            // completes, so the data listener and the first weather request are set up in
            // onConnected instead.
            mGoogleApiClient = new GoogleApiClient.Builder(Style2Service.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                            //Check if watchface needs to request weather - if not no reason to make phone request update
                            if(needWeatherForThisFace) {
                                sendNeedUpdateWeather(); //this update everytime we initialize the drawing loop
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

            if( mGoogleApiClient != null ) {
                mGoogleApiClient.connect();
            }

            //initialize the style
            initStyle();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets){ //check if round display
            super.onApplyWindowInsets(insets);
            // Stores the display shape reported by the system insets.
            isRoundDisplay = insets.isRound();
        }

        @Override
        public void onDestroy()
        {
            // The receiver, pending ticks and data listener are all released before the engine is
            // destroyed; the listener is removed only while the client is still connected.
            unregisterReceiver();
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);

            if (mGoogleApiClient != null)
            {
                if (mGoogleApiClient.isConnected())
                {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                }
                mGoogleApiClient.disconnect();
            }

            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Both flags default to false when the device does not report them.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            // Called every second by the handler while interactive and each minute by the system
            // in ambient mode, so the weather check runs at either rate; sendNeedUpdateWeather
            // does the throttling.
            if(needWeatherForThisFace) {
                sendNeedUpdateWeather();
            }
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode)
        {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws right away for the new mode, then starts or stops the per-second handler,
            // since it runs only outside ambient mode.
            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);

            // Time, time zone and battery broadcasts are listened to only while the face is
            // visible.
            if (visible)
            {
                registerReceiver();
            }
            else
            {
                unregisterReceiver();
            }

            updateTimer();
        }

        private void registerReceiver()
        {
            if (mRegisteredReceiver)
            {
                return;
            }

            mRegisteredReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            Style2Service.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver()
        {
            if (!mRegisteredReceiver)
            {
                return;
            }

            mRegisteredReceiver = false;
            Style2Service.this.unregisterReceiver(mReceiver);
        }

        private void updateTimer()
        {
            // Any pending tick is dropped first so the loop never runs twice; an immediate message
            // then restarts it, and handleMessage aligns later ticks to whole seconds.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning())
            {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean getShowSeconds()
        {
            // The seconds hand shows while interactive, and in ambient mode only when hideSeconds
            // is false; it is drawn by draw(), which ambient mode uses only when contrast mode is
            // off.
            return isVisible() && (!isInAmbientMode() || !(getHideSeconds()));
        }

        private boolean shouldTimerBeRunning()
        {
            return isVisible() && !isInAmbientMode();
        }

        private void sendNeedUpdateWeather () {
            if(mGoogleApiClient.isConnected()) {
                // A request is due when the interval is non-zero, at least that long has passed
                // since the last weather update, and at least WEATHER_RESEND_INTERVAL has passed
                // since the last request. With the default 3,600,000 ms, an update 3,700,000 ms
                // old whose request went out 30 s ago waits another 30 s.
                if ((mWeatherUpdateInterval != 0) && (System.currentTimeMillis() - mLastUpdateWeather) >= mWeatherUpdateInterval
                        && (System.currentTimeMillis() - mLastSendWeatherRequest) >= WEATHER_RESEND_INTERVAL) {

                    // Send the RPC
                    mLastSendWeatherRequest = System.currentTimeMillis();
                    // await() blocks, so the node lookup and sending run off the main thread; the
                    // request goes to every connected node on UPDATE_WEATHER_PATH with no payload.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                            for (Node node : nodes.getNodes()) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                        UPDATE_WEATHER_PATH, null);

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
            // Events are frozen into a list so their data stays usable independently of the buffer
            // passed to this callback.
            final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

            for (DataEvent event : events) {
                final Uri uri = event.getDataItem().getUri();

                final String path = uri != null ? uri.getPath() : null;
                // Only the "/CONFIG" item is handled; items with any other path or with no URI are
                // skipped.
                if ("/CONFIG".equals(path)) {

                    DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    int mBackgroundColor = map.getInt( "backgroundcolor" );
                    int mClockColor = map.getInt( "clockcolor" );
                    boolean useBackgroundColor = map.getBoolean( "usebackgroundcolor" , false);
                    boolean useClockColor = map.getBoolean( "useclockcolor" , false);
                    boolean invertBackgroundColor = map.getBoolean( "invertbackgroundcolor" , false);
                    boolean invertClockColor = map.getBoolean( "invertclockcolor" , false);
                    boolean contrastMode = map.getBoolean( "contrastmode" , true);
                    boolean cardOpaque = map.getBoolean( "cardopaque" , false);
                    boolean cardLarge = map.getBoolean( "cardlarge" , false);
                    boolean cardShowinAmbient = map.getBoolean( "cardshowinambient" , true);
                    boolean hideSeconds = map.getBoolean( "hideseconds", true);

                    // Weather values are kept only in fields, while the style values below go to
                    // shared preferences, where the getters read them.
                    mLastUpdateWeather = map.getLong("lastupdateweather");
                    mCurrentTempC = map.getString("currenttempC", "?");
                    mCurrentTempF = map.getString("currenttempF", "?");
                    mTempUnits = map.getString("tempunits", "Celsius");
                    mWeatherIcon = map.getString( "weathericon", "00d" );

                    // An interval of 0 from the data item turns off weather requests in
                    // sendNeedUpdateWeather.
                    mWeatherUpdateInterval = map.getLong( "updateinterval", 3600000L );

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
                    mEditor.putBoolean("cardshowinambient", cardShowinAmbient );

                    mEditor.putBoolean("hideseconds", hideSeconds);
                    // commit() writes synchronously, so onStyleSettingsChanged below already reads
                    // the new values through the getters.
                    mEditor.commit();

                    onStyleSettingsChanged();

                    invalidate();
                }
            }
        }

        /**
         * Any unit string other than exactly "Celsius" selects the Fahrenheit value.
         */
        public String getCurrentTemperature() {
            if (mTempUnits.equals("Celsius")) {
                return mCurrentTempC;
            }
            return mCurrentTempF;
        }

        public String getCurrentTemperatureWithUnit() {
            if (mTempUnits.equals("Celsius")) {
                return mCurrentTempC + "°C";
            }
            return mCurrentTempF + "°F";
        }

        /**
         * Each getter reads the default shared preferences on every call; the defaults are opaque
         * white for the clock and opaque black for the background, and apply until a "/CONFIG"
         * item has been stored.
         */
        public int getClockColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt( "clockcolor", 0xFFFFFFFF ); }

        public int getBackgroundColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getInt( "backgroundcolor", 0xFF000000 ); }

        public boolean getUseClockColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "useclockcolor", false); }

        public boolean getUseBackgroundColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "usebackgroundcolor", false); }

        public boolean getInvertClockColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "invertclockcolor", false ); }

        public boolean getInvertBackgroundColor() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "invertbackgroundcolor", false ); }

        public boolean getContrastMode() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "contrastmode", true ); }

        public boolean getCardOpaque() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "cardopaque", false ); }

        public boolean getCardLarge() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "cardlarge", false); }

        public boolean getCardShowinAmbient() { return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "cardshowinambient", true ); }

        /**
         * Defaults to true, so the seconds hand stays hidden in ambient mode until a stored
         * setting says otherwise.
         */
        public boolean getHideSeconds() {
            return PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean( "hideseconds", true );
        }

        public boolean is24HourModeEnabled() {
            return DateFormat.is24HourFormat(Style2Service.this);
        }

        private Bitmap bkgBitmap;
        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;

        private Bitmap bkgAmbBitmap;
        private Bitmap hourAmbBitmap;
        private Bitmap minuteAmbBitmap;

        private Bitmap clockBitmap;
        private Canvas clockCanvas;
        private Paint mPaintClock;
        private Paint mPaintBackground;
        private ColorMatrixColorFilter cfClock;
        private ColorMatrixColorFilter cfBackground;
        private int textColor;
        private Matrix matrix = new Matrix();

        /**
         * Decodes all hand and background bitmaps once, creates the offscreen canvas and paints,
         * then applies the stored settings; draw() and drawAmbient() use every one of these, so
         * this runs in onCreate before any frame.
         */
        private void initStyle() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 has no alpha channel; the same options apply to every decode below.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inMutable = true;

            bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_c, options);
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_ha, options);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_ma, options);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_sa, options);

            bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_ca, options);
            hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_haa, options);
            minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style2_maa, options);

            // The offscreen target that every frame is drawn into; its size stays fixed whatever
            // the screen size.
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
            digitalClockPaint.setTextAlign(Paint.Align.CENTER);
            digitalClockPaint.setFakeBoldText(true);
            digitalClockPaint.setTextSize(24);
            digitalClockPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

            ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ambientPaint.setColor(Color.WHITE);
            ambientPaint.setTextAlign(Paint.Align.CENTER);
            ambientPaint.setFakeBoldText(true);
            ambientPaint.setTextSize(24);
            ambientPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

            onStyleSettingsChanged();
        }

        /**
         * Rebuilds the background and clock color filters and the text color from the stored
         * settings, then pushes a new WatchFaceStyle; draw() applies the filters on the next
         * frame.
         */
        public void onStyleSettingsChanged() {
            if(getUseBackgroundColor()) {
                cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
            } else {
                cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
            }

            if(getUseClockColor()) {
                cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
                // The text color follows the clock color and its inversion setting; without a
                // custom clock color it is opaque black. The clock filter is also set on
                // digitalClockPaint, so the text passes through it too.
                if(getInvertClockColor()) {
                    textColor = GraphicUtils.invertColor(getClockColor());
                } else {
                    textColor = getClockColor();
                }
            } else {
                cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
                textColor = 0xff000000;
            }

            // Used when building up the watch model for the Style Card Mode
            setWatchFaceStyle(new WatchFaceStyle.Builder(Style2Service.this)
                            .setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT)
                            .setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                            .setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                            .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                            .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR | WatchFaceStyle.PROTECT_STATUS_BAR)
                            .setStatusBarGravity((getCardLarge() ? Gravity.TOP : Gravity.CENTER) | Gravity.CENTER)
                            .setHotwordIndicatorGravity((!getCardLarge() ? Gravity.CENTER : Gravity.TOP) | Gravity.CENTER)
                            .setShowSystemUiTime(false)
                            .build());
        }

        /**
         * Interactive frame: background first, then date labels, hour, minute and optional second
         * hands, each later layer drawn over the earlier ones.
         */
        private void draw(Calendar time) {
            float hour = time.get(Calendar.HOUR_OF_DAY);
            float minute = time.get(Calendar.MINUTE);
            float second = time.get(Calendar.SECOND);

            // Filters are set on every frame, so a rebuilt cfBackground or cfClock takes effect
            // without recreating the paints.
            mPaintBackground.setColorFilter(cfBackground);
            mPaintClock.setColorFilter(cfClock);
            digitalClockPaint.setColorFilter(cfClock);

            clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);
            digitalClockPaint.setColor(textColor);
            digitalClockPaint.setAntiAlias(true);

            //Date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
            String timestr = simpleDateFormat.format(time.getTime());
            // Day of month is centered at x 284 and the weekday at x 236, both on baseline 169 of
            // the 320-pixel canvas; a Wednesday in an English locale shows "WED".
            clockCanvas.drawText(timestr, 284, 169, digitalClockPaint);

            simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            String dayOfWeek = simpleDateFormat.format(time.getTime());

            clockCanvas.drawText(dayOfWeek.toUpperCase(Locale.getDefault()), 236, 169, digitalClockPaint);

            matrix.reset();
            // The hour angle is 30° per hour plus 30° scaled by the minute fraction. At 14:30 it
            // is 420 + 15 = 435°, the same as 75°, the half-past-two position; HOUR_OF_DAY values
            // above 12 simply wrap past 360.
            matrix.postRotate(360.0f * hour / 12.0f + 30.0f * (minute / 60.0f),
                    hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
            // After rotating about the bitmap's own center, the hand is shifted so that center
            // lands on the canvas center; for a 40-pixel-wide hand that shift is (320 − 40) / 2 =
            // 140, with integer division.
            matrix.postTranslate((WIDTH - hourBitmap.getWidth())  / 2,
                                 (HEIGHT - hourBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);

            matrix.reset();
            // 6° per minute, so 30 minutes gives 180°.
            matrix.postRotate(360.0f * minute / 60.0f,
                    minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH  - minuteBitmap.getWidth())  / 2,
                                 (HEIGHT - minuteBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);

            if (getShowSeconds()) {
                matrix.reset();
                // 6° per whole second, so the hand moves in steps that match the one-second tick.
                matrix.postRotate(360.0f * second / 60.0f,
                        secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
                matrix.postTranslate((WIDTH  - secondBitmap.getWidth())  / 2,
                                     (HEIGHT - secondBitmap.getHeight()) / 2);
                clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
            }
        }

        // Ambient rendering: optional background, date and hour/minute hands.
        private void drawAmbient(Calendar time) {
            // Same layout as draw(), but with the ambient bitmaps, one white paint, no color
            // filters and no seconds hand.
            float hour = time.get(Calendar.HOUR_OF_DAY);
            float minute = time.get(Calendar.MINUTE);

            ambientPaint.setAntiAlias(!mLowBitAmbient);
            // Clearing to black is needed because burn-in protection skips the background bitmap,
            // and the previous frame would otherwise remain underneath.
            clockCanvas.drawColor (Color.BLACK); //clear this bitmap
            if (!mBurnInProtection) {
                clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);
            }

            //Date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
            String timestr = simpleDateFormat.format(time.getTime());
            clockCanvas.drawText(timestr, 284, 169, ambientPaint);

            simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            String dayOfWeek = simpleDateFormat.format(time.getTime());
            clockCanvas.drawText(dayOfWeek.toUpperCase(Locale.getDefault()), 236, 169, ambientPaint);

            matrix.reset();
            matrix.postRotate(360.0f * hour / 12.0f + 30.0f * (minute / 60.0f),
                    hourAmbBitmap.getWidth() / 2, hourAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - hourAmbBitmap.getWidth()) / 2,
                    (HEIGHT - hourAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);

            matrix.reset();
            matrix.postRotate(360.0f * minute / 60.0f,
                    minuteAmbBitmap.getWidth() / 2, minuteAmbBitmap.getHeight() / 2);
            matrix.postTranslate((WIDTH - minuteAmbBitmap.getWidth()) / 2,
                    (HEIGHT - minuteAmbBitmap.getHeight()) / 2);
            clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);
        }

        @Override
        public void onDraw (Canvas canvas, Rect bounds) {
            // The time is read fresh on every frame rather than kept between ticks.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());

            // The dedicated ambient renderer is used only when contrast mode is on; otherwise the
            // full interactive frame is drawn and, on low-bit displays in ambient mode, passed to
            // GraphicUtils.bitmapColorQuantize.
            if (isInAmbientMode() && getContrastMode()) {
                drawAmbient(time);
            } else {
                draw(time);
                //Quantize clockBitmap in clockCanvas for Ambient Mode.
                if (isInAmbientMode() && mLowBitAmbient) {
                    GraphicUtils.bitmapColorQuantize(clockBitmap);
                }
            }

            // Scale the fixed-size clockBitmap onto the supplied bounds.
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
