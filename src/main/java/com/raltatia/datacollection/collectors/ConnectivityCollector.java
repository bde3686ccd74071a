/*
 * Makes a record of the active data connection each time the routine measures.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads the active data connection from ConnectivityManager.
 */
public class ConnectivityCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // A new record is built on every call, so records from earlier runs keep their own values.
        // ChargingCollector, by contrast, reuses one object.
        return new DataConnectionMeasurement(
                (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Override
    public ResultType.MeasurementType getType() {
        // Grouped with the other CORE measurements.
        return ResultType.MeasurementType.CORE;
    }
}
