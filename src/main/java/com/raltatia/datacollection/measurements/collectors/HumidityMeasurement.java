/*
 * A singleton record that SensorCollector fills through the SensorSink calls and that writes the
 * latest humidity and accuracy as columns, with or without a session boundary suffix. Its event
 * type is always EMPTY.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.collectors.SensorSink;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

/**
 * Holds the latest relative humidity reading and its accuracy, written as two columns.
 */
public class HumidityMeasurement implements SensorSink, DataRecord, ContentSource {
    /**
     * Created on the first getInstance call and shared by every HumidityCollector, so each run
     * overwrites the same fields.
     */
    private static HumidityMeasurement instance;
    /**
     * Both fields start at 0 and keep their last values between runs until a new reading arrives.
     */
    private float humidity;
    private float humidityAccuracy;

    /**
     * Column definitions whose names are the enum constant names and whose version and class are
     * returned as given.
     */
    public enum HumidityField implements ColumnDefinition {
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class);

        final int version;
        final Class type;

        HumidityField(int version, Class type) {
            this.version = version;
            this.type = type;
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

    @Override
    public void setValue(float humidity) {
        this.humidity = humidity;
    }

    @Override
    public void setAccuracy(float humidityAccuracy) {
        this.humidityAccuracy = humidityAccuracy;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        DbUtils.putValue(values, HumidityField.HUMIDITY.getName(), humidity);
        DbUtils.putValue(values, HumidityField.HUMIDITY_ACC.getName(), humidityAccuracy);
        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        // The boundary suffix goes after each column name, so a START and an END reading land in
        // distinct columns of one row.
        DbUtils.putValue(values, HumidityField.HUMIDITY.getName() + boundary.getSuffix(), humidity);
        DbUtils.putValue(values, HumidityField.HUMIDITY_ACC.getName() + boundary.getSuffix(), humidityAccuracy);
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    public static HumidityMeasurement getInstance() {
        if (instance == null) {
            instance = new HumidityMeasurement();
        }
        return instance;
    }
}
