/*
 * Turns one cell from a cell scan into a row for the cell_scan table. Either public constructor
 * first chains to a private one that writes TIME and PLMN. It then writes REGISTERED and hands the
 * cell's ids and signal to putCell, which fills the remaining columns. Those values sit in a map
 * until ColumnRecord's default methods read them back through getColumns and getValue. The static
 * helpers hand the enum's columns to DbUtils to build the table's column clause and its upgrade
 * statements.
 */
package com.raltatia.datacollection.collectors;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.NeighboringCellInfo;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.NetworkTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cell of a cell scan, as a row of the cell_scan table. CID and LAC hold the cell and area
 * ids of its technology (CDMA: base station and network id), PSC the scrambling code or physical
 * cell id. Cell types other than GSM, WCDMA, LTE and CDMA keep only TIME, PLMN and REGISTERED.
 */
public class CellScanColumns implements ColumnRecord {
    /**
     * Holds only the columns a constructor put. A column never put reads as null through getValue.
     */
    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    /**
     * Shared by both public constructors, so every row carries the instruction time of its config
     * and the PLMN it was scanned under.
     */
    private CellScanColumns(DataSourceConfig config, String plmn) {
        values.put(CellScanColumn.TIME, config.getInstructionTime());
        values.put(CellScanColumn.PLMN, plmn);
    }

    /**
     * The instanceof checks pick the technology. A cell matching none of them never reaches
     * putCell, so TYPE, CID, LAC, PSC and the signal columns stay null.
     */
    public CellScanColumns(DataSourceConfig config, CellInfo cellInfo, String plmn) {
        this(config, plmn);
        values.put(CellScanColumn.REGISTERED, cellInfo.isRegistered());
        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
            putCell("LTE", id.getCi(), id.getTac(), id.getPci(), ((CellInfoLte) cellInfo).getCellSignalStrength());
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
            putCell("WCDMA", id.getCid(), id.getLac(), id.getPsc(), ((CellInfoWcdma) cellInfo).getCellSignalStrength());
        } else if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
            // GSM and CDMA pass null for PSC, so that column stays null for them.
            putCell("GSM", id.getCid(), id.getLac(), null, ((CellInfoGsm) cellInfo).getCellSignalStrength());
        } else if (cellInfo instanceof CellInfoCdma) {
            CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
            putCell("CDMA", id.getBasestationId(), id.getNetworkId(), null, ((CellInfoCdma) cellInfo).getCellSignalStrength());
        }
    }

    /**
     * A neighbouring cell below Android M: its RSSI is stored as ASU.
     */
    @SuppressWarnings("deprecation")
    public CellScanColumns(DataSourceConfig config, NeighboringCellInfo cellInfo, String plmn) {
        // Such cells are always stored as not registered. The network type code is turned into a
        // name through NetworkTypes.
        this(config, plmn);
        values.put(CellScanColumn.REGISTERED, false);
        // The signal is passed as null, so putCell writes none of DBM, ASU or LEVEL.
        putCell(NetworkTypes.getNetworkTypeName(cellInfo.getNetworkType()), cellInfo.getCid(),
                cellInfo.getLac(), cellInfo.getPsc(), null);
        // Written after putCell. Because putCell got no signal strength, nothing overwrites this
        // value, and DBM and LEVEL stay null.
        values.put(CellScanColumn.ASU, cellInfo.getRssi());
    }

    /**
     * cid and lac are boxed as given, including any sentinel value the platform returns for an
     * unknown id. psc may be null. With a null signalStrength the three signal columns are left
     * unset rather than written.
     */
    private void putCell(String type, int cid, int lac, Integer psc, CellSignalStrength signalStrength) {
        values.put(CellScanColumn.TYPE, type);
        values.put(CellScanColumn.CID, cid);
        values.put(CellScanColumn.LAC, lac);
        values.put(CellScanColumn.PSC, psc);
        if (signalStrength != null) {
            values.put(CellScanColumn.DBM, signalStrength.getDbm());
            values.put(CellScanColumn.ASU, signalStrength.getAsuLevel());
            values.put(CellScanColumn.LEVEL, signalStrength.getLevel());
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return CellScanColumn.values();
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        return values.get(column);
    }

    /**
     * Static, so the schema can be built without a scan. The column names and types come from
     * CellScanColumn, with the session suffix handling chosen by sessionMode.
     */
    public static String buildColumnsClause(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(CellScanColumn.values(), sessionMode);
    }

    /**
     * Passes the versions and the full column list to DbUtils, which decides from each column's
     * getVersion which statements are needed.
     */
    public static List<String> createTableStatements(int newVersion, int oldVersion, String table,
                                                     DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, CellScanColumn.values(), sessionMode);
    }

    /**
     * The constant order is the order getColumns returns, and so the order toContentValues writes.
     * name() is the stored column name, so renaming a constant renames the column.
     */
    public enum CellScanColumn implements ColumnDefinition {
        TIME(Long.class),
        PLMN(String.class),
        TYPE(String.class),
        REGISTERED(Boolean.class),
        CID(Integer.class),
        LAC(Integer.class),
        PSC(Integer.class),
        DBM(Integer.class),
        ASU(Integer.class),
        LEVEL(Integer.class);

        final Class type;

        CellScanColumn(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        /**
         * Every column reports the same version. A column added later would need its own value
         * here for the alter statements to pick it up.
         */
        @Override
        public int getVersion() {
            return 3000000;
        }
    }
}
