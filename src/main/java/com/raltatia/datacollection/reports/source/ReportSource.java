/*
 * Names a report, yields its rows as a Cursor, takes an id range, and exposes the database
 * provider it targets.
 */
package com.raltatia.datacollection.reports.source;

import android.database.Cursor;

import com.raltatia.datacollection.util.DatabaseProvider;

public interface ReportSource {
    String getName ();
    Cursor getCursor();
    void setIdRange(int minId, int maxId);

    DatabaseProvider getTarget();
}
