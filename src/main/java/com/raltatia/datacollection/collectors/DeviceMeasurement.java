/*
 * Captures device state when the record is built: time since boot, airplane mode, power save,
 * whether the screen is interactive, and the default time zone id. The constructor fills a map,
 * and ColumnRecord's default methods write it under DeviceField. The static helpers hand those
 * columns to DbUtils for the schema.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device state: uptime, airplane mode, power save, whether it is interactive, and time zone.
 */
public class DeviceMeasurement implements ColumnRecord {
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    public DeviceMeasurement(Context context) {
        // The context must reach POWER_SERVICE. There is no null check before powerManager is
        // used.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // elapsedRealtime counts milliseconds since boot, including time asleep.
        values.put(DeviceField.DEVICE_UPTIME, SystemClock.elapsedRealtime());
        // The setting defaults to 0 when it is absent, so a missing setting reads as false. Only
        // exactly 1 counts as on.
        values.put(DeviceField.DEVICE_AIRPLANE_MODE,
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
        values.put(DeviceField.DEVICE_POWER_SAVE, powerManager.isPowerSaveMode());
        values.put(DeviceField.DEVICE_INTERACTIVE, powerManager.isInteractive());
        // The JVM default time zone is read at construction, so a record keeps the zone in force
        // when it was built.
        values.put(DeviceField.DEVICE_TIME_ZONE, TimeZone.getDefault().getID());
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    /**
     * Constant order sets write order, and name() is the stored column name.
     */
    public enum DeviceField implements ColumnDefinition {
        DEVICE_UPTIME(Long.class),
        DEVICE_AIRPLANE_MODE(Boolean.class),
        DEVICE_POWER_SAVE(Boolean.class),
        DEVICE_INTERACTIVE(Boolean.class),
        DEVICE_TIME_ZONE(String.class);

        final Class type;

        DeviceField(Class type) {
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
        return DeviceField.values();
    }

    /**
     * Returns DbUtils' column-definition text for DeviceField.
     */
    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(DeviceField.values(), sessionMode);
    }

    /**
     * Returns DbUtils' upgrade statements for DeviceField between the versions.
     */
    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, DeviceField.values(), sessionMode);
    }
}
