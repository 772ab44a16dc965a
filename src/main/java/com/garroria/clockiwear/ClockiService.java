/*
 * Handles each intent on the IntentService worker thread. The weather action first fetches a feed
 * from OpenWeatherMap or World Weather Online and stores it with the current time; every intent
 * then publishes /CONFIG. An OpenWeatherMap feed is kept as one JSON object holding the current
 * and daily-forecast answers, and a World Weather Online feed as its CSV answer without comment
 * and blank lines. putConfig parses day 0 of the stored feed, adds the face settings from default
 * shared preferences and puts both as one data item over a blocking connection, so both steps need
 * to stay off the main thread.
 */
package com.garroria.clockiwear;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

// Fetches the weather feed that the settings screen asks for, and sends it with the face settings as /CONFIG
public class ClockiService extends IntentService {
	private static final String TAG = "ClockiService";
	static final String ACTION_UPDATE_PREFS = "com.garroria.clockiwear.action.updateprefs";
	static final String ACTION_UPDATE_WEATHER_PREFS = "com.garroria.clockiwear.action.updatewatherprefs";

	private static final String OWM_ADDRESS = "http://api.openweathermap.org";
	private static final String WWO_ADDRESS = "http://api.worldweatheronline.com";
	// Replaces both services' addresses when set
	static final String PREF_WEATHER_ADDRESS = "weatherServiceAddress";

	public ClockiService() {
		super("ClockiService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action skips the fetch and only sends /CONFIG.
		if (ACTION_UPDATE_WEATHER_PREFS.equals(intent.getAction())) {
			try {
				// Any failure, such as a refused location permission, a non-200 answer or a body
				// that isn't JSON, is only logged, and the feed and time stored before stay.
				String feed = fetchWeatherFeed();
				PreferenceActivitySmartWeather.saveWeatherFeed(this, feed, System.currentTimeMillis());
			} catch (Exception e) {
				Log.d(TAG, "weather fetch failed: " + e);
			}
		}
		putConfig();
	}

	private String fetchWeatherFeed() throws Exception {
		int service = PreferenceActivitySmartWeather.getWeatherService(this);
		String address = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_WEATHER_ADDRESS, "");
		Location location = null;
		// The last network location can be null, and then the city and country are asked for
		// instead.
		if (PreferenceActivitySmartWeather.getAutoLocation(this)) {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		String place = PreferenceActivitySmartWeather.getCityName(this) + "," + PreferenceActivitySmartWeather.getCountryName(this);
		if (service == WeatherParse.WEATHER_SERVICE_OWM) {
			String base = (address.isEmpty() ? OWM_ADDRESS : address) + "/data/2.5/";
			// For example q=London%2CGB&units=metric, or lat=51.5&lon=-0.12&units=metric when a
			// location is known.
			String query = (location != null ? "lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
					: "q=" + URLEncoder.encode(place, "UTF-8")) + "&units=metric";
			// Both answers go into one object under current and forecast; a body that isn't a JSON
			// object throws JSONException here.
			JSONObject feed = new JSONObject();
			feed.put("current", new JSONObject(get(base + "weather?" + query)));
			feed.put("forecast", new JSONObject(get(base + "forecast/daily?" + query
					+ "&cnt=" + PreferenceActivitySmartWeather.getNumDays(this))));
			return feed.toString();
		}
		// Coordinates go into q as lat,lon; tp=24 asks for one line per day, and includelocation
		// asks for a line naming the place.
		String query = location != null ? location.getLatitude() + "," + location.getLongitude() : place;
		String csv = get((address.isEmpty() ? WWO_ADDRESS : address) + "/premium/v1/weather.ashx?q="
				+ URLEncoder.encode(query, "UTF-8") + "&format=csv&tp=24&includelocation=yes&num_of_days="
				+ PreferenceActivitySmartWeather.getNumDays(this));
		StringBuilder feed = new StringBuilder();
		// Comment and blank lines are dropped, so only data lines are stored. WeatherServiceStub's
		// answer, for instance, keeps four: current conditions, the day, its 24-hour line and the
		// place.
		for (String line : csv.split("\n")) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				feed.append(line).append("\n");
			}
		}
		return feed.toString();
	}

	private static String get(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			// Any status but 200, such as a 404 for an unknown place, becomes an IOException
			// naming the address and code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(address + ": " + connection.getResponseCode());
			}
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				body.append(line).append("\n");
			}
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}

	// The data item that the faces read in onDataChanged: the stored weather and the face settings
	private void putConfig() {
		WeatherParse weather = new WeatherParse(this);
		weather.parse(0, PreferenceActivitySmartWeather.getWeatherService(this));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		PutDataMapRequest request = PutDataMapRequest.create("/CONFIG");
		DataMap config = request.getDataMap();
		config.putString("currenttempC", weather.temp_C);
		config.putString("currenttempF", weather.temp_F);
		config.putString("weathericon", weather.weatherIconBW);
		config.putString("tempunits", PreferenceActivitySmartWeather.getUnitCF(this));
		config.putLong("lastupdateweather", PreferenceActivitySmartWeather.getLastUpdateWeather(this));
		config.putLong("updateinterval", PreferenceActivitySmartWeather.getUpdateInterval(this));
		// Defaults are an opaque black background and an opaque white clock.
		config.putInt("backgroundcolor", preferences.getInt("backgroundcolor", 0xFF000000));
		config.putInt("clockcolor", preferences.getInt("clockcolor", 0xFFFFFFFF));
		for (String key : new String[] {"usebackgroundcolor", "useclockcolor", "invertbackgroundcolor",
				"invertclockcolor", "cardopaque", "cardlarge"}) {
			config.putBoolean(key, preferences.getBoolean(key, false));
		}
		// These three flags default to true, the six above to false.
		for (String key : new String[] {"contrastmode", "cardshowinambient", "hideseconds"}) {
			config.putBoolean(key, preferences.getBoolean(key, true));
		}

		GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
		// blockingConnect waits up to 30 seconds and may not run on the main thread, which holds
		// here because IntentService calls onHandleIntent on its worker.
		ConnectionResult result = client.blockingConnect(30, TimeUnit.SECONDS);
		if (!result.isSuccess()) {
			// Nothing is sent or retried without a connection; the settings go out again only with
			// the next intent.
			Log.d(TAG, "/CONFIG not sent, no connection: " + result);
			return;
		}
		Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).await();
		client.disconnect();
	}
}
