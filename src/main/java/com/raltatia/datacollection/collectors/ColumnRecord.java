/*
 * Describes a record backed by a fixed list of columns. Implementers supply only getColumns and
 * getValue. The default toContentValues methods walk those columns in order and write each value
 * through DbUtils.putValue, either under its plain name or, for a session boundary, with the
 * boundary's suffix.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

/**
 * A record whose values are written under the columns of one ColumnDefinition enum, with the
 * boundary suffix appended in a session row. getEventType reports EMPTY.
 */
public interface ColumnRecord extends DataRecord, ContentSource {

    /**
     * The order of this array is the order the columns are written.
     */
    ColumnDefinition[] getColumns();

    /**
     * Should return null for a column that has no value. The default methods pass whatever comes
     * back straight to DbUtils.putValue.
     */
    Object getValue(ColumnDefinition column);

    @Override
    default ContentValues toContentValues(ContentValues values) {
        for (ColumnDefinition column : getColumns()) {
            DbUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    default ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        for (ColumnDefinition column : getColumns()) {
            DbUtils.putValue(values, column.getName() + boundary.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    default RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }
}
