package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.config.ConfigDownloader;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.threads.RunMeasurementManager;
import com.raltatia.datacollection.util.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.fresh();
    }

    @Test
    public void startRegistersTheNineRoutinesAndTurnOffRemovesThem() throws Exception {
        DataCollection.start(context);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9
                && PreferenceManager.isDataCollectionEnabled()));
        assertEquals(new HashSet<>(Arrays.asList("screen_session", "calls", "power_session", "cells",
                "in_call", "wifi", "speeds", "speeds_wifi", "daily")), Device.routines(context).keySet());
        assertEquals(2, PreferenceManager.getRunSpeed());
        assertEquals(1000, cellsSchedule().getDelay());
        assertEquals(15000, cellsSchedule().getPeriod());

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
        assertEquals(3000, cellsSchedule().getPeriod());

        // A new config arrives as ConfigDownloader leaves it, then the host app is told
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(("{\"content\":{\"metaId\":2,\"config\":{\"background\":"
                    + "{\"core_period_fastest\":5000,\"speed_wifi_enabled\":false}}}}").getBytes("UTF-8"));
        }
        PreferenceManager.setConfigDownloadTime(System.currentTimeMillis());
        LocalBroadcastManager.getInstance(context)
                .sendBroadcastSync(new Intent(ConfigDownloader.NEW_CONFIGURATION_EVENT));
        DataCollection.onNewConfiguration(context);
        assertTrue(Device.await(context, () -> cellsSchedule().getPeriod() == 5000
                && !Device.routines(context).containsKey("speeds_wifi")));
        assertEquals(8, Device.routines(context).size());
        assertEquals(4, PreferenceManager.getRunSpeed());
    }

    @Test
    public void screenOnRunsCellsUntilScreenOffAndSessionsStoreStartAndEnd() throws Exception {
        DataCollection.start(context);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Device.await(context, () -> sessions("screen_session", "TIME_a") == 1));
        // "cells" runs after its delay, then every period, until the screen goes off
        idle(1000);
        assertTrue(Device.await(context, () -> cellsRows() == 1));
        idle(15000);
        assertTrue(Device.await(context, () -> cellsRows() == 2));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Device.await(context, () -> sessions("screen_session", "TIME_b") == 1));
        long runs = RunMeasurementManager.getInstance().getExecutor().getTaskCount();
        idle(30000);
        Device.runStartedServices(context);
        assertEquals(runs, RunMeasurementManager.getInstance().getExecutor().getTaskCount());
        assertEquals(2, cellsRows());

        context.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(Device.await(context, () -> sessions("calls", "TIME_a") == 1));
        context.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(Device.await(context, () -> sessions("calls", "TIME_b") == 1));
        assertEquals(2, Device.count("composite_measurement_sessions", null));
        assertEquals(0, Device.count("composite_measurement_sessions", "SESSION_INTERRUPTED=1"));
        // Session composites go to the session table only
        assertEquals(0, Device.count("composite_measurements", "NAME in ('screen_session', 'calls')"));
    }

    private IntervalSchedule cellsSchedule() {
        return (IntervalSchedule) Device.routines(context).get("cells").getSchedule();
    }

    private static int cellsRows() {
        return Device.count("composite_measurements", "NAME='cells'");
    }

    private static Intent callState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int sessions(String name, String column) {
        return Device.count("composite_measurement_sessions",
                "NAME='" + name + "' and " + column + " is not null");
    }
}
