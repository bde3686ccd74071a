/*
 * Copies four columns of the cursor's current row into final fields at construction, so later
 * moves of the cursor leave the object unchanged.
 */
package meteor.test.and.grade.internet.connection.speed.model;

import android.database.Cursor;

/**
 * One row of the speed table, read from the cursor's current position. A column missing from the
 * cursor reads as 0.
 */
public class SpeedResult {
    private final long id;
    private final long time;
    private final double downloadSpeed;
    private final double uploadSpeed;

    public SpeedResult(Cursor cursor) {
        // The constructor never moves the cursor, so the caller must position it on a row first.
        this.id = readLong(cursor, "_id");
        this.time = readLong(cursor, "TIME");
        this.downloadSpeed = readDouble(cursor, "sp_dl_speed_trimmed");
        this.uploadSpeed = readDouble(cursor, "sp_ul_speed_trimmed");
    }

    private static long readLong(Cursor cursor, String column) {
        // getColumnIndex returns -1 for an unknown column name, and the check turns that into 0
        // instead of letting getLong fail.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    private static double readDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getDouble(index);
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public double getUploadSpeed() {
        return uploadSpeed;
    }
}
