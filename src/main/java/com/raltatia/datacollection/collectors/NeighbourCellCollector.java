/*
 * Counts the cells TelephonyManager lists and wraps them in a CellTowerMeasurement. If location
 * permission is missing, or the list call throws a SecurityException, a null list is passed on, so
 * every count is recorded as null rather than zero.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.Permissions;

import java.util.List;

/**
 * Counts the cells TelephonyManager lists, with location permission; otherwise the counts are null.
 */
public class NeighbourCellCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        TelephonyManager telephonyManager =
                (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> allCellInfo = null;
        // Without location permission getAllCellInfo is never called.
        if (Permissions.canUseLocationServices()) {
            // Permission can still be refused at call time. The exception is logged, the list
            // stays null, and measurement carries on.
            try {
                allCellInfo = telephonyManager.getAllCellInfo();
            } catch (SecurityException e) {
                Logger.logError("NeighbourCellCollector", e, "getAllCellInfo() SecurityException");
            }
        }
        // CellTowerMeasurement also accepts a null list returned by getAllCellInfo itself.
        return new CellTowerMeasurement(allCellInfo);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
