/*
 * Records the wifi connection WifiManager reports. The constructor copies six fields of WifiInfo
 * into a map, and ColumnRecord's default methods write them under
 * WifiScanMeasurement.CurrentWifiField, so that enum owns the column names and schema.
 */
package com.raltatia.datacollection.collectors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.util.ColumnDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * The wifi connection WifiManager reports, written under WifiScanMeasurement's current-wifi
 * columns. Without a manager or connection info every column is null.
 */
public class CurrentWifiData implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public CurrentWifiData(WifiManager wifiManager) {
        // A null manager is checked before calling it, so a device without wifi service yields an
        // all-null record instead of an exception.
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info != null) {
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_BSSID, info.getBSSID());
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_SSID, info.getSSID());
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_RSSI, info.getRssi());
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_LINK_SPEED, info.getLinkSpeed());
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_FREQUENCY, info.getFrequency());
            values.put(WifiScanMeasurement.CurrentWifiField.WIFI_NETWORK_ID, info.getNetworkId());
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        // The columns come from WifiScanMeasurement, so a constant added there but not put in the
        // constructor reads as null.
        return WifiScanMeasurement.CurrentWifiField.values();
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }
}
