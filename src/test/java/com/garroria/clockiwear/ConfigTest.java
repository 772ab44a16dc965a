/*
 * Feeds watch faces settings messages and system broadcasts, then checks both the stored
 * preferences and the pixels drawn. Service faces come from HostExample.startEngine and are read
 * from the engine's surface; activity faces come from Robolectric and are read through
 * HostExample.faceBitmap. deliver reaches either kind through its DataApi.DataListener side.
 * Broadcast tests idle the main looper so receivers run before frames are read, and the time-zone
 * test restores the zone it changes.
 */
package com.garroria.clockiwear;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.DataApi;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The phone's /CONFIG and the system's broadcasts reach the faces
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {
    // Where Style1Service draws its seconds and its battery level, and Style15Service its temperature
    private static final Rect STYLE1_SECONDS = new Rect(230, 188, 271, 211);
    /**
     * Rects are left, top, right, bottom, so the battery box is 75 by 26 pixels and STYLE1_SECONDS
     * above it is 41 by 23.
     */
    private static final Rect STYLE1_BATTERY = new Rect(50, 105, 125, 131);
    /**
     * The full 320-pixel width of the surface, bottom 30 rows.
     */
    private static final Rect STYLE15_TEMPERATURE = new Rect(0, 290, 320, 320);

    /**
     * The cast lets one helper feed both an engine and an activity; a face that is not a
     * DataApi.DataListener fails with ClassCastException.
     */
    private static void deliver(Object face, String... settings) {
        ((DataApi.DataListener) face).onDataChanged(HostExample.configEvents(HostExample.config(settings)));
    }

    /**
     * Returns a separate bitmap, so a region cut before a redraw keeps the old pixels, as the
     * weather test needs when it compares a saved region with later frames.
     */
    private static Bitmap region(Bitmap frame, Rect region) {
        return Bitmap.createBitmap(frame, region.left, region.top, region.width(), region.height());
    }

    /**
     * Only exact ARGB matches count, so antialiased edges are left out; the tests therefore ask
     * for more than 100 red pixels, not an exact number.
     */
    private static int count(Bitmap frame, int color) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void configOnServiceFaceLandsInPreferencesAndColoursTheClock() {
        CanvasWatchFaceService.Engine engine = HostExample.startEngine(Style1Service.class, false);
        // Before any settings arrive the face shows no pure red, so red seen later must come from
        // the delivered clock colour.
        assertEquals(0, count(engine.getSurface(), Color.RED));

        deliver(engine, "useclockcolor=true", "clockcolor=red", "backgroundcolor=blue", "cardlarge=true", "hideseconds=false");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Colours arrive as names and are stored as colour ints, "red" as Color.RED.
        assertEquals(Color.RED, preferences.getInt("clockcolor", 0));
        assertEquals(Color.BLUE, preferences.getInt("backgroundcolor", 0));
        assertTrue(preferences.getBoolean("useclockcolor", false));
        assertTrue(preferences.getBoolean("cardlarge", false));
        assertFalse(preferences.getBoolean("hideseconds", true));
        assertTrue(count(engine.getSurface(), Color.RED) > 100);
    }

    @Test
    public void hideSecondsDecidesTheSecondsInAmbient() {
        CanvasWatchFaceService.Engine engine = HostExample.startEngine(Style1Service.class, false);
        engine.onAmbientModeChanged(true);

        // contrastmode is false in both deliveries, so only hideseconds differs between the two
        // ambient frames.
        deliver(engine, "contrastmode=false", "hideseconds=true");
        assertTrue(FacesTest.blank(region(engine.getSurface(), STYLE1_SECONDS)));

        deliver(engine, "contrastmode=false", "hideseconds=false");
        assertFalse(FacesTest.blank(region(engine.getSurface(), STYLE1_SECONDS)));
    }

    @Test
    public void weatherFaceShowsTheTemperatureInTheUnitGiven() {
        CanvasWatchFaceService.Engine engine = HostExample.startEngine(Style15Service.class, false);

        // The first two deliveries differ only in the Celsius value, so equal regions show
        // Fahrenheit mode ignores it; the third brings back 21 and switches only the unit, so any
        // change comes from the unit.
        deliver(engine, "currenttempC=21", "currenttempF=70", "tempunits=Fahrenheit");
        Bitmap fahrenheit = region(engine.getSurface(), STYLE15_TEMPERATURE);
        deliver(engine, "currenttempC=5", "currenttempF=70", "tempunits=Fahrenheit");
        assertTrue(fahrenheit.sameAs(region(engine.getSurface(), STYLE15_TEMPERATURE)));
        deliver(engine, "currenttempC=21", "currenttempF=70", "tempunits=Celsius");
        assertFalse(fahrenheit.sameAs(region(engine.getSurface(), STYLE15_TEMPERATURE)));
    }

    @Test
    public void ambientHandsLeaveOutTheClockColour() {
        // Two engines of one face, only one given a red clock colour; their full ambient frames
        // must match pixel for pixel.
        CanvasWatchFaceService.Engine plain = HostExample.startEngine(Style2Service.class, false);
        CanvasWatchFaceService.Engine coloured = HostExample.startEngine(Style2Service.class, false);
        deliver(coloured, "useclockcolor=true", "clockcolor=red");
        plain.onAmbientModeChanged(true);
        coloured.onAmbientModeChanged(true);

        assertTrue(plain.getSurface().sameAs(coloured.getSurface()));
    }

    @Test
    public void configOnActivityFaceLandsInPreferencesAndRedraws() {
        Activity activity = Robolectric.buildActivity(WatchFaceStyle1.class).setup().get();
        assertEquals(0, count(HostExample.faceBitmap(activity), Color.RED));

        deliver(activity, "useclockcolor=true", "clockcolor=red", "hideseconds=false");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Color.RED, preferences.getInt("clockcolor", 0));
        assertFalse(preferences.getBoolean("hideseconds", true));
        assertTrue(count(HostExample.faceBitmap(activity), Color.RED) > 100);
    }

    @Test
    public void batteryBroadcastChangesTheDrawnLevel() {
        CanvasWatchFaceService.Engine engine = HostExample.startEngine(Style1Service.class, false);
        Bitmap before = region(engine.getSurface(), STYLE1_BATTERY);

        // Level 50 on a scale of 100; idling the main looper hands the broadcast to registered
        // receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Draws a fresh frame now, so the region read next reflects the new level and not the
        // frame drawn at start.
        engine.invalidate();

        assertFalse(before.sameAs(region(engine.getSurface(), STYLE1_BATTERY)));
    }

    @Test
    public void timeZoneBroadcastMovesAnActivityFaceToTheNewZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Twelve hours apart: WatchFaceStyle1's AM/PM always differs between the two
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+6"));
            Activity started = Robolectric.buildActivity(WatchFaceStyle1.class).setup().get();
            // Etc/GMT-6 is six hours ahead of UTC and Etc/GMT+6 six behind, the POSIX sign being
            // reversed.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-6"));
            Activity fresh = Robolectric.buildActivity(WatchFaceStyle1.class).setup().get();

            // Both faces redraw on the same broadcast, so both show the same moment
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();

            // Equal only if the face started in the first zone took up the new default on the
            // broadcast.
            assertTrue(HostExample.faceBitmap(fresh).sameAs(HostExample.faceBitmap(started)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pausedActivityFaceTicksAtTheNextMinuteOfTheWallClock() {
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(WatchFaceStyle1.class).setup().pause();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(tick.getTriggerAtMs() > now);
        // The bound uses the clock after pause to allow for setup time; with the whole-minute
        // check, a now of 125,000 ms leaves only 180,000 ms.
        assertTrue(tick.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals(0, tick.getTriggerAtMs() % 60000);
    }
}
