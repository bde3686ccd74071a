/*
 * Tests composite measurements end to end on Robolectric. Device state is set through shadows, and
 * a CompositeMeasurementManager or CompositeSessionMeasurement runs until its completion listener
 * fires. The rows written to the measurement or session database are then read back with SQL.
 * setUp clears the static singletons of SimManager and both databases, so each test opens new
 * databases and reads the SIMs anew, then starts the monitors the composite needs. tearDown stops
 * those monitors and empties the static session listener list. runToFinish and count are helpers;
 * MeasurementDatabaseTest uses count too.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.CurrentWifiTask;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.ResultListener;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.util.PreferenceManager;
import com.raltatia.datacollection.util.SimManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompositeMeasurementManagerTest {
    private Application app;
    private TelephonyManager telephony;
    /**
     * Kept so that tearDown stops exactly the monitors setUp started.
     */
    private Monitor[] monitors;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshContext();
        // These fields are static and outlive a test; left set, they would carry the previous
        // test's SIM list and databases into this one.
        TestSupport.clear(SimManager.class, "managers");
        TestSupport.clear(MeasurementDatabase.class, "instance");
        TestSupport.clear(MeasurementDatabase.class, "database");
        TestSupport.clear(SessionDatabase.class, "instance");
        TestSupport.clear(SessionDatabase.class, "dbHelper");
        TestSupport.clear(SessionDatabase.class, "database");
        // Granted before the monitors start, so their first telephony reads are already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The routine engine starts the monitors the composite requires before it runs.
        monitors = new CompositeMeasurementManager().getRequiredListeners().toArray(new Monitor[0]);
        // Started before any run, so the monitors hold state when the composite reads them.
        for (Monitor monitor : monitors) monitor.start();
    }

    @After
    public void tearDown() {
        for (Monitor monitor : monitors) monitor.stop();
        // listeners is static, so a listener added by one test would otherwise also fire in the
        // next.
        CompositeSessionMeasurement.listeners.clear();
    }

    @Test
    public void compositeRowCarriesDeviceStateAndRepeatIsNotStored() throws Exception {
        shadowOf(telephony).setNetworkOperator("23410");
        shadowOf(telephony).setNetworkOperatorName("TestNet");
        // A state other than in-service, so SS_STATE shows the value came from this ServiceState.
        setServiceState(ServiceState.STATE_EMERGENCY_ONLY);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("01:02:03:04:05:06");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Sent sticky, so a later read of the battery intent still receives it. Level 42 on scale
        // 100 is stored as 42.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // TYPE_WIFI is 1, the NETWORK_CONNECTION_TYPE asserted below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // With 0 mobile bytes and 5000 received in total, the wifi share is 5000 − 0 = 5000, the
        // value DT_TOT_RX_BYTES_WIFI must hold.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(5000);

        DataSourceConfig config = new DataSourceConfig("cells", ResultType.MeasurementType.CORE);
        runToFinish(new CompositeMeasurementManager(), config);
        Cursor row = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select NAME, TIME, NETWORK_ID, NETWORK_NAME, SS_STATE, NETWORK_CONNECTION_TYPE, WIFI_BSSID,"
                        + " BATTERY_LEVEL, DT_TOT_RX_BYTES_WIFI from composite_measurements", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("cells", row.getString(0));
        // TIME is the config's instruction time, not the moment the row was written.
        assertEquals(config.getInstructionTime(), row.getLong(1));
        assertEquals("23410", row.getString(2));
        assertEquals("TestNet", row.getString(3));
        assertEquals(ServiceState.STATE_EMERGENCY_ONLY, row.getInt(4));
        assertEquals(1, row.getInt(5));
        assertEquals("01:02:03:04:05:06", row.getString(6));
        assertEquals(42, row.getInt(7));
        assertEquals(5000, row.getLong(8));
        row.close();

        // The same instruction time and routine name again: listeners run, nothing is stored.
        runToFinish(new CompositeMeasurementManager(), new DataSourceConfig(config));
        // Still one row: the copied config has the same name and instruction time, which the store
        // treats as a repeat.
        assertEquals(1, count(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements"));
    }

    @Test
    public void dualSimWithBarredSubscriberIdsIsMeasuredAndListed() throws Exception {
        // A list the SDK may clear, as Android hands out.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(new ArrayList<>(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo())));
        // The default manager and the manager of each subscription all throw from getSubscriberId.
        TelephonyManager phone = barredSubscriberId(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
        for (int id = 1; id <= 2; id++) {
            // The shadow returns these per-subscription managers when the SDK asks for a
            // subscription's manager.
            shadowOf(phone).setTelephonyManagerForSubscriptionId(id, barredSubscriberId(id));
        }
        // Swaps the system service, so every later lookup of TELEPHONY_SERVICE gets the throwing
        // default manager.
        shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, phone);
        // The monitors of setUp read the SIMs before this change.
        SimManager.clearManagers();

        runToFinish(new CompositeMeasurementManager(), new DataSourceConfig("cells", ResultType.MeasurementType.CORE));
        // The SecurityException does not stop the run: one row is still stored.
        assertEquals(1, count(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements"));
        // Unreadable ids count as different SIMs: the default and both subscriptions are listed.
        assertEquals(3, SimManager.getManagers().size());
    }

    /** A SIM as Android 10 and later show it: READ_PHONE_STATE does not give its subscriber id. */
    private TelephonyManager barredSubscriberId(int subscriptionId) {
        // A manager bound to the given subscription whose subscriber id read always throws
        // SecurityException, while its other methods keep their normal behaviour.
        return new TelephonyManager(app, subscriptionId) {
            @Override
            public String getSubscriberId() {
                throw new SecurityException();
            }
        };
    }

    @Test
    public void callSessionIsStartedEndedCheckedForDropAndInterrupted() throws Exception {
        // The state at the session's end is out of service; the drop check must report that
        // through the listener below.
        setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        final CountDownLatch dropped = new CountDownLatch(1);
        // Added to the static list that tearDown clears; each result it receives counts the latch
        // down once.
        CompositeSessionMeasurement.listeners.add(new ResultListener() {
            @Override
            public void onResult(DataRecord measurement) {
                dropped.countDown();
            }

            @Override
            public void onResults(List<DataRecord> measurements) {
            }
        });

        DataSourceConfig start = session(ResultType.SessionBoundary.START);
        // The start is not awaited through runToFinish. Instead the loop polls the session table
        // every 20 ms, for up to ten seconds, until the start row appears.
        new CompositeSessionMeasurement().runMeasurement(start);
        long until = System.currentTimeMillis() + 10000;
        while (count(SessionDatabase.getInstance().getDatabase(), "composite_measurement_sessions") == 0) {
            assertTrue("no session row", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
        DataSourceConfig end = session(ResultType.SessionBoundary.END);
        CompositeSessionMeasurement measurement = new CompositeSessionMeasurement();
        // The end run has completed before the latch is checked, so a zero wait is enough: the
        // drop result must already have arrived.
        runToFinish(measurement, end);
        assertTrue(dropped.await(0, TimeUnit.SECONDS));
        // Stopping after the end must mark the session interrupted, SESSION_INTERRUPTED 1 below.
        measurement.stop(end);

        Cursor row = SessionDatabase.getInstance().getDatabase().rawQuery("select NAME, TIME_a, TIME_b, SS_STATE_b,"
                + " SESSION_EVENT_TYPE, SESSION_INTERRUPTED from composite_measurement_sessions", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("calls", row.getString(0));
        // The one row joins both runs: TIME_a comes from the start, while TIME_b and SS_STATE_b
        // come from the end.
        assertEquals(start.getInstructionTime(), row.getLong(1));
        assertEquals(end.getInstructionTime(), row.getLong(2));
        assertEquals(ServiceState.STATE_OUT_OF_SERVICE, row.getInt(3));
        assertEquals("CORE_SESSION", row.getString(4));
        assertEquals(1, row.getInt(5));
        row.close();
        // A session's composite goes to the session table only.
        assertEquals(0, count(MeasurementDatabase.getInstance().getDatabase(), "composite_measurements"));
    }

    @Test
    public void lowerCasePlaceholderBssidIsNotSavedAsTheLastConnection() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The all-ff address in lower case must count as no access point.
        shadowOf(wifi).setBSSID("ff:ff:ff:ff:ff:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // An earlier connection is stored first, so that clearing it is visible.
        PreferenceManager.setLastWifiConnection("01:02:03:04:05:06");
        new CurrentWifiTask().runMeasurement(new DataSourceConfig("cells", ResultType.MeasurementType.CORE));
        // The stored connection becomes empty, neither the old address nor the placeholder.
        assertEquals("", PreferenceManager.getLastWifiConnection());
    }

    /**
     * Sets the state on the shadow of the default TelephonyManager fetched in setUp.
     */
    private void setServiceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        shadowOf(telephony).setServiceState(serviceState);
    }

    /**
     * Start and end share the name "calls" and type CORE_SESSION, so the end run pairs with the
     * start's session; only the boundary differs.
     */
    private static DataSourceConfig session(ResultType.SessionBoundary boundary) {
        DataSourceConfig config = new DataSourceConfig("calls", ResultType.MeasurementType.CORE_SESSION);
        config.setSessionBoundary(boundary);
        return config;
    }

    /**
     * The listener is added before the run, so a run that completes at once still counts down. The
     * test fails if nothing completes within ten seconds.
     */
    private static void runToFinish(BaseMeasurement measurement, DataSourceConfig config) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        measurement.addListener(new CompletionListener() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        measurement.runMeasurement(config);
        assertTrue("not finished", done.await(10, TimeUnit.SECONDS));
    }

    static int count(android.database.sqlite.SQLiteDatabase db, String table) {
        // count(*) always returns exactly one row, so moveToFirst lands on it.
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        cursor.close();
        return rows;
    }
}
