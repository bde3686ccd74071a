/*
 * Records the current Wi-Fi connection and starts a Wi-Fi scan when the connected access point
 * changes. runMeasurement runs only with CHANGE_WIFI_STATE. It reads the BSSID and compares it
 * with the one saved in preferences. A valid new BSSID triggers a throttled scan and is saved,
 * while an invalid one clears the saved value. It then builds a CurrentWifiData for getResult to
 * return.
 */
package com.raltatia.datacollection.collectors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;

/**
 * Obtains current Wifi information.
 */
public class CurrentWifiTask extends BaseMeasurement implements Collectable {

    private static final String logTag = CurrentWifiTask.class.getSimpleName();
    /**
     * This is 17, the length of a colon-separated six-byte address.
     */
    private static final int bssidLength = "00:00:00:00:00:00".length();

    private CurrentWifiData wifiInfo;

    @Override
    public void runMeasurement(DataSourceConfig config) {
        Logger.logInfo(logTag, "runMeasurement()");

        int permission = ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.CHANGE_WIFI_STATE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) AppContext.context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            String bssid = null;
            WifiInfo connectionInfo;
            // A missing WifiManager or connection info leaves bssid null, which is invalid and
            // clears the saved value.
            if (wifiManager != null && (connectionInfo = wifiManager.getConnectionInfo()) != null) {
                bssid = connectionInfo.getBSSID();
            }

            boolean validBssid = isValidBssid(bssid);
            // isValidBssid guarantees bssid is non-null before equals. If it matches the saved
            // value, no scan starts.
            if (validBssid && !bssid.equals(getSavedBssid())) {
                WifiScanMeasurement.startThrottledScan(wifiManager);
                saveBssid(bssid);
            } else if (!validBssid) {
                saveBssid(null);
            }

            // Without CHANGE_WIFI_STATE this is never assigned, and getResult returns the
            // previous value or null.
            wifiInfo = new CurrentWifiData(wifiManager);
        }
    }

    @Override
    public int getPeriod() {
        return 0;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CURRENT_WIFI;
    }

    @Override
    public DataRecord getResult() {
        // Calls finish() each time before returning the latest snapshot.
        finish();

        return wifiInfo;
    }

    private static boolean isValidBssid(String bssid) {
        // For example, "AA:BB:CC:DD:EE:FF" passes. A 16-character string, "00:00:00:00:00:00" and
        // "ff:ff:ff:ff:ff:ff" all fail, since the broadcast check ignores case.
        return bssid != null
                && bssid.length() == bssidLength
                && !bssid.equals("00:00:00:00:00:00")
                && !bssid.equalsIgnoreCase("FF:FF:FF:FF:FF:FF");
    }

    private static void saveBssid(String bssid) {
        // Null is stored as an empty string, which never equals a valid BSSID, so the next valid
        // connection starts a scan.
        PreferenceManager.setLastWifiConnection((bssid == null) ? "" : bssid);
    }

    private static String getSavedBssid() {
        return PreferenceManager.getLastWifiConnection();
    }
}
