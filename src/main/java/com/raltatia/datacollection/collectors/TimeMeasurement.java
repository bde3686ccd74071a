/*
 * Carries one long timestamp, which is set and read through setTimestamp and getTimestamp, and
 * writes it into ContentValues either plain or with a session suffix. The column's declared type,
 * java.sql.Time, is what DbUtils receives for building the schema, but the value written is the
 * raw long.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.sql.Time;
import java.util.List;

/**
 * Writes a single TIME column holding the timestamp given to setTimestamp. getEventType always
 * reports EMPTY.
 */
public class TimeMeasurement implements DataRecord, ContentSource {

    /**
     * Is 0 until setTimestamp runs. The value is written without any conversion.
     */
    private long timestamp;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // TimeField has one constant, so this loop writes exactly one entry.
        for (ColumnDefinition field : TimeField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName(),
                    getValue(field)
            );
        }
        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary section) {
        // The same entry as the plain variant, with section.getSuffix() appended to the column
        // name.
        for (ColumnDefinition field : TimeField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName() + section.getSuffix(),
                    getValue(field)
            );
        }
        return values;
    }


    @Override
    public RoutineEvent.EventType getEventType() {
        // Time records never produce a routine event.
        return RoutineEvent.EventType.EMPTY;
    }

    public enum TimeField implements ColumnDefinition {
        /**
         * Time.class only sets the column type passed to buildColumnDefinitions. getValue still
         * returns a long.
         */
        TIME(3000000, Time.class),
        ;

        Class type;
        int version;

        TimeField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion,
                                              String table, DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, TimeField.values(), sessionMode);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(TimeField.values(), sessionMode);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    private Object getValue(ColumnDefinition field) {
        // The cast throws ClassCastException for a ColumnDefinition from another enum.
        switch ((TimeField) field) {

            case TIME:
                return this.timestamp;
            default:
                return null;
        }
    }

}
