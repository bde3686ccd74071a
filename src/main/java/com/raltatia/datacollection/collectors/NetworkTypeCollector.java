/*
 * Reads the type of the currently active network as a one-off record. Each run asks
 * ConnectivityManager, through the app-wide AppContext.context, and wraps the type in a
 * NetworkConnectionMeasurement that RecordCollector keeps as the run's result.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads the type of the active network (ConnectivityManager.TYPE_*), -1 without one.
 */
public class NetworkTypeCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkConnectionMeasurement measurement = new NetworkConnectionMeasurement();
        // getActiveNetworkInfo returns null when no network is active; setConnectionType is then
        // skipped, and the measurement keeps its own default type.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            measurement.setConnectionType(info.getType());
        }
        return measurement;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.WIFI_CONNECTED;
    }
}
