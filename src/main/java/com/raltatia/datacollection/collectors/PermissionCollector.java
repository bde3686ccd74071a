/*
 * Reports whether the app holds three Android permissions (coarse location, fine location and
 * reading phone state) as database columns. Each enum constant gives a column name, a value type
 * and a version, and the static helpers pass these to DbUtils. Each permission is queried at the
 * moment toContentValues runs. The checker used depends on the target SDK, read once in the
 * constructor, and on the SDK level the device is running.
 */
package com.raltatia.datacollection.collectors;

import android.Manifest;
import android.content.ContentValues;
import android.os.Build;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

public class PermissionCollector implements DataRecord, ContentSource {
    private static final String tag = PermissionCollector.class.getSimpleName();
    /**
     * Stays -1 when AppContext.context is null at construction, so useCompatChecker returns false
     * and the default checker is used.
     */
    private int targetSdk = -1;

    /**
     * Package-private, so only code in this package can create instances; targetSdk is read once
     * here and never refreshed.
     */
    PermissionCollector() {
        if (AppContext.context != null) {
            targetSdk = AppContext.context.getApplicationContext().getApplicationInfo()
                    .targetSdkVersion;
        }
    }

    /**
     * Declaration order sets the order of entries in toContentValues and the order in which
     * DbUtils receives the keys.
     */
    public enum PermissionKey implements ColumnDefinition {
        /**
         * getVersion exposes this number, and DbUtils receives it together with newVersion and
         * oldVersion when building alter statements.
         */
        PM_ACCESS_COARSE_LOCATION(3015000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3015000, Integer.class),
        PM_READ_PHONE_STATE(3015000, Integer.class);

        int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }

        Class valueClass;

        PermissionKey(int version, Class valueClass) {
            this.version = version;
            this.valueClass = valueClass;
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // Each permission is queried at write time, so the stored value is the grant state when
        // the record is written, not when the collector was created.
        for (PermissionKey key : PermissionKey.values()) {
            DbUtils.putValue(cv, key.getName(), getPermissionValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv,
            ResultType.SessionBoundary boundary) {
        // Writes the same columns with boundary.getSuffix() appended to each name, so values for
        // different session boundaries land in separate columns.
        for (PermissionKey key : PermissionKey.values()) {
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(),
                    getPermissionValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    public static List<String> getPermissionNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                PermissionKey.values(), suffixMode);
    }

    public static String getPermissionName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(PermissionKey.values(), suffixMode);
    }

    /**
     * The key must be a PermissionKey: another ColumnDefinition type throws ClassCastException and
     * null throws NullPointerException. The result is the boxed int from queryPermission:
     * PackageManager.PERMISSION_GRANTED (0) when granted, a negative value when denied.
     */
    public Object getPermissionValue(ColumnDefinition key) {
        // A new checker is built on every call; which one depends only on targetSdk and the
        // running SDK level.
        PermissionChecker checker = getChecker();
        switch ((PermissionKey) key) {
            case PM_ACCESS_COARSE_LOCATION:
                return checker.queryPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            case PM_ACCESS_FINE_LOCATION:
                return checker.queryPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            case PM_READ_PHONE_STATE:
                return checker.queryPermission(Manifest.permission.READ_PHONE_STATE);
            default:
                return null;
        }
    }

    /**
     * Applies the same checker choice to any permission string, not just the three keyed ones.
     */
    public Object checkPermission(String permission) {
        return getChecker().queryPermission(permission);
    }

    private PermissionChecker getChecker() {
        return useCompatChecker() ? new CompatPermissionChecker() : new DefaultPermissionChecker();
    }

    // True for apps targeting API 22 or lower running on API 23 or higher
    private boolean useCompatChecker() {
        return targetSdk != -1 && targetSdk <= 22 && Build.VERSION.SDK_INT >= 23;
    }

    private interface PermissionChecker {
        int queryPermission(String permName);
    }

    /**
     * Used for legacy-targeting apps on API 23 or higher, where the user can revoke a manifest
     * grant through app ops; the support PermissionChecker also checks app ops and can return
     * PERMISSION_DENIED_APP_OP.
     */
    private class CompatPermissionChecker implements PermissionChecker {
        @Override
        public int queryPermission(String permName) {
            return android.support.v4.content.PermissionChecker.checkSelfPermission(AppContext.context, permName);
        }
    }

    /**
     * ContextCompat.checkSelfPermission returns only PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    private class DefaultPermissionChecker implements PermissionChecker {
        @Override
        public int queryPermission(String permName) {
            return android.support.v4.content.ContextCompat.checkSelfPermission(AppContext.context, permName);
        }
    }
}
