/*
 * Helpers that turn ColumnDefinition arrays into SQL create-table fragments and upgrade ALTER
 * statements, load Java values into ContentValues, and cap table size. trimTable counts rows
 * through a DatabaseProvider and deletes the lowest _id rows when the count exceeds a limit. It
 * then vacuums the whole database. SQL failures in executeSql, in trimTable's count and in vacuum
 * are logged rather than thrown.
 */
package com.raltatia.datacollection.util;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import com.raltatia.datacollection.measurements.ResultType.SessionBoundary;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private static final String TAG = DbUtils.class.getSimpleName();

    public enum SessionSuffixMode {
        ADD_SESSION_SUFFIXES,
        NO_SESSION_SUFFIXES
    }

    /**
     * Failures are logged with the statement and swallowed, so callers cannot tell whether the SQL
     * ran. The info log happens only after success.
     */
    public static void executeSql(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
            Logger.logInfo(TAG, sql);
        } catch (Exception e) {
            Logger.logError(TAG, e, sql);
        }

    }

    /**
     * Only boxed classes match: int.class is not equal to Integer.class and falls through to TEXT,
     * as does any unlisted type. Time and Long both map to INTEGER.
     */
    public static String toSqlType(Class type) {
        return type.equals(String.class) ? SqlType.TEXT.name()
                : type.equals(Integer.class) ? SqlType.INTEGER.name()
                : type.equals(Time.class) ? SqlType.INTEGER.name()
                : type.equals(Long.class) ? SqlType.INTEGER.name()
                : type.equals(Double.class) ? SqlType.REAL.name()
                : type.equals(Float.class) ? SqlType.REAL.name()
                : type.equals(Boolean.class) ? SqlType.NUMERIC.name()
                : SqlType.TEXT.name();
    }

    /**
     * Returns a comma-separated fragment such as name INTEGER,other TEXT. In suffix mode each
     * column yields two entries of the same SQL type: the name plus the START suffix, and the name
     * plus the END suffix.
     */
    public static String buildColumnDefinitions(ColumnDefinition[] columns,
                                                SessionSuffixMode sessionSuffixMode) {

        StringBuilder builder = new StringBuilder();
        for (ColumnDefinition column : columns) {
            if (sessionSuffixMode == SessionSuffixMode.ADD_SESSION_SUFFIXES) {
                builder.append(column.getName() + SessionBoundary.START.getSuffix())
                        .append(" ")
                        .append(toSqlType(column.getType()))
                        .append(",");
                builder.append(column.getName() + SessionBoundary.END.getSuffix())
                        .append(" ")
                        .append(toSqlType(column.getType()))
                        .append(",");
            } else {
                builder.append(column.getName())
                        .append(" ")
                        .append(toSqlType(column.getType()))
                        .append(",");
            }
        }
        // Drops the trailing comma. With an empty columns array the builder is empty, and this
        // call throws StringIndexOutOfBoundsException.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public static List<String> buildAlterStatements(int nextVersion, int prevVersion, String table,
                                                    ColumnDefinition[] columns,
                                                    SessionSuffixMode sessionSuffixMode) {
        List<String> result = new ArrayList<String>();
        for (ColumnDefinition column : columns) {
            // Picks columns added after prevVersion, up to and including nextVersion. With
            // prevVersion 2 and nextVersion 4, columns of versions 3 and 4 are altered and version
            // 2 is not. When nothing matches, the result is an empty list.
            if (column.getVersion() <= nextVersion && column.getVersion() > prevVersion) {
                if (sessionSuffixMode == SessionSuffixMode.ADD_SESSION_SUFFIXES) {
                    result.add("alter table "
                            + table
                            + " add column "
                            + column.getName() + SessionBoundary.START.getSuffix()
                            + " "
                            + toSqlType(column.getType()));
                    result.add("alter table "
                            + table
                            + " add column "
                            + column.getName() + SessionBoundary.END.getSuffix()
                            + " "
                            + toSqlType(column.getType()));
                } else {
                    result.add("alter table "
                            + table
                            + " add column "
                            + column.getName()
                            + " "
                            + toSqlType(column.getType()));
                }
            }
        }
        return result;
    }

    public static ContentValues putValue(ContentValues values, String name, Object value) {
        // Null is stored as an empty string, not SQL NULL. Unlisted types such as Short or Date
        // are stored as their toString text. The same ContentValues is returned for chaining.
        if (value == null) {
            values.put(name, "");
        } else if (value instanceof Double) {
            values.put(name, (Double) value);
        } else if (value instanceof String) {
            values.put(name, (String) value);
        } else if (value instanceof Float) {
            values.put(name, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value);
        } else if (value instanceof Integer) {
            values.put(name, (Integer) value);
        } else if (value instanceof Long) {
            values.put(name, (Long) value);
        } else {
            values.put(name, value + "");
        }
        return values;
    }

    public static void trimTable(DatabaseProvider dbHelper, String tableName, long maximumRows) {
        // Only delete if we have a reasonable amount of entries in the database
        if (dbHelper != null) {
            long numRows = 0;

            String query = "select count(*) from " + tableName;

            try {
                // If the count fails, numRows stays 0 and nothing is deleted.
                numRows = DatabaseUtils.longForQuery(dbHelper.getDatabase(), query, null);
            } catch (Exception e) {
                Logger.logError(TAG, e, "Could not  get count");
            }

            if (numRows > maximumRows) {
                // Deletes every row whose _id is below that of the row at offset numRows -
                // maximumRows/2 in _id order, keeping the maximumRows/2 highest-_id rows. With
                // 60000 rows and a limit of 50000, the offset is 35000, so 35000 rows go and 25000
                // remain. The table needs an _id column.
                query = "delete from " +
                        tableName +
                        " where _id < (select _id from "
                        + tableName
                        + " order by _id asc"
                        + " limit "
                        + (numRows - (maximumRows / 2))
                        + ", 1)";

                executeSql(dbHelper.getDatabase(), query);
                vacuumTable(dbHelper, tableName);
            }
        }
    }

    /**
     * dbHelper must be non-null, since it is dereferenced directly.
     */
    public static void vacuumTable(DatabaseProvider dbHelper, String tableName) {
        vacuum(dbHelper.getDatabase(), tableName);
    }

    /**
     * SQLiteDiskIOException is a subclass of SQLiteException, so its catch must come first. Both
     * are logged and swallowed. VACUUM takes no table name, so the whole database is vacuumed.
     */
    public static void vacuum(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("vacuum");
        } catch (SQLiteDiskIOException e) {
            Logger.logError(TAG, e, "SQLiteDiskIOException while vacuuming");
        } catch (SQLiteException e) {
            Logger.logError(TAG, e, "SQLiteException while vacuuming - table may not exist");
        }

    }

    public static void trimToDefaultSize(DatabaseProvider dbHelper, String tableName) {
        // Trimming starts only above 50000 rows and then leaves 25000.
        trimTable(dbHelper, tableName, 50000L);
    }

    /**
     * Constant names are emitted directly as SQL type keywords through name().
     */
    private enum SqlType {
        TEXT,
        INTEGER,
        REAL,
        NUMERIC
    }
}
