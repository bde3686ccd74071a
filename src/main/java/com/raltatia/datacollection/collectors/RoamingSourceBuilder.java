/*
 * Builds a cell-info record for each SIM. measure starts from what the TelephonyManager itself
 * reports and refines it with getAllCellInfo only when location use is allowed. It works as a
 * SimCollector, run once per manager, and also as a builder whose build uses the default telephony
 * service; runMeasurement keeps the run's config before measuring.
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
 * Gives the CellInfoMeasurementResult of each SIM (cell identity, network and roaming state),
 * refined by the CellInfo list when location may be used. build() gives the default SIM's.
 */
public class RoamingSourceBuilder extends SimCollector {

    private static final String TAG = RoamingSourceBuilder.class.getSimpleName();
    private DataSourceConfig config;

    public void setConfig(DataSourceConfig config) {
        this.config = config;
    }

    public DataRecord build() {
        return measure((TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Override
    protected DataRecord measure(TelephonyManager manager) {
        CellInfoMeasurementResult result = new CellInfoMeasurementResult(manager);
        // getAllCellInfo needs location permission; without it, the record keeps only the
        // manager's own values.
        if (Permissions.canUseLocationServices()) {
            try {
                List<CellInfo> allCellInfo = manager.getAllCellInfo();
                // A null list leaves the record unrefined instead of failing.
                if (allCellInfo != null) {
                    result.updateFromCellInfo(allCellInfo);
                }
            } catch (SecurityException e) {
                Logger.logError(TAG, e, "getAllCellInfo() SecurityException");
            }
        }
        return result;
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        setConfig(config);
        super.runMeasurement(config);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CURRENT_CELL_LOC;
    }
}
