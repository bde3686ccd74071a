/*
 * Collects one list of cell-tower scan records per run and hands it to listeners and, when storage
 * is enabled, to the measurement database. runMeasurement picks the PLMN string and replaces the
 * shared result list. It then fills the list through scanCells, using neighbouring-cell info below
 * Android M and getAllCellInfo from M on, and finally notifies listeners. The manager, results and
 * listeners are static, so every instance and caller sees the list from the most recent run.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.ResultListener;
import com.raltatia.datacollection.measurements.source.ScanSource;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.Permissions;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Obtains scan results of detected cell towers.
 */
public class CellScanTask extends BaseMeasurement implements ScanSource {
    private static final String logTag = CellScanTask.class.getSimpleName();

    /**
     * Static and reassigned on every run. scanCells relies on runMeasurement having set it first.
     */
    private static TelephonyManager telephonyManager;
    /**
     * Replaced by a fresh list at the start of each run. Listeners receive this same list object.
     */
    private static List<DataRecord> cellScanResults;

    /**
     * A copy-on-write set, so listeners added or removed during notification do not disturb the
     * loop, and a duplicate listener is held once.
     */
    static Set<ResultListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void runMeasurement(DataSourceConfig config) {
        Logger.logInfo(logTag, "runMeasurement()");

        telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();

        // A network operator of at least four characters replaces the SIM operator as the PLMN
        // given to each record. For example, "310260" is used as is, while an empty string falls
        // back to the SIM operator.
        if (networkOperator.length() >= 4) {
            simOperator = networkOperator;
        }

        cellScanResults = new CopyOnWriteArrayList<DataRecord>();

        // Without location permission no scan runs, but listeners are still notified with the
        // empty list.
        if (Permissions.canUseLocationServices()) {
            try {
                scanCells(config, simOperator);
            } catch (SecurityException e) {
                Logger.logError(logTag, e, "scanCells() SecurityException - " +
                        "this should not happen.");
            }
        }

        notifyListeners();

        if(config.isStoreEnabled()) {
            // getScanResults calls finish() before returning the list, so storing also finishes
            // the measurement.
            MeasurementDatabase.getInstance().addCellScans(getScanResults());
        }
    }

    @SuppressWarnings("deprecation")
    private void scanCells(DataSourceConfig config, String plmn) {
        // A null list from either API adds nothing and leaves the results empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager
                    .getNeighboringCellInfo();
            if (neighboringCellInfoList != null) {
                for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfoList) {
                    cellScanResults.add(new CellScanColumns(config,
                            neighboringCellInfo, plmn));
                }
            }
        } else {
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                for (CellInfo cellInfo : allCellInfo) {
                    cellScanResults.add(new CellScanColumns(config, cellInfo, plmn));
                }
            }
        }
    }

    public List<DataRecord> getScanResults() {
        // Calls finish() on every call before handing out the shared list.
        finish();
        return cellScanResults;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CELL_SCAN;
    }

    @Override
    public int getPeriod() {
        return 0;
    }

    private void notifyListeners() {
        for (ResultListener listener : listeners) {
            listener.onResults(cellScanResults);
        }
    }
}
