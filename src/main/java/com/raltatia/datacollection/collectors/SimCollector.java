/*
 * Base for collectors that produce one record per SIM. On each run, startWithManagers rebuilds the
 * per-manager map by calling measure for every TelephonyManager, and getResult calls finish before
 * returning the first manager's record. runMeasurement simply runs this over SimManager's
 * managers.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.SimAwareCollectable;
import com.raltatia.datacollection.util.SimManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collector that reads one record per TelephonyManager: those given to startWithManagers, or
 * for runMeasurement those of SimManager. The first manager's record is the result.
 */
public abstract class SimCollector extends BaseMeasurement implements SimAwareCollectable {

    private DataRecord result;
    /**
     * Cleared and refilled on each run and returned directly by getMeasurementsByManager. Callers
     * therefore hold the live map, and a later run changes what they see.
     */
    private final Map<TelephonyManager, DataRecord> measurementsByManager = new HashMap<>();

    /**
     * The record of one manager, or null when it has none yet.
     */
    protected abstract DataRecord measure(TelephonyManager manager);

    @Override
    public void runMeasurement(DataSourceConfig config) {
        startWithManagers(config, SimManager.getManagers());
    }

    @Override
    public void startWithManagers(DataSourceConfig config, List<TelephonyManager> managers) {
        measurementsByManager.clear();
        for (TelephonyManager manager : managers) {
            measurementsByManager.put(manager, measure(manager));
        }
        // With no managers the result is null. Otherwise, e.g. for managers [sim1, sim2], it is
        // sim1's record, which may itself be null.
        result = managers.isEmpty() ? null : measurementsByManager.get(managers.get(0));
    }

    @Override
    public DataRecord getResult() {
        finish();
        return result;
    }

    @Override
    public Map<TelephonyManager, DataRecord> getMeasurementsByManager() {
        return measurementsByManager;
    }

    @Override
    public int getPeriod() {
        return 0;
    }
}
