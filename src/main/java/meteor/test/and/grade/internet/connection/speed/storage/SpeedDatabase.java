/*
 * Stores speed test results in a single "speed" table and answers queries over them: one row by
 * id, the latest row, rows in a time window, counts, best and worst by combined trimmed speed, and
 * the share of network type 0. getInstance lazily creates the singleton and opens the shared
 * static database; the instance methods use that static field directly, so getInstance or
 * getDatabase must have run first. Columns come from library version fields, SpeedRoutine
 * measurement columns and the local SpeedColumn enum, both at creation and during upgrades. A
 * failed upgrade or any downgrade drops and recreates the table, losing stored rows.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.collectors.TimeMeasurement;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.measurements.SpeedRoutine;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtil;

public class SpeedDatabase implements ReportSink {
    private static final String tag = SpeedDatabase.class.getSimpleName();
    private static SpeedDatabase instance = null;
    private static SpeedDbHelper dbHelper = null;
    private static SQLiteDatabase database = null;

    public enum SpeedColumn implements com.raltatia.datacollection.util.ColumnDefinition {
        /**
         * The version numbers are on the same scale as the helper's database version 3026000 and
         * are passed to the migration builder.
         */
        KEY_USER_CHOSEN_NAME(String.class, 3021000),
        KEY_APP_PERFORMANCE(String.class, 3022000);
        
        final Class valueType;
        final int version;

        private SpeedColumn(Class valueType, int version) {
            this.valueType = valueType;
            this.version = version;
        }

        private static String getColumnsSql() {
            return com.raltatia.datacollection.util.DbUtils.buildColumnDefinitions(values(), com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getVersion() {
            return this.version;
        }

        @Override
        public Class getType() {
            return this.valueType;
        }

        public static List<String> getMigrationSql(int newVersion, int oldVersion, String tableName, com.raltatia.datacollection.util.DbUtils.SessionSuffixMode sessionSuffixMode) {
            return com.raltatia.datacollection.util.DbUtils.buildAlterStatements(newVersion, oldVersion, tableName, values(), sessionSuffixMode);
        }
    }

    private static class SpeedDbHelper extends SQLiteOpenHelper {
        SpeedDbHelper(Context context) {
            super(context, "speed_frontend", null, 3026000);
        }

        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            for (String sql : SpeedDatabase.createTableStatements()) {
                sqLiteDatabase.execSQL(sql);
            }
        }

        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Logger.log(SpeedDatabase.tag, "Will try to downgrade");
            // A downgrade never migrates: the table is dropped and rebuilt empty.
            recreateTable(sqLiteDatabase);
        }

        private void recreateTable(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("drop table speed");
            onCreate(sqLiteDatabase);
        }

        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Logger.log(SpeedDatabase.tag, "Will try to upgrade");
            // Upgrade SQL is gathered from SpeedRoutine, the version fields and SpeedColumn in
            // that order, then run in one pass.
            List<String> sqlToUpgrade = SpeedRoutine.getUpgradeSql(newVersion, oldVersion, "speed", com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
            sqlToUpgrade.addAll(com.raltatia.datacollection.deviceinfo.VersionFields.getStringValues(newVersion, oldVersion, "speed", com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
            sqlToUpgrade.addAll(SpeedColumn.getMigrationSql(newVersion, oldVersion, "speed", com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES));
            try {
                for (String sql : sqlToUpgrade) {
                    sqLiteDatabase.execSQL(sql);
                }
            } catch (SQLException e) {
                Logger.logError(SpeedDatabase.tag, e, "SQL exception caught.");
                recreateTable(sqLiteDatabase);
            }
        }
    }

    private enum SpeedRank {
        BEST,
        WORST
    }

    private SpeedDatabase() {
        dbHelper = new SpeedDbHelper(Application.getContext());
    }

    public static SpeedDatabase getInstance() {
        // Creation and opening happen at most once under the class lock; later calls return
        // straight away.
        if (instance == null || database == null) {
            synchronized (SpeedDatabase.class) {
                if (instance == null) {
                    instance = new SpeedDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // Makes sure the database is open before handing it to the report code.
        getInstance();
        return database;
    }

    private static List<String> createTableStatements() {
        List<String> result = new ArrayList();
        // The AUTOINCREMENT _id gives newer rows higher ids, which getLatest and the "order by _id
        // desc" query rely on.
        result.add("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT," + com.raltatia.datacollection.deviceinfo.VersionFields.getStringValue(com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + "," + SpeedRoutine.getColumns(com.raltatia.datacollection.util.DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) + "," + SpeedColumn.getColumnsSql() + " )");
        return result;
    }

    public long getMaxId() {
        return DatabaseUtils.longForQuery(database, "select max(_id) from speed", null);
    }

    public long insertMeasurement(SpeedRoutine measurement) {
        // Returns -1 for a null measurement; SQLiteDatabase.insert also returns -1 when the insert
        // fails.
        long newId = -1;
        if (measurement == null) {
            Logger.log(tag, "Attempt to insert a null measurement in DB");
        } else {
            // Version values are put into the ContentValues first, and the measurement then adds
            // its own fields to them.
            newId = database.insert("speed", null, measurement.toContentValues(com.raltatia.datacollection.deviceinfo.VersionFields.putVersionValues(new ContentValues())));
        }
        return newId;
    }

    public SpeedDatabase setUserChosenName(int measurementId, String name) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedColumn.KEY_USER_CHOSEN_NAME.getName(), name);
        // The id is placed straight into the where clause; an unknown id updates nothing, and the
        // method still returns this for chaining.
        database.update("speed", cv, "_id=" + measurementId, null);
        return this;
    }

    public SpeedResult findById(long id) {
        SpeedResult speedResult = null;
        Cursor c = database.rawQuery("select * from speed where _id=" + Long.toString(id), null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    speedResult = new SpeedResult(c);
                }
            } catch (Exception e) {
                Logger.logError(tag, e);
            } finally {
                c.close();
            }
        }
        return speedResult;
    }

    public SpeedResult getLatest() {
        SpeedResult result = null;
        // The subquery picks the highest _id, which is the most recently inserted row.
        Cursor c = database.rawQuery("select * from speed where _id= (select max(_id) from speed)", null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = new SpeedResult(c);
                }
            } catch (Exception e) {
                Logger.logError(tag, e);
            } finally {
                c.close();
            }
        }
        return result;
    }

    public List<SpeedResult> getResultsInWindow(TimeUtil.TimeWindow window) {
        long startTime;
        // DAY starts at TimeUtil.getStartOfDay(now) rather than a rolling span; every other window
        // covers the last getDurationMillis() up to now.
        long now = System.currentTimeMillis();
        if (window == TimeUtil.TimeWindow.DAY) {
            startTime = TimeUtil.getStartOfDay(now);
        } else {
            startTime = now - window.getDurationMillis();
        }
        // Rows strictly after startTime, newest first.
        Cursor cursor = database.rawQuery("select * from speed where " + TimeMeasurement.TimeField.TIME.getName() + " >" + startTime + " order by _id desc", null);
        List<SpeedResult> results = new ArrayList();
        if (cursor != null) {
            // readResults does not close the cursor, so it is closed here.
            results = readResults(cursor);
            cursor.close();
        }
        return results;
    }

    /**
     * A row that fails to convert ends the read, and the rows collected so far are returned.
     */
    private List<SpeedResult> readResults(Cursor cursor) {
        List<SpeedResult> results = new ArrayList();
        try {
            if (cursor.moveToFirst()) {
                do {
                    results.add(new SpeedResult(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
        return results;
    }

    public long getCount() {
        try {
            return DatabaseUtils.longForQuery(database, "select count(*) from speed", null);
        } catch (SQLiteDoneException e) {
            Logger.logError(tag, e, "SQLiteDoneException, likely caused by empty DB");
            return 0;
        }
    }

    public long getFirstTime() {
        try {
            // With no ORDER BY, this is the time of whichever row SQLite yields first; an empty
            // table gives 0.
            return DatabaseUtils.longForQuery(database, "select time from speed limit 1", null);
        } catch (SQLiteDoneException e) {
            Logger.logError(tag, e, "SQLiteDoneException, likely caused by empty DB");
            return 0;
        }
    }

    public long getDistinctLocationCount() {
        try {
            // Coordinates are multiplied by 50 and cast to integers, so cells are 1/50 degree
            // wide: latitudes 12.345 and 12.355 give 617.25 and 617.75, both cast to 617, and
            // count once.
            return DatabaseUtils.longForQuery(database, "select count(*) from (select cast(LATITUDE*50 as integer), cast(LONGITUDE*50 as integer) from speed group by 1,2) aaa", null);
        } catch (SQLiteDoneException e) {
            Logger.logError(tag, e, "SQLiteDoneException, likely caused by empty DB");
            return 0;
        }
    }

    public SpeedResult getBestResult() {
        return findExtremeResult(SpeedRank.BEST);
    }

    public SpeedResult getWorstResult() {
        return findExtremeResult(SpeedRank.WORST);
    }

    /**
     * Scores each row as download plus upload trimmed speed, finds the max for BEST or the min for
     * WORST, then looks up the first row with that score. If either query returns no row,
     * longForQuery throws SQLiteDoneException and null is returned.
     */
    private SpeedResult findExtremeResult(SpeedRank rank) {
        String field = "sp_dl_speed_trimmed + sp_ul_speed_trimmed";
        String aggregateFn = "min";
        if (rank == SpeedRank.BEST) {
            aggregateFn = "max";
        }
        String query = "select " + aggregateFn + "(" + field + ") from speed";
        long bestScoreTemp;
        try {
            bestScoreTemp = DatabaseUtils.longForQuery(database, query, null);
            // The variable now holds the row id, not the score.
            bestScoreTemp = DatabaseUtils.longForQuery(database, "select _id from speed where " + field + "=" + bestScoreTemp + " limit 1", null);
        } catch (SQLiteDoneException e) {
            Logger.logError(tag, e, "SQLiteDoneException, likely caused by empty DB");
            return null;
        }
        return findById(bestScoreTemp);
    }

    public float getComplementRatio() {
        // With 3 of 12 rows at type 0 this gives 0.75; an empty table gives 1.0, since the ratio
        // falls back to 0.
        return 1.0f - getNetworkTypeRatio();
    }

    public float getNetworkTypeRatio() {
        try {
            long typeZeroCount = DatabaseUtils.longForQuery(database, "select count(*) from speed where NETWORK_CONNECTION_TYPE=0", null);
            long totalCount = getCount();
            // This is the share of rows with NETWORK_CONNECTION_TYPE 0. For example, 3 of 12 gives
            // 0.25, making getComplementRatio 0.75. An empty table gives 0, as below.
            return totalCount == 0 ? 0.0f : (float) typeZeroCount / totalCount;
        } catch (SQLiteDoneException e) {
            Logger.logError(tag, e, "SQLiteDoneException, likely caused by empty DB");
            return 0.0f;
        }
    }

    public SpeedDatabase setAppPerformance(long speedTestId, String appPerformanceSet) {
        ContentValues cv = new ContentValues();
        // name() matches getName(), which returns name(), so the column is the same one declared
        // in the enum.
        cv.put(SpeedColumn.KEY_APP_PERFORMANCE.name(), appPerformanceSet);
        database.update("speed", cv, "_id=" + speedTestId, null);
        return this;
    }

    public boolean deleteById(int id) {
        // True only if at least one row was deleted; an unknown id returns false.
        return database.delete("speed", "_id=" + id, null) > 0;
    }
}
