/*
 * Draws an analog watch face by rotating hour, minute and optional second hand bitmaps onto a
 * fixed 320x320 offscreen bitmap, which is then scaled into the screen bounds on every frame.
 * Style settings arrive as "/CONFIG" data items from the Wearable data layer and are written to
 * default shared preferences. The getters read them back whenever the color filters and the system
 * WatchFaceStyle are rebuilt. While visible and interactive, a handler ticks once per second,
 * aligned to the second boundary, and each tick may send a weather request to connected nodes,
 * limited by the configured update interval and a one-minute resend gap. A broadcast receiver
 * registered during visibility records battery level and rebuilds the style when the clock or time
 * zone changes.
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
import android.os.Build;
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
 * Supplies the engine that does all drawing and data handling for this face.
 */
public class Style12Service extends CanvasWatchFaceService {
  
  private static final String TAG = "ClockiWear";
  /**
   * Tick period in interactive mode, and the boundary the handler aligns each next tick to.
   */
  private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
  
  @Override
  public Engine onCreateEngine () {
    return new Engine();
  }
  
  /**
   * Holds all drawing and settings state, and listens to the data layer so onDataChanged receives
   * configuration pushed from connected nodes.
   */
  private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
    /**
     * Size of the offscreen frame; onDraw scales it to whatever bounds the screen supplies.
     */
    private final int WIDTH = 320;
    private final int HEIGHT = 320;
    public final boolean LOG = false;
    /**
     * Minimum gap in milliseconds between two weather requests, even when the update interval has
     * already elapsed.
     */
    private final int WEATHER_RESEND_INTERVAL = 60000;
    private Bitmap hourBitmap;
    private Bitmap minuteBitmap;
    private Bitmap secondBitmap;
    private Bitmap bkgBitmap;
    private Bitmap hourAmbBitmap;
    private Bitmap minuteAmbBitmap;
    private Bitmap hourBurnBitmap;
    private Bitmap minuteBurnBitmap;
    private Bitmap bkgAmbBitmap;
    /**
     * Every frame is composed into this bitmap through clockCanvas first, then copied to the real
     * canvas in one draw.
     */
    private Bitmap clockBitmap;
    private Canvas clockCanvas;
    private Matrix matrix = new Matrix();
    private Paint mPaintBackground;
    private Paint mPaintClock;
    private Paint ambientPaint;
    /**
     * Circle centered on the offscreen frame with radius 74, built in initStyle; draw() lays the
     * model-name text along it.
     */
    private Path path;
    private ColorMatrixColorFilter cfBackground;
    private ColorMatrixColorFilter cfClock;
    public boolean isRoundDisplay = false;
    public boolean needWeatherForThisFace = false;
    /**
     * Temperature strings stay "?" until a "/CONFIG" item supplies them.
     */
    public String mCurrentTempC = "?";
    public String mCurrentTempF = "?";
    public String mTempUnits = "Celsius";
    public String mWeatherIcon = "00d";
    /**
     * Weather refresh period in milliseconds, taken from config; a value of 0 stops
     * sendNeedUpdateWeather from sending anything.
     */
    public Long mWeatherUpdateInterval = 3600000L;
    public Long mLastSendWeatherRequest = (long)0;
    /**
     * Time of the last weather update as reported in config, compared against
     * mWeatherUpdateInterval before requesting again.
     */
    public Long mLastUpdateWeather = (long)0;
    static final String UPDATE_WEATHER_PATH = "/update/weather";
    public boolean mLowBitAmbient = false;
    public boolean mBurnInProtection = false;
    /**
     * Battery level as a whole percentage, set by mReceiver from battery broadcasts.
     */
    public int mBatteryPct;
    /**
     * Drives the per-second ticks, and each handled message schedules the next one, so one message
     * keeps the chain alive until shouldTimerBeRunning turns false.
     */
    final Handler mUpdateTimeHandler = new Handler() {
      @Override
      public void handleMessage (Message message) {
        switch (message.what) {
          case MSG_UPDATE_TIME:
            onTimeTick();
            if (shouldTimerBeRunning()) {
              // Schedule the next tick at the start of the next second
              long timeMs = System.currentTimeMillis();
              // Delay to the next whole second, e.g. at 12,345,678 ms the remainder is 678, so the
              // next tick fires after 322 ms.
              long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
              mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
            break;
        }
      }
    };
    boolean mRegisteredReceiver = false;
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive (Context context, Intent intent) {
        // A clock or zone change rebuilds filters and style; the next tick or redraw picks up the
        // new time.
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
            Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()))
          onStyleSettingsChanged();
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
          // Level and scale are read into floats so the division is not truncated, e.g. level 3 of
          // scale 4 gives 0.75 and then 75.
          float batLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          float batFullScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
          int bBatteryPct = (int)((batLevel / batFullScale) * 100);
          if (mBatteryPct != bBatteryPct)
            mBatteryPct = bBatteryPct;
        }
      }
    };
    static final int MSG_UPDATE_TIME = 0;
    private GoogleApiClient mGoogleApiClient;
    
    @Override
    public void onCreate (SurfaceHolder holder) {
      super.onCreate(holder);
      // Connection is asynchronous: the data listener is only attached in onConnected, and the
      // first weather request is made there as well.
      mGoogleApiClient = new GoogleApiClient.Builder(Style12Service.this).addApi(Wearable.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected (Bundle connectionHint) {
          Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
          // Send request for weather info if needed
          if (needWeatherForThisFace)
            sendNeedUpdateWeather();
        }

        @Override
        public void onConnectionSuspended (int cause) {
        }
      }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed (ConnectionResult result) {
        }
      }).build();
      // Connect is started before initStyle, so bitmaps load while the connection proceeds in the
      // background.
      if (mGoogleApiClient != null)
        mGoogleApiClient.connect();
      initStyle();
    }
    
    @Override
    public void onApplyWindowInsets (WindowInsets insets) {
      super.onApplyWindowInsets(insets);
      // Records whether the screen is round from the insets the system provides.
      isRoundDisplay = insets.isRound();
    }
    
    @Override
    public void onDestroy() {
      // Teardown stops broadcasts and pending ticks first, removes the data listener only when
      // still connected, then disconnects.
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
    public void onPropertiesChanged (Bundle properties) {
      super.onPropertiesChanged(properties);
      // Both flags default to false when absent and steer drawAmbient and the low-bit quantizing
      // in onDraw.
      mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
      mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
    }
    
    @Override
    public void onTimeTick () {
      // Runs each second from mUpdateTimeHandler while interactive, and whenever the framework
      // delivers a time tick, so weather checks happen at both rates.
      super.onTimeTick();
      if (needWeatherForThisFace)
        sendNeedUpdateWeather();
      invalidate();
    }
    
    @Override
    public void onAmbientModeChanged (boolean inAmbientMode) {
      super.onAmbientModeChanged(inAmbientMode);
      invalidate();
      // Entering ambient stops the per-second chain; leaving it restarts the chain.
      updateTimer();
    }
    
    @Override
    public void onInterruptionFilterChanged (int interruptionFilter) {
      super.onInterruptionFilterChanged(interruptionFilter);
      invalidate();
    }
    
    @Override
    public void onVisibilityChanged (boolean visible) {
      super.onVisibilityChanged(visible);
      // Broadcasts are only received while the face is visible; updateTimer then starts or stops
      // ticking to match.
      if (visible)
        registerReceiver();
      else
        unregisterReceiver();
      updateTimer();
    }
    
    private void registerReceiver () {
      // The flag makes repeated calls no-ops, since Android throws if the same receiver is
      // unregistered when it is not registered.
      if (mRegisteredReceiver)
        return;
      mRegisteredReceiver = true;
      IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      filter.addAction(Intent.ACTION_TIME_CHANGED);
      Style12Service.this.registerReceiver(mReceiver, filter);
    }
    
    private void unregisterReceiver () {
      if (!mRegisteredReceiver)
        return;
      mRegisteredReceiver = false;
      Style12Service.this.unregisterReceiver(mReceiver);
    }
    
    private void updateTimer () {
      // Dropping any pending tick before sending a fresh one ensures only one chain of delayed
      // messages exists.
      mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
      if (shouldTimerBeRunning())
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }
    
    private boolean getShowSeconds () {
      // Seconds show while visible and interactive, and also in ambient when the hide-seconds
      // setting is off and the non-contrast path in onDraw is taken.
      return isVisible() && (!isInAmbientMode() || !getHideSeconds());
    }
    
    private boolean shouldTimerBeRunning () {
      return isVisible() && !isInAmbientMode();
    }
    
    private void sendNeedUpdateWeather () {
      // Nothing is sent while disconnected; onConnected makes the first attempt once the
      // connection is up.
      if (mGoogleApiClient.isConnected()) {
        // All three must hold: interval non-zero, interval elapsed since the last update, and 60 s
        // since the last request; e.g. with a 3,600,000 ms interval long passed but a request
        // 30,000 ms ago, it returns.
        if (!(mWeatherUpdateInterval != 0 && (System.currentTimeMillis() - mLastUpdateWeather) >= mWeatherUpdateInterval && (System.currentTimeMillis() - mLastSendWeatherRequest) >= WEATHER_RESEND_INTERVAL)) {
          return;
        }
        // Stamped before the background task starts, so ticks in the next minute cannot start a
        // second request while this one is in flight.
        mLastSendWeatherRequest = System.currentTimeMillis();
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground (Void... params) {
            // await() blocks until the node list arrives, which is why this runs on an AsyncTask
            // thread rather than the UI thread.
            NodeApi.GetConnectedNodesResult nodesResults = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            List<Node> nodes = nodesResults.getNodes();
            for (Node node : nodes) {
              // Each connected node gets an empty message on the weather path, and the timestamp
              // is refreshed after every send.
              Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
              mLastSendWeatherRequest = System.currentTimeMillis();
            }
            return null;
          }
        }.execute();
      }
    }
    
    @Override
    public void onDataChanged (DataEventBuffer dataEvents) {
      // Freezing copies the events so they remain usable while the buffer's data is read in the
      // loop.
      final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
      for (DataEvent event : events) {
        Uri uri = event.getDataItem().getUri();
        String path = uri != null ? uri.getPath() : null;
        boolean needInvalidate = false;
        // Only items at path "/CONFIG" are handled; all other data items are ignored and cause no
        // redraw.
        if ("/CONFIG".equals(path)) {
          DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
          DataMap dataMap = dataMapItem.getDataMap();
          int mBackgroundColor = dataMap.getInt("backgroundcolor");
          int mClockColor = dataMap.getInt("clockcolor");
          boolean useBackgroundColor = dataMap.getBoolean("usebackgroundcolor", false);
          boolean useClockColor = dataMap.getBoolean("useclockcolor", false);
          boolean invertBackgroundColor = dataMap.getBoolean("invertbackgroundcolor", false);
          boolean invertClockColor = dataMap.getBoolean("invertclockcolor", false);
          boolean contrastMode = dataMap.getBoolean("contrastmode", true);
          boolean cardOpaque = dataMap.getBoolean("cardopaque", false);
          boolean cardLarge = dataMap.getBoolean("cardlarge", false);
          boolean cardShowinAmbient = dataMap.getBoolean("cardshowinambient", true);
          boolean hideSeconds = dataMap.getBoolean("hideseconds", true);
          // Weather values are kept only in fields, while the color and card settings below are
          // persisted so the getters can read them later.
          mLastUpdateWeather = dataMap.getLong("lastupdateweather");
          mCurrentTempC = dataMap.getString("currenttempC", "?");
          mCurrentTempF = dataMap.getString("currenttempF", "?");
          mTempUnits = dataMap.getString("tempunits", "Celsius");
          mWeatherIcon = dataMap.getString("weathericon", "00d");
          // Defaults to one hour when the item has no interval.
          mWeatherUpdateInterval = dataMap.getLong("updateinterval", 3600000L);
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
          // commit() writes synchronously, so the getters called by onStyleSettingsChanged on the
          // next line already see the new values.
          mEditor.commit();
          onStyleSettingsChanged();
          needInvalidate = true;
        }
        if (needInvalidate)
          invalidate();
      }
    }
    
    public String getCurrentTemperature () {
      // Any units value other than exactly "Celsius" selects the Fahrenheit string.
      return (mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF);
    }

    public String getCurrentTemperatureWithUnit () {
      return (mTempUnits.equals("Celsius") ? (mCurrentTempC + "\u00B0C") : (mCurrentTempF + "\u00B0F"));
    }
    
    public int getClockColor () {
      // Each getter reads shared preferences on every call, and its default matches the default
      // used when reading the data map.
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("clockcolor", Color.WHITE);
    }
    
    public int getBackgroundColor () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundcolor", Color.BLACK);
    }
    
    public boolean getUseClockColor () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("useclockcolor", false);
    }
    
    public boolean getUseBackgroundColor () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("usebackgroundcolor", false);
    }
    
    public boolean getInvertClockColor () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("invertclockcolor", false);
    }
    
    public boolean getInvertBackgroundColor () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("invertbackgroundcolor", false);
    }

    public boolean getContrastMode () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("contrastmode", true);
    }

    public boolean getCardOpaque () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardopaque", false);
    }
    
    public boolean getCardLarge () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardlarge", false);
    }
    
    public boolean getCardShowinAmbient () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cardshowinambient", true);
    }
    
    public boolean getHideSeconds () {
      return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideseconds", true);
    }

    public boolean is24HourModeEnabled () {
      return DateFormat.is24HourFormat(Style12Service.this);
    }
    
    private void initStyle () {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Hand and dial bitmaps decode as RGB_565 with dithering, matching the alpha-less offscreen
      // frame created below.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inDither = true;
      bkgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_c, options);
      hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_ha, options);
      minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_ma, options);
      secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_sa, options);
      bkgAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_ca, options);
      hourBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_hab, options);
      minuteBurnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_mab, options);
      hourAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_haa, options);
      minuteAmbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.style12_maa, options);
      clockBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
      clockCanvas = new Canvas(clockBitmap);
      mPaintBackground = new Paint();
      mPaintBackground.setColor(Color.WHITE);
      mPaintBackground.setAntiAlias(true);
      mPaintBackground.setTextAlign(Paint.Align.CENTER);
      mPaintBackground.setFilterBitmap(true);
      mPaintBackground.setTextSize(14);
      // Text font is loaded from the app's assets by file name.
      mPaintBackground.setTypeface(loadTypeface("gothic.ttf"));
      mPaintClock = new Paint();
      mPaintClock.setColor(Color.WHITE);
      mPaintClock.setAntiAlias(true);
      mPaintClock.setTextAlign(Paint.Align.LEFT);
      mPaintClock.setFilterBitmap(true);
      ambientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      ambientPaint.setColor(Color.WHITE);
      ambientPaint.setTextAlign(Paint.Align.CENTER);
      path = new Path();
      // Counter-clockwise direction sets which way text written along the circle runs.
      path.addCircle(WIDTH / 2, HEIGHT / 2, 74, Path.Direction.CCW);
      // Builds filters and the system style once from the stored preferences before the first
      // draw.
      onStyleSettingsChanged();
    }
    
    /**
     * Rebuilds both color filters from preferences, either tinted with the chosen color or
     * contrast-only, each optionally inverted; cfBackground goes on the dial paint and cfClock on
     * the hand paint.
     */
    public void onStyleSettingsChanged () {
      if (getUseBackgroundColor())
        cfBackground = GraphicUtils.setContrastAndColor(0, getBackgroundColor(), getInvertBackgroundColor());
      else
        cfBackground = GraphicUtils.setContrast(0, getInvertBackgroundColor());
      if (getUseClockColor())
        cfClock = GraphicUtils.setContrastAndColor(0, getClockColor(), getInvertClockColor());
      else
        cfClock = GraphicUtils.setContrast(0, getInvertClockColor());
      // Card peek size, card opacity and ambient card visibility come from preferences; the system
      // time is hidden because the face draws its own.
      setWatchFaceStyle(new WatchFaceStyle.Builder(Style12Service.this).setCardPeekMode(getCardLarge() ? WatchFaceStyle.PEEK_MODE_VARIABLE : WatchFaceStyle.PEEK_MODE_SHORT).setPeekOpacityMode(getCardOpaque() ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT).setAmbientPeekMode(getCardShowinAmbient() ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN).setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE).setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR).setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setShowSystemUiTime(false).build());
    }
    
    private void draw (Calendar time) {
      // HOUR_OF_DAY runs 0 to 23; afternoon hours rotate past 360, which lands on the same
      // position, e.g. 15:30 gives 450 + 15 = 465 degrees, the same as 105.
      float mHours = time.get(Calendar.HOUR_OF_DAY);
      float mMinutes = time.get(Calendar.MINUTE);
      float mSeconds = time.get(Calendar.SECOND);
      mPaintBackground.setColorFilter(cfBackground);
      mPaintClock.setColorFilter(cfClock);
      
      // The opaque dial bitmap covers the whole frame, which clears the previous frame's hands.
      clockCanvas.drawBitmap(bkgBitmap, 0, 0, mPaintBackground);
      mPaintBackground.setColor(Color.BLACK);
      // Model name is drawn along the circle path, starting 115 pixels along it, in black with the
      // background filter applied.
      clockCanvas.drawTextOnPath(Build.MODEL.toUpperCase(), path, 115, 0, mPaintBackground);
      
      matrix.reset();
      // Rotation is about the bitmap's own center, then the translate centers it in the 320x320
      // frame; e.g. minute 15 gives 90 degrees.
      matrix.postRotate((mMinutes / 60f) * 360f, minuteBitmap.getWidth() / 2, minuteBitmap.getHeight() / 2);
      matrix.postTranslate((WIDTH - minuteBitmap.getWidth()) / 2, (HEIGHT - minuteBitmap.getHeight()) / 2);
      clockCanvas.drawBitmap(minuteBitmap, matrix, mPaintClock);
      
      matrix.reset();
      // The hour hand also advances 30 degrees per full hour by minutes, e.g. 3:30 gives 90 + 15 =
      // 105 degrees.
      matrix.postRotate((mHours / 12f) * 360f + 30f * (mMinutes / 60f), hourBitmap.getWidth() / 2, hourBitmap.getHeight() / 2);
      matrix.postTranslate((WIDTH - hourBitmap.getWidth()) / 2, (HEIGHT - hourBitmap.getHeight()) / 2);
      clockCanvas.drawBitmap(hourBitmap, matrix, mPaintClock);
      
      // The second hand is drawn last so it sits above the hour and minute hands.
      if (getShowSeconds()) {
        matrix.reset();
        matrix.postRotate((mSeconds / 60) * 360f, secondBitmap.getWidth() / 2, secondBitmap.getHeight() / 2);
        matrix.postTranslate((WIDTH - secondBitmap.getWidth()) / 2, (HEIGHT - secondBitmap.getHeight()) / 2);
        clockCanvas.drawBitmap(secondBitmap, matrix, mPaintClock);
      }
    }
    
    private void drawAmbient (Calendar time) {
      float mHours = time.get(Calendar.HOUR_OF_DAY);
      float mMinutes = time.get(Calendar.MINUTE);
      // Anti-aliasing is turned off on low-bit ambient screens.
      ambientPaint.setAntiAlias(!mLowBitAmbient);
      // Clearing to black means the burn-in branch shows only outlined hands with no dial.
      clockCanvas.drawColor(Color.BLACK);
      if (mBurnInProtection) {
        matrix.reset();
        matrix.postRotate((mMinutes / 60f) * 360f, minuteBurnBitmap.getWidth() / 2, minuteBurnBitmap.getHeight() / 2);
        matrix.postTranslate((WIDTH - minuteBurnBitmap.getWidth()) / 2, (HEIGHT - minuteBurnBitmap.getHeight()) / 2);
        clockCanvas.drawBitmap(minuteBurnBitmap, matrix, ambientPaint);
        matrix.reset();
        // The hour angle matches draw(), so ambient and interactive hands line up at the same
        // time.
        matrix.postRotate((mHours / 12f) * 360f + (mMinutes / 60f) * 30f, hourBurnBitmap.getWidth() / 2, hourBurnBitmap.getHeight() / 2);
        matrix.postTranslate((WIDTH - hourBurnBitmap.getWidth()) / 2, (HEIGHT - hourBurnBitmap.getHeight()) / 2);
        clockCanvas.drawBitmap(hourBurnBitmap, matrix, ambientPaint);
      } else {
        // The non-burn-in ambient path keeps a dedicated ambient dial under the hands.
        clockCanvas.drawBitmap(bkgAmbBitmap, 0, 0, ambientPaint);
        matrix.reset();
        matrix.postRotate((mMinutes / 60f) * 360f, minuteAmbBitmap.getWidth() / 2, minuteAmbBitmap.getHeight() / 2);
        matrix.postTranslate((WIDTH - minuteAmbBitmap.getWidth()) / 2, (HEIGHT - minuteAmbBitmap.getHeight()) / 2);
        clockCanvas.drawBitmap(minuteAmbBitmap, matrix, ambientPaint);
        matrix.reset();
        matrix.postRotate((mHours / 12f) * 360f + (mMinutes / 60f) * 30f, hourAmbBitmap.getWidth() / 2, hourAmbBitmap.getHeight() / 2);
        matrix.postTranslate((WIDTH - hourAmbBitmap.getWidth()) / 2, (HEIGHT - hourAmbBitmap.getHeight()) / 2);
        clockCanvas.drawBitmap(hourAmbBitmap, matrix, ambientPaint);
      }
    }
    
    @Override
    public void onDraw (Canvas canvas, Rect bounds) {
      Calendar time = Calendar.getInstance();
      time.setTimeInMillis(System.currentTimeMillis());
      // Contrast mode selects the dedicated ambient artwork; otherwise the full face is drawn and,
      // on low-bit screens in ambient, reduced to fewer colors in place.
      if (isInAmbientMode() && getContrastMode())
        drawAmbient(time);
      else {
        draw(time);
        if (isInAmbientMode() && mLowBitAmbient)
          GraphicUtils.bitmapColorQuantize(clockBitmap);
      }
      // The offscreen frame is scaled from its full 320x320 clip into the given bounds with bitmap
      // filtering for smoother scaling.
      canvas.drawBitmap(clockBitmap, clockCanvas.getClipBounds(), bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
    
    private Typeface loadTypeface (String typefaceName) {
      // Loads the font file from the app's assets.
      return Typeface.createFromAsset(getAssets(), typefaceName);
    }

  }
  
}
