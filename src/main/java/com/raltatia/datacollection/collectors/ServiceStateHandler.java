/*
 * Bridges ServiceStateMonitor callbacks to per-SIM records. handleServiceState replaces the stored
 * snapshot for a TelephonyManager, and each run's measure only reads that snapshot, never querying
 * the phone. Declaring the monitor in getRequiredListeners is how DataSourceConfig finds the
 * monitor this collector depends on.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.telephony.ServiceStateMonitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the last service state that ServiceStateMonitor reported for each SIM; a SIM with no
 * report yet has no record. The monitor must be running, so it is this collector's required
 * listener.
 */
public class ServiceStateHandler extends SimCollector implements Listenable {

    /**
     * Static and concurrent: writes arrive through the static handleServiceState while any
     * instance reads. It is keyed by manager, so there is one entry per SIM, each overwritten by
     * the newest state.
     */
    private static final Map<TelephonyManager, ServiceStateMeasurement> latest = new ConcurrentHashMap<>();

    public static void handleServiceState(ServiceState serviceState, TelephonyManager manager) {
        latest.put(manager, new ServiceStateMeasurement(serviceState));
    }

    @Override
    protected DataRecord measure(TelephonyManager manager) {
        return latest.get(manager);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        return Collections.<Monitor>singleton(ServiceStateMonitor.getInstance());
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.SERVICE_STATE;
    }
}
