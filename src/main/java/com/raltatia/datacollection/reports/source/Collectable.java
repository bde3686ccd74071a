/*
 * Pairs the single result record with the measurement type that the Routine builder reads from it.
 */
package com.raltatia.datacollection.reports.source;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.source.Measurement;

/**
 * A measurement that gives one record once it has run for its period.
 */
public interface Collectable extends Measurement {
    DataRecord getResult();

    ResultType.MeasurementType getType();
}
