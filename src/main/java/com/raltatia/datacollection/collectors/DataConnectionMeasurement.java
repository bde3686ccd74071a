/*
 * Captures the active data connection from a ConnectivityManager. The constructor copies the
 * connection fields into a map, and ColumnRecord's default methods write them under
 * DataConnectionField. The static helpers hand the same columns to DbUtils for the column clause
 * and upgrade statements.
 */
package com.raltatia.datacollection.collectors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The active data connection as ConnectivityManager reports it. Without an active network only
 * CONN_METERED is set.
 */
public class DataConnectionMeasurement implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    /**
     * The manager must not be null. Unlike CurrentWifiData, there is no check before it is used.
     */
    @SuppressWarnings("deprecation")
    public DataConnectionMeasurement(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network, connected, type, subtype and roaming all read as null rather
        // than false.
        if (info != null) {
            values.put(DataConnectionField.CONN_CONNECTED, info.isConnected());
            values.put(DataConnectionField.CONN_TYPE_NAME, info.getTypeName());
            values.put(DataConnectionField.CONN_SUBTYPE, info.getSubtype());
            values.put(DataConnectionField.CONN_SUBTYPE_NAME, info.getSubtypeName());
            values.put(DataConnectionField.CONN_ROAMING, info.isRoaming());
        }
        // Read outside the if, so it is recorded even when there is no active network.
        values.put(DataConnectionField.CONN_METERED, connectivityManager.isActiveNetworkMetered());
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    /**
     * Constant order sets write order, and name() is the column name.
     */
    public enum DataConnectionField implements ColumnDefinition {
        CONN_CONNECTED(Boolean.class),
        CONN_TYPE_NAME(String.class),
        CONN_SUBTYPE(Integer.class),
        CONN_SUBTYPE_NAME(String.class),
        CONN_ROAMING(Boolean.class),
        CONN_METERED(Boolean.class);

        final Class type;

        DataConnectionField(Class type) {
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
        return DataConnectionField.values();
    }

    /**
     * Returns DbUtils' column-definition text for DataConnectionField under the given session
     * mode.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(DataConnectionField.values(), sessionMode);
    }

    /**
     * Returns DbUtils' upgrade statements for these columns between the two versions.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, DataConnectionField.values(), sessionMode);
    }
}
