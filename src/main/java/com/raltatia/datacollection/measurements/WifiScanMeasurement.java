/*
 * Runs a composite measurement alongside a Wi-Fi scan collector and exposes the wifi_scan table in
 * MeasurementDatabase for upload. runMeasurement starts both on the caller's config. Completion of
 * the composite manager calls finish, and getResult returns only the composite result. getCursor
 * pairs composite rows with scan rows by time, and setIdRange deletes uploaded scan rows.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;

import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.measurements.interfaces.CursorSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.util.DatabaseProvider;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.Set;

public class WifiScanMeasurement
        extends BaseMeasurement
        implements ReportSource, Listenable, CursorSource, Collectable {

    /**
     * Takes the newest 3000 composite_measurements rows as aaa and inner joins wifi_scan as bbb on
     * equal TIME, so scan rows with no matching time in that window are left out.
     */
    private final String selectQuery = "select * from (select * from composite_measurements " +
            "order by _id desc limit 3000) aaa inner join " +
            getName() +
            " bbb  on aaa.TIME = bbb.TIME ";
    private CompositeMeasurementManager task;
    private com.raltatia.datacollection.collectors.WifiScanMeasurement wifiTask;

    @Override
    public Set<Monitor> getRequiredListeners() {
        return new CompositeMeasurementManager().getRequiredListeners();
    }

    @Override
    public DataRecord getResult() {
        return task.getResult();
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        // Unlike the report and speed measurements, the config is passed on as given, with no
        // non-exclusive copy.
        config.setStartTime(System.currentTimeMillis());

        task = new CompositeMeasurementManager();
        task.runMeasurement(config);

        // Only the composite manager's completion finishes this measurement; the Wi-Fi scan is not
        // waited for.
        task.addListener(new CompletionListener() {
            @Override
            public void onComplete() {
                finish();
            }
        });

        wifiTask = new com.raltatia.datacollection.collectors.WifiScanMeasurement();
        Logger.log("CoreWifiScanMeasurement", "instruction.getTime() ", config.getInstructionTime());
        wifiTask.runMeasurement(config);
    }

    @Override
    public int getPeriod() {
        // Requires runMeasurement first, since task and wifiTask are only assigned there.
        return Math.max(task.getPeriod(), wifiTask.getPeriod());
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE_X_WIFISCAN;
    }

    @Override
    public DatabaseProvider getTarget() {
        return MeasurementDatabase.getInstance();
    }

    @Override
    public String getName() {
        return "wifi_scan";
    }

    @Override
    public Cursor getCursor() {
        return MeasurementDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
    }

    @Override
    public void setIdRange(int minId, int maxId) {
        // Only the uploaded rows, minId <= _id <= maxId, are deleted. VACUUM after the delete
        // gives the freed pages back to the file system.
        MeasurementDatabase.getInstance().getDatabase().delete(getName(), "_id>=? AND _id<=?",
                new String[]{String.valueOf(minId), String.valueOf(maxId)});
        DbUtils.vacuumTable(MeasurementDatabase.getInstance(), getName());
    }
}
