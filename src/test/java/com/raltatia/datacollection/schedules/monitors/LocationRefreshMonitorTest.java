/*
 * Checks that a location fix triggers the wifi scan routine only when it is far enough from the
 * stored last location and comes long enough after the last significant change. A fix that passes
 * stores one composite with its scans and becomes the new last location; a fix that is too soon or
 * too near does neither. Fixes enter through the shadow LocationManager and are delivered by
 * idling the main looper. PreferenceManager's last location and last change time carry the state
 * from one move to the next. setUp grants the permissions and makes every wifi scan return the
 * same two networks.
 */
package com.raltatia.datacollection.schedules.monitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.Device;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.util.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationRefreshMonitorTest {
    private Context context;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        context = Device.fresh();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -52, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -71, 5180)));
    }

    @Test
    public void significantMoveRunsTheWifiScanRoutineAndSmallOrEarlyMovesDoNot() throws Exception {
        DataCollection.start(context);
        // Nine routines must be registered before a move can reach the wifi routine.
        assertTrue(Device.await(context, () -> Device.routines(context).size() == 9));

        // The last significant change: 21 minutes ago, here
        PreferenceManager.setLastLocation(new LocationMonitor.LocationPoint(52.3702, 4.8952));
        // 21 minutes back from the wall clock; the same value is set again later to make a new
        // change allowed in time.
        PreferenceManager.setSignificantChangeLastTime(System.currentTimeMillis() - 21 * 60 * 1000L);
        // 52.3792 − 52.3702 = 0.009° of latitude, about 1 km, which counts as a significant move.
        moveTo(52.3792, 4.8952); // 1 km north
        // One scan row for each of the two scan results, and one composite named wifi.
        assertTrue(Device.await(context, () -> Device.count("wifi_scan", null) == 2
                && Device.count("composite_measurements", "NAME='wifi'") == 1));
        // Joining on TIME ties each scan to the composite of its own run; ordering by LEVEL desc
        // puts −52 before −71.
        try (Cursor row = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select c.LATITUDE, s.SSID, s.BSSID, s.LEVEL, s.FREQUENCY from composite_measurements c"
                        + " join wifi_scan s on s.TIME = c.TIME where c.NAME='wifi' order by s.LEVEL desc",
                null)) {
            assertEquals(2, row.getCount());
            row.moveToFirst();
            assertEquals(52.3792, row.getDouble(0), 1e-9);
            assertEquals("home", row.getString(1));
            assertEquals("00:11:22:33:44:55", row.getString(2));
            assertEquals(-52, row.getInt(3));
            assertEquals(2412, row.getInt(4));
            row.moveToNext();
            assertEquals("cafe", row.getString(1));
        }
        // The accepted move also stores its point as the new last location.
        assertEquals(52.3792, PreferenceManager.getLastLocation().latitude, 1e-9);

        // Far again, but too soon after the last change: no event
        moveTo(52.4000, 4.8952);
        // That move was 0.0208° (about 2.3 km) away, far enough, so only the time since the last
        // change can have refused it.
        assertNull(shadowOf((Application) context).getNextStartedService());
        // Long enough after it, but only 100 m away: no event
        PreferenceManager.setSignificantChangeLastTime(System.currentTimeMillis() - 21 * 60 * 1000L);
        // 52.3801 − 52.3792 = 0.0009°, about 100 m, too near to count.
        moveTo(52.3801, 4.8952);
        assertNull(shadowOf((Application) context).getNextStartedService());
        // Neither refused move replaced the stored last location.
        assertEquals(52.3792, PreferenceManager.getLastLocation().latitude, 1e-9);
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the wall clock, the same clock the last change time was set from.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the listeners posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
