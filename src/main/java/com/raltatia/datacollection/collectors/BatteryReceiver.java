/*
 * Keeps the extras bundle of the last battery intent and answers each BatteryField by looking up
 * its BatteryManager extra key in that bundle. Values are read at getValue time, not copied into
 * fields, so a later update changes what every column returns. BatteryField also gives DbUtils the
 * column names, types and versions for the table definition and alter statements.
 */
package com.raltatia.datacollection.collectors;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

/**
 * The battery state carried by the last ACTION_BATTERY_CHANGED intent given to update. Every
 * column is null until then.
 */
public class BatteryReceiver implements ColumnRecord {
    private Bundle extras;

    /**
     * A null intent (no sticky battery broadcast yet) leaves the record unchanged.
     */
    public void update(Intent batteryStatus) {
        // A null intent keeps the previous bundle, so earlier values remain readable.
        if (batteryStatus != null) {
            extras = batteryStatus.getExtras();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object getValue(ColumnDefinition column) {
        // Example: BATTERY_LEVEL reads EXTRA_LEVEL, say 57 with BATTERY_SCALE 100. A missing key
        // gives null. A column other than a BatteryField throws ClassCastException, but only once
        // extras is set, since the cast is not evaluated before then.
        return extras == null ? null : extras.get(((BatteryField) column).extra);
    }

    public enum BatteryField implements ColumnDefinition {
        BATTERY_LEVEL(BatteryManager.EXTRA_LEVEL, Integer.class),
        BATTERY_SCALE(BatteryManager.EXTRA_SCALE, Integer.class),
        BATTERY_STATUS(BatteryManager.EXTRA_STATUS, Integer.class),
        BATTERY_PLUGGED(BatteryManager.EXTRA_PLUGGED, Integer.class),
        BATTERY_HEALTH(BatteryManager.EXTRA_HEALTH, Integer.class),
        BATTERY_TEMPERATURE(BatteryManager.EXTRA_TEMPERATURE, Integer.class),
        BATTERY_VOLTAGE(BatteryManager.EXTRA_VOLTAGE, Integer.class),
        BATTERY_TECHNOLOGY(BatteryManager.EXTRA_TECHNOLOGY, String.class);

        /**
         * The BatteryManager extra key holding this column's value; temperature is in tenths of a
         * degree Celsius and voltage in millivolts.
         */
        final String extra;
        final Class type;

        BatteryField(String extra, Class type) {
            this.extra = extra;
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
        return BatteryField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(BatteryField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, BatteryField.values(), sessionMode);
    }
}
