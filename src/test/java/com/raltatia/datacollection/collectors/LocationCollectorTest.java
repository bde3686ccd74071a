/*
 * Checks how a location fix reaches measurements. One test dispatches a CORE measurement and
 * expects its composite row to carry the location manager's last GPS fix. The other sets the
 * shared last location directly and runs the recent-location check. Before each test, Device.fresh
 * runs and the fine-location permission is granted.
 */
package com.raltatia.datacollection.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.Device;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.ResultType.MeasurementType;
import com.raltatia.datacollection.schedules.RoutineEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationCollectorTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Device.fresh();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void compositeRowCarriesTheFixOfTheLocationManager() throws Exception {
        // The fix the device's location manager holds; the Play services stand-in reads it
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(System.currentTimeMillis()));

        new ResultType().dispatch(new DataSourceConfig("cells", MeasurementType.CORE));
        // The composite row is written away from the test's thread, so its count is polled until
        // one cells row exists.
        assertTrue(Device.await(context,
                () -> Device.count("composite_measurements", "NAME='cells'") == 1));

        try (Cursor row = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select LATITUDE, LONGITUDE, LOC_ACCURACY, LOC_PROVIDER from composite_measurements"
                        + " where NAME='cells'", null)) {
            row.moveToFirst();
            // Doubles are compared within 1e-9 and the float accuracy within 1e-6, so the stored
            // values must match the fix.
            assertEquals(52.3702, row.getDouble(0), 1e-9);
            assertEquals(4.8952, row.getDouble(1), 1e-9);
            assertEquals(12f, row.getFloat(2), 1e-6);
            assertEquals(LocationManager.GPS_PROVIDER, row.getString(3));
        }
    }

    @Test
    public void onlyAFixOfTheLastTenMinutesIsARecentLocation() {
        long now = System.currentTimeMillis();
        // LocationData keeps its last location in a static field, so a new instance updates the
        // value the check reads; the second argument passes the current time.
        new LocationData().setLocation(fix(now - 60 * 1000L), now);
        assertEquals(RoutineEvent.EventType.HAS_RECENT_LOCATION, recentLocation());

        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, so a fix two days old gives EMPTY, while a 60 s
        // old fix counts as recent.
        new LocationData().setLocation(fix(now - 2 * 24 * 3600 * 1000L), now);
        assertEquals(RoutineEvent.EventType.EMPTY, recentLocation());
    }

    private static RoutineEvent.EventType recentLocation() {
        MeasurementType type = MeasurementType.CHECK_HAS_RECENT_LOCATION;
        // The enum constant runs the check and keeps its result, which getResult then returns;
        // Device.fresh clears that state between tests.
        type.runMeasurement(new DataSourceConfig("manual", type));
        return type.getResult().getEventType();
    }

    private static Location fix(long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3702);
        fix.setLongitude(4.8952);
        fix.setAccuracy(12f);
        fix.setTime(time);
        return fix;
    }
}
