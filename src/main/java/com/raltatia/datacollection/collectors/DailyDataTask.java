/*
 * Runs the daily routine's work: it asks ReportUploader to send whatever is ready, then marks the
 * measurement finished at once. It produces no record of its own.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.scheduling.ReportUploader;

/**
 * The measurement of the daily routine: starts the uploads that are due and the config download,
 * then finishes.
 */
public class DailyDataTask extends BaseMeasurement implements Collectable {

    public DailyDataTask() {
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        // finish() runs only after sendIfReady returns. An exception thrown from sendIfReady would
        // skip it.
        new ReportUploader().sendIfReady();
        finish();
    }

    @Override
    public int getPeriod() {
        // Returns a period of 0; the routine itself is what triggers this task.
        return 0;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.DAILY;
    }
}
