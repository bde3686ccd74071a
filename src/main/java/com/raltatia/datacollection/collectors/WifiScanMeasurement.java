/*
 * Starts Wi-Fi scans no more than once every 20 minutes and turns scan results into
 * WifiScanColumns records. When CHANGE_WIFI_STATE is granted, runMeasurement stores the config,
 * fetches the shared WifiManager and asks for a throttled scan. For a periodic config, a one-shot
 * timer later stores the output of getScanResults in MeasurementDatabase. The last scan time is
 * cached in a static field and saved through PreferenceManager, so the throttle still holds after
 * the process restarts. CurrentWifiField is the column set that getFieldString and getFieldValues
 * build the schema from.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.measurements.source.ScanSource;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;
import com.raltatia.datacollection.util.Permissions;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiScanMeasurement extends BaseMeasurement implements ScanSource {
    /**
     * Static, so every instance shares it. runMeasurement sets it and getScanResults reads it.
     */
    private static WifiManager wifiManager;
    /**
     * A value of 0 means the time has not yet been loaded from preferences.
     */
    private static long lastScanTime = 0;

    private DataSourceConfig config;

    public static void startThrottledScan(WifiManager wifiManager) {
        if (ContextCompat.checkSelfPermission(AppContext.context, "android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
            if (wifiManager != null) {
                long time = System.currentTimeMillis();
                // The window is 1000 * 60 * 20 = 1,200,000 ms. With a last scan at time T, a call
                // at T plus 19 minutes does nothing, while a call at T plus 21 minutes stamps the
                // time and scans.
                if (time - getLastScanTime() > 1000 * 60 * 20) {
                    // The time is saved before startScan runs, whatever that call returns.
                    setLastScanTime(time);
                    wifiManager.startScan();
                }
            }
        }
    }

    static long getLastScanTime() {
        // If the stored value is also 0, preferences are read again on every call until a scan is
        // stamped.
        if (lastScanTime == 0) {
            lastScanTime = PreferenceManager.getLastWifiScanResultsTime();
        }
        return lastScanTime;
    }

    static void setLastScanTime(long lastScanTime) {
        WifiScanMeasurement.lastScanTime = lastScanTime;
        PreferenceManager.setLastWifiScanResultsTime(lastScanTime);
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        // Without CHANGE_WIFI_STATE nothing is set up, and config and wifiManager keep their
        // previous values.
        if (ContextCompat.checkSelfPermission(AppContext.context, "android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
            this.config = config;

            // Replaces the static manager that every instance shares.
            wifiManager = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);

            startThrottledScan(wifiManager);

            // Periodic configurations read results getPeriod() ms later, which is 1000, and
            // store them in the database.
            if (config.isPeriodic()) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread. Cancelling the timer after this single
                        // run ends that thread.
                        MeasurementDatabase.getInstance().addWifiScans(getScanResults());
                        timer.cancel();
                    }
                }, this.getPeriod());
            }
        }

    }

    public List<DataRecord> getScanResults() {

        List<DataRecord> measures = new CopyOnWriteArrayList<>();

        List<ScanResult> results = null;

        // Results are read only when location can be used; otherwise an empty list is returned.
        // wifiManager must already have been set by runMeasurement.
        if (Permissions.canUseLocation()) {
            try {
                results = wifiManager.getScanResults();

            } catch (SecurityException e) {
                Logger.logError("WifiScanMeasurement", e, "getScanResults() SecurityException - this should not happen.");
            }
        }


        if (results != null) {
            for (ScanResult result : results) {
                // Each record gets the config from the last permitted run. That config is null if
                // runMeasurement never got past the permission check.
                measures.add(new WifiScanColumns(config, result));
            }
            // finish runs whenever the platform returned a list, even an empty one. It does not
            // run when location cannot be used or when the read throws.
            finish();
        }

        return measures;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.WIFI_SCAN;
    }

    @Override
    public int getPeriod() {
        // runMeasurement uses this as the timer delay in milliseconds, so periodic results are
        // read one second after the scan request.
        return 1000;
    }

    /**
     * The current-wifi columns of a composite row, which CurrentWifiData fills.
     */
    public enum CurrentWifiField implements ColumnDefinition {
        WIFI_BSSID(String.class),
        WIFI_SSID(String.class),
        WIFI_RSSI(Integer.class),
        WIFI_LINK_SPEED(Integer.class),
        WIFI_FREQUENCY(Integer.class),
        WIFI_NETWORK_ID(Integer.class);

        final Class type;

        CurrentWifiField(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            // Every current-wifi column reports the same version, 3000000.
            return 3000000;
        }
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(CurrentWifiField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, CurrentWifiField.values(), sessionMode);
    }

}
