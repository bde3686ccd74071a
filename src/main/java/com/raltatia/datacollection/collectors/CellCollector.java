/*
 * measure turns the TelephonyManager SimCollector hands it into a new CarrierMeasurement, so each
 * SIM gets its own record; results are typed CORE.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Gives the carrier of each SIM.
 */
public class CellCollector extends SimCollector {

    @Override
    protected DataRecord measure(TelephonyManager manager) {
        return new CarrierMeasurement(manager);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
