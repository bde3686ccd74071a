/*
 * Supplies an android.database.Cursor from which a caller reads rows.
 */
package com.raltatia.datacollection.measurements.interfaces;

import android.database.Cursor;

public interface CursorSource {
    Cursor getCursor();
}
