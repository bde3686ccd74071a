/*
 * Robolectric tests of SpeedDatabase, which stores speed runs and gives them back as SpeedResult
 * rows. Each test clears its static instance, helper and database handle by reflection, so
 * getInstance opens an empty table. speedRun builds the routine a run yields through private
 * fields and builder methods, and the tests insert such routines and read them back by id, time,
 * rank and day.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.collectors.TimeMeasurement;
import com.raltatia.datacollection.measurements.RoutineMeasurement;
import com.raltatia.datacollection.measurements.SpeedRoutine;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.speedtest.TestResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedDatabaseTest {
    private SpeedDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshContext();
        TestSupport.clear(SpeedDatabase.class, "instance");
        TestSupport.clear(SpeedDatabase.class, "dbHelper");
        TestSupport.clear(SpeedDatabase.class, "database");
        db = SpeedDatabase.getInstance();
    }

    /**
     * A speed run's routine as SpeedMeasurement builds it: the test result (speeds in kbit/s) and
     * the routine record holding the time.
     */
    static SpeedRoutine speedRun(long downloadKbps, long uploadKbps, long time) throws Exception {
        // Upload is given as bytes over a writeElapsedTime of 1000 ms: 6000 kbit/s becomes 6000
        // times 125 = 750000 bytes, or 6000000 bits in one second; download goes into
        // bitsPerSecond as given.
        TestResult test = new TestResult(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        set(test, "bitsPerSecond", downloadKbps);
        set(test, "bytesWritten", uploadKbps * 125);
        set(test, "writeElapsedTime", 1000L);
        // This record carries the run's time, which SpeedResult.getTime returns and the day window
        // filters on.
        TimeMeasurement clock = new TimeMeasurement();
        clock.setTimestamp(time);
        Object builder = SpeedRoutine.builder();
        // Looked up on the builder's own class and made accessible, so the calls work whatever
        // access those methods have.
        Method add = builder.getClass().getDeclaredMethod("addMeasurement", DataRecord.class);
        Method build = builder.getClass().getDeclaredMethod("build");
        add.setAccessible(true);
        build.setAccessible(true);
        add.invoke(builder, test);
        add.invoke(builder, RoutineMeasurement.builder().addMeasurement(clock).build());
        return (SpeedRoutine) build.invoke(builder);
    }

    /**
     * Only fields declared on TestResult itself are found; an inherited one would throw
     * NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = TestResult.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void speedRunIsStoredNamedAndFoundByIdAndAsLatest() throws Exception {
        long now = System.currentTimeMillis();
        // A null routine stores nothing and gives -1 in place of an id.
        assertEquals(-1, db.insertMeasurement(null));
        long first = db.insertMeasurement(speedRun(24000, 6000, now - 1000));
        long second = db.insertMeasurement(speedRun(8000, 2000, now));
        // Two rows, so the null insert added none.
        assertEquals(2, db.getCount());
        // A name of digits only stays text.
        db.setUserChosenName((int) first, "007");

        SpeedResult found = db.findById(first);
        assertEquals(first, found.getId());
        assertEquals(now - 1000, found.getTime());
        assertEquals(24000, found.getDownloadSpeed(), 0);
        assertEquals(6000, found.getUploadSpeed(), 0);
        // Read from the column itself, not through SpeedResult, so the name set above must keep
        // its leading zeros as text.
        try (Cursor c = db.getDatabase().rawQuery("select KEY_USER_CHOSEN_NAME from speed where _id=?",
                new String[]{String.valueOf(first)})) {
            c.moveToFirst();
            assertEquals("007", c.getString(0));
        }
        // The last inserted row also has the newest time, so this holds whichever of the two
        // getLatest orders by.
        assertEquals(second, db.getLatest().getId());
        assertEquals(8000, db.getLatest().getDownloadSpeed(), 0);
        // An id past the last one finds no row and gives null.
        assertNull(db.findById(second + 1));
    }

    @Test
    public void bestAndWorstRankDownloadPlusUpload() throws Exception {
        // Empty table: no best result.
        assertNull(db.getBestResult());
        long now = System.currentTimeMillis();
        // Download alone would rank the second row best and the first worst.
        long high = db.insertMeasurement(speedRun(1000, 5000, now));
        db.insertMeasurement(speedRun(4000, 500, now));
        long low = db.insertMeasurement(speedRun(3000, 100, now));
        // Sums are 1000 + 5000 = 6000, 4000 + 500 = 4500 and 3000 + 100 = 3100, so the first row
        // is best and the third worst.
        assertEquals(high, db.getBestResult().getId());
        assertEquals(low, db.getWorstResult().getId());
    }

    @Test
    public void ratiosOfAnEmptyTableAreNumbers() {
        // Expected to be 0 and 1, not NaN, even with no rows to count.
        assertEquals(0, db.getNetworkTypeRatio(), 0);
        assertEquals(1, db.getComplementRatio(), 0);
    }

    @Test
    public void dayWindowStartsAtMidnightNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // A row one millisecond before this belongs to yesterday and must stay out of today's
        // window.
        long midnight = TimeUtil.getStartOfDay(now);
        db.insertMeasurement(speedRun(1000, 100, midnight - 1));
        long early = db.insertMeasurement(speedRun(2000, 200, midnight + 1));
        long late = db.insertMeasurement(speedRun(3000, 300, now));

        // Newest first: late, at now, precedes early, at midnight + 1.
        List<SpeedResult> today = db.getResultsInWindow(TimeUtil.TimeWindow.DAY);
        assertEquals(2, today.size());
        assertEquals(late, today.get(0).getId());
        assertEquals(early, today.get(1).getId());
    }
}
