/*
 * Measures traffic over an interval: startSampling and stopSampling each take a snapshot of eight
 * TrafficStats counters. Nothing is kept per column. getValue parses the column's name to find the
 * counter key and whether it wants the end value or the difference between the snapshots. Both
 * sampling calls must have run, start before stop, before any column reads non-null.
 */
package com.raltatia.datacollection.collectors;

import android.net.TrafficStats;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TrafficStats counters read at startSampling and at stopSampling. DT_TOT_* columns hold the
 * counters at stopSampling, DT_DELTA_* the growth between the two reads. Cell counters are the
 * mobile ones; wifi counters are the totals less the mobile ones. TrafficStats has no drop
 * counters, so the *_DROPS_* columns stay null, as do all columns before stopSampling.
 */
public class DataUsageRecord implements ColumnRecord {
    /**
     * Volatile, so a snapshot taken on one thread is visible to a getValue call on another. Each
     * field holds a whole new map and is never changed in place.
     */
    private volatile Map<String, Long> start;
    private volatile Map<String, Long> end;

    public void startSampling() {
        start = sample();
    }

    public void stopSampling() {
        end = sample();
    }

    /**
     * Always puts the same eight keys, so start and end share keys. The wifi values are derived:
     * for example, a total TX of 1000 bytes with 300 mobile bytes gives TX_BYTES_WIFI 700.
     */
    private static Map<String, Long> sample() {
        Map<String, Long> counters = new HashMap<>();
        counters.put("TX_BYTES_CELL", TrafficStats.getMobileTxBytes());
        counters.put("RX_BYTES_CELL", TrafficStats.getMobileRxBytes());
        counters.put("TX_PACKETS_CELL", TrafficStats.getMobileTxPackets());
        counters.put("RX_PACKETS_CELL", TrafficStats.getMobileRxPackets());
        counters.put("TX_BYTES_WIFI", TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes());
        counters.put("RX_BYTES_WIFI", TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes());
        counters.put("TX_PACKETS_WIFI", TrafficStats.getTotalTxPackets() - TrafficStats.getMobileTxPackets());
        counters.put("RX_PACKETS_WIFI", TrafficStats.getTotalRxPackets() - TrafficStats.getMobileRxPackets());
        return counters;
    }

    /**
     * The column name tells the value: DT_TOT_TX_BYTES_WIFI is the end value of TX_BYTES_WIFI.
     */
    @Override
    public Object getValue(ColumnDefinition column) {
        // The limit of 3 keeps the counter key whole. DT_DELTA_RX_PACKETS_CELL splits into DT,
        // DELTA and RX_PACKETS_CELL.
        String[] parts = column.getName().split("_", 3);
        // Drops keys such as TX_DROPS_WIFI are never sampled, so this returns null for them. It
        // also returns null before both snapshots exist.
        if (start == null || end == null || !end.containsKey(parts[2])) {
            return null;
        }
        long total = end.get(parts[2]);
        // Any second part other than TOT is treated as a delta. For example, an end value of 1500
        // and a start of 1000 give TOT 1500 and DELTA 500. Because both maps share keys, start.get
        // never yields null here.
        return parts[1].equals("TOT") ? total : total - start.get(parts[2]);
    }

    /**
     * Each name must follow DT_<TOT|DELTA>_<key>, because getValue derives its lookup from the
     * name. A constant named any other way reads as null.
     */
    public enum DataUsageField implements ColumnDefinition {
        DT_DELTA_TX_BYTES_WIFI, DT_DELTA_RX_BYTES_WIFI, DT_DELTA_TX_BYTES_CELL, DT_DELTA_RX_BYTES_CELL,
        DT_TOT_TX_BYTES_WIFI, DT_TOT_RX_BYTES_WIFI, DT_TOT_TX_BYTES_CELL, DT_TOT_RX_BYTES_CELL,
        DT_DELTA_TX_PACKETS_WIFI, DT_DELTA_RX_PACKETS_WIFI, DT_DELTA_TX_PACKETS_CELL, DT_DELTA_RX_PACKETS_CELL,
        DT_TOT_TX_PACKETS_WIFI, DT_TOT_RX_PACKETS_WIFI, DT_TOT_TX_PACKETS_CELL, DT_TOT_RX_PACKETS_CELL,
        DT_DELTA_TX_DROPS_WIFI, DT_DELTA_RX_DROPS_WIFI, DT_DELTA_TX_DROPS_CELL, DT_DELTA_RX_DROPS_CELL,
        DT_TOT_TX_DROPS_WIFI, DT_TOT_RX_DROPS_WIFI, DT_TOT_TX_DROPS_CELL, DT_TOT_RX_DROPS_CELL;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            // Every column is Long, matching the long counters TrafficStats returns.
            return Long.class;
        }

        @Override
        public int getVersion() {
            return 3000000;
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return DataUsageField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(DataUsageField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, DataUsageField.values(), sessionMode);
    }
}
