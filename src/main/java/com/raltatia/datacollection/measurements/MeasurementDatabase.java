/*
 * Keeps one shared writable SQLite database that holds raw measurements and per-hour and per-day
 * summaries. Callers get the single instance from getInstance, add rows with addMeasurement,
 * addWifiScans and addCellScans, and then call updateAggregateDbs with the id range of newly
 * stored composite_measurements rows. That call folds the range into the network_type and data_use
 * summary tables, each through a temporary copy that is merged back, and then removes old summary
 * rows. The nested DbHelper builds the schema from column clauses supplied by the schema classes
 * and rebuilds every table empty if an upgrade statement fails.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.CellScanColumns;
import com.raltatia.datacollection.collectors.WifiScanColumns;
import com.raltatia.datacollection.deviceinfo.VersionFields;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.database.tables.ConnectionTableSchema;
import com.raltatia.datacollection.database.tables.SignalTableSchema;
import com.raltatia.datacollection.database.tables.SignalTableSchema.SignalColumn;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the ReportSink whose getDatabase hands out the same static handle that the add and
 * aggregate methods write through.
 */
public class MeasurementDatabase implements ReportSink {

    private static final String TAG = MeasurementDatabase.class.getSimpleName();
    /**
     * Both fields are volatile so that the unlocked null checks in getInstance see a fully
     * published value.
     */
    private static volatile MeasurementDatabase instance;
    private static volatile SQLiteDatabase database;
    /**
     * Set by the constructor and then used by getInstance to open the database, so the instance
     * has to exist before the database handle can.
     */
    private static DbHelper helper;

    private MeasurementDatabase() {
        helper = new DbHelper(AppContext.context);
    }

    public static MeasurementDatabase getInstance() {

        // The lock is taken only while either value is still missing, and both checks are repeated
        // inside it because another thread may have filled them in meanwhile.
        if (instance == null || database == null) {
            synchronized (MeasurementDatabase.class) {
                if (instance == null) {
                    instance = new MeasurementDatabase();
                }

                if (database == null) {
                    // On first open, getWritableDatabase creates or upgrades the schema through
                    // DbHelper, so this call can run onCreate or onUpgrade.
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }



    /**
     * Returns the create statements in table order; the hour and day tables of each kind reuse one
     * column clause, so each pair always has the same layout.
     */
    private static List<String> createTables() {
        List<String> statements = new ArrayList<String>();

        statements.add("create table wifi_scan (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                WifiScanColumns.buildColumnsClause(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " " + ")");
        statements.add("create table cell_scan (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                CellScanColumns.buildColumnsClause(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " " + ")");

        // composite_measurements holds the version columns as well as the measurement columns, and
        // addMeasurement fills both sets in one row.
        statements.add("create table composite_measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                VersionFields.getStringValue(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + "," +
                CompositeMeasurementSchema.buildColumnsString(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " " + ")");

        String aggregateTable = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                SignalTableSchema.buildColumnsClause(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " " + ")";
        statements.add("create table network_type_hour" + aggregateTable);
        statements.add("create table network_type_day" + aggregateTable);

        aggregateTable = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                ConnectionTableSchema.buildColumnsClause(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + " " + ")";

        statements.add("create table data_use_hour" + aggregateTable);
        statements.add("create table data_use_day" + aggregateTable);

        return statements;
    }

    private static void dropTables(final SQLiteDatabase db) {
        // Lists the same seven tables that createTables makes, so a failed upgrade removes all of
        // them before onCreate runs again.
        final String[] dropStatementSuffixes = {
                "wifi_scan",
                "cell_scan",

                "composite_measurements",

                "network_type_hour",
                "network_type_day",

                "data_use_hour",
                "data_use_day",
        };

        for (final String dropStatementSuffix : dropStatementSuffixes) {
            // With 'if exists', this works on a database where some of the tables were never
            // created.
            final String statement = "drop table if exists " + dropStatementSuffix;
            DbUtils.executeSql(db, statement);
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * newFirstId and newLastId bound the composite_measurements _id range, with both ends
     * inclusive, so equal values aggregate a single row. The rows are added to what the summary
     * tables already hold, which means a range that was aggregated before gets counted twice.
     */
    public void updateAggregateDbs(SQLiteDatabase database, final int newFirstId, final int newLastId) {
        if (newFirstId > newLastId) {
            // The check runs before any SQL, so a bad range leaves every table unchanged.
            throw new IllegalStateException("updateAggregateDbs: min>max");
        }

        Logger.log(TAG, "updateAggregateDbs");

        // Each table is rebuilt on its own from the same range; the day and hour tables differ
        // only in bucket width.
        aggregateNetworkType(database, newFirstId, newLastId, "network_type_day", TimeBucket.DAY);
        aggregateNetworkType(database, newFirstId, newLastId, "network_type_hour", TimeBucket.HOUR);

        aggregateTable(database, newFirstId, newLastId, "data_use_day", TimeBucket.DAY);
        aggregateTable(database, newFirstId, newLastId, "data_use_hour", TimeBucket.HOUR);

        // todo: Add forEach()
        deleteOldRows("network_type_day", DateUtils.DAY_IN_MILLIS);
        // Pruning runs after aggregation, so rows just merged into a bucket that is already past
        // the window are removed in the same call.
        deleteOldRows("network_type_hour", DateUtils.HOUR_IN_MILLIS);

        deleteOldRows("data_use_day", DateUtils.DAY_IN_MILLIS);
        deleteOldRows("data_use_hour", DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * Selects the bucket width used by the aggregation methods.
     */
    public enum TimeBucket {
        HOUR,
        DAY,
        ALL_TIME
    }

    /**
     * The Direction constant names are stored as the DIRECTION values in the data_use tables.
     */
    public static class Directions {
        public enum Direction {
            DOWNLOAD,
            UPLOAD
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper compares this value with the version stored in the file and calls
         * onUpgrade or onDowngrade when the two differ.
         */
        private static final int DATABASE_VERSION = 3026000;
        private static final String DATABASE_NAME = "measurements";

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs on a fresh file, and again after dropTables when an upgrade fails.
            for (final String statement : createTables()) {
                DbUtils.executeSql(db, statement);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade goes through the same statement builders, which then receive a
            // newVersion lower than oldVersion.
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Runs the statements in list order and stops at the first SQLException, which reaches the
         * catch in onUpgrade.
         */
        private void executeStatements(final SQLiteDatabase db, final List<String> statements) {
            try {
                for (final String statement : statements) db.execSQL(statement);
            } catch (SQLException e) {
                throw e;
            }
        }

        /**
         * Create, drop and alter tables for database upgrades. See {@link DbHelper#onCreate},
         * {@link CompositeMeasurementSchema#buildSqlStatements},
         * {@link SignalTableSchema#createTableStatements}, {@link ConnectionTableSchema#createTableStatements}.
         * If any statement fails, all tables are dropped and created again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The composite_measurements statements come first, then its version columns, then
            // each other table. Every builder gets both versions and decides which changes apply.
            List<String> statements = CompositeMeasurementSchema.buildSqlStatements(newVersion,
                    oldVersion, "composite_measurements", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);

            statements.addAll(VersionFields.getStringValues(newVersion, oldVersion,
                    "composite_measurements", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

            Logger.log(TAG, "onUpgrade()");

            try {
                executeStatements(db, statements);

                executeStatements(db,
                        WifiScanColumns.createTableStatements(newVersion, oldVersion, "wifi_scan", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
                executeStatements(db,
                        CellScanColumns.createTableStatements(newVersion, oldVersion, "cell_scan", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

                executeStatements(db,
                        SignalTableSchema.createTableStatements(newVersion, oldVersion, "network_type_hour", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
                executeStatements(db,
                        SignalTableSchema.createTableStatements(newVersion, oldVersion, "network_type_day", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

                executeStatements(db,
                        ConnectionTableSchema.createTableStatements(newVersion, oldVersion, "data_use_hour", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
                executeStatements(db,
                        ConnectionTableSchema.createTableStatements(newVersion, oldVersion, "data_use_day", DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));

            } catch (SQLException exception) {
                // After logging, the upgrade falls back to an empty schema, so all stored
                // measurements and summaries are lost.
                Logger.log(TAG, exception, "SQL exception caught.");
                dropTables(db);
                onCreate(db);
            }
        }
    }

    /**
     * Rebuilds one data_use table from its current rows plus the byte counters of
     * composite_measurements rows firstId to lastId. Each output row covers one bucket, connection
     * and direction. MIN is the counter value at the start of the bucket, MAX is the highest value
     * seen, and TOTAL is the number of bytes counted within the bucket.
     */
    private static void aggregateTable(final SQLiteDatabase database,
                                       final int firstId,
                                       final int lastId,
                                       final String perBucketTable,
                                       final TimeBucket bucket) {
        // ALL_TIME and DAY both give day-wide buckets; only HOUR changes the width.
        long millis = DateUtils.DAY_IN_MILLIS;
        switch (bucket) {
            case ALL_TIME:
                millis = DateUtils.DAY_IN_MILLIS;
                break;
            case HOUR:
                millis = DateUtils.HOUR_IN_MILLIS;
                break;
            case DAY:
                millis = DateUtils.DAY_IN_MILLIS;
                break;

        }

        String temporaryTableName = perBucketTable + "_temp";
        // The temporary table copies the current rows with the same seven columns, so the
        // positional inserts from buildAggregateInsert line up with it.
        String oldMaxesTable = " as select " +
                "_id, " +
                "TIME, " +
                "NETWORK_CONNECTION_TYPE, " +
                "DIRECTION, " +
                "MIN, " +
                "MAX, " +
                "TOTAL from " + perBucketTable + ";";

        // Dropping first clears any temporary table of this name left from an earlier call.
        DbUtils.executeSql(database, "drop table if exists " + temporaryTableName + ";");
        DbUtils.executeSql(database, "create table " + temporaryTableName + oldMaxesTable);

        Map<String, String> directions = new HashMap<String, String>();
        directions.put(Directions.Direction.UPLOAD.name(), "TX");
        directions.put(Directions.Direction.DOWNLOAD.name(), "RX");

        // The keys are the stored NETWORK_CONNECTION_TYPE values and the values are column
        // suffixes, so key 1 reads the WIFI byte columns.
        Map<String, String> connections = new HashMap<String, String>();
        connections.put("0", "CELL");
        connections.put("1", "WIFI");

        // Two directions times two connections give four inserts, and each one adds at most one
        // row per bucket time.
        for (String direction : directions.keySet()) {
            for (String connectionKey : connections.keySet()) {
                String whatToInsert = buildAggregateInsert(temporaryTableName,
                        millis,
                        connectionKey,
                        direction,
                        connections.get(connectionKey),
                        directions.get(direction),
                        "composite_measurements",
                        firstId,
                        lastId);

                DbUtils.executeSql(database, whatToInsert);
            }
        }

        // From here until the merge below, the old rows exist only in the temporary table.
        DbUtils.executeSql(database, "delete from " + perBucketTable + ";");

        //now calculate difference from old rows

        // A bucket can have an old and a new row, and so can the bucket before it. min() and max()
        // over the group fold them into one counter range.
        String insert = "insert into " + perBucketTable + " (_id, TIME, NETWORK_CONNECTION_TYPE, DIRECTION, MIN, MAX, TOTAL) " +
                "select null, bbb.TIME, bbb.NETWORK_CONNECTION_TYPE, bbb.DIRECTION, " +
                "case when max(aaa.MAX) is null then min(bbb.MIN) else max(aaa.MAX) end, " +
                "max(bbb.MAX), " +
                "max(bbb.MAX) - (case when (max(aaa.MAX) is null or (max(aaa.MAX)>max(bbb.MAX))) then min(bbb.MIN) else max(aaa.MAX) end) " +
                "from " + temporaryTableName + " bbb  left join  " + temporaryTableName + " aaa " +
                "on bbb.time = aaa.time+" + millis +
                " and bbb.DIRECTION = aaa.DIRECTION  " +
                "and bbb.NETWORK_CONNECTION_TYPE = aaa.NETWORK_CONNECTION_TYPE  " +
                "group by 2,3,4;";

        // Worked example with hour buckets: if the previous bucket's MAX is 5000 and this bucket's
        // rows span 5200 to 8000, MIN becomes 5000 and TOTAL is 8000 - 5000 = 3000. If the
        // previous MAX were 9000, which is above this bucket's 8000, TOTAL falls back to 8000 -
        // 5200 = 2800, the same as when no previous bucket exists.
        DbUtils.executeSql(database, insert);

        DbUtils.executeSql(database, "drop table " + temporaryTableName + ";");
    }

    /**
     * Builds one insert for a single connection and direction. The select gives seven values in
     * the temporary table's column order: a null _id, the bucket start, the connection key, the
     * direction name, the smallest and largest DT_TOT_ counter in the bucket, and a null TOTAL
     * that the merge fills in.
     */
    private static String buildAggregateInsert(String perBucketOutputTable,
                                               long millis,
                                               String connectionKey,
                                               String directionName,
                                               String connectionName,
                                               String txOrRx,
                                               String table,
                                               int firstId,
                                               int lastId) {
        // The bucket start rounds TIME down to a multiple of millis. With hour buckets, TIME
        // 7,500,000 gives cast(7,500,000/3,600,000) = 2, so the start is 7,200,000.
        String insert = "insert into " + perBucketOutputTable + " " +
                "select null, " +
                " " + Math.round(millis) + "*(cast(TIME/" + millis + " as integer)), " +
                " " + connectionKey + " as NETWORK_CONNECTION_TYPE, " +
                " \"" + directionName + "\" as DIRECTION, " +
                " min(DT_TOT_" + txOrRx + "_BYTES_" + connectionName + "), " +
                " max(DT_TOT_" + txOrRx + "_BYTES_" + connectionName + "), " +
                " null from " + table + " where _id>=" + firstId + " and _id<=" + lastId +
                " group by 2,3,4;";
        return insert;
    }

    /**
     * Rebuilds one network_type table: new composite_measurements rows in the id range are counted
     * per bucket and signal state, and those counts are added to the SAMPLES of matching existing
     * rows.
     */
    private void aggregateNetworkType(SQLiteDatabase database,
                                      int firstId,
                                      int lastId,
                                      String perBucketTable,
                                      TimeBucket bucket) {
        // The width is a day unless bucket is HOUR, so ALL_TIME also gets a day.
        long millis = 86400000l;
        switch (bucket) {
            case HOUR:
                millis = 3600000l;
                break;
        }

        String temporaryTable = perBucketTable + "_temp";
        String lastTable = " as select _id, TIME, NETWORK_TYPE, NETWORK_TYPE_INT, SS_STATE, SS_ROAMING, SAMPLES from " + perBucketTable + ";";

        DbUtils.executeSql(database, "drop table if exists " + temporaryTable + ";");
        DbUtils.executeSql(database, "create table if not exists " + temporaryTable + lastTable);

        // Rows with a CALL_STATE of 1 or more are skipped and rows with no CALL_STATE are kept;
        // each group's count(*) becomes its SAMPLES.
        DbUtils.executeSql(database, "insert into " + temporaryTable + " " +
                "select null," +
                Math.round(millis) + "*(cast(" + SignalColumn.TIME + "/" + millis + " as integer)), " +
                SignalColumn.NETWORK_TYPE + ", " +
                SignalColumn.NETWORK_TYPE_INT + ", " +
                SignalColumn.SS_STATE + ", " +
                SignalColumn.SS_ROAMING + ", " +
                "count(*) from composite_measurements " +
                "where _id>=" + firstId + " and _id<=" + lastId + " " +
                "and (CALL_STATE<1 or CALL_STATE is null) " +

                "group by 2,3,4,5,6;");

        DbUtils.executeSql(database, "delete from " + perBucketTable + ";");

        // Summing over the five key columns merges an old row and a new row for the same bucket
        // and state, so 10 old samples plus 4 new ones give one row of 14.
        String insert = "insert into " + perBucketTable + " " +
                "(_id, TIME,NETWORK_TYPE,NETWORK_TYPE_INT,SS_STATE,SS_ROAMING,SAMPLES) " +
                " select null," +
                SignalColumn.TIME + ", " +
                SignalColumn.NETWORK_TYPE + ", " +
                SignalColumn.NETWORK_TYPE_INT + ", " +
                SignalColumn.SS_STATE + ", " +
                SignalColumn.SS_ROAMING + ", " +
                "sum(" + SignalColumn.SAMPLES + ") from " + temporaryTable + " " +
                "group by 2,3,4,5,6;";

        DbUtils.executeSql(database, insert);

        DbUtils.executeSql(database, "drop table " + temporaryTable + ";");

    }

    private void deleteOldRows(String perBucketTable, long bucketMillis) {
        // The cutoff is measured back from the current clock, and any bucketMillis other than
        // DAY_IN_MILLIS gets the one-day window.
        long deleteBefore = System.currentTimeMillis();

        // day tables keep 31 days, hour tables keep one day
        if (bucketMillis == DateUtils.DAY_IN_MILLIS) {
            deleteBefore -= 1000l * 60 * 60 * 24 * 31;
        } else {
            deleteBefore -= 1000l * 60 * 60 * 24;
        }
        DbUtils.executeSql(database, "delete from " + perBucketTable + " where " + SignalColumn.TIME + "< " + deleteBefore);
        DbUtils.vacuum(database, perBucketTable);
    }

    /**
     * The version values go into the ContentValues first, and the measurement then adds its own
     * columns to the same object, giving one composite_measurements row. Returns this so calls can
     * be chained; the result of the insert is not checked.
     */
    public MeasurementDatabase addMeasurement(RoutineMeasurement measurement) {
        final ContentValues newMeasurement = measurement.toContentValues(VersionFields.putVersionValues(new ContentValues()));
        database.insert("composite_measurements", null, newMeasurement);
        return this;
    }

    /**
     * Inserts one wifi_scan row per record, in list order; an empty list writes nothing.
     */
    public MeasurementDatabase addWifiScans(List<DataRecord> results) {
        for (DataRecord result : results) {
            ContentValues contentValues = result.toContentValues(new ContentValues());
            database.insert("wifi_scan", null, contentValues);
        }

        return this;
    }

    /**
     * Works like addWifiScans but writes into cell_scan.
     */
    public MeasurementDatabase addCellScans(List<DataRecord> results) {
        for (DataRecord result : results) {
            ContentValues contentValues = result.toContentValues(new ContentValues());
            database.insert("cell_scan", null, contentValues);
        }
        return this;
    }

}
