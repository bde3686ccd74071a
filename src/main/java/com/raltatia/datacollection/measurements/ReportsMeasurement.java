/*
 * Runs a report measurement on top of a composite measurement, stores the outcome in the reports
 * table and makes that table available for upload. runMeasurement starts a
 * CompositeMeasurementManager on a non-exclusive copy of the config. When the manager completes
 * and the config is still active, its result and the optional ReportData become one
 * RoutineMeasurement row in ReportDatabase, uploaded at once if SendingConfig allows this type.
 * getCursor and setIdRange let the uploader read the newest rows and delete the ones it sent.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;

import com.raltatia.datacollection.collectors.ReportData;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.scheduling.DbUploader;
import com.raltatia.datacollection.scheduling.SendingConfig;
import com.raltatia.datacollection.util.DatabaseProvider;
import com.raltatia.datacollection.util.DbUtils;

import java.util.Set;

public class ReportsMeasurement
        extends BaseMeasurement
        implements ReportSource, Listenable, Collectable {

  private static final String TAG = ReportsMeasurement.class.getSimpleName();

  /**
   * Newest rows first, capped at 3000, so rows older than the newest 3000 are not returned in one
   * read.
   */
  String selectQuery = "select * from reports order by _id desc limit 3000";
  private CompositeMeasurementManager task;
  private ReportData provider;

  public ReportsMeasurement() { }

  public ReportsMeasurement(ReportData provider) { this.provider = provider; }

  @Override
  public Set<Monitor> getRequiredListeners() {
    // A fresh manager is built only to ask which monitors it needs, so this works before
    // runMeasurement has run.
    return new CompositeMeasurementManager().getRequiredListeners();
  }

  @Override
  public DataRecord getResult() {
    // runMeasurement must have run first: task is only assigned there, so this throws before then.
    return task.getResult();
  }

  @Override
  public void runMeasurement(final DataSourceConfig config) {
    // Only the copy is made non-exclusive for the composite run; the caller's config keeps its own
    // setting and receives the start time.
    DataSourceConfig nonExclusiveConfig = new DataSourceConfig(config);
    nonExclusiveConfig.setExclusive(false);

    task = new CompositeMeasurementManager();
    task.runMeasurement(nonExclusiveConfig);

    config.setStartTime(System.currentTimeMillis());
    task.addListener(new CompletionListener() {
      @Override
      public void onComplete() {
        if (config.isActive()) {
          // The builder calls getClass on every record it is given, so a run without a user's
          // report (the type's own instance) stores the composite alone.
          RoutineMeasurement.RoutineMeasurementBuilder builder = RoutineMeasurement.builder();
          if (provider != null) {
            builder.addMeasurement(provider);
          }
          RoutineMeasurement reportsRoutine = builder
              .addMeasurement(task.getResult())
              .build();

          ReportDatabase.getInstance().insertReport(reportsRoutine);

          if (SendingConfig.getInstance().isSpeedOrReport(getType())) {
            new DbUploader.UploadTask(getType(), ReportsMeasurement.this,
                (ReportSink) getTarget(), DbUploader.Schedule.IMMEDIATE).execute();
          }
        }
        // finish runs whether or not the config is active, so an inactive run ends without storing
        // a row.
        finish();
      }
    });
  }

  @Override
  public int getPeriod() {
    return task.getPeriod();
  }

  @Override
  public ResultType.MeasurementType getType() {
    return ResultType.MeasurementType.CORE_X_REPORT;
  }

  @Override
  public DatabaseProvider getTarget() {
    return ReportDatabase.getInstance();
  }

  @Override
  public String getName() {
    return "reports";
  }

  @Override
  public Cursor getCursor() {
    return ReportDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
  }

  @Override
  public void setIdRange(int minId, int maxId) {
    // Both bounds are inclusive: minId 5 and maxId 9 give "delete from reports where _id>=5 AND
    // _id<=9".
    DbUtils.executeSql(ReportDatabase.getInstance().getDatabase(),
        "delete from " + getName() + " where _id>=" + minId + " AND _id<=" + maxId);
  }
}
