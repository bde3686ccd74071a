/*
 * Drives the SDK through a scripted session on a simulated device inside a JUnit test. run grants
 * location permissions, sets a last known GPS fix and two wifi scan results, brings the local
 * servers up, starts collection and waits for a file named routines; useThePhone then sends screen
 * and call broadcasts and waits for the rows each should produce. waitFor is the pump every step
 * depends on: it idles the main looper and runs every service the SDK asked to start. rows and
 * print read through query, which picks the session or measurement database by table prefix.
 */
package com.raltatia.datacollection.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.SessionDatabase;

import localservers.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays a host app on a Robolectric phone, with the stand-in servers of stubs/ up: it starts data
 * collection, which downloads the stand-in's config, turns the screen on for a while, turns it
 * off, makes a call, and prints the config id the SDK applied and the rows it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * The application Robolectric builds for this test; every shadow, broadcast and recorded
     * service start below goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The phone: location allowed, a fix in its location manager, two wifi networks around
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3702);
        fix.setLongitude(4.8952);
        // Stamped with the current time, so the fix is no older than the run itself.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Two results with different levels (-52 and -71) and frequencies (2412 and 5180 MHz); the
        // wait in useThePhone expects exactly two wifi_scan rows, one per result.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -52, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -71, 5180)));

        // The host app starts data collection at the standard speed; the start downloads the
        // config that the config stand-in serves (stubs/config.json)
        LocalServers servers = LocalServers.start();
        // The servers are stopped in finally, so a wait that throws after 10 s still shuts them
        // down.
        try {
            DataCollection.start(app);
            // Nothing the start requested has run yet; waitFor runs the recorded services until
            // the routines file exists in the app's files directory.
            waitFor(() -> app.getFileStreamPath("routines").exists());
            useThePhone();
        } finally {
            servers.stop();
        }
    }

    private void useThePhone() throws Exception {
        // Read only after the routines file exists, so the config downloaded by the start is
        // already applied.
        ScheduleConfig config = ConfigManager.getInstance().getSdkConfig();
        System.out.println("== config applied: id " + config.getMetaId() + ", standard speed "
                + config.getCoreDelayStandard() + "/" + config.getCorePeriodStandard() + " ms");

        // Screen on: a screen session starts. Its fix is the first, a significant location
        // change, so the "wifi" routine scans. "cells" measures after the config's delay, then
        // every period.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // One session and two wifi rows; both come from the SCREEN_ON broadcast routed through
        // ServiceInitializer's receiver.
        waitFor(() -> rows("composite_measurement_sessions") == 1 && rows("wifi_scan") == 2);
        // waitFor's idle only runs tasks already due, so the simulated clock must be moved by the
        // config's delay; without it no cells row appears and waitFor throws after 10 s.
        idle(config.getCoreDelayStandard());
        waitFor(() -> rows("composite_measurements where NAME='cells'") == 1);
        // One more period of simulated time makes the second cells measurement due, giving a count
        // of 2.
        idle(config.getCorePeriodStandard());
        waitFor(() -> rows("composite_measurements where NAME='cells'") == 2);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A session counts as closed once TIME_b is set, so this waits for the screen session to
        // end.
        waitFor(() -> rows("composite_measurement_sessions where TIME_b is not null") == 1);

        // A call starts and ends
        app.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // OFFHOOK opens a second session; IDLE below closes it, making two closed sessions.
        waitFor(() -> rows("composite_measurement_sessions") == 2);
        app.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_IDLE));
        waitFor(() -> rows("composite_measurement_sessions where TIME_b is not null") == 2);

        // Prints every row with a chosen subset of columns; the header line still reports the
        // table's full column count.
        print("composite_measurements", "_id", "NAME", "TIME", "LATITUDE", "LONGITUDE", "WIFI_ON",
                "DEVICE_UPTIME");
        print("wifi_scan", "_id", "TIME", "SSID", "BSSID", "LEVEL", "FREQUENCY");
        print("composite_measurement_sessions", "_id", "NAME", "TIME_a", "TIME_b", "LATITUDE_a",
                "DEVICE_UPTIME_a", "DEVICE_UPTIME_b", "SESSION_INTERRUPTED");
    }

    /**
     * Builds the broadcast the system sends on a phone state change; ServiceInitializer treats
     * OFFHOOK as a call start and IDLE as its end.
     */
    private static Intent callState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /**
     * The argument is a table name, optionally followed by a where clause, pasted after "select *
     * from". Only names starting with composite_measurement_sessions go to the session database;
     * "composite_measurements where NAME='cells'" lacks that prefix and goes to the measurement
     * database.
     */
    private static Cursor query(String from) {
        SQLiteDatabase db = from.startsWith("composite_measurement_sessions")
                ? SessionDatabase.getInstance().getDatabase()
                : MeasurementDatabase.getInstance().getDatabase();
        return db.rawQuery("select * from " + from, null);
    }

    private static int rows(String from) {
        // try-with-resources closes the cursor after counting, even when getCount throws.
        try (Cursor c = query(from)) {
            return c.getCount();
        }
    }

    private static void print(String table, String... columns) {
        try (Cursor c = query(table)) {
            System.out.println("== " + table + ": " + c.getCount() + " rows of " + c.getColumnCount()
                    + " columns; some of them:");
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a listed column
                    // is missing from the table.
                    row.append(column).append('=').append(c.getString(c.getColumnIndexOrThrow(column)))
                            .append("  ");
                }
                System.out.println(row);
            }
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Robolectric only records startService: this plays the system, running each service the SDK
     * started and the main looper, until the condition holds (at most 10 s).
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time; the simulated time moved by idleFor does not count
        // toward it.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling first lets tasks already posted to the main looper record their service
            // starts before the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each recorded start is taken once. The class named in the intent is built, created
            // and given startCommand with flags 0 and startId 1. Idling after each one runs what
            // that service posted, and any further start it records is caught by this same loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after the queue of started services is empty, so the condition sees the
            // results of every service run in this pass.
            if (done.getAsBoolean()) {
                return;
            }
            // Gives work on other threads time to finish before the next pass.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("The SDK did not get there in 10 s");
    }
}
