/*
 * Tracks whether the screen is on and whether it is locked, and writes both as Boolean columns.
 * The two setters update both the instance they are called on and the shared instance from
 * getInstance, so the shared instance carries the latest state. getEventType turns the on flag
 * into a SCREEN_ON or SCREEN_OFF event, or EMPTY while it has never been set.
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

public class ScreenStateSensor implements DataRecord, ContentSource {
    /**
     * These are boxed so "not yet known" is null. The columns then write null and getEventType
     * returns EMPTY.
     */
    private Boolean screenOn;
    private Boolean screenLocked;
    /**
     * Set only on this instance and not copied to the shared one.
     */
    private String label;

    public enum ScreenStateKey implements ColumnDefinition {
        SCREEN_ON(3000000, Boolean.class),
        SCREEN_LOCKED(3007000, Boolean.class);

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

        ScreenStateKey(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }
    }

    /**
     * The boolean is autoboxed; once this has run, screenOn is non-null on both instances, so
     * getEventType no longer returns EMPTY for either.
     */
    public void setScreenOn(boolean on) {
        screenOn = on;
        getInstance().screenOn = on;
    }

    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
        getInstance().screenLocked = screenLocked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // One entry per key in declaration order; an unknown state is passed through as null.
        for (ScreenStateKey key : ScreenStateKey.values()) {
            DbUtils.putValue(cv, key.getName(), getScreenValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv,
            ResultType.SessionBoundary boundary) {
        for (ScreenStateKey key : ScreenStateKey.values()) {
            // The column name is the key name followed by the boundary suffix. For example,
            // SCREEN_ON with START gives "SCREEN_ON_a".
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(),
                    getScreenValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        // Null gives EMPTY, true gives SCREEN_ON and false gives SCREEN_OFF; the null test must
        // come first because unboxing a null Boolean throws NullPointerException.
        return screenOn == null ? RoutineEvent.EventType.EMPTY
                : screenOn ? RoutineEvent.EventType.SCREEN_ON : RoutineEvent.EventType.SCREEN_OFF;
    }

    /**
     * Static so schema code can build alter statements without an instance.
     */
    public static List<String> getScreenNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                ScreenStateKey.values(), suffixMode);
    }

    public static String getScreenName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(ScreenStateKey.values(), suffixMode);
    }

    /**
     * Compares enum constants by identity without a cast, so a key of another type returns null
     * instead of throwing.
     */
    private Object getScreenValue(ColumnDefinition key) {
        return key == ScreenStateKey.SCREEN_ON ? screenOn :
                key == ScreenStateKey.SCREEN_LOCKED ? screenLocked :
                        null;
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    private static ScreenStateSensor instance;
    public static ScreenStateSensor getInstance() {
        if (instance == null) {
            instance = new ScreenStateSensor();
        }
        return instance;
    }
}
