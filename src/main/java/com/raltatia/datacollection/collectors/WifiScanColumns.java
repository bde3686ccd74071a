/*
 * Turns one ScanResult into a row of column values keyed by WifiScanColumn, tagged with the run's
 * instruction time so that scan rows can be matched to the run that made them. getColumns and
 * getValue let the storage code write the row generically. The static helpers pass the same column
 * list to DbUtils to declare the table's columns and produce its upgrade statements.
 */
package com.raltatia.datacollection.collectors;

import android.net.wifi.ScanResult;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One access point of a wifi scan, as a row of the wifi_scan table. TIME is the instruction time
 * of the run, the same value as the TIME of the composite row of that run.
 */
public class WifiScanColumns implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    /**
     * The ScanResult values are public fields read directly. The annotation silences warnings for
     * those fields that newer APIs mark as deprecated.
     */
    @SuppressWarnings("deprecation")
    public WifiScanColumns(DataSourceConfig config, ScanResult result) {
        values.put(WifiScanColumn.TIME, config.getInstructionTime());
        values.put(WifiScanColumn.BSSID, result.BSSID);
        values.put(WifiScanColumn.SSID, result.SSID);
        values.put(WifiScanColumn.CAPABILITIES, result.capabilities);
        // frequency is the channel's frequency in MHz and level is the signal in dBm; both are
        // stored as Integer.
        values.put(WifiScanColumn.FREQUENCY, result.frequency);
        values.put(WifiScanColumn.LEVEL, result.level);
        // timestamp is when the access point was last seen, in microseconds since boot, and is
        // unrelated to TIME.
        values.put(WifiScanColumn.SCAN_TIMESTAMP, result.timestamp);
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return WifiScanColumn.values();
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(WifiScanColumn.values(), sessionMode);
    }

    public static List<String> createTableStatements(int newVersion, int oldVersion, String table,
                                                     DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, WifiScanColumn.values(), sessionMode);
    }

    public enum WifiScanColumn implements ColumnDefinition {
        TIME(Long.class),
        BSSID(String.class),
        SSID(String.class),
        CAPABILITIES(String.class),
        FREQUENCY(Integer.class),
        LEVEL(Integer.class),
        SCAN_TIMESTAMP(Long.class);

        /**
         * The Java type of the column's values, e.g. Long for both time columns.
         */
        final Class type;

        WifiScanColumn(Class type) {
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
            return 3000000;
        }
    }
}
