/*
 * Each run asks WifiManager whether wifi is enabled and stores the answer in a
 * WifiStateMeasurement, which RecordCollector keeps as the run's record.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads whether wifi is on from WifiManager.
 */
public class WifiScanCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // Unlike the other collectors here, this one gets its service from the application
        // context.
        WifiManager wifiManager =
                (WifiManager) AppContext.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiStateMeasurement measurement = new WifiStateMeasurement();
        measurement.setWifiOn(wifiManager.isWifiEnabled());
        return measurement;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.WIFI_ON_OFF;
    }
}
