/*
 * Drives a wearable clock face by keeping a Calendar current and handing it to the empty
 * onTimeChanged(Calendar) hook on each tick. While the activity is resumed (mActive), a Handler
 * runnable reposts itself on second or minute boundaries. While paused, a repeating AlarmManager
 * alarm broadcasts ACTION_KEEP_WATCHFACE_AWAKE to the receiver, which also handles time, timezone
 * and battery broadcasts. A GoogleApiClient connection receives "/CONFIG" data items from the
 * phone: display settings are saved to default SharedPreferences and weather values are kept in
 * fields, and the getters read both back. It also sends throttled "/update/weather" messages to
 * every connected node. The receiver and the Handler ticker are tied to window attach and detach.
 */
package com.garroria.clockiwear;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ImageView;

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

public class ClockiActivity extends Activity implements DataApi.DataListener {
	/**
	 * Gates every Log.d call in this class.
	 */
	public final boolean LOG = true;

	private static final String ACTION_UPDATE = "intent.action.update";
	private static final String ACTION_KEEP_WATCHFACE_AWAKE = "intent.action.keep.watchface.awake";

	private GoogleApiClient mGoogleApiClient;
	static final String UPDATE_WEATHER_PATH = "/update/weather";

	private AlarmManager alarmManager;

	/**
	 * Minimum gap in milliseconds between two weather requests, whatever mWeatherUpdateInterval
	 * says.
	 */
	private final int WEATHER_RESEND_INTERVAL = 60000;

	public ImageView mImageView;
	
	private Calendar mTime = Calendar.getInstance();
	
	public boolean isRoundDisplay = false;

	final Handler mHandler = new Handler();
	/**
	 * Guards attach and detach, so the receiver is registered once and the Handler ticker is
	 * started once per attachment.
	 */
	private boolean mAttached;

    /**
     * Last computed battery percentage; the receiver compares against it to skip redraws when
     * nothing changed.
     */
    public int mBatteryPct;
	/**
	 * True from onResume to onPause; it selects the Handler ticker (true) or the alarm ticker
	 * (false) and feeds getShowSeconds.
	 */
	public boolean mActive;

	public boolean needSecondsForThisFace = true;
	public boolean needWeatherForThisFace = false;

	public String mCurrentTempC = "?";
	public String mCurrentTempF = "?";
	public String mTempUnits = "Celsius";
	public String mWeatherIcon = "00d";
	/**
	 * Weather refresh period in milliseconds (default one hour); 0 turns weather requests off
	 * completely.
	 */
	public Long mWeatherUpdateInterval = 3600000L;
	public Long mLastSendWeatherRequest = 0L;
	public Long mLastUpdateWeather = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clocki);

		// Create Google Api Client to communicate with the phone
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						if (LOG) {
							Log.d("clocki", "onConnected");
						}
						// The data listener is only added once connected, and a face that shows
						// weather asks for it straight away.
						Wearable.DataApi.addListener(mGoogleApiClient,
								ClockiActivity.this);
						if (needWeatherForThisFace) {
							sendNeedUpdateWeather();
						}
					}

					@Override
					public void onConnectionSuspended(int i) {

					}

				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
						if (LOG) {
							Log.d("clocki", "onConnectionFailed");
						}
					}
				}).build();
		if( mGoogleApiClient != null ) {
			mGoogleApiClient.connect();
		}

		// Marks the display round when the device model string contains one of three substrings,
		// two of them matched case-insensitively; any other model is treated as not round.
		if ((Build.MODEL.toUpperCase().contains("MOTO"))
				|| (Build.MODEL.contains("360"))
				|| (Build.MODEL.toUpperCase().contains("G WATCH R"))) {
			isRoundDisplay = true;
		}
		else {
			isRoundDisplay = false;
		}


		// mImageView stays null until the stub has inflated its layout, so code that draws into it
		// must allow for null before then.
		final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				mImageView = (ImageView) stub.findViewById(R.id.face);
			}
		});

		alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public boolean is24HourModeEnabled() {
		return DateFormat.is24HourFormat(this);
	}

	@Override
	public void onAttachedToWindow() {
		if (LOG) {
			Log.d("clocki", "onAttachedToWindow()");
		}
		super.onAttachedToWindow();
		// mTicker.run() draws once immediately and schedules the next tick itself.
		if (!mAttached) {
			mAttached = true;
			registerReceiver();
			mTicker.run();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (LOG) {
			Log.d("clocki", "onDetachedFromWindow()");
		}
		super.onDetachedFromWindow();
		if (mAttached) {
			// Both tickers are stopped here, so no alarm or Handler callback outlives the window.
			stopTimeTicker();
			unregisterReceiver();
			mHandler.removeCallbacks(mTicker);
			mAttached = false;
		}
	}

	/**
	 * The action, request code 0 and flags 0 are the same on every call, so the PendingIntent
	 * cancelled in stopTimeTicker matches the one set in startTimeTicker.
	 */
	private PendingIntent getPendingIntent () {
		Intent intent = new Intent(ACTION_KEEP_WATCHFACE_AWAKE);
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	private void registerReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ACTION_KEEP_WATCHFACE_AWAKE);
		filter.addAction(ACTION_UPDATE);

		// Broadcasts are delivered through mHandler, so onReceive runs on that Handler's thread,
		// the same one that runs mTicker.
		registerReceiver(mIntentReceiver, filter, null, mHandler);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mIntentReceiver);
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOG) {
				Log.d("clocki", "BroadcastReceiver " + intent.getAction());
			}
			// A fresh Calendar picks up the new time zone, and onSettingsChanged realigns the
			// alarm to the new clock.
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				mTime = Calendar.getInstance();
				onSettingsChanged();
			}


			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The values are floats so the division keeps its fraction: level 57 and scale 100
                // give 57; when both extras are absent, -1/-1 gives 100. An unchanged value
                // returns early without a redraw.
                float level = intent.getIntExtra("level", -1);
                float scale = intent.getIntExtra("scale", -1);
                int bBatteryPct = (int) ((level / scale) * 100);
                if (mBatteryPct == bBatteryPct) return;
				mBatteryPct = bBatteryPct;
			}
			// While active, alarm broadcasts are ignored because the Handler ticker already draws;
			// every other action reaching here redraws, including ACTION_UPDATE and a changed
			// battery level.
			if ( ! (ACTION_KEEP_WATCHFACE_AWAKE.equals(intent.getAction()) && mActive)) {
				onTimeChanged();
			}

		}
	};

	// onTimeChanged(Calendar time) callback
	private void onTimeChanged() {
		// Sets mTime to the current wall-clock time and passes it to the hook; the weather check
		// runs on every tick but is throttled inside sendNeedUpdateWeather.
		if (LOG) {
			Log.d("Clocki", "onTimeChanged()");
		}
		if (needWeatherForThisFace) {
			sendNeedUpdateWeather();
		}
		mTime.setTimeInMillis(System.currentTimeMillis());
		onTimeChanged(mTime);
	}

	/**
	 * Drawing hook, empty here; it receives the shared mTime instance, which is reused and
	 * overwritten on each tick.
	 */
	public void onTimeChanged(Calendar time) {

	}

	// When some settings changed (system time, timezone)
	public void onSettingsChanged() {
		// The alarm only runs while inactive; restarting it realigns the first fire time and
		// re-reads getShowSeconds, whose answer may have changed.
		if (!mActive) {
			stopTimeTicker();
			startTimeTicker();
		}
	}

	// Start AlarmManager's Clock Ticker
	private void startTimeTicker() {
		long now = System.currentTimeMillis();
		if (getShowSeconds()) {
			// Waits until the next whole second: now ending in 12345 ms gives 1000 - 345 = 655, so
			// the first fire is at 13000 and then every 1000 ms. The minute branch does the same
			// with 60000.
			long delay = 1000 - now % 1000;
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now + delay, 1000, getPendingIntent());
		}
		else {
			long delay = 60000 - now % 60000;
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now + delay, 60000, getPendingIntent());
		}
	}

	// Stop AlarmManager's Clock Ticker
	private void stopTimeTicker() {
		alarmManager.cancel(getPendingIntent());
	}

	// Start Handler Clock Ticker
	private final Runnable mTicker = new Runnable() {
		public void run() {
			if (LOG) {
				Log.d("clocki", "mTicker");
			}
			onTimeChanged();
			// Uses uptimeMillis because postAtTime expects that time base, so ticks align to
			// uptime boundaries, not wall-clock ones: uptime 5250 gives next = 6000.
			long now = SystemClock.uptimeMillis();
			long next;
			if (getShowSeconds()) {
				next = now + (1000 - now % 1000);
			}
			else {
				next = now + (60000 - now % 60000);
			}
			// Self-reposting chain; only removeCallbacks in onResume, onPause or detach stops it.
			mHandler.postAtTime(mTicker, next);
		}
	};

	@Override
	protected void onResume() {
		if (LOG) {
			Log.d("clocki", "onResume()");
		}
		super.onResume();
		// Switching to the Handler ticker: cancel the alarm, set mActive before run so
		// getShowSeconds sees the active state, and drop any pending post so two chains never run
		// at once.
		stopTimeTicker();
		mActive = true;
		mHandler.removeCallbacks(mTicker);
		mTicker.run();
	}

	@Override
	protected void onPause() {
		if (LOG) {
			Log.d("clocki", "onPause()");
		}
		super.onPause();
		// mActive is cleared before startTimeTicker so the alarm period follows the hide-seconds
		// setting; the final onTimeChanged redraws once in the inactive state.
		mActive = false;
		mHandler.removeCallbacks(mTicker);
		startTimeTicker();
		onTimeChanged();
	}

	@Override
	protected void onDestroy() {
		if (mGoogleApiClient.isConnected()) {
			Wearable.DataApi.removeListener(mGoogleApiClient, this);
		}
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	public boolean getShowSeconds() {
		// Seconds need the face to want them; then they show while active, or while inactive only
		// if the hideseconds preference is false. Inactive with the default true gives false, so
		// the ticker fires every minute.
		return (mActive || !getHideSeconds()) && needSecondsForThisFace;
	}

	private void sendNeedUpdateWeather() {
		if (LOG) {
			Log.d("clocki", "sendNeedUpdateWeather()");
		}
		if (mGoogleApiClient.isConnected()) {
			// Skips the request when updates are off, when the last weather update is newer than
			// the interval, or when a request went out less than 60 s ago.
			if ((mWeatherUpdateInterval == 0) ||
					((System.currentTimeMillis() - mLastUpdateWeather) < mWeatherUpdateInterval) ||
					((System.currentTimeMillis() - mLastSendWeatherRequest) < WEATHER_RESEND_INTERVAL)) {
				return;
			}
			// Stamped before the background task starts, so calls in the next 60 s return early
			// even while this request is still in flight.
			mLastSendWeatherRequest = System.currentTimeMillis();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... args) {
					// await() blocks, which is why the lookup and sends run in doInBackground;
					// each connected node gets an empty message on UPDATE_WEATHER_PATH.
					NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
					for (Node node : nodes.getNodes()) {
						Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), UPDATE_WEATHER_PATH, null);
						if (LOG) {
							Log.d("clocki", "sendNeedUpdateWeather() sended");
						}
						mLastSendWeatherRequest = System.currentTimeMillis();
					}
					return null;
				}
			}.execute();
		}
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		if (LOG) {
			Log.d("clocki", "data changed");
		}
		final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
		for (DataEvent event : events) {
			Uri uri = event.getDataItem().getUri();
			String path = uri != null ? uri.getPath() : null;
			// Only the "/CONFIG" path is handled; all other data items are ignored.
			if ("/CONFIG".equals(path)) {
				DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
				DataMap config = dataMapItem.getDataMap();
				int mBackgroundColor = config.getInt("backgroundcolor");
				int mClockColor = config.getInt("clockcolor");
				boolean useBackgroundColor = config.getBoolean("usebackgroundcolor", false);
				boolean useClockColor = config.getBoolean("useclockcolor", false);
				boolean invertBackgroundColor = config.getBoolean("invertbackgroundcolor", false);
				boolean invertClockColor = config.getBoolean("invertclockcolor", false);
				boolean contrastMode = config.getBoolean("contrastmode", true);
				boolean hideSeconds = config.getBoolean("hideseconds", true);
				// Weather values go only into fields, not preferences, so after a restart they are
				// back at their defaults until the next config arrives; lastupdateweather drives
				// the throttle in sendNeedUpdateWeather.
				mLastUpdateWeather = config.getLong("lastupdateweather");
				mCurrentTempC = config.getString("currenttempC", "?");
				mCurrentTempF = config.getString("currenttempF", "?");
				mTempUnits = config.getString("tempunits", "Celsius");
				mWeatherIcon = config.getString("weathericon", "00d");
				mWeatherUpdateInterval = config.getLong("updateinterval", 3600000L);

				SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				mEditor.putInt("backgroundcolor", mBackgroundColor);
				mEditor.putInt("clockcolor", mClockColor);
				mEditor.putBoolean("usebackgroundcolor", useBackgroundColor);
				mEditor.putBoolean("useclockcolor", useClockColor);
				mEditor.putBoolean("invertbackgroundcolor", invertBackgroundColor);
				mEditor.putBoolean("invertclockcolor", invertClockColor);
				mEditor.putBoolean("contrastmode", contrastMode);
				mEditor.putBoolean("hideseconds", hideSeconds);
				// commit() writes synchronously, so the preference getters see the new values
				// right after this line.
				mEditor.commit();
				// The ticker restart and redraw are handed to the UI thread, where the Handler
				// ticker and the receiver also run.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSettingsChanged();
						onTimeChanged();
					}
				});
			}
		}
	}

	public String getCurrentTemperature() {
		// Any unit string other than exactly "Celsius" selects the Fahrenheit value.
		return mTempUnits.equals("Celsius") ? mCurrentTempC : mCurrentTempF;
	}

	public String getCurrentTemperatureWithUnit() {
		// Appends a degree sign and unit letter: "21" with Celsius becomes "21°C".
		return mTempUnits.equals("Celsius") ? mCurrentTempC + "\u00B0C" : mCurrentTempF + "\u00B0F";
	}

	/**
	 * Each getter reads preferences on every call; the defaults here (white clock, black
	 * background, contrast on, seconds hidden) match the ones used when a config is received.
	 */
	public int getClockColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("clockcolor", Color.WHITE);
	}

	public int getBackgroundColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("backgroundcolor", Color.BLACK);
	}

	public boolean getUseClockColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("useclockcolor", false);
	}

	public boolean getUseBackgroundColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("usebackgroundcolor", false);
	}

	public boolean getInvertClockColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("invertclockcolor", false);
	}

	public boolean getInvertBackgroundColor() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("invertbackgroundcolor", false);
	}

	public boolean getContrastMode() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("contrastmode", true);
	}

	public boolean getHideSeconds() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("hideseconds", true);
	}
}
