/*
 * Defines the six signal table columns and passes them to DbUtils to build the column definitions
 * and the statements for moving between two versions. Unlike the connection table, no old version
 * leads to a full CREATE TABLE here.
 */
package com.raltatia.datacollection.database.tables;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

public class SignalTableSchema {

    public static List<String> createTableStatements(int newVersion, int oldVersion,
                                                     String table,
                                                     DbUtils.SessionSuffixMode sessionSuffixMode) {


        List<String> alterStatements = DbUtils.buildAlterStatements(newVersion, oldVersion,
                table, SignalColumn.values(), sessionSuffixMode);


        return alterStatements;
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionSuffixMode) {

        return DbUtils.buildColumnDefinitions(SignalColumn.values(), sessionSuffixMode);
    }

    /**
     * NETWORK_TYPE_INT, SS_STATE and SS_ROAMING carry the later minimum version 4036, and the
     * other three carry 4016; each constant's name is used as its column name.
     */
    public enum SignalColumn implements ColumnDefinition {

        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        NETWORK_TYPE_INT(4036, String.class),
        SS_STATE(4036, Integer.class),
        SS_ROAMING(4036, Integer.class),
        SAMPLES(4016, Long.class);

        final Class valueType;
        final int minVersion;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return minVersion;
        }

        SignalColumn(int minVersion, Class valueType) {

            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }
}
