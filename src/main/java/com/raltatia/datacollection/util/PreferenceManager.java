/*
 * Stores and reads the SDK's settings and saved state in one private SharedPreferences file
 * reached through AppContext.context. That context must be set before any method here is called,
 * or getPreferences throws a NullPointerException. Doubles are kept as their raw long bits,
 * written with Double.doubleToLongBits and read with Double.longBitsToDouble, so they keep full
 * precision. The sending preference is moved from an older string key to an int key on its first
 * read. Most writes use apply, which does not wait for the write, while the config download time,
 * first-use, SDK-initialised and install-referrer setters use commit and return its result.
 */
package com.raltatia.datacollection.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.monitors.LocationMonitor.LocationPoint;

/**
 * Simple Preference manager
 *
 */

public class PreferenceManager {

    private static final String TAG = "PreferenceManager";

    private static final String PREFERENCES_NAME = "oscontribution";

    /**
     * Paired with isDeviceShuttingDown, which reads false until this has stored a value.
     */
    public static void setDeviceShuttingDown(boolean shuttingDown) {
        getPreferences().edit().putBoolean("is_device_shutting_down", shuttingDown).apply();

    }

    public static boolean isDeviceShuttingDown() {
        return getPreferences().getBoolean("is_device_shutting_down", false);
    }


    private static final String IS_DATA_COLLECTION_ENABLED = "pref_data_collection_enabled";

    /**
     * Reads false when never set, so collection counts as off until setDataCollectionEnabled(true)
     * is called.
     */
    public static boolean isDataCollectionEnabled() {
        return getPreferences().getBoolean(IS_DATA_COLLECTION_ENABLED, false);
    }

    public static void setDataCollectionEnabled(boolean state) {
        getPreferences().edit().putBoolean(IS_DATA_COLLECTION_ENABLED, state).apply();
    }

    public static void setPreference(String preferenceName, String value) {
        getPreferences().edit().putString(preferenceName, value).apply();
    }

    /**
     * Gives "" for an absent key, so a missing value and a stored empty string look the same to
     * the caller.
     */
    public static String getPreference(String preferenceName) {
        return getPreferences().getString(preferenceName, "");
    }

    private static final String PREF_SIGNIFICANT_CHANGE_LAST_TIME = "pref_significant_change_last_time";

    /**
     * Reads 0 when no time has been stored.
     */
    public static long getSignificantChangeLastTime() {
        return getPreferences().getLong(PREF_SIGNIFICANT_CHANGE_LAST_TIME, 0);
    }

    public static void setSignificantChangeLastTime(long lastTime) {
        getPreferences().edit().putLong(PREF_SIGNIFICANT_CHANGE_LAST_TIME, lastTime).apply();
    }

    /**
     * Writes 0 with commit, the same value getConfigDownloadTime returns for an absent key.
     */
    public static void resetConfigDownloadTime() {
        setConfigDownloadTime(0);
    }

    private static final String SIGNIFICANT_CHANGE_LAST_LAT = "pref_significant_change_last_lat";
    private static final String SIGNIFICANT_CHANGE_LAST_LNG = "pref_significant_change_last_lng";

    /**
     * An absent coordinate decodes as Double.longBitsToDouble(0), which is 0.0, so a location that
     * was never saved comes back as (0.0, 0.0).
     */
    public static LocationPoint getLastLocation() {
        Logger.log(TAG, "[getLastLocation]");
        double lat = readDoubleFromPreference(SIGNIFICANT_CHANGE_LAST_LAT);
        double lng = readDoubleFromPreference(SIGNIFICANT_CHANGE_LAST_LNG);

        return new LocationPoint(lat, lng);
    }

    /**
     * Reads a double stored as long bits. An older float entry makes getLong throw
     * ClassCastException. For example, a stored 12.5f is read with getFloat, widened to 12.5, and
     * rewritten as long bits with commit, so later reads take the first path. If getFloat also
     * fails, for instance because the key holds a string, the result is 0.0 and nothing is
     * rewritten.
     */
    private static double readDoubleFromPreference(String key) {
        double result;
        try {
            result = Double.longBitsToDouble(getPreferences().getLong(key, 0));
        } catch (ClassCastException cce) {
            // A value stored as float makes reading it as a long throw a
            // ClassCastException, so use the float and overwrite it as long
            try {
                result = getPreferences().getFloat(key, 0);
                getPreferences().edit().putLong(key, Double.doubleToLongBits(result)).commit();
            } catch (Exception ex) {
                Logger.logError(TAG, ex);
                result = 0.0;
            }
        }
        return result;
    }

    /**
     * Writes the same two keys that getLastLocation reads. The location must be non-null, since
     * its fields are read without a check.
     */
    public static void setLastLocation(LocationPoint location) {
        // Doubles are stored as their long bits
        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putLong(SIGNIFICANT_CHANGE_LAST_LAT, Double.doubleToLongBits(location.latitude));
        edit.putLong(SIGNIFICANT_CHANGE_LAST_LNG, Double.doubleToLongBits(location.longitude));
        edit.apply();
    }

    private static final String PREF_LAST_WIFI_CONNECTION = "pref_last_wifi_connection";

    public static String getLastWifiConnection() {
        return getPreferences().getString(PREF_LAST_WIFI_CONNECTION, "");
    }

    public static void setLastWifiConnection(String lastWifi) {
        getPreferences().edit().putString(PREF_LAST_WIFI_CONNECTION, lastWifi).apply();
    }

    private static final String PREF_LAST_WIFI_SCAN_RESULTS_TIME = "pref_last_wifi_scan_results_time";

    /**
     * Returns the stored long boxed as a Long, which is 0 when no scan time has been stored.
     */
    public static Long getLastWifiScanResultsTime() {
        return getPreferences().getLong(PREF_LAST_WIFI_SCAN_RESULTS_TIME, 0);
    }

    public static void setLastWifiScanResultsTime(long scanTime) {
        getPreferences().edit().putLong(PREF_LAST_WIFI_SCAN_RESULTS_TIME, scanTime).apply();
    }

    private static final String REFRESH_DEVICE_ID_TIME = "DEVICE_ID_TIME";

    public static void setDeviceIdTime(String value) {
        getPreferences().edit().putString(REFRESH_DEVICE_ID_TIME, value).apply();
    }

    /**
     * Unlike the other string getters here, this one returns null rather than "" when no value has
     * been stored.
     */
    public static String getDeviceIdTime() {
        return getPreferences().getString(REFRESH_DEVICE_ID_TIME, null);
    }

    private static final String PREF_EXPLICIT_FCM_ID = "fcmId";

    public static String getFcmId() {
        return getPreferences().getString(PREF_EXPLICIT_FCM_ID, "");
    }

    private static final String PREF_RUN_SPEED = "runSpeed";

    public static void setRunSpeed(int runSpeed) {
        getPreferences().edit().putInt(PREF_RUN_SPEED, runSpeed).apply();
    }

    public static int getRunSpeed() {
        // Returns 2 when no run speed has been stored.
        return getPreferences().getInt(PREF_RUN_SPEED, 2);
    }

    private static final String PREF_RANDOM_12_HOUR_OFFSET = "pref_random_12_hour_offset";

    public static void setRandom12HourOffset(int value) {
        getPreferences().edit().putInt(PREF_RANDOM_12_HOUR_OFFSET, value).apply();
    }

    public static int getRandom12HourOffset() {
        // Returns 46800000 when no offset has been stored.
        return getPreferences().getInt(PREF_RANDOM_12_HOUR_OFFSET, 46800000);
    }

    private static final String PREF_SENDING_PREFERENCE = "sending_preference";

    public static void setSendingPreference(int preferenceInt) {
        getPreferences().edit().putInt(PREF_SENDING_PREFERENCE, preferenceInt).apply();
    }

    /**
     * -1 marks an absent int key. The first read therefore runs the migration, which stores a
     * value, so later reads return the stored int directly.
     */
    public static int getSendingPreference() {
        int preference = getPreferences().getInt(PREF_SENDING_PREFERENCE, -1);
        if (preference == -1) {
            // Preference has not been migrated yet
            return migrateSendingPreference();
        }

        return preference;
    }

    /**
     * Maps the old string under "sendingPreference" to an int: WIFI_ONLY gives 0, ALWAYS_ALLOW_3G
     * gives 1, and WIFI_PRIORITIZED or any other text gives 2. If the old key holds a non-string,
     * the ClassCastException is caught and the default WIFI_PRIORITIZED applies. The old key is
     * not removed.
     */
    private static int migrateSendingPreference() {
        int intPreference;//0 is wifi only, 1 is 3g, 2 is wifi prioritized
        String oldPref = "WIFI_PRIORITIZED";
        try {
            oldPref = getPreferences().getString("sendingPreference", oldPref);
        } catch (ClassCastException e) {
            Logger.logError(TAG, e, "Preference was stored in different format, this is a rare upgrade issue");
        }

        if (oldPref.equals("WIFI_PRIORITIZED")) {
            intPreference = 2;
        } else if (oldPref.equals("WIFI_ONLY")) {
            intPreference = 0;
        } else if (oldPref.equals("ALWAYS_ALLOW_3G")) {
            intPreference = 1;
        } else {
            intPreference = 2;
        }

        setSendingPreference(intPreference);
        return intPreference;
    }

    /**
     * Rebuilds a Location from the keys saveLocation writes. Fields that were never saved come
     * back as 0 or 0.0, the provider as "saved" and the satellite count as -1. The extras bundle
     * carries the satellites and isFromMockProvider values.
     */
    public static Location getSavedLocation() {
        Location location = new Location("saved");
        SharedPreferences preferences = getPreferences();

        location.setAccuracy(preferences.getFloat("location_accuracy", 0));
        location.setAltitude(Double.longBitsToDouble(preferences.getLong("location_altitude", 0)));
        location.setSpeed(preferences.getFloat("location_speed", 0));
        location.setBearing(preferences.getFloat("location_bearing", 0));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong("location_longitude", 0)));
        location.setLatitude(Double.longBitsToDouble(preferences.getLong("location_latitude", 0)));
        location.setProvider(preferences.getString("location_provider", "saved"));
        location.setTime(preferences.getLong("location_time", 0));
        int sats = preferences.getInt("location_sat", -1);
        boolean isMocked = preferences.getBoolean("location_mocking_enabled", false);
        Bundle bundle = new Bundle(2);
        bundle.putInt("satellites", sats);
        bundle.putBoolean("isFromMockProvider", isMocked);
        location.setExtras(bundle);
        return location;
    }

    /**
     * A null location returns without writing anything. mockingEnabled is unboxed by putBoolean,
     * so it must be non-null.
     */
    public static void saveLocation(Location location, Boolean mockingEnabled) {
        if (location == null) {
            Logger.logWarning(TAG, "Attempt to write Invalid Location, Abort");
            return;
        }

        SharedPreferences.Editor edit = getPreferences().edit();

        edit.putFloat("location_accuracy", location.getAccuracy());
        edit.putLong("location_altitude", Double.doubleToLongBits(location.getAltitude()));
        edit.putFloat("location_speed", location.getSpeed());
        edit.putFloat("location_bearing", location.getBearing());
        edit.putLong("location_longitude", Double.doubleToLongBits(location.getLongitude()));
        edit.putLong("location_latitude", Double.doubleToLongBits(location.getLatitude()));
        edit.putString("location_provider", location.getProvider());
        edit.putLong("location_time", location.getTime());
        // Stores -1 when the location has no extras or the extras have no satellites entry,
        // matching the default that getSavedLocation reads.
        edit.putInt("location_sat", (location.getExtras() != null) ? location.getExtras().getInt("satellites", -1) : -1);
        edit.putBoolean("location_mocking_enabled", mockingEnabled);

        edit.apply();
    }

    private static final String PREF_AUTO_EXPORT = "autoExport";

    public static Boolean getAutoExport() {
        return getPreferences().getBoolean(PREF_AUTO_EXPORT, false);
    }

    private static final String PREF_CONFIG_DOWNLOAD_TIME = "config_download_time";

    public static long getConfigDownloadTime() {
        return getPreferences().getLong(PREF_CONFIG_DOWNLOAD_TIME, 0);
    }

    /**
     * commit writes before it returns and gives true only if the value reached storage.
     */
    public static boolean setConfigDownloadTime(long downloadTime) {
        return getPreferences().edit().putLong(PREF_CONFIG_DOWNLOAD_TIME, downloadTime).commit();
    }

    /**
     * Looks up the preferences file on every access instead of caching it. MODE_PRIVATE limits the
     * file to this app.
     */
    private static SharedPreferences getPreferences() {
        return AppContext.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static final String PREF_NDC_FIRST_USE = "ndc_first_use";

    public static Boolean getNdcFirstUse() {
        // Returns true when no value has been stored, so the first use counts as true until
        // setNdcFirstUse(false) is called.
        return getPreferences().getBoolean(PREF_NDC_FIRST_USE, true);
    }

    public static boolean setNdcFirstUse(boolean firstUse) {
        return getPreferences().edit().putBoolean(PREF_NDC_FIRST_USE, firstUse).commit();
    }

    private static final String PREF_IS_SDK_INITIALISED = "is_sdk_initialised";

    public static boolean setSdkInitialised(boolean sdkInitialised) {
        return getPreferences().edit().putBoolean(PREF_IS_SDK_INITIALISED, sdkInitialised).commit();
    }

    private static final String INSTALL_REFERRER_FULL = "install_referrer_full";

    public static boolean setInstallReferrerFull(String installReferrer) {
        return getPreferences().edit().putString(INSTALL_REFERRER_FULL, installReferrer).commit();
    }
}
