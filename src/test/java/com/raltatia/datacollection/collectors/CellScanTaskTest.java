/*
 * Checks that a cell scan measurement writes one cell_scan row for each cell the telephony manager
 * reports. The shadows supply an operator code and two LTE cells, one of them registered. The test
 * builds the task from a DataSourceConfig, runs it directly, and reads the table back in insertion
 * order.
 */
package com.raltatia.datacollection.collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.TestSupport;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.FinishListener;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ResultType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CellScanTaskTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestSupport.freshContext();
        // Clearing both fields makes the singleton open this test's database instead of keeping
        // the previous one.
        TestSupport.clear(MeasurementDatabase.class, "instance");
        TestSupport.clear(MeasurementDatabase.class, "database");
    }

    @Test
    public void cellScanStoresOneRowPerCell() throws Exception {
        // Granted so that the scan can read cell info.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("23410");
        // The serving cell is registered and the neighbour is not; both share TAC 56 but differ in
        // CI and PCI, so their rows can be told apart.
        CellInfo serving = CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setCi(1234).setTac(56).setPci(7).build()).build();
        CellInfo neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false).setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setCi(5678).setTac(56).setPci(9).build()).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(serving, neighbour));

        DataSourceConfig config = new DataSourceConfig("cellscan", ResultType.MeasurementType.CELL_SCAN);
        BaseMeasurement task = (BaseMeasurement) config.getMeasurement();
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals.
        final boolean[] finished = {false};
        task.addFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        task.runMeasurement(config);
        // Asserted right after runMeasurement with no waiting, so the scan must finish and notify
        // its listeners within that call.
        assertTrue(finished[0]);

        Cursor rows = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select TIME, PLMN, TYPE, REGISTERED, CID, LAC, PSC from cell_scan order by _id", null);
        // Ordered by _id, the registered cell's row comes first.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(config.getInstructionTime(), rows.getLong(0));
        assertEquals("23410", rows.getString(1));
        assertEquals("LTE", rows.getString(2));
        assertEquals(1, rows.getInt(3));
        // CI is stored in CID, TAC in LAC and PCI in PSC.
        assertEquals(1234, rows.getInt(4));
        assertEquals(56, rows.getInt(5));
        assertEquals(7, rows.getInt(6));
        rows.moveToNext();
        assertEquals(0, rows.getInt(3));
        assertEquals(5678, rows.getInt(4));
        rows.close();
    }
}
