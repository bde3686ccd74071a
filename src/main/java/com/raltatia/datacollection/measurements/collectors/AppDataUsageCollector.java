/*
 * A RecordCollector that reads this app's cumulative traffic counters and returns them as a
 * SimpleMeasurement with two columns and no routine event.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.net.TrafficStats;
import android.os.Process;

import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Reads the bytes this app has received and sent since boot.
 */
public class AppDataUsageCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // TrafficStats counts by UID, so the process's own UID selects this app's traffic.
        int uid = Process.myUid();
        // Both values are running totals, and TrafficStats gives UNSUPPORTED (-1) where per-UID
        // counts are not kept; either is stored as read.
        return new SimpleMeasurement(RoutineEvent.EventType.EMPTY)
                .put("APP_RX_BYTES", TrafficStats.getUidRxBytes(uid))
                .put("APP_TX_BYTES", TrafficStats.getUidTxBytes(uid));
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.APP_DATA_USAGE;
    }
}
