/*
 * Groups several DataRecords, one per runtime class, into one named row. The builder collects
 * records and build hands its map to the new object. toContentValues writes "name" and then every
 * held record's columns into one ContentValues. The static getUpgradeSql and getColumns give the
 * matching schema, with composite measurement columns followed by the report columns.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.collectors.ReportData;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;

public class RoutineMeasurement
    implements DataRecord, ContentSource {

    /**
     * Keyed by each record's runtime class, so adding a second record of the same class replaces
     * the first.
     */
    protected final HashMap<Class, DataRecord> measurements;
    protected String name = "";

    protected RoutineMeasurement(RoutineMeasurementBuilder builder) {
        // The "" initializer is overwritten here with the builder's name, which is null unless the
        // builder's setName was called.
        this.name = builder.name;
        // The builder's map is used as is, so records added to the same builder after build also
        // show up here.
        this.measurements = builder.measurements;
    }

    public static RoutineMeasurementBuilder builder() {
        return new RoutineMeasurementBuilder();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Names the row after the routine that ran it, such as "speeds" or "manual".
     */
    public void setMode(String mode) {
        this.name = mode;
    }

    /**
     * The record of the given class, or null when this routine holds none.
     */
    public DataRecord getMeasurementOfType(Class type) {
        return measurements.get(type);
    }

    public void setValue(Class type, DataRecord measurement) {
        measurements.put(type, measurement);
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Records write into the same values after "name", so one that writes an existing key
        // replaces it, and HashMap iteration gives the records no fixed order among themselves.
        values.put("name", name);

        for (DataRecord measurement : measurements.values()) {
            measurement.toContentValues(values);
        }

        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary sessionSuffix) {
        values.put("name", name);

        // Every held record must also implement ContentSource, or this cast throws
        // ClassCastException.
        for (DataRecord measurement : measurements.values()) {
            ((ContentSource) measurement).toContentValues(values, sessionSuffix);
        }

        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    // static methods to consolidate all the columns of the child classes
    public static List<String> getUpgradeSql(int newVersion, int oldVersion, String tableName, DbUtils.SessionSuffixMode suffixMode) {
        // The returned list must accept addAll, because the report statements are appended to it.
        List<String> allStatements = CompositeMeasurementSchema.buildSqlStatements(newVersion, oldVersion, tableName, suffixMode);

        allStatements.addAll(ReportData.getReportNames(newVersion, oldVersion, tableName, suffixMode));

        return allStatements;
    }

    public static String getColumns(DbUtils.SessionSuffixMode suffixMode) {
        // Composite columns come first, then a comma and the report columns; composite "a,b" and
        // report "c" give "a,b,c".
        return CompositeMeasurementSchema.buildColumnsString(suffixMode) + ","
                + ReportData.getReportName(suffixMode);
    }

    public static class RoutineMeasurementBuilder {
        final HashMap<Class, DataRecord> measurements = new HashMap<>();
        String name;

        public RoutineMeasurementBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public RoutineMeasurementBuilder addMeasurement(DataRecord measurement) {
            this.measurements.put(measurement.getClass(), measurement);

            return this;
        }

        public RoutineMeasurement build() {
            return new RoutineMeasurement(this);
        }
    }
}
