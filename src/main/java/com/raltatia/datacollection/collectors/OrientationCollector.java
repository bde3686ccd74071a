/*
 * Holds one device orientation reading (azimuth, pitch and roll) and writes it as three columns
 * into ContentValues, either under plain names or with a session boundary suffix. The static
 * helpers pass the OrientationColumn list to DbUtils to build the table columns and upgrade
 * statements.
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

public class OrientationCollector implements DataRecord, ContentSource {

    /**
     * Boxed, so until setOrientation runs each column is written as null rather than 0.
     */
    private Float azimuth;
    private Float pitch;
    private Float roll;

    public OrientationCollector() {

    }

    /**
     * Expects at least three elements, in the order azimuth, pitch, roll; a shorter array throws
     * ArrayIndexOutOfBoundsException after the leading fields are filled.
     */
    public void setOrientation(float[] orientation) {

        this.azimuth = orientation[0];
        this.pitch = orientation[1];
        this.roll = orientation[2];

    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {

        for (ColumnDefinition col : OrientationColumn.values()) {
            DbUtils.putValue(cv, col.getName(), getValue(col));
        }
        return cv;
    }

    /**
     * Writes the same three values, each keyed by the column name followed by the boundary's
     * suffix.
     */
    @Override
    public ContentValues toContentValues(ContentValues cv, ResultType.SessionBoundary boundary) {
        for (ColumnDefinition col : OrientationColumn.values()) {
            DbUtils.putValue(cv, col.getName() + boundary.getSuffix(), getValue(col));
        }
        return cv;
    }

    private Object getValue(ColumnDefinition column) {

        OrientationColumn oc = (OrientationColumn) column;

        Object value = null;

        if (oc == OrientationColumn.PITCH) {
            value = this.pitch;
        } else if (oc == OrientationColumn.ROLL) {
            value = this.roll;
        } else if (oc == OrientationColumn.AZIMUTH) {
            value = this.azimuth;
        }

        return value;
    }


    public static List<String> createTableStatements(int newVersion, int oldVersion, String table,
                                                     DbUtils.SessionSuffixMode sessionSuffixMode) {

        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, OrientationColumn.values(), sessionSuffixMode);
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionSuffixMode) {

        return DbUtils.buildColumnDefinitions(OrientationColumn.values(), sessionSuffixMode);
    }

    /**
     * Returns null, where the other records here return EMPTY.
     */
    @Override
    public RoutineEvent.EventType getEventType() {
        return null;
    }

    /**
     * Each constant's name is the column name, and its first argument is the minimum version
     * passed to DbUtils.
     */
    public enum OrientationColumn implements ColumnDefinition {

        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class);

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

        OrientationColumn(int minVersion, Class valueType) {

            this.valueType = valueType;
            this.minVersion = minVersion;
        }

    }
}
