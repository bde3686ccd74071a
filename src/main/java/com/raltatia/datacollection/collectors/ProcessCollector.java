/*
 * Reads this app's process state as an ApplicationMeasurement on each run. Unlike
 * RecordCollector's default period of 0, it reports the delay given at construction as its period.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads the state of this app's process. Its period is the delay given to the constructor.
 */
public class ProcessCollector extends RecordCollector {

    /**
     * The value that getPeriod returns, fixed at construction.
     */
    private final int delayMs;

    public ProcessCollector(int delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        return new ApplicationMeasurement(AppContext.context);
    }

    @Override
    public int getPeriod() {
        return delayMs;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
