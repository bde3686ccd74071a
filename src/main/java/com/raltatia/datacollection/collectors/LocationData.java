/*
 * Holds one location sample plus flags for location enabled, mock locations and the settings check
 * result, and turns them into LocationColumn values for storage. setLocation stores the fix and
 * derives its age against a given timestamp. It also records the fix in a static lastLocation
 * shared by every instance, which LocationCollector reads to decide whether a new fix is needed.
 * persist saves a fix to PreferenceManager, and fromCurrentLocation rebuilds a record from it.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.PreferenceManager;

import java.util.List;

public class LocationData implements DataRecord, ContentSource {
    private Location location;
    /**
     * Age of the fix in ms at the timestamp passed to setLocation, kept within int range; it is
     * negative when the fix time is after that timestamp.
     */
    protected long ageMs;
    private static Location lastLocation;

    /**
     * Null until a settings result with one of the handled status codes arrives.
     */
    private Boolean locationSettingsOk;
    private boolean locationEnabled;
    private Boolean mockingEnabled;

    public Location getLocation() {
        return location;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Any status code other than the three listed leaves the previous value, which may still be
     * null.
     */
    public void updateSettingsStatus(final Status status) {
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                locationSettingsOk = true;
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                locationSettingsOk = false;
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                locationSettingsOk = false;
                break;
        }
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * An unknown status counts as OK, so callers default to the balanced request.
     */
    public boolean isLocationSettingsOk() {
        return locationSettingsOk == null ? true : locationSettingsOk;
    }

    public void setMockingEnabled(boolean mockingEnabled) {
        this.mockingEnabled = mockingEnabled;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }

    public static List<String> createTableStatements(int newVersion, int oldVersion, String table,
                                                     DbUtils.SessionSuffixMode sessionSuffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table,
                LocationColumn.values(), sessionSuffixMode);
    }

    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionSuffixMode) {
        return DbUtils.buildColumnDefinitions(LocationColumn.values(), sessionSuffixMode);
    }

    /**
     * location must not be null. For example, a timestamp of 10,000 with a fix time of 4,000 gives
     * 6,000, and a gap of 3,000,000,000 ms is clamped to Integer.MAX_VALUE. The two checks restore
     * the right sign if the long subtraction wraps around, so an older fix never ends with the
     * minimum value.
     */
    public void setLocation(Location location, long timestamp) {
        this.location = location;

        ageMs = Math.min(Integer.MAX_VALUE, timestamp - location.getTime());
        ageMs = Math.max(Integer.MIN_VALUE, ageMs);

        if(timestamp > location.getTime() && ageMs == Integer.MIN_VALUE) {
            ageMs = Integer.MAX_VALUE;
        }

        if(timestamp < location.getTime() && ageMs == Integer.MAX_VALUE) {
            ageMs = Integer.MIN_VALUE;
        }

        // On API 18 and later, the fix's own mock flag replaces whatever setMockingEnabled stored
        // earlier.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mockingEnabled = location.isFromMockProvider();
        }

        lastLocation = location;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        for (ColumnDefinition col : LocationColumn.values()) {
            DbUtils.putValue(cv, col.getName(), getValue(col));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv, ResultType.SessionBoundary boundary) {
        for (ColumnDefinition col : LocationColumn.values()) {
            DbUtils.putValue(cv, col.getName() + boundary.getSuffix(), getValue(col));
        }
        return cv;
    }

    /**
     * LOC_ENABLED is written even with no fix. Every other column is null until a location is set,
     * and accuracy, altitude, bearing and speed are also null when the fix lacks them.
     */
    protected Object getValue(ColumnDefinition column) {

        LocationColumn lc = (LocationColumn) column;

        Object value = null;
        if (lc == LocationColumn.LOC_ENABLED) {
            value = this.locationEnabled;
        } else if (this.location != null) {
            switch (lc) {
                case LOC_AGE:
                    value = ageMs;
                    break;
                case LATITUDE:
                    value = this.location.getLatitude();
                    break;
                case LONGITUDE:
                    value = this.location.getLongitude();
                    break;
                case LOC_ACCURACY:
                    value = this.location.hasAccuracy() ? this.location.getAccuracy() : null;
                    break;
                case ALTITUDE:
                    value = this.location.hasAltitude() ? this.location.getAltitude() : null;
                    break;
                case LOC_BEARING:
                    value = this.location.hasBearing() ? this.location.getBearing() : null;
                    break;
                case LOC_SPEED:
                    value = this.location.hasSpeed() ? this.location.getSpeed() : null;
                    break;
                case LOC_PROVIDER:
                    value = this.location.getProvider();
                    break;
                // Null when the fix has no extras at all, and -1 when extras exist without the
                // key.
                case LOC_SAT:
                    Bundle extras = this.location.getExtras();
                    if (extras != null) {
                        // May be -1 if undefined
                        value = extras.getInt("satellites", -1);
                    }
                    break;
                case LOC_MOCKING_ENABLED:
                    value = mockingEnabled;
                    break;
            }
        }
        return value;
    }

    public void persist() {
        PreferenceManager.saveLocation(this.location, this.mockingEnabled);
    }

    /**
     * Needs a saved location with non-null extras. Its mock flag comes from the
     * "isFromMockProvider" extra, defaulting to false, and on API 18 and later setLocation then
     * replaces it. The age is measured against the current time.
     */
    public static LocationData fromCurrentLocation() {
        LocationData locationData = new LocationData();

        Location savedLocation = PreferenceManager.getSavedLocation();

        locationData.setMockingEnabled(savedLocation
                .getExtras().getBoolean("isFromMockProvider", false));

        locationData.setLocation(savedLocation, System.currentTimeMillis());

        return locationData;
    }

    /**
     * Each constant's name is the column name; LOC_ENABLED and LOC_MOCKING_ENABLED carry higher
     * minimum versions than the rest.
     */
    public enum LocationColumn implements ColumnDefinition {
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Integer.class),
        ALTITUDE(3000000, Float.class),
        LOC_BEARING(3000000, Float.class),
        LOC_SPEED(3000000, Float.class),
        LATITUDE(3000000, Double.class),
        LONGITUDE(3000000, Double.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_SAT(3000000, Integer.class),
        LOC_ENABLED(3008000, Boolean.class),
        LOC_MOCKING_ENABLED(3009000, Boolean.class);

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

        LocationColumn(int minVersion, Class valueType) {

            this.valueType = valueType;
            this.minVersion = minVersion;
        }
    }
}
