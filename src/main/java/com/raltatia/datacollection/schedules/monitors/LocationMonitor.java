/*
 * Gives location monitors a common entry point. onLocationCollected reads the latest stored
 * location and passes it to the subclass's onLocation, which decides whether to send a routine
 * event through sendEvent. The lock is per monitor instance, so one monitor never runs two
 * onLocation calls at once.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Turns collected locations into routine events.
 */
public abstract class LocationMonitor {

    /**
     * Called once a location has been collected; looks at the latest one.
     */
    public synchronized void onLocationCollected() {
        Location location = LocationData.getLastLocation();
        // If no location has been collected yet, onLocation is not called.
        if (location != null) {
            onLocation(location);
        }
    }

    abstract void onLocation(Location location);

    static void sendEvent(RoutineEvent.EventType event) {
        // Every event these monitors send goes through here, with null as RoutineManager's second
        // argument.
        RoutineManager.sendEvent(event, null);
    }

    /**
     * A stored position.
     */
    public static class LocationPoint {
        public final double latitude;
        public final double longitude;

        public LocationPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
