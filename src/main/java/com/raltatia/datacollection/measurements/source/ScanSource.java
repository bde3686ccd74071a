/*
 * Gives the list of scan records, possibly many per run, along with the measurement type that
 * labels them.
 */
package com.raltatia.datacollection.measurements.source;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

import java.util.List;

/**
 * A measurement that gives a list of records, one per item found by a scan.
 */
public interface ScanSource extends Measurement {
    List<DataRecord> getScanResults();

    ResultType.MeasurementType getType();
}
