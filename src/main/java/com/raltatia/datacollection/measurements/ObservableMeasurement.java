/*
 * Adds and removes FinishListener callbacks on a measurement that can finish.
 */
package com.raltatia.datacollection.measurements;

public interface ObservableMeasurement {
    void addFinishListener(FinishListener listener);

    void removeFinishListener(FinishListener listener);
}
