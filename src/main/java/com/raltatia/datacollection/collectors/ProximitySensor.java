/*
 * Keeps the latest proximity reading and its accuracy, which arrive through the SensorSink
 * methods, and writes them as two Float columns. The enum supplies column names, types and
 * versions. These are used when writing values and by the static schema helpers that pass them to
 * DbUtils. getInstance returns one lazily created shared instance, typed as SensorSink.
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

public class ProximitySensor implements SensorSink, DataRecord, ContentSource {
    /**
     * Defaults to 0.0 until setValue is called, so an early record stores 0.0 rather than null.
     */
    private float proximity;
    private float proximityAccuracy;

    public enum ProximityKey implements ColumnDefinition {
        PROXIMITY(3025000, Float.class),
        PROXIMITY_ACC(3025000, Float.class);

        int version;
        Class valueClass;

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

        ProximityKey(int version, Class valueClass) {
            this.version = version;
            this.valueClass = valueClass;
        }
    }

    /**
     * Replaces the stored accuracy; readings are not merged or averaged.
     */
    @Override
    public void setAccuracy(float proximityAccuracy) {
        this.proximityAccuracy = proximityAccuracy;
    }

    @Override
    public void setValue(float proximity) {
        this.proximity = proximity;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // One entry per key in declaration order; cv is filled in place and returned.
        for (ProximityKey key : ProximityKey.values()) {
            DbUtils.putValue(cv, key.getName(), getProximityValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv,
            ResultType.SessionBoundary boundary) {
        for (ProximityKey key : ProximityKey.values()) {
            // The column name is the key name followed by the boundary suffix. For example,
            // PROXIMITY with START gives "PROXIMITY_a".
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(),
                    getProximityValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    /**
     * Static so schema code can build alter statements for tableName without an instance.
     */
    public static List<String> getProximityNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                ProximityKey.values(), suffixMode);
    }

    /**
     * Returns the column definitions that DbUtils builds from every key for the given suffix mode.
     */
    public static String getProximityName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(ProximityKey.values(), suffixMode);
    }

    /**
     * Both values come back boxed as Float; a key that is not a ProximityKey throws
     * ClassCastException, and the default branch returns null for any constant not listed.
     */
    private Object getProximityValue(ColumnDefinition key) {
        switch ((ProximityKey) key) {
            case PROXIMITY:
                return proximity;
            case PROXIMITY_ACC:
                return proximityAccuracy;
            default:
                return null;
        }
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    private static ProximitySensor instance;
    /**
     * The declared return type is SensorSink, so callers must cast to reach toContentValues or
     * getEventType.
     */
    public static SensorSink getInstance() {
        if (instance == null) {
            instance = new ProximitySensor();
        }
        return instance;
    }
}
