/*
 * Reads whether the device is charging, the current battery current and the charge counter from
 * BatteryManager. The collector is also the record it returns. Each measure call refills one
 * shared map and returns this, so every record from the same collector shows only the latest
 * reading. ColumnRecord's defaults then write the map under ChargingField's columns. The static
 * helpers build the column clause and upgrade statements from ChargingField.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.os.BatteryManager;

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
 * Reads from BatteryManager whether the device charges, the battery current and the charge counter. It is its own record.
 */
public class ChargingCollector extends RecordCollector implements ColumnRecord {

    /**
     * The map is owned by the collector and reused across measure calls, not copied per record.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // Clearing first means that if a read below throws partway, no values from the previous
        // call are left behind.
        values.clear();
        // AppContext.context must be set before measure runs, or this call cannot reach the system
        // service.
        BatteryManager manager = (BatteryManager) AppContext.context.getSystemService(Context.BATTERY_SERVICE);
        values.put(ChargingField.CHARGE_IS_CHARGING, manager.isCharging());
        // Both properties are stored as the raw int BatteryManager returns, with no check for
        // unsupported values.
        values.put(ChargingField.CHARGE_CURRENT_NOW, manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        values.put(ChargingField.CHARGE_COUNTER, manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
        return this;
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    @Override
    public ResultType.MeasurementType getType() {
        // Filed under POWER_ON_OFF, whereas the memory, device and connectivity collectors report
        // CORE.
        return ResultType.MeasurementType.POWER_ON_OFF;
    }

    public enum ChargingField implements ColumnDefinition {
        CHARGE_IS_CHARGING(Boolean.class),
        CHARGE_CURRENT_NOW(Integer.class),
        CHARGE_COUNTER(Integer.class);

        final Class type;

        ChargingField(Class type) {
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
        return ChargingField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(ChargingField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, ChargingField.values(), sessionMode);
    }
}
