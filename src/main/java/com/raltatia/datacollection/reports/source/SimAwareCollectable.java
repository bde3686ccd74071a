/*
 * Started with one TelephonyManager per SIM, it returns the record it took for each of them, keyed
 * by that manager.
 */
package com.raltatia.datacollection.reports.source;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.DataSourceConfig;

import java.util.List;
import java.util.Map;

/**
 * A collector that keeps one record per SIM.
 */
public interface SimAwareCollectable extends Collectable {
    void startWithManagers(DataSourceConfig config, List<TelephonyManager> managers);

    Map<TelephonyManager, DataRecord> getMeasurementsByManager();
}
