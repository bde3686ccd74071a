/*
 * Checks that two dispatched UI measurements each deliver one DataRecord carrying the sticky
 * battery broadcast current at the time, and that the telephony monitors register only once across
 * both runs. The test dispatches through ResultType and polls real time until the UI type's
 * measurement exists. It then adds its listener to UiMeasurement's static list and advances the
 * main looper until results arrive. setUp clears the monitor singletons and the type's
 * measurement, so registrations from other tests don't count; tearDown takes the listener off the
 * static list.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.measurements.ResultType.MeasurementType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.ResultListener;
import com.raltatia.datacollection.telephony.ServiceStateMonitor;
import com.raltatia.datacollection.telephony.SignalStrengthMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs in a sandbox of its own (its own instrumentation), so that UiMeasurement is first loaded by
 * the pool thread of a run, as in an app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.raltatia.datacollection.measurements.UiMeasurement")
public class UiMeasurementTest {
    /**
     * Copy-on-write, because results arrive from the run's thread while the test reads the size.
     */
    private final List<DataRecord> delivered = new CopyOnWriteArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onResult(DataRecord result) {
            delivered.add(result);
        }

        // Left empty: only single results are counted.
        @Override
        public void onResults(List<DataRecord> results) {
        }
    };
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        MeasurementType.UI.measurement = null;
        TestSupport.clear(SignalStrengthMonitor.class, "instance");
        TestSupport.clear(ServiceStateMonitor.class, "instance");
    }

    @After
    public void tearDown() {
        UiMeasurement.listeners.remove(listener);
    }

    @Test
    public void twoDispatchesWithTwoBatteryLevelsGiveTwoResultsAndStartTheMonitorsOnce() throws Exception {
        battery(42);
        DataSourceConfig first = new DataSourceConfig("ui", MeasurementType.UI);
        new ResultType().dispatch(first);
        // Polls for up to 5 s (500 × 10 ms) of real time, without moving the clock, until the pool
        // thread has created the measurement.
        for (int i = 0; i < 500 && MeasurementType.UI.measurement == null; i++) {
            Thread.sleep(10);
        }
        UiMeasurement.listeners.add(listener);
        awaitDelivered(1);
        // The new sticky broadcast replaces the one for level 42, so the second reading sees 17.
        battery(17);
        new ResultType().dispatch(new DataSourceConfig("ui", MeasurementType.UI));
        awaitDelivered(2);

        ContentValues values = delivered.get(0).toContentValues(new ContentValues());
        assertEquals(42, (int) values.getAsInteger("BATTERY_LEVEL"));
        assertEquals(100, (int) values.getAsInteger("BATTERY_SCALE"));
        // TIME is the config's instruction time, which is equal in the record and in first.
        assertEquals(first.getInstructionTime(), (long) values.getAsLong("TIME"));
        assertEquals(17, (int) delivered.get(1).toContentValues(new ContentValues()).getAsInteger("BATTERY_LEVEL"));
        // One signal-strength and one service-state listener
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The map is private to the shadow, so it is read by reflection.
        Field registrations = ShadowTelephonyManager.class.getDeclaredField("phoneStateRegistrations");
        registrations.setAccessible(true);
        // Two entries after two runs means one per monitor, not one per run.
        assertEquals(2, ((Map<?, ?>) registrations.get(telephony)).size());
    }

    private void battery(int level) {
        // Sticky, so the last level stays readable after the broadcast is sent; the scale of 100
        // makes the level a percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Moves the clock past the run's period until the listener has that many results (10 s at most). */
    private void awaitDelivered(int count) throws InterruptedException {
        // Each of up to 500 rounds moves the looper 100 ms and sleeps 20 ms: up to 50 s of clock
        // within about 10 s of sleep.
        for (int i = 0; i < 500 && delivered.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(count, delivered.size());
    }
}
