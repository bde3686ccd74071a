/*
 * Tests MeasurementType as the SDK drives it. Each type lazily creates its Measurement, passes
 * results to a MeasurementListener, and tells ObservableMeasurement finish listeners when it is
 * done. setUp resets the per-type measurement and listener fields, the sensor and monitor
 * singletons and the database singletons; all are static and would otherwise carry state between
 * tests. The first test runs every runnable type at once and checks results and finishes. The
 * others send a single sensor event and read the record's ContentValues.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.AmbientLightCollector;
import com.raltatia.datacollection.collectors.PressureSensor;
import com.raltatia.datacollection.collectors.ProximitySensor;
import com.raltatia.datacollection.measurements.ResultType.MeasurementType;
import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.measurements.source.ScanSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.telephony.ServiceStateMonitor;
import com.raltatia.datacollection.telephony.SignalStrengthMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTypeTest {
    /** Types that run on timers or the servers and are not asked for their result. */
    private static final Set<MeasurementType> LONG_RUN = EnumSet.of(MeasurementType.CORE,
            MeasurementType.CORE_SESSION, MeasurementType.CORE_X_WIFISCAN,
            MeasurementType.CORE_X_SPEED, MeasurementType.SPEED);

    /**
     * The app's SensorManager shadow, used to add sensors and send them events.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        Context context = TestSupport.freshContext();
        for (MeasurementType type : MeasurementType.values()) {
            // Enum constants live as long as the JVM, so their measurement and listener must be
            // reset, or a test would reuse objects from an earlier one.
            type.measurement = null;
            type.listener = null;
        }
        for (Class<?> type : new Class<?>[] {PressureSensor.class, AmbientLightCollector.class,
                ProximitySensor.class, SignalStrengthMonitor.class, ServiceStateMonitor.class}) {
            TestSupport.clear(type, "instance");
        }
        for (Class<?> type : new Class<?>[] {MeasurementDatabase.class, SessionDatabase.class,
                ReportDatabase.class, SpeedDatabase.class}) {
            TestSupport.clear(type, "instance");
            TestSupport.clear(type, "database");
        }
        // A device's manager for the default data subscription, which Robolectric leaves null.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SDK asks for the default data subscription's manager; mapping it to the main manager
        // gives that lookup an answer.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void everyTypeCreatesItsMeasurementRunsAndFinishes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // A device lists no access point in range as an empty list, not null.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(new ArrayList<ScanResult>());
        // A concurrent set, since finish listeners may add to it while the test reads it.
        final Set<MeasurementType> finished = ConcurrentHashMap.newKeySet();
        final Map<MeasurementType, DataRecord> results = new HashMap<>();
        Map<MeasurementType, DataSourceConfig> configs = new HashMap<>();
        for (final MeasurementType type : MeasurementType.values()) {
            // CORE_X_REPORT runs with the user's report, as DataCollection.sendReport gives it (UploadTest)
            if (type == MeasurementType.EMPTY || type == MeasurementType.DAILY
                    || type == MeasurementType.CORE_X_REPORT) {
                // These types are not run here.
                continue;
            }
            // The first call creates the measurement and keeps it on the type, so the finish
            // listener sits on the same instance that runMeasurement uses.
            Measurement measurement = type.getMeasurement();
            ((ObservableMeasurement) measurement).addFinishListener(new FinishListener() {
                @Override
                public void onFinish() {
                    finished.add(type);
                }
            });
            type.startListening(new MeasurementListener() {
                @Override
                public void onMeasurement(DataSourceConfig config, DataRecord result) {
                    results.put(config.getType(), result);
                }
            });
            DataSourceConfig config = new DataSourceConfig("manual", type);
            // A session type needs a boundary; START opens a session that stays open for the rest
            // of the test.
            if (type == MeasurementType.CORE_SESSION) {
                config.setSessionBoundary(ResultType.SessionBoundary.START);
            }
            configs.put(type, config);
            // Every type starts before any result is taken, so they all run side by side.
            type.runMeasurement(config);
        }
        // A run of the SDK takes the result after the type's period; the collectors finish then.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Covers only the types that were run, since configs has no entry for a skipped type.
        for (MeasurementType type : configs.keySet()) {
            if (LONG_RUN.contains(type)) {
                continue;
            }
            if (type.getMeasurement() instanceof ScanSource) {
                // A scan finishes when its results are taken, as a composite takes them
                ((ScanSource) type.getMeasurement()).getScanResults();
            } else {
                // Takes the result for this config, which the type's listener stores in results.
                new ResultType().finishMeasurement(configs.get(type));
                // Signal strength and service state have a record only once telephony calls back.
                if (type != MeasurementType.SIGNAL_STRENGTH && type != MeasurementType.SERVICE_STATE) {
                    assertNotNull(type.name(), results.get(type));
                }
            }
            // Each type checked here must have finished by the time its result is taken.
            assertTrue(type + " did not finish", finished.contains(type));
        }
        // The composites finish after their collectors' delay, a speed test without servers
        // after its failed latency test. A session start and a report without data stay open.
        Set<MeasurementType> selfFinishing = EnumSet.of(MeasurementType.CORE, MeasurementType.CORE_X_WIFISCAN,
                MeasurementType.SPEED, MeasurementType.CORE_X_SPEED);
        // Waits up to 15 seconds; each pass advances the main looper by 100 ms and sleeps 50 ms to
        // give background threads time.
        long end = System.currentTimeMillis() + 15000;
        while (!finished.containsAll(selfFinishing) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Leaves only the types that did not finish, so a failure names them.
        selfFinishing.removeAll(finished);
        assertEquals(EnumSet.noneOf(MeasurementType.class), selfFinishing);
    }

    @Test
    public void sensorReadingReachesItsRecord() {
        // The shadow reports only the sensors added to it, so the pressure measurement finds this
        // sensor.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(sensor);
        MeasurementType.PRESSURE.runMeasurement(new DataSourceConfig("manual", MeasurementType.PRESSURE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {1000f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());

        // The record holds the values of the last event.
        ContentValues values = values(MeasurementType.PRESSURE.getResult());
        assertEquals(1000f, values.getAsFloat("PRESSURE"), 0f);
        // SENSOR_STATUS_ACCURACY_HIGH is 3, which is stored as PRESSURE_ACC.
        assertEquals(3f, values.getAsFloat("PRESSURE_ACC"), 0f);
        // Taking the result stops the listening.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void stepEventReachesTheStepRecordOfItsRunOnly() {
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        sensors.addSensor(stepDetector);
        MeasurementType type = MeasurementType.STEP_OCCURRED;

        type.runMeasurement(new DataSourceConfig("manual", type));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepDetector)
                .setValues(new float[] {1f}).build());
        ContentValues values = values(type.getResult());
        assertTrue(values.getAsBoolean("MOTION_DETECTED"));
        // The record carries a HOLD_TIME of 2000 ms alongside the detected motion.
        assertEquals(2000L, (long) values.getAsLong("HOLD_TIME"));
        // Taking the result also unregisters the step listener.
        assertTrue(sensors.getListeners().isEmpty());

        // A new run without an event reports no motion: the earlier step does not carry over into
        // it.
        type.runMeasurement(new DataSourceConfig("manual", type));
        assertFalse(values(type.getResult()).getAsBoolean("MOTION_DETECTED"));
    }

    private static ContentValues values(DataRecord record) {
        // toContentValues fills the ContentValues it is given and returns it.
        return record.toContentValues(new ContentValues());
    }
}
