/*
 * Owns the single SQLite database that holds the "speed" table and writes SpeedRoutine rows into
 * it. getInstance creates the object and its SpeedDbHelper once, then opens the writable database
 * through the helper, opening it again whenever the static handle is null. The helper builds the
 * table from the version fields and SpeedRoutine's columns and runs upgrade statements on upgrade.
 * It drops and recreates the table on a downgrade or when an upgrade statement fails.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.deviceinfo.VersionFields;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SpeedDatabase
  implements ReportSink {
  private static final String TAG = SpeedDatabase.class.getSimpleName();
  private static SpeedDbHelper helper;
  private static SQLiteDatabase database;
  private static SpeedDatabase instance = null;

  private SpeedDatabase() {
    helper = new SpeedDbHelper(AppContext.context);
  }

  public static SpeedDatabase getInstance() {
    // The unlocked check skips the lock once both fields exist, and each field is checked again
    // inside the lock so that two threads do not both create it.
    if (instance == null || database == null) {
      synchronized (SpeedDatabase.class) {
        if (instance == null) instance = new SpeedDatabase();
        // helper is static and set by the constructor, so it is non-null whenever instance exists.
        if (database == null) database = helper.getWritableDatabase();
      }
    }
    return instance;
  }

  private static List<String> getCreateStatements() {
    List<String> sql = new ArrayList<>();

    String speedColumns =
      SpeedRoutine.getColumns(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
    String createTable =
      "create table " +
        "speed (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        VersionFields.getStringValue(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) +
        "," +
        speedColumns +
        " )";

    sql.add(createTable);

    return sql;
  }

  @Override
  public SQLiteDatabase getDatabase() {
    return database;
  }

  public SpeedDatabase insertMeasurement(SpeedRoutine measurement) {
    // Version values go in first, and the routine adds its own columns to the same ContentValues.
    ContentValues values = VersionFields.putVersionValues(new ContentValues());
    Logger.log(TAG, "Measurement class " + measurement.getClass().getSimpleName());
    ContentValues measurementValues = measurement.toContentValues(values);
    database.insert("speed", null, measurementValues);
    return this;
  }

  private static class SpeedDbHelper
    extends SQLiteOpenHelper {

    SpeedDbHelper(Context context) {
      // Database file "speed" at schema version 3026000; SQLiteOpenHelper compares this with the
      // stored version to choose onCreate, onUpgrade or onDowngrade.
      super(context, "speed", null, 3026000);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      for (String statement : getCreateStatements()) {
        DbUtils.executeSql(db, statement);
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Going down in version deletes all stored speed rows before the table is recreated.
      DbUtils.executeSql(db, "drop table speed");
      onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      try {
        List<String> statements = SpeedRoutine.getUpgradeSql(newVersion,
          oldVersion, "speed", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);

        statements.addAll(
          VersionFields.getStringValues(newVersion, oldVersion, "speed",
            DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

        for (String statement : statements) {
          // execSQL throws SQLException on a failing statement, which ends the loop and reaches
          // the catch, where the table is rebuilt empty.
          db.execSQL(statement);
        }
      } catch (SQLException e) {
        Logger.log(TAG, e, "SQL exception caught.");
        DbUtils.executeSql(db, "drop table speed");
        onCreate(db);
      }
    }
  }
}
