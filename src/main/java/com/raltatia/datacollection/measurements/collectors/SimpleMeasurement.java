/*
 * A record built by collectors: it holds an event type and columns added by chained put calls, and
 * copies those columns into a row, either under their own names or with a boundary suffix.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.DbUtils;

/**
 * A record of the device event a collector found and of the few values it read.
 */
public class SimpleMeasurement implements DataRecord, ContentSource {
    private final RoutineEvent.EventType event;
    private final ContentValues columns = new ContentValues();

    public SimpleMeasurement(RoutineEvent.EventType event) {
        this.event = event;
    }

    /**
     * Returns this, so a collector can chain puts after the constructor.
     */
    public SimpleMeasurement put(String column, Object value) {
        DbUtils.putValue(columns, column, value);
        return this;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        values.putAll(columns);
        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        // Each column is renamed with the suffix, so APP_RX_BYTES becomes APP_RX_BYTES followed by
        // the boundary's suffix.
        for (String column : columns.keySet()) {
            DbUtils.putValue(values, column + boundary.getSuffix(), columns.get(column));
        }
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return event;
    }
}
