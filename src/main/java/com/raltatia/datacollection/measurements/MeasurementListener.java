/*
 * Each call carries the config of the run that produced the result, alongside the record itself.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Told of each result a measurement reports.
 */
public interface MeasurementListener {
    void onMeasurement(DataSourceConfig config, DataRecord result);
}
