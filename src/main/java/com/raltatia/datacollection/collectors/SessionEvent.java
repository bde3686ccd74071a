/*
 * Records the run that closed a session as two columns: its instruction time and the name of its
 * measurement type, both read once from the DataSourceConfig at construction. Like the other
 * column records, it exposes the values through getValue and passes its field list to DbUtils for
 * the column clause and upgrade statements.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The run that ended a session: its instruction time and measurement type, stored once per
 * session row (without suffix).
 */
public class SessionEvent implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    /**
     * Package-private, so only code in this package, such as SessionEventBuilder, can create it.
     * config must not be null, and its getType must be non-null too, since name() is called on it.
     */
    SessionEvent(DataSourceConfig config) {
        values.put(SessionEventField.SESSION_EVENT_TIME, config.getInstructionTime());
        // Stored as the enum constant's name, e.g. "CORE" for MeasurementType.CORE, so this column
        // holds text rather than an ordinal.
        values.put(SessionEventField.SESSION_EVENT_TYPE, config.getType().name());
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return SessionEventField.values();
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(SessionEventField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, SessionEventField.values(), sessionMode);
    }

    public enum SessionEventField implements ColumnDefinition {
        SESSION_EVENT_TIME(Long.class),
        SESSION_EVENT_TYPE(String.class);

        final Class type;

        SessionEventField(Class type) {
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
}
