/*
 * Plays the Wear host for a watch face under Robolectric with native graphics and saves what the
 * face draws. run chooses by class. A CanvasWatchFaceService is brought up by startEngine and
 * receives the settings that config types into a DataMap and configEvents wraps as one changed
 * /CONFIG event; its engine surface is saved before and after ambient mode. Any other class is
 * built as an Activity, and the bitmap of its face view is saved. The weather settings screen goes
 * to weather instead, which runs each queued ClockiService intent through runService on a worker
 * thread while idling the main looper, then reads the stored feed back with WeatherParse.
 */
package com.garroria.clockiwear;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/*
 * The Wear host's part, on Robolectric: starts the face named by -Dface, hands it the /CONFIG
 * values given in -Dargs (key=value ...; "round" for a round screen) as the phone would, draws
 * an interactive and an ambient frame and writes them as PNG under target/.
 * -Dface=PreferenceActivitySmartWeather opens the weather settings screen instead, sets what -Dargs
 * gives (address, weatherservice, cityName, countryName), runs the ClockiService intents that the
 * screen started and prints the stored feed and what WeatherParse read from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        String face = System.getProperty("face", "Style1Service");
        // Settings are split on runs of whitespace after trimming, so -Dargs="round
        // clockcolor=#FF0000" gives [round, clockcolor=#FF0000]. With no property the array is one
        // empty string, which is neither round nor a setting, so the face keeps its defaults.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        Class<?> type = Class.forName("com.garroria.clockiwear." + face);
        if (type == PreferenceActivitySmartWeather.class) {
            weather(args);
            return;
        }
        boolean round = Arrays.asList(args).contains("round");
        DataMap config = config(args);
        // Anything that is not a service face is taken to be an Activity; asSubclass throws
        // ClassCastException for a class that is neither.
        if (CanvasWatchFaceService.class.isAssignableFrom(type)) {
            CanvasWatchFaceService.Engine engine = startEngine(type.asSubclass(CanvasWatchFaceService.class), round);
            // Settings go through the engine's own data listener, so the engine must implement
            // DataApi.DataListener whenever -Dargs holds a key=value.
            if (!config.isEmpty()) {
                ((DataApi.DataListener) engine).onDataChanged(configEvents(config));
            }
            engine.invalidate();
            // The engine draws into one reused bitmap, so each frame must be written out before
            // the next one is drawn over it.
            save(engine.getSurface(), face + "-interactive");
            // No invalidate follows, so the ambient PNG differs from the interactive one only if
            // the engine redraws within onAmbientModeChanged.
            engine.onAmbientModeChanged(true);
            save(engine.getSurface(), face + "-ambient");
        } else {
            Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            if (!config.isEmpty()) {
                ((DataApi.DataListener) activity).onDataChanged(configEvents(config));
                // Work that onDataChanged posted to the main looper runs only when the looper is
                // idled, and it must finish before the face bitmap is read.
                shadowOf(activity.getMainLooper()).idle();
            }
            save(faceBitmap(activity), face);
        }
    }

    // A service face's engine, as the Wear host starts it, with one frame drawn
    static CanvasWatchFaceService.Engine startEngine(Class<? extends CanvasWatchFaceService> face, boolean round) {
        // The calls keep the host's order: service, engine, onCreate, then insets giving the
        // screen shape, device properties and visibility, then a first draw.
        CanvasWatchFaceService service = Robolectric.buildService(face).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
        properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        engine.onPropertiesChanged(properties);
        engine.onVisibilityChanged(true);
        engine.invalidate();
        return engine;
    }

    static Bitmap faceBitmap(Activity activity) {
        ImageView face = activity.findViewById(R.id.face);
        return ((BitmapDrawable) face.getDrawable()).getBitmap();
    }

    // /CONFIG from key=value settings, typed as the faces read them
    static DataMap config(String... settings) {
        DataMap config = new DataMap();
        for (String setting : settings) {
            if (!setting.contains("=")) {
                continue;
            }
            // Only the first = splits, so "a=b=c" gives key a and value b=c.
            String key = setting.substring(0, setting.indexOf('='));
            String value = setting.substring(setting.indexOf('=') + 1);
            // Types match what ClockiService.putConfig puts. Keys ending in color are ints except
            // the use and invert flags: clockcolor=#FF0000 becomes 0xFFFF0000, while
            // usebackgroundcolor=true falls to the boolean case. A colour Color.parseColor doesn't
            // know throws IllegalArgumentException.
            if (key.endsWith("color") && !key.startsWith("use") && !key.startsWith("invert")) {
                config.putInt(key, Color.parseColor(value));
            } else if (key.equals("lastupdateweather") || key.equals("updateinterval")) {
                config.putLong(key, Long.parseLong(value));
            } else if (value.equals("true") || value.equals("false")) {
                config.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                config.putString(key, value);
            }
        }
        return config;
    }

    // What the data layer hands to onDataChanged when the phone puts /CONFIG
    static DataEventBuffer configEvents(DataMap config) {
        // getData serializes the map, so a face that rebuilds the DataMap from the item's bytes
        // gets the keys and types that config built.
        final DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://phone/CONFIG"); }
            public byte[] getData() { return config.toByteArray(); }
            public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        final DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Only iterator() is overridden to yield the one event; the buffer itself is built on an
        // empty DataHolder.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }

    private static void save(Bitmap frame, String name) throws Exception {
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    private void weather(String[] args) throws Exception {
        PreferenceActivitySmartWeather screen = Robolectric.buildActivity(PreferenceActivitySmartWeather.class).setup().get();
        for (String arg : args) {
            if (!arg.contains("=")) {
                continue;
            }
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (key.equals("address")) {
                PreferenceManager.getDefaultSharedPreferences(screen).edit()
                        .putString(ClockiService.PREF_WEATHER_ADDRESS, value).commit();
            } else if (screen.findPreference(key) instanceof ListPreference) {
                ((ListPreference) screen.findPreference(key)).setValue(value);
            } else {
                ((EditTextPreference) screen.findPreference(key)).setText(value);
            }
        }
        // Each call consumes one started intent, so the loop ends once none is left, and a service
        // started while the loop runs is picked up too.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("ClockiService " + intent.getAction());
            runService(intent);
        }
        // After a failed fetch ClockiService keeps the feed stored before, so this can print an
        // older feed.
        System.out.println("stored feed:\n" + PreferenceActivitySmartWeather.getWeatherFeed(screen));
        int service = PreferenceActivitySmartWeather.getWeatherService(screen);
        WeatherParse parse = new WeatherParse(screen);
        if (!parse.parse(0, service)) {
            System.out.println("parsed: false, no weather for this place");
            return;
        }
        System.out.println("parsed: " + parse.cityname + " " + parse.temp_C + "C/"
                + parse.temp_F + "F, icon " + parse.weatherIconBW + ", humidity " + parse.humidity
                + ", wind " + parse.windspeedKMPH + " km/h " + PreferenceActivitySmartWeather.getNESW(screen, parse.winddirDegree, Float.parseFloat(parse.windspeedKMPH)));
        parse.parse(1, service);
        System.out.println("day 1: " + parse.tempMinC + ".." + parse.tempMaxC + "C, icon " + parse.weatherIconBW);
    }

    // ClockiService handles an intent off the main thread, as the IntentService does, while the main looper runs
    static void runService(Intent intent) throws InterruptedException {
        final ClockiService service = Robolectric.buildService(ClockiService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Tasks posted to the main looper run only when it is idled here. The worker is therefore
        // joined 10 ms at a time between idles until it ends; a worker that never ends keeps this
        // loop going.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }
}
