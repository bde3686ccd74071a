// Stand-in for Google Play services location, which is not on Maven Central. It hands on to
// Android's LocationManager and has only the members this project calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    /**
     * Passed to GoogleApiClient.Builder.addApi; it carries nothing.
     */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsClientApi SettingsApi = new SettingsClientApi();

    private LocationServices() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<>();

        FusedLocationProviderApi() {
        }

        /**
         * Returns the newest last known fix over all providers, or null when there is none.
         */
        public Location getLastLocation(GoogleApiClient client) {
            // Works on a client that never connected, where the library's FusedLocationApi throws
            // IllegalStateException for a client that is not yet connected.
            LocationManager manager = getLocationManager(client);
            if (manager == null) {
                return null;
            }
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    continue;
                }
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /**
         * Asks every enabled provider for updates on the main looper. After numUpdates fixes
         * the listener is removed.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           LocationListener listener) {
            // Returns nothing, where the library returns a PendingResult of Status, and always
            // delivers on the main looper, where the library uses the calling thread's looper,
            // which must already be prepared.
            removeLocationUpdates(client, listener);

            LocationManager manager = getLocationManager(client);
            if (manager == null) {
                return;
            }
            Forwarder forwarder = new Forwarder(client, listener, request.getNumUpdates());
            synchronized (listeners) {
                listeners.put(listener, forwarder);
            }
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder,
                            Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // This provider can't be used; the others still are.
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder;
            synchronized (listeners) {
                forwarder = listeners.remove(listener);
            }
            LocationManager manager = getLocationManager(client);
            if (forwarder != null && manager != null) {
                manager.removeUpdates(forwarder);
            }
        }

        private class Forwarder implements android.location.LocationListener {

            private final GoogleApiClient client;
            private final LocationListener listener;
            private int remaining;

            Forwarder(GoogleApiClient client, LocationListener listener, int numUpdates) {
                this.client = client;
                this.listener = listener;
                this.remaining = numUpdates;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (remaining <= 0) {
                    return;
                }
                remaining--;
                if (remaining == 0) {
                    removeLocationUpdates(client, listener);
                }
                listener.onLocationChanged(location);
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
        }
    }

    public static class SettingsClientApi {

        SettingsClientApi() {
        }

        /**
         * SUCCESS when any provider is enabled. Otherwise RESOLUTION_REQUIRED when the device has
         * a provider the user could turn on, and SETTINGS_CHANGE_UNAVAILABLE when it has none.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(
                GoogleApiClient client, LocationSettingsRequest request) {
            // The request is not consulted and the passive provider never counts; the library's
            // RESOLUTION_REQUIRED status also holds a resolution the app can start, which this
            // Status lacks.
            LocationManager manager = getLocationManager(client);
            int code;
            if (manager == null) {
                code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            } else if (hasEnabledProvider(manager)) {
                code = LocationSettingsStatusCodes.SUCCESS;
            } else if (hasRealProvider(manager)) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            } else {
                code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            }
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }

        private static boolean hasEnabledProvider(LocationManager manager) {
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean hasRealProvider(LocationManager manager) {
            List<String> providers = manager.getAllProviders();
            for (String provider : providers) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    return true;
                }
            }
            return false;
        }
    }
}
