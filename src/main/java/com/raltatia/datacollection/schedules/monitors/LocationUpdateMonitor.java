/*
 * Registers one listener for passive location updates on the main looper. Each update is handed to
 * LocationData and then to this monitor and to LocationRefreshMonitor. This monitor limits how
 * often HAS_RECENT_LOCATION is sent by keeping a timestamp in memory, while the refresh monitor
 * applies its own distance and time rules. start must be called before any location arrives, and
 * calling it again drops the old registration first.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.Logger;

/**
 * Listens to the locations the device gets (passive provider), keeps each as the latest collected
 * one, and sends HAS_RECENT_LOCATION at most once every RECENT_LOCATION_INTERVAL_MS while
 * locations arrive.
 */
public class LocationUpdateMonitor extends LocationMonitor {
    private static final String TAG = LocationUpdateMonitor.class.getSimpleName();
    public static final long RECENT_LOCATION_INTERVAL_MS = 10 * 60 * 1000L;

    private static LocationUpdateMonitor instance;

    /**
     * Starts at 0, so the first location after the monitor is created always sends the event.
     */
    private long lastEventTime;
    private LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // This step must come first, because both monitors then read their location from
            // LocationData.getLastLocation rather than from this argument.
            new LocationData().setLocation(location, System.currentTimeMillis());
            onLocationCollected();
            LocationRefreshMonitor.getInstance().onLocationCollected();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static synchronized LocationUpdateMonitor getInstance() {
        if (instance == null) {
            instance = new LocationUpdateMonitor();
        }
        return instance;
    }

    /**
     * Starts listening with the current context, replacing an earlier registration.
     */
    public synchronized void start() {
        // The old registration is removed before anything else, so if the permission check below
        // fails, no listener is left registered.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
        // Runtime permissions exist only from API 23, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= 23 &&
                AppContext.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Logger.log(TAG, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }
        locationManager = (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider with zero minimum time and distance delivers every fix that any app
        // obtains, and the updates arrive on the main thread.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener,
                Looper.getMainLooper());
    }

    @Override
    void onLocation(Location location) {
        long now = System.currentTimeMillis();
        if (now - lastEventTime >= RECENT_LOCATION_INTERVAL_MS) {
            lastEventTime = now;
            sendEvent(RoutineEvent.EventType.HAS_RECENT_LOCATION);
        }
    }
}
