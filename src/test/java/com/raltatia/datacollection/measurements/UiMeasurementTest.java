package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UiMeasurementTest {
    private final List<DataRecord> delivered = new ArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onResult(DataRecord result) {
            delivered.add(result);
        }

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
        UiMeasurement.listeners.add(listener);
    }

    @After
    public void tearDown() {
        UiMeasurement.listeners.remove(listener);
    }

    @Test
    public void uiRunDeliversBatteryAndTimeToItsListenersAndFinishes() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final boolean[] finished = new boolean[1];
        ((UiMeasurement) MeasurementType.UI.getMeasurement()).addFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        DataSourceConfig config = new DataSourceConfig("ui", MeasurementType.UI);

        MeasurementType.UI.runMeasurement(config);
        shadowOf(Looper.getMainLooper()).idleFor(MeasurementType.UI.getPeriod(), TimeUnit.MILLISECONDS);

        assertEquals(1, delivered.size());
        ContentValues values = delivered.get(0).toContentValues(new ContentValues());
        assertEquals(42, (int) values.getAsInteger("BATTERY_LEVEL"));
        assertEquals(100, (int) values.getAsInteger("BATTERY_SCALE"));
        assertEquals(config.getInstructionTime(), (long) values.getAsLong("TIME"));
        assertTrue(finished[0]);
    }
}
