/*
 * Singleton holder of the session SQLite database, whose one table keeps a row per session.
 * startSession inserts a row from the start composite. endSession and interruptSession then find
 * the newest row with the same routine name and update it with end values and a SessionEvent, or
 * with the interrupted flag. The table's columns combine VersionFields, the composite columns in
 * ADD_SESSION_SUFFIXES mode, and SessionEvent. A failed upgrade or a failed end update drops and
 * recreates the table.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.SessionEvent;
import com.raltatia.datacollection.deviceinfo.VersionFields;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.List;

public class SessionDatabase implements ReportSink {

    private static final String logTag = CompositeSessionMeasurement.class.getSimpleName();

    private static volatile SessionDatabase instance;
    private static SessionDbHelper dbHelper;
    private static volatile SQLiteDatabase database;


    private SessionDatabase(){
        // The helper is static and is only created once.
        if (dbHelper==null){
            dbHelper = new SessionDbHelper(AppContext.context);
        }
    }

    /**
     * Same double-checked pattern as ReportDatabase: one instance, plus a writable database that
     * is opened again whenever the static reference is null.
     */
    public static SessionDatabase getInstance(){
        if (instance==null||database==null){
            synchronized (SessionDatabase.class) {
                if (instance==null){
                    instance = new SessionDatabase();
                }
                if (database==null){
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    private static String getCreateTableSql() {
        return "create table composite_measurement_sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + VersionFields.getStringValue(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + ","
                + CompositeMeasurementSchema.buildColumnsString(DbUtils.SessionSuffixMode.ADD_SESSION_SUFFIXES) + ","
                + SessionEvent.getFieldString(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " )";
    }

    private static String getDropTableSql() {
        return "DROP TABLE IF EXISTS composite_measurement_sessions";
    }
    
    private static void recreateTables(SQLiteDatabase db) {
        DbUtils.executeSql(db, getDropTableSql());
        DbUtils.vacuum(db, "composite_measurement_sessions");
        DbUtils.executeSql(db, getCreateTableSql());
    }

    @Override
    public SQLiteDatabase getDatabase(){
        return database;
    }

    private long getLastIdForRoutine(String routineName) {
        // Returns -1 if the query throws, so callers skip the update. Example: rows 5 and 7 named
        // "calls" and row 6 named "sms" give 7 for "calls".
        long id = -1;
        try {
            id = DatabaseUtils.longForQuery(database,
                    "select max(_id) from composite_measurement_sessions where "
                            + Columns.Column.NAME + "=?", new String[] {routineName});
        }
        catch (Exception e) {
            Logger.logError(logTag, e, "getLastIdForRoutine");
        }
        return id;
    }

    public SessionDatabase endSession(RoutineMeasurement routine, SessionEvent sessionEvent) {
        if(routine!=null) {
            long id = getLastIdForRoutine(routine.getName());
            // No row is written when no start row was found, because end values only update an
            // existing row.
            if (id>=0) {
                ContentValues cv = new ContentValues();
                // The composite's end values and then the session event columns go into one
                // ContentValues for a single update.
                cv = routine.toContentValues(cv, ResultType.SessionBoundary.END);
                cv = sessionEvent.toContentValues(cv);
                try {
                    database.update("composite_measurement_sessions",cv, "_id = " + id,null);
                } catch (SQLiteException e) {
                    // A failed update drops and recreates the table, losing every stored session
                    // row.
                    recreateTables(database);
                }
            }
        }
        return this;
    }

    public SessionDatabase startSession(RoutineMeasurement routine) {
        if(routine!=null) {
            ContentValues cv = new ContentValues();
            // Version columns are written only on the start row; the end update leaves them as
            // they are.
            cv = VersionFields.putVersionValues(cv);
            cv = routine.toContentValues(cv, ResultType.SessionBoundary.START);
            database.insert("composite_measurement_sessions", null, cv);
        }
        return this;
    }

    public SessionDatabase interruptSession(DataSourceConfig config) {
        long id = getLastIdForRoutine(config.getName());
        if (id>=0) {
            ContentValues cv = new ContentValues();
            // Only the interrupted flag is set; the row's other columns are kept.
            cv.put(Columns.Column.SESSION_INTERRUPTED.name(), 1);
            database.update("composite_measurement_sessions", cv, "_id = " + id, null);
        }
        return this;
    }


    private static class SessionDbHelper extends SQLiteOpenHelper{

        SessionDbHelper(Context context){
            // Same version number as the reports database.
            super(context, "composite_measurement_sessions", null, 3026000);
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            DbUtils.executeSql(sqLiteDatabase, getCreateTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldv, int newv) {
            // Downgrade reuses onUpgrade with newv lower than oldv. The statement builders decide
            // what to run, and a failure still ends in recreating the table.
            onUpgrade(db, oldv, newv);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
            List<String> updateStatements =
                    CompositeMeasurementSchema.buildSqlStatements(newv, oldv, "composite_measurement_sessions",
                            DbUtils.SessionSuffixMode.ADD_SESSION_SUFFIXES);
            updateStatements.addAll(VersionFields.getStringValues(newv, oldv, "composite_measurement_sessions", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
            updateStatements.addAll(SessionEvent.getFieldValues(newv, oldv, "composite_measurement_sessions", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

            // Statements run in order. A failure leaves the earlier ones applied, then the table
            // is dropped, vacuumed and recreated empty.
            try {
                for (String statement : updateStatements) {
                    db.execSQL(statement);
                }
            } catch (SQLException e) {
                Logger.logError(logTag, e, "Graceful update failed, deleting and recreating");
                recreateTables(db);
            }
        }
     }
}
