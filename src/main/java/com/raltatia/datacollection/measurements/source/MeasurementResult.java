/*
 * Marks a DataRecord as a measurement result, adding no methods.
 */
package com.raltatia.datacollection.measurements.source;

import com.raltatia.datacollection.reports.source.DataRecord;

public interface MeasurementResult extends DataRecord {
}
