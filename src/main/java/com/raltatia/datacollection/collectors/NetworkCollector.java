/*
 * Records the network operator for the TelephonyManager it is handed, building one
 * NetworkOperatorMeasurement per call.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Gives the network operator each SIM is registered on.
 */
public class NetworkCollector extends SimCollector {

    /**
     * Called with the TelephonyManager of one SIM.
     */
    @Override
    protected DataRecord measure(TelephonyManager manager) {
        return new NetworkOperatorMeasurement(manager);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
