/*
 * Holds the latest ambient light level and accuracy, pushed in through the sensor sink setters,
 * and writes them as the LIGHT and LIGHT_ACC columns into ContentValues for storage. One shared
 * instance from getInstance receives the values, and the static helpers pass the LightColumn list
 * to DbUtils to build the table columns and upgrade statements.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

public class AmbientLightCollector implements SensorSink, DataRecord, ContentSource {

    /**
     * Created on the first getInstance call and then kept, so every caller sets and reads the same
     * two values.
     */
    private static AmbientLightCollector instance;
    private float lightLevel;
    private float lightAccuracy;

    @Override
    public void setValue(float lightLevel) {
        this.lightLevel = lightLevel;
    }

    @Override
    public void setAccuracy(float lightAccuracy) {
        this.lightAccuracy = lightAccuracy;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    public static List<String> createTableStatements(int newVersion, int oldVersion, String table,
                                                     DbUtils.SessionSuffixMode sessionSuffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, LightColumn.values(), sessionSuffixMode);
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionSuffixMode) {
        return DbUtils.buildColumnDefinitions(LightColumn.values(), sessionSuffixMode);
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (ColumnDefinition col : LightColumn.values()) {
            DbUtils.putValue(cv, col.getName(), getValue(col));
        }
        return cv;
    }

    /**
     * Writes the same two values, but each key is the column name followed by the boundary's
     * suffix, so the values land in that boundary's set of columns.
     */
    @Override
    public ContentValues toContentValues(ContentValues cv, ResultType.SessionBoundary boundary) {
        for (ColumnDefinition col : LightColumn.values()) {
            DbUtils.putValue(cv, col.getName() + boundary.getSuffix(), getValue(col));
        }
        return cv;
    }

    /**
     * Maps each column to its field. Both fields start at 0 until a setter runs, so a record
     * written before any reading stores zeros; a column with no case would give null.
     */
    private Object getValue(ColumnDefinition column) {

        LightColumn lc = (LightColumn) column;

        Object value = null;
        switch (lc) {
            case LIGHT: value = this.lightLevel;
                break;
            case LIGHT_ACC: value = this.lightAccuracy;
                break;
        }
        return value;
    }

    public static AmbientLightCollector getInstance() {
        if (instance == null) {
            instance = new AmbientLightCollector();
        }
        return instance;
    }

    /**
     * Each constant's name is used as the column name, and its first argument is the minimum
     * version passed to DbUtils.
     */
    public enum LightColumn implements ColumnDefinition {
        LIGHT(3000000, Float.class),
        LIGHT_ACC(3000000, Integer.class);

        int minVersion;
        Class valueType;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return minVersion;
        }

        LightColumn(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }

    }
}
