/*
 * Adds and removes a MeasurementListener that receives a measurement's results.
 */
package com.raltatia.datacollection.measurements;

public interface ListenableMeasurement {
    void startListening(MeasurementListener listener);

    void stopListening(MeasurementListener listener);
}
