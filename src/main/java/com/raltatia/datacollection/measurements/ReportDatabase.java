/*
 * Singleton holder of the reports SQLite database, which has one reports table whose columns come
 * from VersionFields and RoutineMeasurement. getInstance builds the instance and its
 * ReportDbHelper, then opens a writable database, reopening it whenever the static reference is
 * null. insertReport adds one row per routine measurement, with version columns first. Upgrades
 * apply column statements in order and fall back to dropping and recreating the table; downgrades
 * always drop and recreate it.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.deviceinfo.VersionFields;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase implements ReportSink {

    private static ReportDbHelper dbHelper;
    private static volatile SQLiteDatabase database;
    private static volatile ReportDatabase instance;

    private ReportDatabase(){
        dbHelper = new ReportDbHelper(AppContext.context);
    }

    private static class ReportDbHelper extends SQLiteOpenHelper {
        ReportDbHelper(Context context){
            // The version number passed here decides whether onCreate, onUpgrade or onDowngrade
            // runs when the database is opened.
            super(context, "reports", null, 3026000);
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            for (String createStatement : getCreateStatements()) {
                DbUtils.executeSql(sqLiteDatabase, createStatement);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldv, int newv) {
            // A downgrade drops the table, discarding all stored reports, then recreates it.
            DbUtils.executeSql(db, "drop table reports");
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
            List<String> updateStatements =
                    RoutineMeasurement.getUpgradeSql(newv, oldv, "reports",
                            DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
            updateStatements.addAll(VersionFields.getStringValues(newv, oldv, "reports", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
            try {
                for (String statement : updateStatements) {
                    db.execSQL(statement);
                }
            } catch (Exception e) {
                // A failing statement leaves the earlier ones applied, so the table is dropped and
                // recreated empty rather than left half upgraded.
                recreateTable(db);
            }
        }

        private void recreateTable(SQLiteDatabase db) {
            DbUtils.executeSql(db, "drop table reports");
            onCreate(db);
        }
    }


    private static List<String> getCreateStatements(){
        ArrayList<String> statements = new ArrayList<String>();
        statements.add("create table reports (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + VersionFields.getStringValue(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + ","
                + RoutineMeasurement.getColumns(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " )");
        return statements;
    }

    public static ReportDatabase getInstance(){
        // Double-checked: the unlocked test skips the lock once both are set. Inside the lock each
        // is checked again, so two threads neither create two instances nor open the database
        // twice.
        if (instance==null||database==null){
            synchronized (ReportDatabase.class) {
                if (instance==null){
                    instance = new ReportDatabase();
                }
                if (database==null){
                    // dbHelper was set by the constructor, which has run by this point.
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase(){
        return this.database;
    }

    public ReportDatabase insertReport(RoutineMeasurement report) {
        // Version values are put first, and the report's values are added to the same
        // ContentValues.
        ContentValues cv = report.toContentValues(VersionFields.putVersionValues(new ContentValues()));
        database.insert("reports", null, cv);
        return this;
    }
}
