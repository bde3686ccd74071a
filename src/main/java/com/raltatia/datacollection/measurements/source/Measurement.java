/*
 * Defines how a routine starts a measurement and how long it waits.
 */
package com.raltatia.datacollection.measurements.source;

import com.raltatia.datacollection.measurements.DataSourceConfig;

/**
 * Something a routine runs. The period is how long, in ms, it needs before its result is ready.
 */
public interface Measurement {
    void runMeasurement(DataSourceConfig config);

    int getPeriod();

    /**
     * Defaults to the simple class name.
     */
    default String getName() {
        return getClass().getSimpleName();
    }
}
