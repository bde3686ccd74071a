/*
 * Holds a public IP address string and writes it as the single PUBLIC_IP column. PublicIpTask
 * creates a fresh store for each measurement, and its background thread calls setIp. setIp also
 * copies the value into the shared instance from getInstance, so that instance holds the address
 * set most recently by any store.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

public class PublicIpStore implements DataRecord, ContentSource {

    public enum PublicIpKey implements ColumnDefinition {
        PUBLIC_IP(3006000, String.class);

        int version;
        Class valueClass;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueClass;
        }

        PublicIpKey(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    /**
     * Null until setIp runs; a null ip is handed to DbUtils.putValue as null.
     */
    private String ip;
    private String lastIp;

    /**
     * Places a newly received ip into this instance and the shared instance.
     */
    public void setIp(String newIp) {
        ip = newIp;
        // When called on the shared instance itself, both assignments hit the same field.
        getInstance().ip = newIp;
    }

    /**
     * Only this instance is updated; the shared instance keeps its own lastIp.
     */
    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (PublicIpKey key: PublicIpKey.values()) {
            DbUtils.putValue(cv, key.getName(), getIpValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv,
            ResultType.SessionBoundary boundary) {
        // The column name is PUBLIC_IP followed by boundary.getSuffix().
        for (PublicIpKey key : PublicIpKey.values()) {
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(), getIpValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    public static List<String> getIpNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                PublicIpKey.values(), suffixMode);
    }

    public static String getIpName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(PublicIpKey.values(), suffixMode);
    }

    /**
     * Enum constants are singletons, so identity comparison is enough; any other key yields null.
     */
    private Object getIpValue(ColumnDefinition key) {
        return key == PublicIpKey.PUBLIC_IP ? ip : null;
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    private static PublicIpStore instance;
    public static PublicIpStore getInstance() {
        if (instance == null) {
            instance = new PublicIpStore();
        }
        return instance;
    }
}
