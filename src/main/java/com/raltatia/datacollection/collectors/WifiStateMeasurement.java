/*
 * Holds whether Wi-Fi is on and writes that as the single WIFI_ON column, either plain or with a
 * session suffix. setWifiOn writes the flag both to the object it is called on and to the lazily
 * created shared instance, so the shared instance reflects the latest value set through any
 * object. The static helpers build column definitions and upgrade statements from WifiStateField.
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
 * Records whether Wi-Fi is on. getEventType maps that to WIFI_ON, WIFI_OFF, or EMPTY when it was
 * never set.
 */
public class WifiStateMeasurement implements DataRecord, ContentSource {
    /**
     * Created on the first call to getInstance. setWifiOn also updates it.
     */
    private static WifiStateMeasurement instance;

    /**
     * Null until setWifiOn runs. Until then the WIFI_ON column is written as null.
     */
    private Boolean wifiOn;
    private String networkName;

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // WifiStateField has one constant, so this loop writes one entry.
        for (ColumnDefinition field : WifiStateField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName(),
                    getValue(field)
            );
        }
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        if (wifiOn == null) {
            return RoutineEvent.EventType.EMPTY;
        }
        return wifiOn ? RoutineEvent.EventType.WIFI_ON : RoutineEvent.EventType.WIFI_OFF;
    }

    public enum WifiStateField implements ColumnDefinition {
        /**
         * Its version, 3009000, goes to DbUtils.buildAlterStatements along with the two database
         * versions when the table is upgraded.
         */
        WIFI_ON(3009000, Boolean.class);
        ;
        Class type;
        int version;

        WifiStateField(int version, Class type) {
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

    public static List<String> getFieldValues(int newVersion, int oldVersion,
                                              String table, DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, WifiStateField.values(), sessionMode);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(WifiStateField.values(), sessionMode);
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary section) {
        // The same entry as the plain variant, with section.getSuffix() appended to the column
        // name.
        for (ColumnDefinition field : WifiStateField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName() + section.getSuffix(),
                    getValue(field)
            );
        }
        return values;
    }

    public void setWifiOn(boolean wifiOn) {
        this.wifiOn = wifiOn;
        // getInstance is static, so this reaches the shared object whichever object is called.
        // When it is called on the shared object itself, both assignments write the same field.
        this.getInstance().wifiOn = wifiOn;
    }


    private Object getValue(ColumnDefinition field) {
        // The cast throws ClassCastException for a ColumnDefinition from another enum.
        switch ((WifiStateField) field) {

            case WIFI_ON:
                return wifiOn;
            default:
                return null;
        }
    }

    /**
     * Creates the shared object on the first call, and later calls return that same object.
     */
    public static WifiStateMeasurement getInstance() {
        if (instance == null) {
            instance = new WifiStateMeasurement();
        }
        return instance;
    }

    public void setNetworkName(String name) {
        this.networkName = name;
    }

}
