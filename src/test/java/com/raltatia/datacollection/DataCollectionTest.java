/*
 * Drives the data collection SDK end to end under Robolectric. Each test starts or reconfigures
 * collection, then sends the system events the SDK listens for (screen, call state, connectivity)
 * and moves the main looper's clock forward. Results are read back from the stored routines file
 * and from the measurement and session databases through Device, whose await keeps running started
 * services and the looper until a condition holds. Every test begins from Device.fresh, so nothing
 * carries over from the previous test.
 */
package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.config.ConfigDownloader;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.threads.RunMeasurementManager;
import com.raltatia.datacollection.util.PreferenceManager;

import localservers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The routines' times follow Robolectric's clock, as their timers do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.raltatia.datacollection.routines")
public class DataCollectionTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;
    private Context context;
    private LocalServers servers;

    @Before
    public void setUp() throws Exception {
        context = Device.fresh();
    }

    @After
    public void tearDown() {
        // JUnit creates a new test object for each test, so servers is non-null only in the test
        // that started them.
        if (servers != null) servers.stop();
    }

    @Test
    public void startAppliesTheDownloadedConfigToTheNineRoutinesAndTurnOffRemovesThem() throws Exception {
        // The config stand-in serves stubs/config.json: standard speed 2000/20000 ms
        servers = LocalServers.start();
        servers.reset();
        DataCollection.start(context);
        // The routines file is written asynchronously, so the check is polled until nine routines
        // and the enabled flag both hold at the same time.
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9
                && PreferenceManager.isDataCollectionEnabled()));
        assertEquals(new HashSet<>(Arrays.asList("screen_session", "calls", "power_session", "cells",
                "in_call", "wifi", "speeds", "speeds_wifi", "daily")), Device.routines(context).keySet());
        assertEquals(2, PreferenceManager.getRunSpeed());
        assertEquals(2000, cellsSchedule().getDelay());
        assertEquals(20000, cellsSchedule().getPeriod());

        // Turning off must empty the stored routines, clear the enabled flag and leave run speed
        // at 0.
        DataCollection.turnOff(context);
        assertTrue(Device.await(context, () -> Device.routines(context).isEmpty()
                && !PreferenceManager.isDataCollectionEnabled()));
        assertEquals(0, PreferenceManager.getRunSpeed());
    }

    @Test
    public void newConfigurationRestartsWithTheSavedSpeed() throws Exception {
        DataCollection.setSpeed(context, CollectionRoutinesService.CollectionFrequency.FASTEST);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9
                && PreferenceManager.getRunSpeed() == 4));
        // Recorded before the new config arrives, so the later 5000 ms shows that the config, not
        // the speed change, set the period.
        assertEquals(3000, cellsSchedule().getPeriod());

        // A new config arrives as ConfigDownloader leaves it, then the host app is told
        writeConfig("{\"core_period_fastest\":5000,\"speed_wifi_enabled\":false}");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcastSync(new Intent(ConfigDownloader.NEW_CONFIGURATION_EVENT));
        DataCollection.onNewConfiguration(context);
        assertTrue(Device.await(context, () -> cellsSchedule().getPeriod() == 5000
                && !Device.routines(context).containsKey("speeds_wifi")));
        // Dropping speeds_wifi leaves eight routines, and run speed stays 4, because a new config
        // keeps the saved speed where start would reset it.
        assertEquals(8, Device.routines(context).size());
        assertEquals(4, PreferenceManager.getRunSpeed());
    }

    @Test
    public void aCallWithTheScreenOnRunsCellsAndInCallUntilTheyEndAndSessionsStoreStartAndEnd() throws Exception {
        DataCollection.start(context);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // Screen on and off-hook each open a session row, which shows as a non-null TIME_a.
        assertTrue(Device.await(context, () -> sessions("screen_session", "TIME_a") == 1
                && sessions("calls", "TIME_a") == 1));
        // "cells" and "in_call" each run after the delay, then every period, until the screen
        // goes off and the call ends
        idle(1000);
        // After 1000 ms each routine has one row, and 15000 ms more, 16000 ms in all, brings a
        // second row.
        assertTrue(Device.await(context, () -> rows("cells") == 1 && rows("in_call") == 1));
        idle(15000);
        assertTrue(Device.await(context, () -> rows("cells") == 2 && rows("in_call") == 2));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_IDLE));
        // Screen off and call idle close both sessions by setting TIME_b.
        assertTrue(Device.await(context, () -> sessions("screen_session", "TIME_b") == 1
                && sessions("calls", "TIME_b") == 1));
        // The executor's task count is taken once both sessions have ended; an unchanged count
        // 30000 ms later shows that nothing new was submitted, so cells and in_call have stopped.
        long runs = RunMeasurementManager.getInstance().getExecutor().getTaskCount();
        idle(30000);
        Device.runStartedServices(context);
        assertEquals(runs, RunMeasurementManager.getInstance().getExecutor().getTaskCount());
        assertEquals(2, rows("cells"));
        // There are two session rows, and neither is marked interrupted, because both ended
        // through their own events.
        assertEquals(2, Device.count("composite_measurement_sessions", null));
        assertEquals(0, Device.count("composite_measurement_sessions", "SESSION_INTERRUPTED=1"));
        // Session composites go to the session table only
        assertEquals(0, Device.count("composite_measurements", "NAME in ('screen_session', 'calls')"));
    }

    @Test
    public void wifiConnectedRunsTheWifiSpeedTestOnceItsDelayHasPassedSinceItsLastRun() throws Exception {
        // The wifi speed test may run an hour after its last run, and runs 5 days after it at the latest
        writeConfig("{\"speed_wifi_delay\":" + HOUR + "}");
        DataCollection.start(context);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9));
        // armed is the lastRun the routine got when it was stored, and the times below are offsets
        // from it on Robolectric's clock.
        long armed = lastRun("speeds_wifi");
        idle(HOUR);
        // With no wifi event yet, lastRun still moves to exactly armed + HOUR once HOUR has
        // passed.
        assertEquals(armed + HOUR, lastRun("speeds_wifi"));

        idle(HOUR / 2);
        wifi(true);
        // Wifi joins only half an hour after the last run, which is less than the delay, so
        // lastRun does not change.
        assertEquals(armed + HOUR, lastRun("speeds_wifi"));
        idle(HOUR / 2);
        wifi(false);
        wifi(true);
        // Leaving and rejoining wifi a full HOUR after the last run moves lastRun to that moment,
        // armed + 2 h.
        assertEquals(armed + 2 * HOUR, lastRun("speeds_wifi"));
    }

    @Test
    public void aSecondStartBeforeTheSpeedTestIsDueDoesNotPutItOff() throws Exception {
        DataCollection.setSpeed(context, CollectionRoutinesService.CollectionFrequency.FASTER);
        // FASTER is run speed 3, and the next start sets it back to 2, as the await after it
        // shows.
        assertTrue(Device.await(context, () -> PreferenceManager.getRunSpeed() == 3));
        long armed = lastRun("speeds");
        idle(20 * HOUR);
        DataCollection.start(context);
        assertTrue(Device.await(context, () -> PreferenceManager.getRunSpeed() == 2));
        // The cell speed test runs 24 h after it was armed, as it would have without the second start
        idle(4 * HOUR);
        // The 20 h before the second start and the 4 h after it add up to 24 h from armed, so the
        // second start kept the original due time.
        assertEquals(armed + 24 * HOUR, lastRun("speeds"));
    }

    private IntervalSchedule cellsSchedule() {
        // Rereads the routines file on every call, and throws if cells is missing or does not use
        // an interval schedule.
        return (IntervalSchedule) Device.routines(context).get("cells").getSchedule();
    }

    private long lastRun(String routine) {
        return Device.routines(context).get(routine).getLastRun();
    }

    private static int rows(String routine) {
        // Counts the measurement rows of one routine, matched by NAME.
        return Device.count("composite_measurements", "NAME='" + routine + "'");
    }

    /** Leaves a config as ConfigDownloader does after today's download. */
    private void writeConfig(String background) throws Exception {
        // Builds the download envelope, in which content holds metaId and config, and config's
        // background object is the caller's JSON; MODE_PRIVATE replaces any earlier file.
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(("{\"content\":{\"metaId\":2,\"config\":{\"background\":" + background + "}}}")
                    .getBytes("UTF-8"));
        }
        PreferenceManager.setConfigDownloadTime(System.currentTimeMillis());
    }

    /** The device joins or leaves a wifi network, and the system says so. */
    private void wifi(boolean connected) throws Exception {
        // Either network type is reported as CONNECTED, so only the type, wifi or mobile, changes
        // between calls.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the looper so the broadcast is delivered, then runs any service it started, all
        // before the caller asserts.
        Device.runStartedServices(context);
    }

    private static Intent callState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, which the
        // SDK's timers and lastRun times follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int sessions(String name, String column) {
        // Counts the sessions of one name whose given column, TIME_a or TIME_b, is set.
        return Device.count("composite_measurement_sessions",
                "NAME='" + name + "' and " + column + " is not null");
    }
}
