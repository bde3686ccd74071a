/*
 * Snapshots one SignalStrength into a column-keyed map that the storage code reads through
 * ColumnRecord. The constructor copies each reading once, getValue looks it up by column, and
 * getColumns lists every PhoneStateField. The static helpers hand the same field list to DbUtils
 * to build a table's column clause and its upgrade statements, so adding an enum constant adds a
 * column in every place.
 */
package com.raltatia.datacollection.collectors;

import android.os.Build;
import android.telephony.SignalStrength;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signal strengths of one SIM, as the last SignalStrength that SignalStrengthMonitor reported.
 */
public class PhoneStateMeasurement implements ColumnRecord {
    /**
     * Filled only in the constructor. A column that was never put here, such as SIGNAL_LEVEL
     * before API 23, reads back as null.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    @SuppressWarnings("deprecation")
    public PhoneStateMeasurement(SignalStrength signalStrength) {
        values.put(PhoneStateField.IS_GSM, signalStrength.isGsm());
        values.put(PhoneStateField.GSM_SIGNAL_STRENGTH, signalStrength.getGsmSignalStrength());
        values.put(PhoneStateField.GSM_BIT_ERROR_RATE, signalStrength.getGsmBitErrorRate());
        values.put(PhoneStateField.CDMA_DBM, signalStrength.getCdmaDbm());
        values.put(PhoneStateField.CDMA_ECIO, signalStrength.getCdmaEcio());
        values.put(PhoneStateField.EVDO_DBM, signalStrength.getEvdoDbm());
        values.put(PhoneStateField.EVDO_ECIO, signalStrength.getEvdoEcio());
        values.put(PhoneStateField.EVDO_SNR, signalStrength.getEvdoSnr());
        // SignalStrength has getLevel only from Android M (API 23), so older devices store no
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            values.put(PhoneStateField.SIGNAL_LEVEL, signalStrength.getLevel());
        }
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    public enum PhoneStateField implements ColumnDefinition {
        IS_GSM(Boolean.class),
        GSM_SIGNAL_STRENGTH(Integer.class),
        GSM_BIT_ERROR_RATE(Integer.class),
        CDMA_DBM(Integer.class),
        CDMA_ECIO(Integer.class),
        EVDO_DBM(Integer.class),
        EVDO_ECIO(Integer.class),
        EVDO_SNR(Integer.class),
        SIGNAL_LEVEL(Integer.class);

        /**
         * The Java type of the values stored under this column, e.g. Boolean for IS_GSM and
         * Integer for the rest.
         */
        final Class type;

        PhoneStateField(Class type) {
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

        /**
         * Every field returns one and the same version value.
         */
        @Override
        public int getVersion() {
            return 3000000;
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return PhoneStateField.values();
    }

    /**
     * Passes every field, in declaration order, to DbUtils together with the given suffix mode.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(PhoneStateField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, PhoneStateField.values(), sessionMode);
    }
}
