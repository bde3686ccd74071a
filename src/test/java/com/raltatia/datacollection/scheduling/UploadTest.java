/*
 * Drives report uploading against local servers. Rows stored through MeasurementDatabase or
 * ReportDatabase are sent by ReportUploader, by the daily task or as an immediate report, and each
 * pass is logged in SendingDatabase. AsyncTask background work runs inline on the calling thread,
 * so only main-looper callbacks remain after a send, and the tests idle them; work on other
 * threads is waited for with waitFor. setUp resets the database singletons and the static send
 * times, flags and offsets by reflection, so no earlier test's sending state carries over.
 * tearDown restores the locale one test changes.
 */
package com.raltatia.datacollection.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.Device;
import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.DailyDataTask;
import com.raltatia.datacollection.collectors.ReportData;
import com.raltatia.datacollection.collectors.TimeMeasurement;
import com.raltatia.datacollection.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.measurements.CompositeMeasurementManager;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ReportDatabase;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.RoutineMeasurement;
import com.raltatia.datacollection.schedules.RoutineEvent;

import localservers.LocalServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Context context;
    private LocalServers servers;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        // MeasurementDatabase keeps a helper field while the other two keep dbHelper; each is
        // cleared so the next use opens on this context.
        for (String field : new String[] {"instance", "database", "helper"}) {
            TestSupport.clear(MeasurementDatabase.class, field);
        }
        for (String field : new String[] {"instance", "database", "dbHelper"}) {
            TestSupport.clear(ReportDatabase.class, field);
            TestSupport.clear(SendingDatabase.class, field);
        }
        TestSupport.clear(SendingConfig.class, "instance");
        // Send and check times are zeroed, so no interval counted from another test's send is
        // still running.
        setStatic(SendingConfig.class, "lastSendTime", 0L);
        setStatic(SendingConfig.class, "lastDbSendTime", 0L);
        setStatic(DailySendScheduler.class, "lastDailySendTime", 0L);
        setStatic(DailySendScheduler.class, "lastDailyCheckTime", 0L);
        // 46800000 ms is 13 hours.
        setStatic(DailySendScheduler.class, "sendTimeOffset", 46800000);
        setStatic(DeviceInfo.class, "collectionSpeed", -1);
        // Reset, so no SendReportsTask from another test is taken to be in progress.
        setStatic(ReportUploader.SendReportsTask.class, "sending", false);
        setStatic(CompositeMeasurementManager.class, "lastReadingTime", 0L);
        // The background part of each AsyncTask runs on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        servers = LocalServers.start();
        servers.reset();
    }

    /**
     * Read when the instance is built, before a test changes the locale; JUnit builds a new
     * instance for each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        servers.stop();
        Locale.setDefault(locale);
    }

    @Test
    public void dailyTaskUploadsExportsAndDeletesRowsAndSendsDailyJson() throws Exception {
        shadowOf((Application) context).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).edit()
                .putBoolean("autoExport", true).commit();
        // A locale whose dates read 2024/01/05: the export file is named by the date.
        Locale.setDefault(Locale.JAPAN);
        storeRow(1000);
        storeRow(2000);
        // The second row's name gets embedded quotes, so the CSV export has a value to escape.
        MeasurementDatabase.getInstance().getDatabase().execSQL(
                "update composite_measurements set NAME=? where TIME=2000", new Object[] {"say \"hi\""});

        // Run on this thread; with the inline executor, upload, export and deletion are done
        // before idle.
        new DailyDataTask().runMeasurement(new DataSourceConfig("daily", ResultType.MeasurementType.DAILY));
        // Runs the AsyncTasks' main-thread parts, such as their post-execute steps.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> core = servers.reports("core");
        assertEquals(1, core.size());
        JSONObject sent = new JSONObject(core.get(0));
        assertTrue(sent.getJSONObject("installation").has("DEVICE_ID"));
        JSONArray rows = sent.getJSONArray("reports");
        assertEquals(2, rows.length());
        // Newest first.
        assertEquals(2000, rows.getJSONObject(0).getLong("TIME"));
        assertEquals(1000, rows.getJSONObject(1).getLong("TIME"));
        assertEquals("cells", rows.getJSONObject(1).getString("NAME"));
        assertEquals(0, DatabaseUtils.queryNumEntries(
                MeasurementDatabase.getInstance().getDatabase(), "composite_measurements"));
        // Reads as: table, 2 rows, ids 1 to 2, one response of 200, success flag 1.
        assertEquals("composite_measurements|2|1|2|[200]|1", sendingLog("composite_measurements"));

        File dir = new File(Environment.getExternalStorageDirectory(), "DataCollection");
        File[] csv = dir.listFiles();
        // autoExport wrote exactly one CSV file into the DataCollection folder on external
        // storage.
        assertEquals(1, csv.length);
        assertTrue(csv[0].getName().startsWith("composite_measurements_"));
        List<String> lines = Files.readAllLines(csv[0].toPath());
        // A header plus one line per row gives 3 lines for 2 rows; the first data line is the
        // newest row, TIME 2000.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains("\"TIME\"") && lines.get(0).contains("\"NAME\""));
        assertTrue(lines.get(1).contains("\"2000\""));
        // Quotes inside a value are doubled.
        assertTrue(lines.get(1).contains("\"say \"\"hi\"\"\""));

        // The daily JSON goes on its own thread.
        waitFor(() -> servers.reports("daily").size() == 1);
        JSONObject daily = new JSONObject(servers.reports("daily").get(0));
        JSONObject installation = daily.getJSONObject("installation");
        assertTrue(installation.has("MODEL") && installation.has("PM_READ_PHONE_STATE"));
        assertTrue(daily.getJSONArray("reports").getJSONObject(0).has("ANDROID_SDK"));
        // The daily pass is logged under DAILY, apart from the STANDARD pass checked above.
        waitFor(() -> passes("DAILY") == 1);
        // The daily routine also asks for the config.
        assertEquals(1, servers.configRequests());
    }

    @Test
    public void serverErrorKeepsRowsAndLogsTheFailure() throws Exception {
        storeRow(1000);
        // Every upload to the local servers is now answered with status 500.
        servers.setUploadStatus(500);

        ReportUploader.send();
        shadowOf(Looper.getMainLooper()).idle();

        // A single request reached the server in this pass.
        assertEquals(1, servers.reports("core").size());
        assertEquals(1, DatabaseUtils.queryNumEntries(
                MeasurementDatabase.getInstance().getDatabase(), "composite_measurements"));
        // The 500 is logged and the success flag is 0; the row stays for a later send.
        assertEquals("composite_measurements|1|1|1|[500]|0", sendingLog("composite_measurements"));
    }

    @Test
    public void sentWifiScansOfTheWifiRoutineAndOnlyTheyAreDeleted() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2]", -52, 2412),
                ShadowScanResult.newInstance("cafe", "66:77:88:99:aa:bb", "[ESS]", -71, 5180)));
        // A scan whose composite is gone: it joins nothing, so it is not sent
        ContentValues orphan = new ContentValues();
        // Only TIME is set, to 5, and no composite has that time.
        orphan.put("TIME", 5L);
        MeasurementDatabase.getInstance().getDatabase().insert("wifi_scan", null, orphan);

        // A run of the "wifi" routine, as RoutineRepository makes it, stores a composite and the
        // two scans with its time
        DataSourceConfig wifi = new DataSourceConfig("wifi", ResultType.MeasurementType.CORE_X_WIFISCAN);
        // Marked periodic, as a scheduled run of the routine would be.
        wifi.setPeriodic(true);
        new ResultType().dispatch(wifi);
        // 3 scan rows: the orphan plus the two from the run.
        assertTrue(Device.await(context, () -> Device.count("wifi_scan", null) == 3
                && Device.count("composite_measurements", "NAME='wifi'") == 1));
        ReportUploader.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the two scans that join a composite are sent.
        assertEquals(2, new JSONObject(servers.reports("wifiscan").get(0)).getJSONArray("reports").length());
        // 2 rows with ids 2 to 3 (the orphan holds id 1), one response of 200, success.
        assertEquals("wifi_scan|2|2|3|[200]|1", sendingLog("wifi_scan"));
        assertEquals(1, Device.count("wifi_scan", "TIME=5"));
        // After deletion only the orphan is left: 3 − 2 = 1.
        assertEquals(1, Device.count("wifi_scan", null));
    }

    @Test
    public void userReportIsStoredWithCompositeAndUploaded() throws Exception {
        ReportData report = new ReportData();
        // The problem type and sentiment come back in the sent row as RP_APPQOE_PACKAGE and
        // RP_APPQOE_EXPERIENCE.
        report.newBuilder().setProblemType("video").setProblemSubtype("stalls")
                .setProblemTypeInt(3).setSentiment("bad").commit();

        // The upload is polled for in real time below, not awaited here.
        DataCollection.sendReport(context, report);

        waitFor(() -> servers.reports("report").size() == 1);
        JSONObject row = new JSONObject(servers.reports("report").get(0))
                .getJSONArray("reports").getJSONObject(0);
        assertEquals("video", row.getString("RP_APPQOE_PACKAGE"));
        assertEquals("bad", row.getString("RP_APPQOE_EXPERIENCE"));
        assertEquals("report", row.getString("NAME"));
        assertTrue(row.getLong("TIME") > 0);
        // The pass is logged after the sent row is deleted.
        waitFor(() -> passes("IMMEDIATE") == 1);
        // The sent row has been deleted from the reports table.
        assertEquals(0, DatabaseUtils.queryNumEntries(ReportDatabase.getInstance().getDatabase(), "reports"));

        // The report type run without a user's report stores and sends its composite alone.
        new ResultType().dispatch(new DataSourceConfig("report", ResultType.MeasurementType.CORE_X_REPORT));
        waitFor(() -> passes("IMMEDIATE") == 2);
        // The second body holds only the composite, so the report fields are null.
        row = new JSONObject(servers.reports("report").get(1)).getJSONArray("reports").getJSONObject(0);
        assertEquals("report", row.getString("NAME"));
        assertTrue(row.isNull("RP_APPQOE_PACKAGE"));
    }

    @Test
    public void dispatchedDailyTypeRunsTheDailyTask() throws Exception {
        storeRow(1000);
        // Dispatched through ResultType; a core upload and a DAILY pass show the daily task ran.
        new ResultType().dispatch(new DataSourceConfig("daily", ResultType.MeasurementType.DAILY));
        waitFor(() -> servers.reports("core").size() == 1 && passes("DAILY") == 1);
    }

    @Test
    public void sendingConditionsRelaxBetweenTheMinimumAndMaximumWait() throws Exception {
        long hour = 60 * 60 * 1000L;
        // Active events are static state shared by the whole JVM; the finally block below clears
        // them.
        RoutineEvent.setEventActive(RoutineEvent.EventType.WIFI_CONNECTED);
        RoutineEvent.setEventActive(RoutineEvent.EventType.POWER_DISCONNECTED);
        // Span to 3 days: 72 − 12 = 60 h, half is 30 h, and 12 + 30 = 42 h. A wait of 50 h is past
        // that, so the window opens without power.
        try {
            // Past 12 h plus half of the span to 3 days, power is no longer required.
            assertTrue(SendingConfig.getInstance().isWindowOpen(
                    System.currentTimeMillis() - 50 * hour, 12 * hour, 72 * hour));
        } finally {
            // Cleared even when the assertion fails, so these events can't reach later tests.
            Field events = RoutineEvent.class.getDeclaredField("activeEvents");
            events.setAccessible(true);
            ((Set<?>) events.get(null)).clear();
        }
    }

    private static void storeRow(long time) {
        // Each row is a composite named cells holding only a TimeMeasurement at the given time,
        // which the tests order and match by.
        TimeMeasurement timeMeasurement = new TimeMeasurement();
        timeMeasurement.setTimestamp(time);
        MeasurementDatabase.getInstance().addMeasurement(
                RoutineMeasurement.builder().setName("cells").addMeasurement(timeMeasurement).build());
    }

    /** The one standard pass of a table in the sending log: table, rows, min and max id, response codes, success. */
    private static String sendingLog(String table) {
        // Only the STANDARD schedule's pass for that table is read, and exactly one such row must
        // exist.
        try (Cursor c = SendingDatabase.getInstance().getDatabase().rawQuery("select TABLE_NAME, ROWS,"
                + " MIN_ID, MAX_ID, RESPONSE_CODES, PARTIAL_SUCCESS from sending where SCHEDULE=?"
                + " and TABLE_NAME=?", new String[] {"STANDARD", table})) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0) + "|" + c.getLong(1) + "|" + c.getLong(2) + "|" + c.getLong(3)
                    + "|" + c.getString(4) + "|" + c.getInt(5);
        }
    }

    private static long passes(String schedule) {
        // Counts all passes of one schedule, whatever the table.
        return DatabaseUtils.queryNumEntries(SendingDatabase.getInstance().getDatabase(), "sending",
                "SCHEDULE=?", new String[] {schedule});
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A deadline of 10 s in real time; the condition is polled every 50 ms and a miss fails
        // with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Sets a static field whatever its access; a primitive value is unboxed and widened as
        // Field.set allows.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
