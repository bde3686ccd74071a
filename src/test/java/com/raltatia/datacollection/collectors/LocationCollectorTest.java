package com.raltatia.datacollection.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.Device;
import com.raltatia.datacollection.measurements.MeasurementDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3702);
        fix.setLongitude(4.8952);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        DataCollection.start(context);
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The screen session reads the fix first, then "cells" 1 s later
        assertTrue(Device.await(context, () -> Device.count("composite_measurement_sessions",
                "LATITUDE_a = 52.3702 and LONGITUDE_a = 4.8952") == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(Device.await(context,
                () -> Device.count("composite_measurements", "NAME='cells'") == 1));
        // Screen off ends the session, so its measurement thread is let go
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Device.await(context, () -> Device.count("composite_measurement_sessions",
                "LATITUDE_b = 52.3702") == 1));

        try (Cursor row = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select LATITUDE, LONGITUDE, LOC_ACCURACY, LOC_PROVIDER from composite_measurements"
                        + " where NAME='cells'", null)) {
            row.moveToFirst();
            assertEquals(52.3702, row.getDouble(0), 1e-9);
            assertEquals(4.8952, row.getDouble(1), 1e-9);
            assertEquals(12f, row.getFloat(2), 1e-6);
            assertEquals(LocationManager.GPS_PROVIDER, row.getString(3));
        }
    }
}
