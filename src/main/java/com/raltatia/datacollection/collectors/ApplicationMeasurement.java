/*
 * Captures this process's state once, in the constructor, into a map keyed by ApplicationField;
 * getValue only reads that map, so fresh values need a new instance. The enum gives DbUtils each
 * column's name, type and version, from which it builds the column definitions and the alter
 * statements between two database versions.
 */
package com.raltatia.datacollection.collectors;

import android.app.ActivityManager;
import android.content.Context;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.ProcessChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of this app's process: its importance, whether it is in the foreground, and whether
 * it is the ndc_background process.
 */
public class ApplicationMeasurement implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public ApplicationMeasurement(Context context) {
        // getMyMemoryState fills the given info for the calling process only.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        values.put(ApplicationField.APP_IMPORTANCE, info.importance);
        // True only for exactly IMPORTANCE_FOREGROUND; a visible-only process with importance 200
        // gives false.
        values.put(ApplicationField.APP_FOREGROUND,
                info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        values.put(ApplicationField.APP_BACKGROUND_PROCESS, ProcessChecker.isCurrentProcessNdcBackground(context));
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        // A column outside ApplicationField has no entry and returns null.
        return values.get(column);
    }

    public enum ApplicationField implements ColumnDefinition {
        APP_IMPORTANCE(Integer.class),
        APP_FOREGROUND(Boolean.class),
        APP_BACKGROUND_PROCESS(Boolean.class);

        final Class type;

        ApplicationField(Class type) {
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
        return ApplicationField.values();
    }

    /**
     * The column definition fragment for these fields; sessionMode is passed on to DbUtils
     * unchanged.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(ApplicationField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, ApplicationField.values(), sessionMode);
    }
}
