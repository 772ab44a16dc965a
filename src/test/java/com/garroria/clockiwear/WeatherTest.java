/*
 * Exercises the weather settings screen, the weather fetch in ClockiService and WeatherParse
 * against a local HTTP server that WeatherServiceStub builds from places.csv. Before each test the
 * server starts and its address is stored under ClockiService.PREF_WEATHER_ADDRESS; after each
 * test it stops. settings writes the service, city and country, updateWeather runs ClockiService
 * with the update-weather action, and the parse tests read the stored feed back through
 * WeatherParse. startedServices drains the services the screen started, so each check sees only
 * what its own step caused.
 */
package com.garroria.clockiwear;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import weatherstub.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The weather settings screen, ClockiService against the services' stand-in, and WeatherParse
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServices() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; commit writes
        // synchronously, so the address is stored before any test step.
        server = WeatherServiceStub.start(0, "stubs/weather/places.csv");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ClockiService.PREF_WEATHER_ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort())
                .commit();
    }

    @After
    public void stopServices() {
        server.stop(0);
    }

    /**
     * In these tests "1" goes with WEATHER_SERVICE_OWM and "0" with WEATHER_SERVICE_WWO.
     */
    private void settings(String service, String city, String country) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weatherservice", service)
                .putString("cityName", city).putString("countryName", country).commit();
    }

    private void updateWeather() throws InterruptedException {
        HostExample.runService(new Intent(app, ClockiService.class).setAction(ClockiService.ACTION_UPDATE_WEATHER_PREFS));
    }

    private List<String> startedServices() {
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop empties the queue;
        // every intent must target ClockiService, and the actions come back in start order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(ClockiService.class.getName(), intent.getComponent().getClassName());
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void linkItemsOpenTheServicesSites() {
        PreferenceActivitySmartWeather screen = Robolectric.buildActivity(PreferenceActivitySmartWeather.class).setup().get();
        String[][] links = {{"openweathermap", "http://openweathermap.org/"}, {"worldweatheronline", "http://worldweatheronline.com/"}};
        for (String[] site : links) {
            Preference link = screen.findPreference(site[0]);
            // Calling the click listener stands for a tap; the activity it starts must view the
            // site's address.
            link.getOnPreferenceClickListener().onPreferenceClick(link);
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(site[1]), browser.getData());
        }
    }

    @Test
    public void changingTheServiceClearsTheFeedAndFetchesAgain() {
        PreferenceActivitySmartWeather screen = Robolectric.buildActivity(PreferenceActivitySmartWeather.class).setup().get();
        PreferenceActivitySmartWeather.saveWeatherFeed(screen, "old feed", 1L);
        // Drains what setup and saveWeatherFeed started, so the checks below see only what the
        // change causes.
        startedServices();

        ((ListPreference) screen.findPreference("weatherservice")).setValue("1");

        assertEquals("", PreferenceActivitySmartWeather.getWeatherFeed(screen));
        assertTrue(startedServices().contains(ClockiService.ACTION_UPDATE_WEATHER_PREFS));

        ((ListPreference) screen.findPreference("unitCF")).setValue("Fahrenheit");
        // A unit change starts exactly one call, a preferences update, and no weather fetch;
        // List.of makes the count part of the check.
        assertEquals(List.of(ClockiService.ACTION_UPDATE_PREFS), startedServices());
    }

    @Test
    public void openWeatherMapFeedIsFetchedStoredAndParsed() throws Exception {
        settings("1", "London", "UK");
        updateWeather();

        WeatherParse weather = new WeatherParse(app);
        // The first argument picks an entry: 0 gives the current readings and 1 the entry with
        // maximum and minimum, all from the server's data for London.
        assertTrue(weather.parse(0, WeatherParse.WEATHER_SERVICE_OWM));
        assertEquals("London", weather.cityname);
        assertEquals("14", weather.temp_C);
        assertEquals("57", weather.temp_F);
        assertEquals("10d", weather.weatherIconBW);
        assertEquals("76", weather.humidity);
        assertEquals("18", weather.windspeedKMPH);
        assertEquals(230f, weather.winddirDegree, 0);
        assertTrue(weather.parse(1, WeatherParse.WEATHER_SERVICE_OWM));
        assertEquals("17", weather.tempMaxC);
        assertEquals("9", weather.tempMinC);
        // The icon changed from 10d, so each parse overwrites the same fields.
        assertEquals("09d", weather.weatherIconBW);
    }

    @Test
    public void worldWeatherOnlineFeedIsFetchedForTheLastKnownLocation() throws Exception {
        settings("0", "London", "UK");
        Location oslo = new Location(LocationManager.NETWORK_PROVIDER);
        oslo.setLatitude(59.9);
        oslo.setLongitude(10.7);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, oslo);
        updateWeather();

        WeatherParse weather = new WeatherParse(app);
        assertTrue(weather.parse(0, WeatherParse.WEATHER_SERVICE_WWO));
        // The settings still name London, yet the feed is for Oslo, so this service's request uses
        // the last known network location, 59.9, 10.7.
        assertEquals("Oslo", weather.cityname);
        assertEquals("-3", weather.temp_C);
        assertEquals("27", weather.temp_F);
        assertEquals("01n", weather.weatherIconBW);
        assertEquals("1021", weather.pressurehPa);
        assertTrue(weather.parse(1, WeatherParse.WEATHER_SERVICE_WWO));
        assertEquals("1", weather.tempMaxC);
        assertEquals("-6", weather.tempMinC);
        assertEquals("13d", weather.weatherIconBW);
    }

    @Test
    public void unknownPlaceKeepsTheStoredFeed() throws Exception {
        settings("1", "London", "UK");
        updateWeather();
        String feed = PreferenceActivitySmartWeather.getWeatherFeed(app);

        settings("1", "Atlantis", "");
        updateWeather();
        // A place the server does not know leaves the earlier feed stored instead of emptying it.
        assertEquals(feed, PreferenceActivitySmartWeather.getWeatherFeed(app));
    }

    @Test
    public void brokenFeedIsNotParsed() {
        PreferenceActivitySmartWeather.saveWeatherFeed(app, "{\"current\":{}}", 1L);
        // A feed whose current object is empty, or a row with only a time and one number, makes
        // parse return false.
        assertFalse(new WeatherParse(app).parse(0, WeatherParse.WEATHER_SERVICE_OWM));
        PreferenceActivitySmartWeather.saveWeatherFeed(app, "12:00 PM,-3", 1L);
        assertFalse(new WeatherParse(app).parse(0, WeatherParse.WEATHER_SERVICE_WWO));
    }

    @Test
    public void windDirectionSectors() {
        // The sector named lies opposite the given degrees: 90 gives W, 315 gives SE, and 350
        // falls in the same sector as 0; a speed of 0 gives an empty string.
        assertEquals(app.getString(R.string.S), PreferenceActivitySmartWeather.getNESW(app, 0, 5));
        assertEquals(app.getString(R.string.S), PreferenceActivitySmartWeather.getNESW(app, 350, 5));
        assertEquals(app.getString(R.string.W), PreferenceActivitySmartWeather.getNESW(app, 90, 5));
        assertEquals(app.getString(R.string.N), PreferenceActivitySmartWeather.getNESW(app, 180, 5));
        assertEquals(app.getString(R.string.SE), PreferenceActivitySmartWeather.getNESW(app, 315, 5));
        assertEquals("", PreferenceActivitySmartWeather.getNESW(app, 90, 0));
    }
}
