/*
 * Gathers one location sample per run through the fused location provider of Google Play services.
 * runMeasurement starts a fresh LocationData, seeds it with the newest fix seen by the process
 * and, when that fix is missing or more than 2 seconds old, builds or reuses a GoogleApiClient.
 * Once the client is connected, fetchLastLocation checks settings, reads the last known fix and,
 * if that fix is missing or older than 5 seconds, asks for a single update; each callback writes
 * into the current locationData field. getResult, read after getPeriod, falls back to the saved
 * location when nothing arrived, otherwise persists the fix at most every 10 seconds, then
 * notifies both location monitors. The client and the persist timer are static and shared by every
 * instance, and connection callbacks go to the instance that built the client.
 */
package com.raltatia.datacollection.collectors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.monitors.LocationRefreshMonitor;
import com.raltatia.datacollection.schedules.monitors.LocationUpdateMonitor;
import com.raltatia.datacollection.util.Logger;

import java.util.concurrent.TimeUnit;

public class LocationCollector extends BaseMeasurement implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, Collectable{

    private static final String TAG = LocationCollector.class.getSimpleName();
    /**
     * Built at most once until a connection failure clears it; while it is still connecting, later
     * calls to buildGoogleApiClient do nothing with it.
     */
    private static GoogleApiClient apiClient;
    /**
     * Time of the last persist check in ms; starting at 0 makes the first isUpdateDue call return
     * true.
     */
    private static long lastCheckTime = 0;
    /**
     * Replaced on each runMeasurement; asynchronous callbacks read this field when they fire, so a
     * late callback fills whichever record is current at that moment.
     */
    private LocationData locationData;

    /**
     * When context and permission allow, there are three outcomes. With no client, one is built
     * and connected, and onConnected later fetches the location. A connected client fetches right
     * away. A client that exists but is not connected gets no call, so this run gets no new fix
     * from it.
     */
    private synchronized void buildGoogleApiClient() {

        if (AppContext.context == null) {

            Logger.log(TAG, "[!] RaltaTiaNdcSdk.context is NULL");

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                AppContext.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            Logger.log(TAG, "COULD NOT buildGoogleApiClient. ACCESS_FINE_LOCATION permission not granted");

        } else {
            Logger.log(TAG, "buildGoogleApiClient");
            if (apiClient == null) {
                Logger.log(TAG, "running buildGoogleApiClient");
                apiClient = new GoogleApiClient.Builder(AppContext.context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                apiClient.connect();
            } else if (apiClient.isConnected()) {

                Logger.log(TAG, "onApiClientAvailable");
                fetchLastLocation();
            }
        }
    }

    /**
     * Any value other than "0" counts as enabled; a missing setting makes the equals call fail on
     * null, and the catch turns that into false.
     */
    private static boolean isMockLocationEnabled() {

        if (AppContext.context == null) {
            Logger.log(TAG, "[!] RaltaTiaNdcSdk.context is NULL");
            return false;
        } else {
            try {
                String mockLocation = Settings.Secure.getString(AppContext.context.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION);
                return !mockLocation.equals("0");
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log(TAG, "onConnected");
        fetchLastLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log(TAG, "onConnectionFailed ", connectionResult);
        // The next call builds and connects a new client.
        apiClient = null;
    }

    @Override
    public void runMeasurement(DataSourceConfig sourceConfig) {

        Logger.log(TAG, "runMeasurement() this hashcode: ", hashCode());

        locationData = new LocationData();
        locationData.setMockingEnabled(isMockLocationEnabled());

        long locTimestamp;
        long now = System.currentTimeMillis();
        boolean locationUpdateNeeded = true;

        // A cached fix is stored at once, with its age measured against now, so getResult has a
        // value even if no new fix arrives. For example, a fix taken at 10,000 ms and read at
        // 11,500 ms is 1,500 ms old and needs no update; read at 12,500 ms it is 2,500 ms old and
        // triggers a refresh.
        if (LocationData.getLastLocation() != null) {

            locTimestamp = LocationData.getLastLocation().getTime();

            locationData.setLocation(LocationData.getLastLocation(), now);
            locationUpdateNeeded = now - locTimestamp > 2000;

        }

        if (locationUpdateNeeded) {
            buildGoogleApiClient();
            Logger.log(TAG, "Sufficient time elapsed since last location update. Building GoogleApiClient...");
        } else {
            Logger.log(TAG, "We have a very recent location fix, no need to update");
        }

    }

    /**
     * Returns true at most once per 10 seconds across all instances and moves the shared time
     * forward as a side effect. After a check at 1,000 ms, a call at 5,000 ms returns false, and a
     * call at 11,001 ms returns true and resets the time.
     */
    private static boolean isUpdateDue() {
        long now = System.currentTimeMillis();

        if (now > lastCheckTime + 10*1000) {
            lastCheckTime = now;
            return true;
        }

        return false;
    }

    @Override
    public DataRecord getResult() {

        // With no fix from the cache or callbacks, the record is rebuilt from the location saved
        // in preferences; otherwise the fix is persisted only when isUpdateDue allows it.
        if (locationData.getLocation() == null) {
            locationData = LocationData.fromCurrentLocation();
        } else if (isUpdateDue()){

            // Update saved location with collected extra data
            locationData.persist();

        }

        LocationUpdateMonitor.getInstance().onLocationCollected();
        LocationRefreshMonitor.getInstance().onLocationCollected();

        finish();
        return locationData;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.LOCATION;
    }

    @Override
    public int getPeriod() {
        return 1000;
    }

    /**
     * The check is asynchronous. Its status reaches locationData later and, through
     * isLocationSettingsOk, chooses the priority that requestSingleUpdate uses.
     */
    private void checkLocationSettings(GoogleApiClient apiClient) {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, createSettingsRequest());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                locationData.updateSettingsStatus(status);
            }
        });


    }

    private void fetchLastLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                AppContext.context != null && AppContext.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Logger.log(TAG, "ACCESS_FINE_LOCATION permission not granted");
        } else {

            checkLocationSettings(apiClient);
            locationData.setLocationEnabled(isLocationEnabled(AppContext.context));

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            Logger.log(TAG, "lastLocation ", lastLocation);
            handleLocation(lastLocation);

            // A fix taken at 100,000 ms counts as fresh until 105,000 ms: at 103,000 ms no update
            // is requested, and at 106,000 ms one is.
            if (lastLocation != null &&
                    lastLocation.getTime() + TimeUnit.SECONDS.toMillis(5) > System.currentTimeMillis()) {

                Logger.log(TAG, "lastLocation.getTime() ",
                        lastLocation.getTime(), "now ",
                        System.currentTimeMillis());

            } else {
                Logger.log(TAG, "requestSingleUpdate");

                requestSingleUpdate();
            }
        }
    }

    /**
     * Null fixes, such as an empty last known location, are ignored, so a fix seeded earlier is
     * kept.
     */
    private void handleLocation(Location location) {
        if (location != null) {
            Logger.log(TAG, "Location returned ", location);
            locationData.setLocation(location, System.currentTimeMillis());
        }
    }

    private LocationRequest createBalancedRequest() {
        return createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private LocationRequest createHighAccuracyRequest() {
        return createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * An interval of 0 with one update asks for a single fix as soon as possible; only the
     * priority differs between the balanced and high accuracy variants.
     */
    private LocationRequest createLocationRequest(int priority) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0L);
        locationRequest.setNumUpdates(1);
        locationRequest.setFastestInterval(0L);
        locationRequest.setPriority(priority);

        return locationRequest;
    }

    /**
     * The settings check always uses the balanced request, even when a high accuracy request is
     * made afterwards.
     */
    private LocationSettingsRequest createSettingsRequest() {
        return new LocationSettingsRequest.Builder()
                .addLocationRequest(createBalancedRequest())
                .build();
    }

    /**
     * Switches to high accuracy only when the settings check reported a problem. With no status
     * yet, isLocationSettingsOk gives true and the balanced priority is used. A disconnected
     * client is logged as an exception rather than thrown.
     */
    private void requestSingleUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                AppContext.context != null && AppContext.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Logger.log(TAG, "ACCESS_FINE_LOCATION permission not granted");
        } else if (!isApiClientConnected()) {
            Logger.log(TAG, new IllegalArgumentException("requestSingleUpdate: Google API  client not initialised/connected"));
        } else {

            LocationRequest locationRequest;
            if (locationData.isLocationSettingsOk()) {
                locationRequest = createBalancedRequest();

            } else {
                locationRequest = createHighAccuracyRequest();
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Logger.log(TAG, "onLocationChanged listener");
                    handleLocation(location);
                }
            });
        }

    }

    private boolean isApiClientConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Reads the setting through the given context but tests AppContext.context for null. On KitKat
     * and later, any mode other than off counts as enabled and a missing setting as disabled. On
     * older releases, a non-empty list of allowed providers counts as enabled.
     */
    private static boolean isLocationEnabled(Context context) {
        if (AppContext.context == null) {
            Logger.log(TAG, "[isLocationEnabled] RaltaTiaNdcSdk.context is NULL");
            return false;
        } else {
            int locationMode = 0;
            String locationProviders;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    Logger.log(TAG, e, "[isLocationEnabled]");
                    return false;
                }

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            }else{
                try {
                    locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    return !TextUtils.isEmpty(locationProviders);
                }catch (Exception e) {
                    Logger.log(TAG, e, "Failed to read location enabled settings");
                    // An unreadable setting counts as enabled
                    return true;
                }
            }
        }
    }
}
