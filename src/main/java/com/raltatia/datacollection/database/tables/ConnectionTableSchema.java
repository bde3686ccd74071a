/*
 * Defines the six connection table columns and produces the statements that create or upgrade that
 * table between two versions.
 */
package com.raltatia.datacollection.database.tables;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionTableSchema {

    public static List<String> createTableStatements(int newVersion, int oldVersion,
                                                     String table,
                                                     DbUtils.SessionSuffixMode sessionSuffixMode) {

        // On the DbUtils path this list is replaced, not added to.
        List<String> alterStatements = new ArrayList<>();

        // When the old version is below 3012000 the whole table is created in one statement, with
        // an _id key and columns built without session suffixes. Otherwise DbUtils builds the
        // statements from the new and old versions, each column's minimum version and the given
        // suffix mode.
        if (oldVersion < 3012000) {

            // This path ignores newVersion and the passed suffix mode. For example, an old version
            // of 3011000 yields a single CREATE TABLE with _id plus the six columns, while 3012000
            // goes to DbUtils.
            String columnsClause = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    buildColumnsClause(DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES) +
                    " )";

            String createTableStatement = "CREATE TABLE " + table + columnsClause;

            alterStatements.add(createTableStatement);

        } else {

            alterStatements = DbUtils.buildAlterStatements(newVersion, oldVersion,
                    table, ConnectionColumn.values(), sessionSuffixMode);
        }

        return alterStatements;
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionSuffixMode) {

        return DbUtils.buildColumnDefinitions(ConnectionColumn.values(), sessionSuffixMode);
    }

    /**
     * Every column has the minimum version 3012000, the same bound the create path tests, and each
     * constant's name is its column name.
     */
    public enum ConnectionColumn implements ColumnDefinition {

        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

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

        ConnectionColumn(int minVersion, Class valueType) {

            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }
}
