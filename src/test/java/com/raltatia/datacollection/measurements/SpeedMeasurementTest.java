/*
 * Runs the speed test end to end under Robolectric. Each test writes a shortened config and starts
 * a run, either through DataCollection or through a dispatched DataSourceConfig. It then waits on
 * two clocks: awaitStill lets real time pass with Robolectric's clock frozen until the network
 * work a run needs has happened, and await then moves the clock so the timed phases can end. A
 * recorder listener keeps every TestState and the last TestResult, which downloaded and
 * compositeTaken read from the test thread. setUp clears static singletons and the static running
 * flag by reflection, so each test starts with no run in progress.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.R;
import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.PublicIpStore;
import com.raltatia.datacollection.scheduling.SendingDatabase;
import com.raltatia.datacollection.speedtest.SpeedTestController;
import com.raltatia.datacollection.speedtest.SpeedTestController.TestState;
import com.raltatia.datacollection.speedtest.TestResult;
import com.raltatia.datacollection.util.StreamUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localservers.LocalServers;

/**
 * Speed test runs against the local stand-ins. Phase lengths come from a downloaded config (0.5 s
 * each) and elapse on Robolectric's clock, which await advances alongside real time; awaitStill
 * keeps it still until what a run needs before its phases end has happened in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeasurementTest {
    private Context context;
    /**
     * Started only by tests that use the download, latency and upload hosts; tearDown stops it
     * only when it was set.
     */
    private LocalServers servers;
    /**
     * The test's own HttpServer, created only by the two tests that serve a host themselves; it is
     * null in the others.
     */
    private HttpServer uploadSink;
    /** The result the speed test last told a recorder of. */
    private volatile TestResult result;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        // Clearing both instance and database drops the singleton, so the next getInstance opens a
        // database on this test's fresh context.
        TestSupport.clear(SpeedDatabase.class, "instance");
        TestSupport.clear(SpeedDatabase.class, "database");
        TestSupport.clear(SendingDatabase.class, "instance");
        TestSupport.clear(SendingDatabase.class, "database");
        TestSupport.clear(PublicIpStore.class, "instance");
        // NetworkTypeHelper is a nested class of SpeedTestController, reached by its binary name;
        // its cached system services would otherwise still belong to an earlier test's context.
        Class<?> networkTypes = Class.forName(SpeedTestController.class.getName() + "$NetworkTypeHelper");
        TestSupport.clear(networkTypes, "telephonyManager");
        TestSupport.clear(networkTypes, "connectivityManager");
        // running is static; left true by an earlier test, it would have this test's start
        // refused, as the background start is refused in the third test.
        Field running = SpeedMeasurement.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(null, false);
        // Nulling the enum constant's measurement and listener keeps compositeTaken from reading a
        // SpeedMeasurement left by an earlier test.
        ResultType.MeasurementType.CORE_X_SPEED.measurement = null;
        ResultType.MeasurementType.CORE_X_SPEED.listener = null;
        // Robolectric's TelephonyManager gives null for a subscription unless told which to return.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
    }

    @After
    public void tearDown() {
        if (servers != null) servers.stop();
        if (uploadSink != null) uploadSink.stop(0);
    }

    @Test
    public void manualRunStoresAndUploadsOneSpeedRowWithPublicIp() throws Exception {
        // null keeps the shipped upload endpoint; 500 makes the foreground download 0.5 s.
        writeConfig(null, 500);
        servers = LocalServers.start();
        // A copy-on-write list, because the run's threads add states while this thread reads them.
        List<TestState> states = new CopyOnWriteArrayList<>();

        DataCollection.startSpeedTest(context, recorder(states));
        // The download counts bytes from its second read on, until 0.5 s of the clock after its
        // first: the clock stands still until it has counted some.
        awaitStill(() -> compositeTaken() && downloaded() > 0);

        // The report reaches the local server only after the phases end, so this wait moves the
        // clock.
        await(() -> !servers.reports("speed").isEmpty());
        // reports("speed") holds each body posted to the speed endpoint; the first one carries
        // this run's row under "reports".
        JSONArray rows = new JSONObject(servers.reports("speed").get(0)).getJSONArray("reports");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals("manual", row.getString("NAME"));
        // Latency is timed with SystemClock around connect(); Robolectric's clock does not move
        // during a localhost connect, so a successful ping reads 0 (a failed one leaves no value).
        assertTrue(row.optDouble("sp_latency", -1) >= 0);
        // The pattern accepts any single digit after cdn, whichever host the latency test picked.
        assertTrue(row.getString("sp_latency_server").matches("http://cdn\\d\\.example/data\\.zip"));
        assertTrue(row.getLong("sp_dl_bytes") > 0);
        assertTrue(row.getLong("sp_dl_speed_trimmed") > 0);
        assertTrue(row.getLong("sp_ul_speed_trimmed") > 0);
        assertEquals("127.0.0.1", row.getString("PUBLIC_IP"));
        // Only the last state is checked: JUST_COMPLETED must follow every other report.
        assertEquals(TestState.JUST_COMPLETED, states.get(states.size() - 1));
    }

    @Test
    public void refusedDownloadFailsAndUploadStillRuns() throws Exception {
        // Nothing listens on port 80, so the download (and latency) hosts refuse connections; the
        // upload goes to a sink on its own port.
        uploadSink = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        uploadSink.createContext("/", ex -> {
            // The body is read to the end before responding, so the upload's writes are consumed.
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            // A length of -1 tells HttpServer there is no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        uploadSink.start();
        // Only the first upload server's endpoint is rewritten; the download hosts stay on port
        // 80.
        writeConfig("http://upload-server.example:" + uploadSink.getAddress().getPort() + "/", 500);
        DataCollection.startSpeedTest(context, recorder(new CopyOnWriteArrayList<>()));
        // Only the composite is waited for, since a refused download counts no bytes.
        awaitStill(SpeedMeasurementTest::compositeTaken);

        // The speed table is polled directly, because no server here receives this run's report.
        await(() -> count() == 1);
        Cursor c = SpeedDatabase.getInstance().getDatabase().rawQuery(
                "select NAME, sp_dl_bytes, sp_ul_speed_trimmed, sp_ul_server from speed", null);
        assertTrue(c.moveToFirst());
        assertEquals("manual", c.getString(0));
        // A download byte count of 0 shows the failed download still left a row, with the upload's
        // values in it.
        assertEquals(0, c.getLong(1));
        assertTrue(c.getLong(2) > 0);
        // The row names the sink's port, which shows that the rewritten endpoint was used.
        assertTrue(c.getString(3).endsWith(":" + uploadSink.getAddress().getPort() + "/"));
        c.close();
        // The error is flagged on the state it happened in, and only there.
        for (TestState state : TestState.values()) {
            assertEquals(state == TestState.DL_PREPARING, state.isAcknowledged());
        }
    }

    @Test
    public void backgroundStartIsRefusedWhileRunningAndManualReplacesIt() throws Exception {
        writeConfig(null, 500);
        servers = LocalServers.start();
        List<TestState> first = new CopyOnWriteArrayList<>();
        List<TestState> second = new CopyOnWriteArrayList<>();
        List<TestState> manual = new CopyOnWriteArrayList<>();
        // A background run of the CORE_X_SPEED type named "speeds", started through the same
        // dispatch path as scheduled work.
        DataSourceConfig speeds = new DataSourceConfig("speeds", ResultType.MeasurementType.CORE_X_SPEED);
        speeds.setStatusListener(recorder(first));
        new ResultType().dispatch(speeds);
        // DL_STARTED shows the first run is under way before the second start is tried.
        await(() -> first.contains(TestState.DL_STARTED));

        // Refused at once: a started run would have told its listener on this thread.
        DataSourceConfig wifi = new DataSourceConfig("speeds_wifi", ResultType.MeasurementType.CORE_X_SPEED);
        wifi.setStatusListener(recorder(second));
        // Called directly rather than dispatched, so a refusal shows here on this thread: second
        // stays empty.
        new SpeedMeasurement().runMeasurement(wifi);
        assertTrue(second.isEmpty());

        DataCollection.startSpeedTest(context, recorder(manual));
        // The clock stands still (so the first run cannot end) until the manual run has started.
        awaitStill(() -> !manual.isEmpty() && compositeTaken());
        await(() -> manual.contains(TestState.JUST_COMPLETED));
        // The background run never reports completion, because the manual run replaced it.
        assertFalse(first.contains(TestState.JUST_COMPLETED));
        // Checked again at the end, so a late start of the refused run would also fail the test.
        assertTrue(second.isEmpty());
    }

    @Test
    public void downloadSendsItsHeaderOnItsOwnConnectionAndUploadRunsItsOwnDuration() throws Exception {
        // One sink on port 80 for the download and upload hosts; it keeps what each download asks.
        List<String> encodings = new CopyOnWriteArrayList<>();
        // Bound to port 80, so it answers for both the download and upload hosts; 50 is the
        // backlog of waiting connections.
        uploadSink = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
        // A cached pool gives each connection its own thread, so a long download does not hold up
        // the upload. Daemon threads do not keep the JVM alive if one stays blocked.
        uploadSink.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        uploadSink.createContext("/", ex -> {
            if ("GET".equals(ex.getRequestMethod())) {
                // String.valueOf turns a missing header into "null", which then fails the identity
                // check.
                encodings.add(String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")));
                // A length of 0 means a chunked body of no fixed size, so the client reads until
                // the connection closes.
                ex.sendResponseHeaders(200, 0);
                try {
                    // 3200 writes of 64 KiB offer up to 209,715,200 bytes; once the download
                    // closes the connection, the catch ends the handler quietly.
                    for (int i = 0; i < 3200; i++) ex.getResponseBody().write(new byte[64 * 1024]);
                } catch (IOException clientGone) {
                    // the download closes the connection when its time is up
                }
            } else {
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                ex.sendResponseHeaders(200, -1);
            }
            ex.close();
        });
        uploadSink.start();
        // The download runs 2 s, longer than the upload's 0.5 s and its one-second margin.
        writeConfig(null, 2000);
        DataCollection.startSpeedTest(context, recorder(new CopyOnWriteArrayList<>()));
        awaitStill(() -> compositeTaken() && downloaded() > 0);

        await(() -> count() == 1);
        assertFalse(encodings.isEmpty());
        for (String encoding : encodings) {
            // Every GET, on every connection, must have asked for identity.
            assertEquals("identity", encoding);
        }
        try (Cursor c = SpeedDatabase.getInstance().getDatabase().rawQuery(
                "select sp_dl_time, sp_ul_time from speed", null)) {
            assertTrue(c.moveToFirst());
            // A download time of at least 2000 and an upload time of at least 500 show that each
            // phase ran its own configured length.
            assertTrue(c.getLong(0) >= 2000);
            assertTrue(c.getLong(1) >= 500);
        }
    }

    private SpeedTestController.StatusListener recorder(List<TestState> states) {
        // Overwrites the shared result on every report, so downloaded reads the latest one, while
        // states keeps every report in order.
        return (TestResult result, TestState state) -> {
            this.result = result;
            states.add(state);
        };
    }

    /** Download bytes counted so far, as the download's progress reports leave them in the result. */
    private long downloaded() {
        // Reads 0 until the listener has had a result; after that the count is read back through
        // toContentValues.
        return result == null ? 0 : result.toContentValues(new ContentValues()).getAsLong("sp_dl_bytes");
    }

    /**
     * Whether the composite reading of the speed run started last is taken. Its timer runs on real
     * time (about 1 s) while a run here is shortened, so each test waits for it as a real run of 10 s
     * or more would. Readings of other tests' routines may be taken meanwhile: only this one counts.
     */
    private static boolean compositeTaken() {
        try {
            // task is a private field of SpeedMeasurement that holds its
            // CompositeMeasurementManager.
            Field task = SpeedMeasurement.class.getDeclaredField("task");
            task.setAccessible(true);
            // measurement is the run the CORE_X_SPEED type last started; it is null before any
            // run, which gives false.
            Object speed = ResultType.MeasurementType.CORE_X_SPEED.measurement;
            Object composite = speed == null ? null : task.get(speed);
            return composite != null && ((CompositeMeasurementManager) composite).getResult() != null;
        } catch (ReflectiveOperationException e) {
            // A missing field means the test itself is broken, so it fails at once instead of
            // returning false until a wait times out.
            throw new AssertionError(e);
        }
    }

    /**
     * The shipped config with 0.5 s phases (the manual download's downloadMs) and timeouts of 2 s,
     * saved as the downloaded config.
     */
    private void writeConfig(String uploadEndpoint, int downloadMs) throws Exception {
        // Starts from the shipped raw default_config, so every other setting keeps the app's
        // value.
        JSONObject config = new JSONObject(StreamUtils.readStreamToString(
                context.getResources().openRawResource(R.raw.default_config)));
        JSONObject speed = config.getJSONObject("content").getJSONObject("config").getJSONObject("speedtest");
        // All four durations, background and foreground, are set to 500 ms first; the foreground
        // download is then set to downloadMs.
        for (String key : new String[] {"download_duration_bg", "download_duration_fg",
                "upload_duration_bg", "upload_duration_fg"}) {
            speed.put(key, 500);
        }
        speed.put("download_duration_fg", downloadMs);
        // Timeouts of 2 s bound how long a refused or stalled phase can hold up the run.
        speed.put("download_timeout", 2000);
        speed.put("upload_timeout", 2000);
        if (uploadEndpoint != null) {
            speed.getJSONObject("test_config").getJSONArray("upload_servers").getJSONObject(0)
                    .put("endpoint", uploadEndpoint);
        }
        // Stored under the app's private files as default_config.json, where it is read as the
        // downloaded config.
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(config.toString().getBytes("UTF-8"));
        }
    }

    private static int count() {
        // Only the number of rows matters; try-with-resources closes the cursor before the count
        // is returned.
        try (Cursor c = SpeedDatabase.getInstance().getDatabase().rawQuery("select _id from speed", null)) {
            return c.getCount();
        }
    }

    /** Advances Robolectric's clock 20 ms per 10 ms slept, for at least 15 s, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds give 30 s of Robolectric clock (1500 × 20 ms) against at least 15 s of sleep
        // (1500 × 10 ms).
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is checked once more, so a timeout fails here and does not go on to the
        // assertions.
        assertTrue(done.getAsBoolean());
    }

    /** Waits up to 10 s of real time, Robolectric's clock standing still, until done holds. */
    private static void awaitStill(BooleanSupplier done) throws InterruptedException {
        // 1000 sleeps of 10 ms give the 10 s bound; the main looper is never idled, so delayed
        // work stays pending.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
