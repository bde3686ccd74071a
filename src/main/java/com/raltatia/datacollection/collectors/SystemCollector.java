/*
 * Stamps each run with its DataSourceConfig instruction time instead of reading the clock again,
 * so a record built later still carries the time the run was issued.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Gives the TimeMeasurement of a run: the run's instruction time, so every record of one run,
 * and the wifi scan rows of that run, share one TIME.
 */
public class SystemCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        TimeMeasurement measurement = new TimeMeasurement();
        // That time was fixed by System.currentTimeMillis when the config was created.
        measurement.setTimestamp(config.getInstructionTime());
        return measurement;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.TIME;
    }
}
