/*
 * Tests the config download against local servers and the shared ScheduleConfig that ConfigManager
 * hands out. Each test runs ConfigDownloader through download(), which blocks until the completion
 * callback has run. It then checks three things: the actions broadcast in order, the number of
 * requests the servers counted, and the values the config now holds. setUp gives every test a
 * fresh context and reset servers, runs AsyncTask background work inline, and registers one
 * receiver that records each action. Moving the stored download time back past UPDATE_INTERVAL_MS
 * forces a new request without waiting a day.
 */
package com.raltatia.datacollection.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.decoder.ApiCredentialsProvider;
import com.raltatia.datacollection.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.util.PreferenceManager;

import localservers.LocalServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloaderTest {
    /**
     * The body holds metaId 7 and a single background key, so every other key of the config is
     * absent and must take its default.
     */
    private static final String CONFIG =
            "{\"content\":{\"metaId\":7,\"config\":{\"background\":{\"core_period_standard\":60000}}}}";

    private Context context;
    private LocalServers servers;
    /**
     * Actions in arrival order; the assertions compare the whole list, so an extra or a missing
     * broadcast fails the test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        servers = LocalServers.start();
        // Clears the response and the request counter, since the request counts asserted below are
        // absolute.
        servers.reset();
        // The background part runs on the calling thread; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConfigDownloader.NEW_CONFIGURATION_EVENT);
        filter.addAction(ConfigDownloader.CONFIG_UNCHANGED);
        filter.addAction(ConfigDownloader.CONFIG_DOWNLOAD_FAILED);
        // LocalBroadcastManager delivers on the main looper, so this receiver adds to the list
        // only once download() idles that looper.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void newConfigIsAppliedThenUnchangedAndDownloadedAtMostOnceADay() {
        // The same object is read after each download, so the test expects a downloaded config to
        // be applied to it in place.
        ScheduleConfig config = ConfigManager.getInstance().getSdkConfig();
        // 15000 is the shipped value, in force before any download.
        assertEquals(15000, config.getCorePeriodStandard());
        servers.setConfig(CONFIG);

        download();
        assertEquals(Arrays.asList(ConfigDownloader.NEW_CONFIGURATION_EVENT), broadcasts);
        assertEquals(7, config.getMetaId());
        assertEquals(60000, config.getCorePeriodStandard());
        // A key the downloaded config lacks takes its default.
        assertEquals(1000, config.getCoreDelayStandard());

        // Within a day nothing is requested and nothing is broadcast.
        download();
        // Still one request: the second call sent nothing, yet it still ran the completion
        // callback that download() asserts on.
        assertEquals(1, servers.configRequests());
        assertEquals(1, broadcasts.size());

        // A day later the same config comes again.
        PreferenceManager.setConfigDownloadTime(
                System.currentTimeMillis() - ConfigDownloader.UPDATE_INTERVAL_MS - 1000);
        // The download time sits UPDATE_INTERVAL_MS plus one second in the past, so the interval
        // has surely elapsed. The identical body then gives CONFIG_UNCHANGED, not a second
        // NEW_CONFIGURATION_EVENT, and the applied values stay.
        download();
        assertEquals(2, servers.configRequests());
        assertEquals(Arrays.asList(ConfigDownloader.NEW_CONFIGURATION_EVENT,
                ConfigDownloader.CONFIG_UNCHANGED), broadcasts);
        assertEquals(60000, config.getCorePeriodStandard());
    }

    @Test
    public void serverErrorFailsAndKeepsTheConfigInUse() {
        ScheduleConfig config = ConfigManager.getInstance().getSdkConfig();
        servers.setConfig(null); // the stand-in answers 500
        download();
        assertEquals(1, servers.configRequests());
        assertEquals(Arrays.asList(ConfigDownloader.CONFIG_DOWNLOAD_FAILED), broadcasts);
        // metaId 1 and period 15000 are the shipped values, so a failed first download applies
        // nothing.
        assertEquals(1, config.getMetaId());
        assertEquals(15000, config.getCorePeriodStandard());

        // A failure after a good download keeps the downloaded file, and the next start retries.
        servers.setConfig(CONFIG);
        // Succeeds and applies metaId 7 and period 60000.
        download();
        servers.setConfig(null);
        PreferenceManager.setConfigDownloadTime(
                System.currentTimeMillis() - ConfigDownloader.UPDATE_INTERVAL_MS - 1000);
        download();
        // After a failure a second call still contacts the server rather than waiting a day. The
        // four requests give failed, new, failed and failed in that order.
        download();
        assertEquals(4, servers.configRequests());
        // Index 3 is the broadcast of the fourth download.
        assertEquals(ConfigDownloader.CONFIG_DOWNLOAD_FAILED, broadcasts.get(3));
        assertEquals(7, config.getMetaId());
        assertEquals(60000, config.getCorePeriodStandard());
    }

    @Test
    public void requestCarriesAFullDeviceIdHashAndPointCoordinates() throws Exception {
        // Lets DeviceInfo read the device id from the telephony shadow.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643813");
        // DeviceInfo keeps the id and its hash in static fields; clearing both makes this test's
        // id the one that is read and hashed.
        TestSupport.clear(DeviceInfo.class, "deviceId");
        TestSupport.clear(DeviceInfo.class, "hashedDeviceId");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.370216);
        fix.setLongitude(4.895168);
        // Stored as the latest location, from which the request takes its coordinates.
        new LocationData().setLocation(fix, System.currentTimeMillis());
        Locale locale = Locale.getDefault();
        // The German locale writes a comma as decimal separator, so expecting "52.3702" shows the
        // coordinates are formatted independently of the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            download();
        } finally {
            // Restored in finally, so a failing download cannot leave the next tests in the German
            // locale.
            Locale.setDefault(locale);
            // The last location is static; clearing it keeps this fix out of later tests.
            TestSupport.clear(LocationData.class, "lastLocation");
        }
        // A scheme and host are prefixed only so that Uri can parse the recorded query string into
        // parameters.
        Uri query = Uri.parse("https://x/?" + servers.configQuery());
        // Two hex digits for each of the digest's 16 bytes, also for a byte below 16.
        assertTrue(query.getQueryParameter("device_id").matches("[0-9a-f]{32}"));
        // Four decimals are kept: 52.370216 rounds down to 52.3702, and 4.895168 rounds up to
        // 4.8952.
        assertEquals("52.3702", query.getQueryParameter("lat"));
        assertEquals("4.8952", query.getQueryParameter("lng"));
    }

    /** Runs the download as CollectionRoutinesService and ReportUploader start it. */
    private void download() {
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        final boolean[] done = new boolean[1];
        new ConfigDownloader(context, new ApiCredentialsProvider(), new NetworkConfigImpl(),
                () -> done[0] = true).execute();
        // With the inline executor the background work already ran inside execute(); idling runs
        // onPostExecute, the broadcasts and the callback.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails on any path that never calls the completion callback.
        assertEquals(true, done[0]);
    }
}
