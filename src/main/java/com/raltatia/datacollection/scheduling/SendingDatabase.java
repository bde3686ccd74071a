/*
 * Keeps a SQLite log of upload attempts, one row per saved UploadRecord, in the table "sending" of
 * the database "sending". The schema comes from the SendingColumn enum through DbUtils, and both
 * upgrades and downgrades run the same generated migration statements. Queries return the latest
 * TIME for a schedule, either across all rows or only rows with a 2xx response, and SendingConfig
 * uses these for timing. The class is a singleton whose static database handle is opened lazily in
 * getInstance. insertRecord trims the table before each insert.
 */
package com.raltatia.datacollection.scheduling;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DatabaseProvider;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SendingDatabase implements DatabaseProvider {

    @Override
    public SQLiteDatabase getDatabase() {
        // Returns the static handle, which stays null until getInstance has opened it.
        return database;
    }

    /**
     * The version is returned by getVersion for DbUtils' create and alter builders, alongside the old
     * and new database versions.
     */
    private enum SendingColumn implements ColumnDefinition {
        TABLE_NAME(String.class, 4000),
        TIME(Long.class, 4000),
        DURATION(Long.class, 4000),
        ROWS(Long.class, 4000),
        UNCOMPRESSED_BYTES(Long.class, 4000),
        BYTES(Long.class, 4000),
        MAX_ID(Long.class, 4000),
        MIN_ID(Long.class, 4000),
        MAX_TIME(Long.class, 4000),
        MIN_TIME(Long.class, 4000),
        ROWS_ARRAY(String.class, 4018),
        RESPONSE_CODES(String.class, 4017),
        /**
         * ContentValues stores the boolean as an integer, 1 or 0, which is why the queries test
         * PARTIAL_SUCCESS=1.
         */
        PARTIAL_SUCCESS(Boolean.class, 4019),
        SCHEDULE(String.class, 4020),
        ;

        final Class type;
        final int version;

        SendingColumn(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }

        /**
         * Builds every column definition with names kept exactly as the enum constants.
         */
        private static String createColumns() {
            return DbUtils.buildColumnDefinitions(
                    // All schema fields
                    values(),
                    // No session suffixes on the column names
                    DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES
            );
        }

        /**
         * Takes the new version before the old one, and onUpgrade passes them in that order.
         */
        public static List<String> getMigrationSql(int newVersion, int oldVersion,
                                                   String tableName) {
            return DbUtils.buildAlterStatements(
                    newVersion,
                    oldVersion,
                    tableName,
                    // All schema fields
                    values(),
                    // No session suffixes on the column names
                    DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES
            );
        }
    }


    private static final String TAG = SendingDatabase.class.getSimpleName();
    private static volatile SendingDatabase instance;
    /**
     * Shared by every instance method; getInstance reopens it if it is null even when the instance
     * already exists.
     */
    private static volatile SQLiteDatabase database;
    /**
     * Set in the constructor, so getInstance must create the instance before it calls
     * getWritableDatabase.
     */
    private static SendingDbHelper dbHelper;

    private static class SendingDbHelper extends SQLiteOpenHelper {

        SendingDbHelper(Context context) {
            // Database file name "sending" at schema version 6104.
            super(context, "sending", null, 6104);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbUtils.executeSql(db, createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's default onDowngrade throws, so routing to onUpgrade lets an older
            // version number open with the same migration statements.
            this.onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log(TAG, "onUpgrade");
            List<String> commands = SendingColumn.getMigrationSql(newVersion, oldVersion, "sending");
            for (String command : commands) {
                DbUtils.executeSql(db, command);
            }
        }

    }

    private SendingDatabase() {
        dbHelper = new SendingDbHelper(AppContext.context);
    }

    public static SendingDatabase getInstance() {

        if (instance == null || database == null) {
            synchronized (SendingDatabase.class) {
                if (instance == null) {
                    instance = new SendingDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Adds an autoincrement _id to the enum's columns, and the table name matches the literal used
     * by every query.
     */
    private static String createTableSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table sending (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(SendingColumn.createColumns());
        sb.append(" )");

        return sb.toString();
    }

    /**
     * max() over no matching rows yields NULL, which longForQuery reads as 0. SendingConfig
     * treats 0 as no send recorded.
     */
    public long getLastPartialSuccessTime(DbUploader.Schedule schedule){
        return DatabaseUtils.longForQuery(database, "select max(" + SendingColumn.TIME + ") from sending where " +
        SendingColumn.PARTIAL_SUCCESS+"=1 and "+ SendingColumn.SCHEDULE +"='" + schedule.name() + "'", null);
    }

    /**
     * Counts any attempt, successful or not, for the schedule; returns 0 when there are none.
     */
    public long getLastSendTime(DbUploader.Schedule schedule) {
        return DatabaseUtils.longForQuery(database, "select max(" + SendingColumn.TIME + ") from sending where " +
                SendingColumn.SCHEDULE + "='" + schedule.name() + "'", null);
    }

    /**
     * Looks up the latest successful TIME for the schedule and moves rows with exactly that TIME
     * to now. If none exists, the lookup gives 0 and only rows with TIME 0 match. The enum's
     * string form here is its name, the same value insertRecord stores.
     */
    public void updateLastSendTime(DbUploader.Schedule schedule){
        long lastSuccessTime = DatabaseUtils.longForQuery(database, "select max(" + SendingColumn.TIME + ") from sending where " +
                SendingColumn.PARTIAL_SUCCESS + "=1 and " + SendingColumn.SCHEDULE + "='" + schedule + "'", null);

        ContentValues values = new ContentValues();
        values.put(SendingColumn.TIME.name(), System.currentTimeMillis());

        database.update("sending",
                values,
                SendingColumn.TIME + "=" + lastSuccessTime + " and " + SendingColumn.SCHEDULE + "='" + schedule + "'",
                null);
    }

    private SendingDatabase insertRecord(UploadRecord uploadRecord) {

        // Calls DbUtils.trimTable with a limit of 1000 before each insert.
        DbUtils.trimTable(this, "sending", 1000L);

        ContentValues values = new ContentValues();

        values.put(SendingColumn.TABLE_NAME.name(), uploadRecord.tableName);
        values.put(SendingColumn.TIME.name(), uploadRecord.time);
        values.put(SendingColumn.DURATION.name(), uploadRecord.duration);
        values.put(SendingColumn.ROWS.name(), uploadRecord.rows);
        values.put(SendingColumn.BYTES.name(), uploadRecord.bytes);
        values.put(SendingColumn.UNCOMPRESSED_BYTES.name(), uploadRecord.uncompressedBytes);
        values.put(SendingColumn.MAX_ID.name(), uploadRecord.maxId);
        values.put(SendingColumn.MIN_ID.name(), uploadRecord.minId);
        values.put(SendingColumn.MIN_TIME.name(), uploadRecord.minTime);
        values.put(SendingColumn.MAX_TIME.name(), uploadRecord.maxTime);
        // Both lists are stored as JSON array text, for example "[200]" for one round that got a
        // 200.
        values.put(SendingColumn.ROWS_ARRAY.name(), new JSONArray(uploadRecord.rowsArray).toString());
        values.put(SendingColumn.RESPONSE_CODES.name(), new JSONArray(uploadRecord.responseCodes).toString());
        values.put(SendingColumn.SCHEDULE.name(), uploadRecord.schedule.name());

        // Any 2xx response counts as a partial success
        boolean partialSuccess = false;
        for (int responseCode : uploadRecord.responseCodes) {
            if (responseCode / 100 == 2) {
                partialSuccess = true;
                break;
            }
        }
        values.put(SendingColumn.PARTIAL_SUCCESS.name(), partialSuccess);

        database.insert("sending", null, values);

        return this;
    }

    /**
     * A mutable record built up over one upload round, whose list fields keep growing with each
     * add call, and written out by save.
     */
    public static class UploadRecord {
        private long duration;
        private long bytes;
        private String tableName;

        private long rows;
        private long minId;
        private long maxId;
        private long time;
        private long minTime;
        private long maxTime;
        private long uncompressedBytes;
        private DbUploader.Schedule schedule;

        private List<Integer> responseCodes = new ArrayList<>();
        private List<Integer> rowsArray = new ArrayList<>();

        public UploadRecord setTableName(String name) {
            this.tableName = name;
            return this;
        }

        public UploadRecord setTime(long time) {
            this.time = time;
            return this;
        }

        UploadRecord setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public UploadRecord setRows(long rows) {
            this.rows = rows;
            return this;
        }

        UploadRecord setBytes(long bytes) {
            this.bytes = bytes;
            return this;
        }

        /**
         * A reversed pair is only logged; both values are stored as given.
         */
        public UploadRecord setMaxAndMinId(long max, long min) {
            if (min > max) Logger.log(TAG, "setMaxAndMinId: max less than min.");
            this.maxId = max;
            this.minId = min;
            return this;
        }

        public UploadRecord setMaxAndMinTime(long max, long min) {
            if (min > max) Logger.log(TAG, "setMaxAndMinTime: max less than min.");
            this.maxTime = max;
            this.minTime = min;
            return this;
        }

        UploadRecord addResponseCode(int code) {
            responseCodes.add(code);
            return this;
        }

        UploadRecord addFailedResponse() {
            // 0 stands for a call that got no HTTP response; it is not 2xx, so it never counts as
            // a partial success.
            responseCodes.add(0);
            return this;
        }

        UploadRecord addRowCount(int count) {
            rowsArray.add(count);
            return this;
        }

        void save() {
            // Goes through getInstance, so the database is opened if needed before the insert.
            getInstance().insertRecord(this);
        }

        public long getMinId() {
            return minId;
        }
        public long getMaxId() {
            return maxId;
        }

        public void setSchedule(DbUploader.Schedule schedule) {
            this.schedule = schedule;
        }

    }

}
