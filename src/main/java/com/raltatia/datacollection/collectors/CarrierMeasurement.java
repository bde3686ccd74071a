/*
 * Reads one SIM's carrier details from the TelephonyManager given to the constructor into a map
 * keyed by CarrierField; getValue only reads it back. The carrier id and name are read only from
 * Android P on; on older devices those columns have no entry and return null. CarrierField gives
 * DbUtils the column names, types and versions.
 */
package com.raltatia.datacollection.collectors;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The carrier of one SIM: its carrier id and name (from Android P), SIM state and SIM country.
 */
public class CarrierMeasurement implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public CarrierMeasurement(TelephonyManager telephonyManager) {
        // getSimCarrierId and getSimCarrierIdName exist only from API 28, so below it these two
        // columns are left out of the map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            values.put(CarrierField.CARRIER_ID, telephonyManager.getSimCarrierId());
            CharSequence name = telephonyManager.getSimCarrierIdName();
            // Stored as a String to match the column type; a null name stays null.
            values.put(CarrierField.CARRIER_NAME, name == null ? null : name.toString());
        }
        // A TelephonyManager SIM_STATE constant, for example SIM_STATE_ABSENT or SIM_STATE_READY.
        values.put(CarrierField.CARRIER_SIM_STATE, telephonyManager.getSimState());
        // A lowercase two-letter ISO country code; it can be empty when no SIM is present.
        values.put(CarrierField.CARRIER_SIM_COUNTRY, telephonyManager.getSimCountryIso());
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        // Null for columns without an entry, such as CARRIER_ID before Android P.
        return values.get(column);
    }

    public enum CarrierField implements ColumnDefinition {
        CARRIER_ID(Integer.class),
        CARRIER_NAME(String.class),
        CARRIER_SIM_STATE(Integer.class),
        CARRIER_SIM_COUNTRY(String.class);

        final Class type;

        CarrierField(Class type) {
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
        return CarrierField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(CarrierField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, CarrierField.values(), sessionMode);
    }
}
