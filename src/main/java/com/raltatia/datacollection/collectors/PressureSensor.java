/*
 * Holds the latest pressure reading and its accuracy, which arrive through the SensorSink setters,
 * and writes them as two database columns. The shared instance from getInstance is the usual
 * holder, but an instance made with new keeps its own values. toContentValues reads the fields
 * through getPressureValue, so each column holds whatever was last set, or 0.0 if nothing was.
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

public class PressureSensor implements SensorSink, DataRecord, ContentSource {
    /**
     * Primitive floats default to 0.0, so an unset reading is stored as 0.0 rather than null.
     */
    private float pressure;
    private float pressureAccuracy;
    public enum PressureKey implements ColumnDefinition {
        /**
         * Column names come from name(). The version number goes to DbUtils along with newVersion
         * and oldVersion when building alter statements.
         */
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Integer.class);

        Class valueClass;
        int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }

        PressureKey(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }

    /**
     * Only overwrites the field, keeping no timestamp or history, so each call replaces the
     * previous reading.
     */
    @Override
    public void setValue(float pressure) {
        this.pressure = pressure;
    }

    @Override
    public void setAccuracy(float pressureAccuracy) {
        this.pressureAccuracy = pressureAccuracy;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // Writes one entry per key in declaration order into cv and returns that same object.
        for (PressureKey key : PressureKey.values()) {
            DbUtils.putValue(cv, key.getName(), getPressureValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv, ResultType.SessionBoundary boundary) {
        // Each column name is the key name followed by the boundary suffix. For example, PRESSURE
        // with START gives "PRESSURE_a".
        for (PressureKey key : PressureKey.values()) {
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(),
                    getPressureValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    /**
     * Static so schema upgrade code can get alter statements for these columns without an
     * instance.
     */
    public static List<String> getPressureNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                PressureKey.values(), suffixMode);
    }

    public static String getPressureName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(PressureKey.values(), suffixMode);
    }

    /**
     * Both keys return a boxed Float; a key of another enum type throws ClassCastException at the
     * cast.
     */
    private Object getPressureValue(ColumnDefinition key) {
        switch ((PressureKey) key) {
            case PRESSURE:
                return pressure;
            case PRESSURE_ACC:
                return pressureAccuracy;
            default:
                return null;
        }
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    private static PressureSensor instance;
    public static PressureSensor getInstance() {
        if (instance == null) {
            instance = new PressureSensor();
        }
        return instance;
    }
}
