/*
 * Reads the system memory state from ActivityManager. The collector is also its own record.
 * measure clears and refills one shared map and returns this, so every record from the same
 * collector reflects only the latest call. ColumnRecord's defaults write the map under
 * MemoryField, and the static helpers build the schema from the same enum.
 */
package com.raltatia.datacollection.collectors;

import android.app.ActivityManager;
import android.content.Context;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the system memory state from ActivityManager. It is its own record.
 */
public class MemoryCollector extends RecordCollector implements ColumnRecord {

    /**
     * Owned by the collector and reused on every measure call.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // Cleared first so that a failure partway through leaves no values from an earlier call.
        values.clear();
        // getMemoryInfo fills this object in place. It is created fresh on each call so no earlier
        // figures carry over.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // The sizes are stored in bytes as ActivityManager reports them. MEM_LOW is the system's
        // own low-memory flag, not a comparison done here.
        values.put(MemoryField.MEM_AVAILABLE, info.availMem);
        values.put(MemoryField.MEM_TOTAL, info.totalMem);
        values.put(MemoryField.MEM_THRESHOLD, info.threshold);
        values.put(MemoryField.MEM_LOW, info.lowMemory);
        // Returning this makes the collector the record, so its values change again on the next
        // measure call.
        return this;
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }

    public enum MemoryField implements ColumnDefinition {
        MEM_AVAILABLE(Long.class),
        MEM_TOTAL(Long.class),
        MEM_THRESHOLD(Long.class),
        MEM_LOW(Boolean.class);

        final Class type;

        MemoryField(Class type) {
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
            return 3000000;
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return MemoryField.values();
    }

    /**
     * Returns DbUtils' column-definition text for MemoryField.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(MemoryField.values(), sessionMode);
    }

    /**
     * Returns DbUtils' upgrade statements for MemoryField between the versions.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, MemoryField.values(), sessionMode);
    }
}
