/*
 * Checks each collected location to see whether the device has moved far enough, after enough
 * time, to send a significant-change event. The last significant time and position are read and
 * written through PreferenceManager rather than kept in this singleton.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.PreferenceManager;

/**
 * Sends SIGNIFICANT_LOCATION_AND_TIME_CHANGE when a location lies at least
 * SIGNIFICANT_DISTANCE_M from the last significant one and at least SIGNIFICANT_TIME_MS has passed
 * since it; the new location and time become the last significant ones.
 */
public class LocationRefreshMonitor extends LocationMonitor {
    public static final long SIGNIFICANT_TIME_MS = 20 * 60 * 1000L;
    public static final float SIGNIFICANT_DISTANCE_M = 500f;

    private static LocationRefreshMonitor instance;

    public static synchronized LocationRefreshMonitor getInstance() {
        if (instance == null) {
            instance = new LocationRefreshMonitor();
        }
        return instance;
    }

    @Override
    void onLocation(Location location) {
        long now = System.currentTimeMillis();
        // The time check runs first and needs no distance work. For example, 19 minutes after the
        // last significant change this returns, whatever the distance.
        if (now - PreferenceManager.getSignificantChangeLastTime() < SIGNIFICANT_TIME_MS) {
            return;
        }

        LocationPoint last = PreferenceManager.getLastLocation();
        float[] distance = new float[1];
        Location.distanceBetween(last.latitude, last.longitude,
                location.getLatitude(), location.getLongitude(), distance);
        // distanceBetween writes metres into distance[0]. For example, 499.9 m returns here, while
        // 500 m or more goes on.
        if (distance[0] < SIGNIFICANT_DISTANCE_M) {
            return;
        }

        // Both values are updated only when both thresholds pass, so the next check measures from
        // this location and this time.
        PreferenceManager.setSignificantChangeLastTime(now);
        PreferenceManager.setLastLocation(
                new LocationPoint(location.getLatitude(), location.getLongitude()));
        sendEvent(RoutineEvent.EventType.SIGNIFICANT_LOCATION_AND_TIME_CHANGE);
    }
}
