// Stand-in for Google Play services location, which is not on Maven Central. It hands on to
// Android's LocationManager and has only the members this project calls.
package com.google.android.gms.common.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connecting succeeds at once when the app holds a location permission, and fails otherwise.
 */
public class GoogleApiClient {

    // ConnectionResult.RESOLUTION_REQUIRED: the user has to grant a location permission first.
    private static final int RESOLUTION_REQUIRED = 6;

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connected;

    public interface ConnectionCallbacks {

        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.connectionFailedListener = builder.connectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The library connects asynchronously to Google Play services, whatever the location
     * permissions, and calls back later; this stub decides at once from the location permission
     * and calls back before connect() returns.
     */
    public void connect() {
        if (hasLocationPermission()) {
            connected = true;
            if (connectionCallbacks != null) {
                connectionCallbacks.onConnected(null);
            }
        } else {
            connected = false;
            if (connectionFailedListener != null) {
                connectionFailedListener.onConnectionFailed(new ConnectionResult(RESOLUTION_REQUIRED));
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private boolean hasLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public static class Builder {

        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each of these setters replaces what was set before, whereas the library's builder keeps
         * every callback and listener it is given.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.connectionFailedListener = listener;
            return this;
        }

        /**
         * Only LocationServices.API is used, so the api is not kept.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
