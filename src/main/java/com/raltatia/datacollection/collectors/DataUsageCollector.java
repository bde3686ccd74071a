package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;

import java.util.Timer;
import java.util.TimerTask;

public class DataUsageCollector extends BaseMeasurement implements Collectable {

    private static final String TAG = DataUsageCollector.class.getSimpleName();
    private DataUsageRecord usageTracker;
    private int delayMs;

    public DataUsageCollector() {

    }

    public DataUsageCollector(int delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public void runMeasurement(DataSourceConfig sourceConfig) {

        // Each start makes a new record, and getResult returns the one made by the latest start.
        // Before any start it returns null.
        usageTracker = new DataUsageRecord();

        usageTracker.startSampling();
        final DataUsageRecord record = usageTracker;

        // Stop sampling this start's record once the configured delay has passed
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                record.stopSampling();
                timer.cancel();
            }
        }, delayMs);
    }

    @Override
    public DataRecord getResult() {

        finish();
        return usageTracker;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.DATA_USAGE;
    }

    @Override
    public int getPeriod() {
        // The wait before the result is read grows with the sampling delay. For example, a 5000 ms
        // delay gives 5100, and the no-argument constructor leaves the delay at 0, giving 100.
        return 100 + delayMs;
    }
}
