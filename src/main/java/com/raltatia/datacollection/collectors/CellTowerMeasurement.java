/*
 * Counts the cells in a cell list: all of them, the registered ones, and the remaining neighbours.
 * The constructor stores the three counts in a map, and ColumnRecord's default methods read them
 * back through getColumns and getValue. The static helpers give the column clause and upgrade
 * statements for these columns to DbUtils.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.CellInfo;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How many cell towers the device sees: all of them, the registered ones and the neighbours.
 * A null cell list leaves every column null.
 */
public class CellTowerMeasurement implements ColumnRecord {
    /**
     * Empty when the cell list was null, so every count then reads as null rather than 0.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    /**
     * An empty but non-null list gives 0 for all three counts, which is distinct from the all-null
     * case.
     */
    public CellTowerMeasurement(List<CellInfo> allCellInfo) {
        if (allCellInfo != null) {
            int registered = 0;
            for (CellInfo cellInfo : allCellInfo) {
                if (cellInfo.isRegistered()) {
                    registered++;
                }
            }
            values.put(CellTowerField.CT_CELL_COUNT, allCellInfo.size());
            values.put(CellTowerField.CT_REGISTERED_COUNT, registered);
            // Neighbours are every cell that is not registered. For example, 5 cells with 1
            // registered give CT_NEIGHBOUR_COUNT 4.
            values.put(CellTowerField.CT_NEIGHBOUR_COUNT, allCellInfo.size() - registered);
        }
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    public enum CellTowerField implements ColumnDefinition {
        CT_CELL_COUNT(Integer.class),
        CT_REGISTERED_COUNT(Integer.class),
        CT_NEIGHBOUR_COUNT(Integer.class);

        final Class type;

        CellTowerField(Class type) {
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
        return CellTowerField.values();
    }

    /**
     * Despite its name, this returns the column-definition text DbUtils builds from CellTowerField
     * for the given session mode.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(CellTowerField.values(), sessionMode);
    }

    /**
     * Returns the statements DbUtils builds to bring the table's CellTowerField columns from
     * oldVersion to newVersion.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, CellTowerField.values(), sessionMode);
    }
}
