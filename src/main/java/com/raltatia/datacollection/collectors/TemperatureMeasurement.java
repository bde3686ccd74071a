/*
 * Keeps the latest temperature and accuracy pushed in through the SensorSink setters and writes
 * them as the TEMPERATURE and TEMPERATURE_ACC columns, either plain or with a session suffix. A
 * lazily created static instance lets sensor code and the writer share one object, although the
 * class can also be created directly. The static helpers build column definitions and upgrade
 * statements from TemperatureField.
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

/**
 * Holds the last temperature and accuracy pushed in through SensorSink. getEventType always reports
 * EMPTY.
 */
public class TemperatureMeasurement implements SensorSink, DataRecord, ContentSource {
    /**
     * Created on the first call to getInstance and kept from then on.
     */
    private static TemperatureMeasurement instance;

    /**
     * Both values are 0 until their setter first runs, and they keep their last value between
     * readings. A row written without a new reading therefore repeats the previous one.
     */
    private float temperature;
    private float temperatureAccuracy;

    @Override
    public void setValue(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setAccuracy(float accuracy) {
        this.temperatureAccuracy = accuracy;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Writes each TemperatureField constant with the value from getValue.
        for (ColumnDefinition field : TemperatureField.values()) {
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
        // The same values as the plain variant, with section.getSuffix() appended to each column
        // name.
        for (ColumnDefinition field : TemperatureField.values()) {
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
        // Temperature readings never produce a routine event.
        return RoutineEvent.EventType.EMPTY;
    }

    public enum TemperatureField implements ColumnDefinition {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class),
        ;

        Class type;
        int version;

        TemperatureField(int version, Class type) {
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

    /**
     * Hands every column, each carrying its getVersion number, to DbUtils.buildAlterStatements
     * along with the old and new database versions.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion,
                                              String table, DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, TemperatureField.values(), sessionMode);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(TemperatureField.values(), sessionMode);
    }

    private Object getValue(ColumnDefinition field) {
        // The cast throws ClassCastException for a ColumnDefinition from another enum.
        switch ((TemperatureField) field) {

            case TEMPERATURE:
                return temperature;
            case TEMPERATURE_ACC:
                return temperatureAccuracy;
            default:
                return null;
        }
    }

    /**
     * Creates the shared object on the first call, and later calls return the same one. Values set
     * through it are therefore seen by every caller that uses getInstance.
     */
    public static TemperatureMeasurement getInstance() {
        if (instance == null) {
            instance = new TemperatureMeasurement();
        }
        return instance;
    }

}
