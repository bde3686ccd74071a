/*
 * Bridges SignalStrengthMonitor reports to per-SIM records. handleSignalStrength turns each
 * SignalStrength into a PhoneStateMeasurement and replaces the one stored for that
 * TelephonyManager, while measure only reads it. getRequiredListeners names the monitor, which
 * DataSourceConfig then exposes for the run.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.telephony.SignalStrengthMonitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the last signal strengths that SignalStrengthMonitor reported for each SIM; a SIM with no
 * report yet has no record. The monitor must be running, so it is this collector's required
 * listener.
 */
public class SignalStrengthHandler extends SimCollector implements Listenable {

    /**
     * Static and concurrent: writes come through the static handleSignalStrength while any
     * instance reads. There is one entry per manager, overwritten by the newest report.
     */
    private static final Map<TelephonyManager, PhoneStateMeasurement> latest = new ConcurrentHashMap<>();

    public static void handleSignalStrength(SignalStrength signalStrength, TelephonyManager manager) {
        latest.put(manager, new PhoneStateMeasurement(signalStrength));
    }

    @Override
    protected DataRecord measure(TelephonyManager manager) {
        return latest.get(manager);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        return Collections.<Monitor>singleton(SignalStrengthMonitor.getInstance());
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.SIGNAL_STRENGTH;
    }
}
