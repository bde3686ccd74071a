/*
 * Besides its columns, each record names the routine event it reports, which is EMPTY when there
 * is none.
 */
package com.raltatia.datacollection.reports.source;

import android.content.ContentValues;

import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * A record that writes its values into a row.
 */
public interface DataRecord {
    ContentValues toContentValues(ContentValues values);

    RoutineEvent.EventType getEventType();
}
