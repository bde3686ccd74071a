/*
 * Builds a speed-table row from records keyed by runtime class: the composite-manager routine, the
 * speed test result and the public IP result. The one-argument toContentValues writes "name" as
 * "test" and then every record's columns into one ContentValues. The static getUpgradeSql and
 * getColumns describe the same columns for the speed table's schema.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.collectors.PublicIpStore;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.speedtest.TestResult;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.HashMap;
import java.util.List;

public class SpeedRoutine
  implements DataRecord, ContentSource {
  private static final String TAG = SpeedRoutine.class.getSimpleName();

  private final HashMap<Class, DataRecord> measurements;
  private String name = "";

  private SpeedRoutine(RoutineBuilder builder) {
    // RoutineBuilder has no name setter, so name is null unless package code sets the builder
    // field directly.
    this.name = builder.name;
    this.measurements = builder.measurements;
  }

  public static RoutineBuilder builder() {
    return new RoutineBuilder();
  }

  @Override
  public ContentValues toContentValues(ContentValues values) {
    Logger.log(TAG, "Setting routine name in DB");
    // Written before the records, so a held RoutineMeasurement, which also writes "name", replaces
    // "test" with its own name.
    values.put("name", "test");

    for (DataRecord measurement : measurements.values()) {
      measurement.toContentValues(values);
    }

    return values;
  }

  @Override
  public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
    // Unlike the one-argument form, this writes the stored name, and every held record must
    // implement ContentSource for the cast below.
    values.put("name", name);

    for (DataRecord measurement : measurements.values()) {
      ((ContentSource) measurement).toContentValues(values, boundary);
    }

    return values;
  }

  @Override
  public RoutineEvent.EventType getEventType() {
    return RoutineEvent.EventType.EMPTY;
  }

  // static methods to consolidate all the columns of the child classes
  public static List<String> getUpgradeSql(int newVersion, int oldVersion, String tableName,
                                           DbUtils.SessionSuffixMode suffixMode) {
    // Statements are ordered as composite columns, then speed test result columns, then public IP
    // columns, and the first list must accept addAll.
    List<String> allStatements =
      CompositeMeasurementSchema.buildSqlStatements(newVersion, oldVersion, tableName,
        suffixMode);

    allStatements.addAll(
      TestResult.getUpgradeSql(newVersion, oldVersion, tableName, suffixMode));

    allStatements.addAll(
      PublicIpStore.getIpNames(newVersion, oldVersion, tableName, suffixMode));

    return allStatements;
  }

  public static String getColumns(DbUtils.SessionSuffixMode suffixMode) {
    return CompositeMeasurementSchema.buildColumnsString(suffixMode) + ","
      + TestResult.getResultName(suffixMode) + "," +
      PublicIpStore.getIpName(suffixMode);
  }

  static class RoutineBuilder {
    final HashMap<Class, DataRecord> measurements = new HashMap<>();
    String name;

    RoutineBuilder addMeasurement(DataRecord measurement) {
      if (measurement != null) {
        this.measurements.put(measurement.getClass(), measurement);
      }

      return this;
    }

    SpeedRoutine build() {
      return new SpeedRoutine(this);
    }
  }
}
