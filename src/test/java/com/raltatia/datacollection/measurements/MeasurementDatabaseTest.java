/*
 * Tests MeasurementDatabase storage, aggregation and upgrade. store() builds a routine record from
 * a timestamp and a traffic sample and writes it. The first test reads the rows back, reports an
 * uploaded id range to CompositeMeasurementManager, and checks the hourly and daily aggregates and
 * the deletion of that range. The second writes database files in an older version to check that
 * opening them upgrades the schema and keeps the rows. setUp clears the singleton fields, so each
 * test opens both databases anew on its fresh context.
 */
package com.raltatia.datacollection.measurements;

import static com.raltatia.datacollection.measurements.CompositeMeasurementManagerTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.DataUsageRecord;
import com.raltatia.datacollection.collectors.TimeMeasurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class MeasurementDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        TestSupport.clear(MeasurementDatabase.class, "instance");
        TestSupport.clear(MeasurementDatabase.class, "database");
        TestSupport.clear(SessionDatabase.class, "instance");
        TestSupport.clear(SessionDatabase.class, "dbHelper");
        TestSupport.clear(SessionDatabase.class, "database");
    }

    @Test
    public void compositeRowsAreStoredThenUploadedRangeIsAggregatedAndDeleted() throws Exception {
        long now = System.currentTimeMillis();
        // Both rows share one time, so they fall in the same hour and day buckets; the wifi
        // counter reads 1000, then 1600.
        store(now, 1000);
        store(now, 1600);
        SQLiteDatabase db = MeasurementDatabase.getInstance().getDatabase();
        Cursor row = db.rawQuery("select NAME, TIME, DT_TOT_RX_BYTES_WIFI, DB_VRS_CODE, BATTERY_LEVEL"
                + " from composite_measurements order by _id", null);
        assertEquals(2, row.getCount());
        row.moveToFirst();
        assertEquals("cells", row.getString(0));
        assertEquals(now, row.getLong(1));
        assertEquals(1000, row.getLong(2));
        // DB_VRS_CODE holds the schema version as text.
        assertEquals("3026000", row.getString(3));
        // No battery measurement is added to the record, so the column stays null.
        assertTrue(row.isNull(4));
        row.close();

        // After an upload the sent range feeds the hourly and daily aggregates, then is deleted.
        new CompositeMeasurementManager().setIdRange(1, 2);
        assertEquals(0, count(db, "composite_measurements"));
        for (String bucket : new String[]{"hour", "day"}) {
            // 600 is 1600 − 1000: the aggregate counts the counter's growth across the range, not
            // the sum 2600 of the readings.
            assertEquals(600, single(db, "select sum(TOTAL) from data_use_" + bucket
                    + " where DIRECTION='DOWNLOAD' and NETWORK_CONNECTION_TYPE='1'"));
            // Each row adds one sample, giving two in each bucket.
            assertEquals(2, single(db, "select sum(SAMPLES) from network_type_" + bucket));
        }
        // A later upload in the same buckets adds to their rows: the counter went from 1000 to 2000.
        store(now, 2000);
        // A range of a single row. Its growth over the last aggregated reading is 2000 − 1600 =
        // 400, so the existing rows rise to 600 + 400 = 1000.
        new CompositeMeasurementManager().setIdRange(3, 3);
        for (String bucket : new String[]{"hour", "day"}) {
            assertEquals(1000, single(db, "select sum(TOTAL) from data_use_" + bucket
                    + " where DIRECTION='DOWNLOAD' and NETWORK_CONNECTION_TYPE='1'"));
        }
    }

    @Test
    public void upgradeFromOlderVersionAddsNewerColumnsAndKeepsRows() throws Exception {
        // Version 3020000 tables lack the SIM columns of 3021000.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("measurements"), null);
        // The old table has only three columns and holds one row that must survive the upgrade.
        old.execSQL("create table composite_measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, TIME INTEGER)");
        old.execSQL("insert into composite_measurements (NAME, TIME) values ('cells', 5)");
        // Stored as the file's version; opening it through the database classes at a newer version
        // runs their upgrade.
        old.setVersion(3020000);
        old.close();
        // The session database is a separate file with its own version.
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("composite_measurement_sessions"), null);
        old.execSQL("create table composite_measurement_sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, TIME_a INTEGER)");
        old.execSQL("insert into composite_measurement_sessions (NAME, TIME_a) values ('screen', 5)");
        old.setVersion(3020000);
        old.close();

        // The query fails unless the upgrade added SB_ID, and the count of 1 shows the old row was
        // kept.
        Cursor rows = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select NAME, SB_ID from composite_measurements", null);
        assertEquals(1, rows.getCount());
        rows.close();
        rows = SessionDatabase.getInstance().getDatabase().rawQuery(
                "select NAME, SB_ID_a, SB_ID_b from composite_measurement_sessions", null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    private static void store(long time, int wifiRxBytes) {
        TimeMeasurement timeMeasurement = new TimeMeasurement();
        timeMeasurement.setTimestamp(time);
        // With 0 mobile bytes, the whole total counts as wifi in the stored row.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(wifiRxBytes);
        DataUsageRecord usage = new DataUsageRecord();
        // Sampling starts and stops back to back, so both reads see the counters just set.
        usage.startSampling();
        usage.stopSampling();
        MeasurementDatabase.getInstance().addMeasurement(RoutineMeasurement.builder().setName("cells")
                .addMeasurement(timeMeasurement).addMeasurement(usage).build());
    }

    private static long single(SQLiteDatabase db, String sql) {
        // A single-value query; moveToFirst lands on its only row.
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        return value;
    }
}
