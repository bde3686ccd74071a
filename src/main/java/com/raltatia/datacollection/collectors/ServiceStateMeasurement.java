/*
 * Copies one ServiceState into a column-keyed map for the storage code. The constructor reads the
 * state, roaming flag, long operator name, numeric operator id and manual-selection flag once, and
 * getValue returns them per column. The static helpers give DbUtils the Field list to declare and
 * upgrade the matching columns.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.ServiceState;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service state of one SIM, as the last ServiceState that ServiceStateMonitor reported.
 */
public class ServiceStateMeasurement implements ColumnRecord {
    /**
     * Written only by the constructor, so the record is a fixed snapshot; getValue of any column
     * outside Field gives null.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public ServiceStateMeasurement(ServiceState serviceState) {
        values.put(Field.SS_STATE, serviceState.getState());
        values.put(Field.SS_ROAMING, serviceState.getRoaming());
        values.put(Field.SS_OPERATOR_NAME, serviceState.getOperatorAlphaLong());
        values.put(Field.SS_OPERATOR_ID, serviceState.getOperatorNumeric());
        values.put(Field.SS_MANUAL_SELECTION, serviceState.getIsManualSelection());
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    public enum Field implements ColumnDefinition {
        SS_STATE(Integer.class),
        SS_ROAMING(Boolean.class),
        SS_OPERATOR_NAME(String.class),
        SS_OPERATOR_ID(String.class),
        SS_MANUAL_SELECTION(Boolean.class);

        /**
         * The Java type of the column's values, e.g. Integer for SS_STATE and String for the two
         * operator fields.
         */
        final Class type;

        Field(Class type) {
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
         * Every field returns the same version value.
         */
        @Override
        public int getVersion() {
            return 3000000;
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return Field.values();
    }

    /**
     * Hands every Field constant, in declaration order, to DbUtils together with the given suffix
     * mode.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(Field.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, Field.values(), sessionMode);
    }
}
