/*
 * Holds one network connection type, set through setConnectionType, and writes it as a single
 * NETWORK_CONNECTION_TYPE column, either under its plain name or with a session suffix added.
 * Setting the type also sets the connected flag, which is true only for
 * ConnectivityManager.TYPE_WIFI, and getEventType turns that flag into an event. The static
 * getFieldString and getFieldValues build the table's column definitions and upgrade statements
 * from the same enum. A constant added there therefore reaches both the written values and the
 * schema.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

/**
 * Records the active network connection type. getEventType maps it to a Wi-Fi connected or
 * disconnected event.
 */
public class NetworkConnectionMeasurement implements DataRecord, ContentSource {
    private static final String TAG = NetworkConnectionMeasurement.class.getSimpleName();
    /**
     * Stays -1 until setConnectionType runs. Until then connected is null, so getEventType reports
     * EMPTY.
     */
    private Integer connectionType = -1;
    private Boolean connected;

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Each constant of NetworkConnectionField is written with the value from getValue. A new
        // constant with no case there is written as null.
        for (ColumnDefinition field : NetworkConnectionField.values()) {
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
        if (connected == null) {
            return RoutineEvent.EventType.EMPTY;
        }
        return connected ? RoutineEvent.EventType.WIFI_CONNECTED : RoutineEvent.EventType.WIFI_DISCONNECTED;
    }

    public enum NetworkConnectionField implements ColumnDefinition {
        /**
         * The number is this column's version. getFieldValues hands it to
         * DbUtils.buildAlterStatements together with the old and new database versions.
         */
        NETWORK_CONNECTION_TYPE(3000000, Integer.class),
        ;

        Class type;
        int version;

        NetworkConnectionField(int version, Class type) {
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
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, NetworkConnectionField.values(), sessionMode);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(NetworkConnectionField.values(), sessionMode);
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary section) {
        // Works like the plain variant, except that section.getSuffix() is appended to each column
        // name. This lets one ContentValues hold the record under several sections without key
        // clashes.
        for (ColumnDefinition field : NetworkConnectionField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName() + section.getSuffix(),
                    getValue(field)
            );
        }
        return values;
    }

    public void setConnectionType(int connType) {
        connectionType = connType;
        // TYPE_WIFI makes connected true and any other type makes it false. Once any type has been
        // set, getEventType reports either WIFI_CONNECTED or WIFI_DISCONNECTED and never EMPTY
        // again.
        connected = (connectionType == ConnectivityManager.TYPE_WIFI);
    }

    public Object getValue(ColumnDefinition field) {
        // The cast throws ClassCastException if a ColumnDefinition from another enum is passed in.
        switch ((NetworkConnectionField) field) {

            case NETWORK_CONNECTION_TYPE:
                // Returns -1 if setConnectionType was never called.
                return connectionType;
            default:
                return null;
        }
    }

}
