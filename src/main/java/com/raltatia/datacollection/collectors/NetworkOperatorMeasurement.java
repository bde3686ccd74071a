/*
 * Splits the network operator code of a TelephonyManager into MCC and MNC and stores the network
 * country. The constructor fills a map, and ColumnRecord's default methods write it under
 * NetworkOperatorField. The static helpers pass the same columns to DbUtils for the schema.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The network operator one SIM is registered on: MCC and MNC (when the operator code has at least
 * 4 digits) and the network country.
 */
public class NetworkOperatorMeasurement implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public NetworkOperatorMeasurement(TelephonyManager telephonyManager) {
        String networkOperator = telephonyManager.getNetworkOperator();
        // The first three characters become the MCC and the rest the MNC. "310260" gives 310 and
        // 260, and "12345" gives 123 and 45. A code that is null or shorter than 4 leaves both
        // columns null.
        if (networkOperator != null && networkOperator.length() >= 4) {
            values.put(NetworkOperatorField.OPERATOR_MCC, networkOperator.substring(0, 3));
            values.put(NetworkOperatorField.OPERATOR_MNC, networkOperator.substring(3));
        }
        // Stored whatever the operator code held, so the country can be present while MCC and MNC
        // are null.
        values.put(NetworkOperatorField.OPERATOR_COUNTRY, telephonyManager.getNetworkCountryIso());
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    /**
     * Every column is a String, so leading zeros in the MNC survive.
     */
    public enum NetworkOperatorField implements ColumnDefinition {
        OPERATOR_MCC(String.class),
        OPERATOR_MNC(String.class),
        OPERATOR_COUNTRY(String.class);

        final Class type;

        NetworkOperatorField(Class type) {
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
        return NetworkOperatorField.values();
    }

    /**
     * Returns DbUtils' column-definition text for NetworkOperatorField.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(NetworkOperatorField.values(), sessionMode);
    }

    /**
     * Returns DbUtils' upgrade statements for these columns between the versions.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, NetworkOperatorField.values(), sessionMode);
    }
}
