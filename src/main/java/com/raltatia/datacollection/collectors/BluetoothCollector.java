/*
 * A collector that is its own record: measure clears the map and refills it from the Bluetooth
 * adapter, then returns this, so a later measure on the same instance changes earlier results.
 * Without a Bluetooth service or adapter, both columns stay unset and getValue returns null for
 * them. Results are typed CORE; BluetoothField gives DbUtils the column names, types and versions.
 */
package com.raltatia.datacollection.collectors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads whether Bluetooth is on and the adapter state; both are null on a device without Bluetooth. It is its own record.
 */
public class BluetoothCollector extends RecordCollector implements ColumnRecord {

    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // Cleared first, so a device that has lost its adapter since the last run reports null
        // rather than stale values.
        values.clear();
        // getSystemService returns null when the device has no Bluetooth feature; both null checks
        // leave the map empty then.
        BluetoothManager manager = (BluetoothManager) AppContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null) {
            values.put(BluetoothField.BT_ENABLED, adapter.isEnabled());
            // A BluetoothAdapter state constant, for example STATE_OFF or STATE_ON, or a turning
            // state during a switch.
            values.put(BluetoothField.BT_STATE, adapter.getState());
        }
        // Returns itself, so every caller shares the same live values.
        return this;
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        // Null for a column without an entry, which covers both the no-Bluetooth case and a call
        // made before measure.
        return values.get(column);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }

    public enum BluetoothField implements ColumnDefinition {
        BT_ENABLED(Boolean.class),
        BT_STATE(Integer.class);

        final Class type;

        BluetoothField(Class type) {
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
        return BluetoothField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(BluetoothField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, BluetoothField.values(), sessionMode);
    }
}
