/*
 * Base for collectors whose run yields a single record. runMeasurement stores whatever measure
 * returns, and getResult calls finish, notifying BaseMeasurement's listeners, before it hands that
 * record back.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * A collector that reads its record once per run. getResult finishes the run and returns the
 * record of the latest run, or null before the first.
 */
public abstract class RecordCollector extends BaseMeasurement implements Collectable {

    private DataRecord result;

    /**
     * Called once per runMeasurement; its return value replaces the previous run's record, even
     * when it is null.
     */
    protected abstract DataRecord measure(DataSourceConfig config);

    @Override
    public void runMeasurement(DataSourceConfig config) {
        result = measure(config);
    }

    @Override
    public DataRecord getResult() {
        finish();
        return result;
    }

    @Override
    public int getPeriod() {
        return 0;
    }
}
