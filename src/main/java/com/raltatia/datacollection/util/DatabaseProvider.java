/*
 * Supplies the SQLiteDatabase that DbUtils counts, trims and vacuums.
 */
package com.raltatia.datacollection.util;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {
    SQLiteDatabase getDatabase();
}
