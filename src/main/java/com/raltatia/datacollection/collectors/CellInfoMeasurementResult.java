/*
 * Snapshots the phone's radio state into one record of named columns. The constructor reads the
 * legacy cell location, operator codes and names, call and data state, and the network mode
 * settings from a TelephonyManager. updateFromCellInfo can then overlay per-technology identity
 * and signal values from a CellInfo list. Each technology keeps a flag, and getValue returns null
 * for that technology's keys while its flag is unset. toContentValues feeds every CellInfoKey
 * through getValue, and the static helpers pass the same key set to DbUtils, so a new column needs
 * a key, a getValue case and a backing field.
 */
package com.raltatia.datacollection.collectors;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.NetworkTypes;
import com.raltatia.datacollection.util.Permissions;
import com.raltatia.datacollection.util.SimManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Implements DataRecord through toContentValues and ContentSource through getEventType. One
 * instance holds one snapshot.
 */
public class CellInfoMeasurementResult implements DataRecord, ContentSource {
    private static final String TAG = CellInfoMeasurementResult.class.getSimpleName();

    // Set once any information has been received from the CellInfo API.
    private boolean cellInfoPresent;


    // GSM & WCDMA.
    private boolean gsmRegistered; // We were registered to the GSM network.
    /**
     * Cell id and area code are first taken from a GsmCellLocation in the constructor.
     * updateFromCellInfo overwrites them when it accepts a registered GSM cell.
     */
    private int gsmCid;
    private int gsmLac;
    private int gsmMcc;
    private int gsmMnc;
    /**
     * These are boxed so they stay null below Android N, where updateFromCellInfo never sets them.
     * getValue writes them without checking gsmRegistered.
     */
    private Integer gsmArfcn;
    private Integer gsmBsic;

    /**
     * Copied from CellSignalStrengthGsm and reported only while gsmRegistered is true.
     */
    private int gsmDbm;
    private int gsmAsu;
    private int gsmLevel;

    private boolean wcdmaRegistered; // We were registered to the WCDMA network.
    private int wcdmaCid;
    private int wcdmaLac;
    private int wcdmaMcc;
    private int wcdmaMnc;
    /**
     * Stays null below Android N or when no WCDMA cell was accepted. getValue writes it
     * unconditionally.
     */
    private Integer wcdmaUarfcn;
    private int wcdmaPsc;
    private int wcdmaDbm;
    private int wcdmaAsu;
    private int wcdmaLevel;

    // LTE
    private boolean lteRegistered; // We were registered to the LTE network.
    /**
     * Set only by updateFromCellInfo. Each one reads as 0 until a registered home LTE cell is
     * accepted, and getValue hides it until then through lteRegistered.
     */
    private int lteCi;
    private int lteMcc;
    private int lteMnc;
    private int ltePci;
    private int lteTac;
    /**
     * Null below Android N, like the other boxed channel numbers.
     */
    private Integer lteEarfcn;
    private int lteAsu;
    private int lteDbm;
    private int lteLevel;
    private int lteTimingAdvance;

    private boolean cdmaRegistered; // We were registered to the CDMA network.
    /**
     * Written by the constructor from a CdmaCellLocation and again by updateFromCellInfo from a
     * registered CellIdentityCdma. getValue gates these on cdmaLocation, not on cdmaRegistered.
     */
    private int cdmaBaseStationId;
    private int cdmaLatitude;
    private int cdmaLongitude;
    private int cdmaNetworkId;
    private int cdmaSystemId;

    /**
     * The CDMA and EVDO signal values share a single flag, cdmaRegistered, in getValue.
     */
    private int cdmaDbm;
    private int cdmaEcio;
    private int cdmaLevel;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoLevel;
    private int evdoSnr;
    private int cdmaAsu;

    // Non-user aspects.
    private final int networkType;
    /**
     * Read once in the constructor and never changed. getValue reports these with no registration
     * or location check.
     */
    private final int callState;
    private final boolean networkRoaming;
    private final int dataState;
    private final int dataActivity;
    private final String networkOperator;
    private final String simOperator;
    private final String networkOperatorName;
    private final String simOperatorName;
    /**
     * Null when neither the secure nor the global setting exists, or when only the secure one was
     * tried below API 17.
     */
    private Integer preferredNetworkMode;
    /**
     * Null below API 21. Otherwise true only when the setting reads exactly 1.
     */
    private Boolean dataEnabled;
    /**
     * Set to 0 when the phone-state permission check fails. Set to null when the reflective call
     * fails.
     */
    private final Integer voiceNetworkType;

    // Set when the legacy CellLocation was a GSM or a CDMA location.
    private boolean gsmLocation;
    /**
     * getValue uses these flags to gate the CDMA identity columns and GSM_CID and GSM_LAC.
     * updateFromCellInfo never sets them.
     */
    private boolean cdmaLocation;
    /**
     * Stays null without location permission or after a SecurityException. In that case both
     * location flags stay false.
     */
    private CellLocation cellLocation = null;

    /**
     * Kept so updateFromCellInfo can fetch the SIM's subscription MCC and MNC.
     */
    private TelephonyManager telephonyManager;

    /**
     * get cell identity by Telephony Manager
     * @param telephonyManager for getting cell identity information
     */
    public CellInfoMeasurementResult(final TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;

        // Without location permission the call is skipped, and every location-gated column comes
        // out null.
        if (Permissions.canUseLocationServices()) {
            try {
                this.cellLocation = telephonyManager.getCellLocation();
            } catch (SecurityException e) {
                Logger.logError(TAG, e, "CellInfoMeasurementResult() SecurityException - this should not happen.");
            }
        }

        this.networkType = telephonyManager.getNetworkType();

        if (Permissions.hasPhoneStatePermission()) {
            // The method is looked up by name through reflection, so a device without it yields
            // null rather than an error.
            this.voiceNetworkType = invokeIntMethod(telephonyManager, "getVoiceNetworkType");
        } else {
            this.voiceNetworkType = 0;
        }

        // These reads have no permission guard of their own and are stored exactly as returned.
        this.callState = telephonyManager.getCallState();
        this.networkRoaming = telephonyManager.isNetworkRoaming();
        this.dataState = telephonyManager.getDataState();
        this.dataActivity = telephonyManager.getDataActivity();
        this.networkOperator = telephonyManager.getNetworkOperator();
        this.simOperator = telephonyManager.getSimOperator();
        this.networkOperatorName = telephonyManager.getNetworkOperatorName();
        this.simOperatorName = telephonyManager.getSimOperatorName();

        // Settings.Secure is tried first. A missing setting is logged and left null so the block
        // below can retry.
        try {
            preferredNetworkMode = Settings.Secure.getInt(AppContext.context.getContentResolver(), "preferred_network_mode");
        } catch (Settings.SettingNotFoundException e) {
            Logger.logError(TAG, e);
            preferredNetworkMode = null;
        }

        // Retries in Settings.Global from API 17. If both lookups fail, PREFERRED_NETWORK_MODE is
        // stored as null.
        if (preferredNetworkMode == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                preferredNetworkMode = Settings.Global.getInt(AppContext.context.getContentResolver(), "preferred_network_mode");
            } catch (Settings.SettingNotFoundException e) {
                preferredNetworkMode = null;
                Logger.logError(TAG, e);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An absent mobile_data setting defaults to 0 and reads as false. For example, 1 gives
            // true and 0 or 2 give false.
            dataEnabled = Settings.Global.getInt(AppContext.context.getContentResolver(), "mobile_data", 0) == 1;
        }

        // CDMA is tested first. A null location, or one of neither kind, sets no flag and leaves
        // the identity fields at 0.
        if (cellLocation instanceof CdmaCellLocation) {
            this.cdmaLocation = true;

            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
            cdmaBaseStationId = cdmaCellLocation.getBaseStationId();
            cdmaLatitude = cdmaCellLocation.getBaseStationLatitude();
            cdmaLongitude = cdmaCellLocation.getBaseStationLongitude();
            cdmaNetworkId = cdmaCellLocation.getNetworkId();
            cdmaSystemId = cdmaCellLocation.getSystemId();
        } else if (cellLocation instanceof GsmCellLocation) {
            this.gsmLocation = true;

            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            // Only cid and lac come from the legacy GSM location. GSM MCC and MNC are filled
            // solely from CellInfo.
            gsmCid = gsmCellLocation.getCid();
            gsmLac = gsmCellLocation.getLac();
        }
    }

    /**
     * get cell identity by Cell Info
     * @param allCellInfo information from another cell source.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateFromCellInfo(List<CellInfo> allCellInfo) {
        // Ensure the network is our current home network.
        int simNetworkMcc = -1;
        int simNetworkMnc = -1;
        // The SIM's MCC and MNC are fetched only on Android N and up, and only if subscription
        // info exists. Otherwise both stay -1 and isOtherNetwork accepts every cell.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionInfo subInfo = SimManager.getSubscriptionInfo(telephonyManager);
            if (subInfo != null) {
                simNetworkMcc = subInfo.getMcc();
                simNetworkMnc = subInfo.getMnc();
            }
        }

        // allCellInfo must be non-null, or the for-each throws. Any element, registered or not,
        // sets cellInfoPresent, so an empty list leaves it false and a list of only unregistered
        // cells makes it true.
        for (CellInfo cellInfo : allCellInfo) {
            this.cellInfoPresent = true;

            // Only registered cells fill a technology. On N and up, each later accepted cell
            // overwrites the earlier one, so the last in list order wins. Below N the registered
            // flag makes the first one win.
            if (cellInfo instanceof CellInfoLte
                    && cellInfo.isRegistered()) {
                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                // Cells of another operator are dropped. For example, a SIM of 310/260 skips a
                // registered LTE cell reporting 310/410.
                if (isOtherNetwork(simNetworkMcc, simNetworkMnc,
                        cellIdentityLte.getMcc(), cellIdentityLte.getMnc())) {
                    continue;
                }
                // Before Android N only the first registered cell is kept.
                if (lteRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }

                lteRegistered = true;
                lteCi = cellIdentityLte.getCi();
                ltePci = cellIdentityLte.getPci();
                lteTac = cellIdentityLte.getTac();
                lteMnc = cellIdentityLte.getMnc();
                lteMcc = cellIdentityLte.getMcc();

                // The EARFCN getter is used only on Android N and up, so lteEarfcn stays null on
                // older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lteEarfcn = cellIdentityLte.getEarfcn();
                }

                CellSignalStrengthLte csLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                lteAsu = csLte.getAsuLevel();
                lteDbm = csLte.getDbm();
                lteLevel = csLte.getLevel();
                // Stored unfiltered, like the other signal values.
                lteTimingAdvance = csLte.getTimingAdvance();

            } else if (cellInfo instanceof CellInfoCdma
                    && cellInfo.isRegistered()) {

                // CellIdentityCdma has no MCC or MNC, so this branch has no home-network filter
                // and goes straight to the first-wins rule below N.
                if (cdmaRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }

                // The values overwrite any taken from a CdmaCellLocation in the constructor. Their
                // columns still depend on cdmaLocation.
                cdmaRegistered = true;
                CellIdentityCdma cellId = ((CellInfoCdma) cellInfo).getCellIdentity();
                cdmaBaseStationId = cellId.getBasestationId();
                cdmaSystemId = cellId.getSystemId();
                cdmaNetworkId = cellId.getNetworkId();
                cdmaLatitude = cellId.getLatitude();
                cdmaLongitude = cellId.getLongitude();

                CellSignalStrengthCdma csCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                cdmaAsu = csCdma.getAsuLevel();
                cdmaDbm = csCdma.getCdmaDbm();
                cdmaEcio = csCdma.getCdmaEcio();
                cdmaLevel = csCdma.getCdmaLevel();
                evdoDbm = csCdma.getEvdoDbm();
                evdoEcio = csCdma.getEvdoEcio();
                evdoLevel = csCdma.getEvdoLevel();
                evdoSnr = csCdma.getEvdoSnr();
            } else if (cellInfo instanceof CellInfoGsm
                    && cellInfo.isRegistered()) {
                CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                // Applies the same home-network filter and ordering rule as the LTE branch.
                if (isOtherNetwork(simNetworkMcc, simNetworkMnc,
                        cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc())) {
                    continue;
                }

                if (gsmRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    continue;
                }

                gsmRegistered = true;
                gsmCid = cellIdentityGsm.getCid();
                gsmLac = cellIdentityGsm.getLac();
                gsmMcc = cellIdentityGsm.getMcc();
                gsmMnc = cellIdentityGsm.getMnc();

                // ARFCN and BSIC are read only on Android N and up. Below N they remain null even
                // when gsmRegistered becomes true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gsmArfcn = cellIdentityGsm.getArfcn();
                    gsmBsic = cellIdentityGsm.getBsic();
                }

                CellSignalStrengthGsm csGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                gsmAsu = csGsm.getAsuLevel();
                gsmDbm = csGsm.getDbm();
                gsmLevel = csGsm.getLevel();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1
                    && cellInfo instanceof CellInfoWcdma
                    && cellInfo.isRegistered()) {
                // WCDMA needs API 18, hence the check SDK_INT > 17. The helper applies the same
                // filter and ordering rules but returns where the loop would continue.
                updateFromWcdma((CellInfoWcdma) cellInfo, simNetworkMcc, simNetworkMnc);
            }
        }
    }

    /**
     * Returns true only when both SIM codes are known and either one differs from the cell's. For
     * example, SIM 310/260 against a cell at 310/260 gives false (keep), against 311/260 gives
     * true (skip), and a SIM of -1/-1 always gives false.
     */
    private boolean isOtherNetwork(int simNetworkMcc, int simNetworkMnc, int networkMcc, int networkMnc) {
        if (simNetworkMcc != -1 && simNetworkMnc != -1) { // Only if we manage to get network info.
            return simNetworkMcc != networkMcc || simNetworkMnc != networkMnc;
        }

        return false;
    }

    /**
     * Reached only from updateFromCellInfo's WCDMA branch, which already checks the API level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void updateFromWcdma(CellInfoWcdma cellInfoWcdma, int simNetworkMcc, int simNetworkMnc) {
        CellIdentityWcdma cellId = cellInfoWcdma.getCellIdentity();
        if (isOtherNetwork(simNetworkMcc, simNetworkMnc, cellId.getMcc(), cellId.getMnc())) {
            return;
        }

        // Below Android N the first accepted WCDMA cell is kept, matching the other branches.
        if (wcdmaRegistered && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        wcdmaRegistered = true;
        wcdmaCid = cellId.getCid();
        wcdmaLac = cellId.getLac();
        wcdmaMcc = cellId.getMcc();
        wcdmaMnc = cellId.getMnc();
        wcdmaPsc = cellId.getPsc();

        // UARFCN is read only on Android N and up, so wcdmaUarfcn otherwise stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaUarfcn = cellId.getUarfcn();
        }

        CellSignalStrengthWcdma csWcdma = cellInfoWcdma.getCellSignalStrength();
        wcdmaAsu = csWcdma.getAsuLevel();
        wcdmaDbm = csWcdma.getDbm();
        wcdmaLevel = csWcdma.getLevel();
    }

    /**
     * Puts all values into values
     *
     * @param values the values to be modified
     * @return the modified values
     */
    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Writes a value for every key, including null for unset ones, into the caller's
        // ContentValues and returns that same object. The columns are the same key set used to
        // build the table.
        for (ColumnDefinition k : CellInfoKey.class.getEnumConstants()) {
            DbUtils.putValue(values, k.getName(), getValue(k));
        }

        return values;
    }

    /**
     * Same as the single-argument form, except each column name is the key name followed by
     * boundary.getSuffix().
     */
    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        for (ColumnDefinition k : CellInfoKey.class.getEnumConstants()) {
            DbUtils.putValue(values, k.getName() + boundary.getSuffix(), getValue(k));
        }

        return values;
    }


    /**
     * this measurement is not periodical
     */
    @Override
    public RoutineEvent.EventType getEventType() {
        // EMPTY marks this snapshot as not tied to a routine event.
        return RoutineEvent.EventType.EMPTY;
    }

    /**
     * Each constant names one column. name() gives the column name, valueType its Java type and
     * minVersion what getVersion returns. All three reach DbUtils with the key set. A constant
     * without a getValue case always yields null.
     */
    public enum CellInfoKey implements ColumnDefinition {
        /**
         * Filled from cellInfoPresent.
         */
        CI_POPULATED(3000000, Boolean.class),

        CDMA_LAT(3000000, Integer.class),
        CDMA_LNG(3000000, Integer.class),
        CDMA_NET_ID(3000000, Integer.class),
        CDMA_SYS_ID(3000000, Integer.class),
        CDMA_BSID(3000000, Integer.class),
        CS_CDMA_ASU(3000000, Integer.class),
        CS_CDMA_DBM(3000000, Integer.class),
        CS_CDMA_ECIO(3000000, Integer.class),
        CS_CDMA_LEVEL(3000000, Integer.class),
        CS_EVDO_DBM(3000000, Integer.class),
        CS_EVDO_ECIO(3000000, Integer.class),
        CS_EVDO_LEVEL(3000000, Integer.class),
        CS_EVDO_SNR(3000000, Integer.class),

        GSM_CID(3000000, Integer.class),
        GSM_LAC(3000000, Integer.class),
        GSM_MCC(3000000, Integer.class),
        GSM_MNC(3000000, Integer.class),
        GSM_ARFCN(3016000, Integer.class),
        GSM_BSIC(3016000, Integer.class),
        CS_GSM_ASU(3000000, Integer.class),
        CS_GSM_DBM(3000000, Integer.class),
        CS_GSM_LEVEL(3000000, Integer.class),

        LTE_CI(3000000, Integer.class),
        LTE_MCC(3000000, Integer.class),
        LTE_MNC(3000000, Integer.class),
        LTE_PCI(3000000, Integer.class),
        LTE_TAC(3000000, Integer.class),
        LTE_EARFCN(3016000, Integer.class),
        CS_LTE_ASU(3000000, Integer.class),
        CS_LTE_DBM(3000000, Integer.class),
        CS_LTE_LEVEL(3000000, Integer.class),
        CS_LTE_TIMING_ADVANCE(3000000, Integer.class),

        WCDMA_CID(3000000, Integer.class),
        WCDMA_LAC(3000000, Integer.class),
        WCDMA_MCC(3000000, Integer.class),
        WCDMA_MNC(3000000, Integer.class),
        WCDMA_PSC(3000000, Integer.class),
        WCDMA_UARFCN(3016000, Integer.class),
        CS_WCDMA_ASU(3000000, Integer.class),
        CS_WCDMA_DBM(3000000, Integer.class),
        CS_WCDMA_LEVEL(3000000, Integer.class),

        NETWORK_TYPE_INT(3000000, Integer.class),
        NETWORK_TYPE(3000000, String.class),
        CALL_STATE(3000000, Integer.class),
        DATA_ENABLED(4038, Boolean.class),
        DATA_STATE(3000000, Integer.class),
        DATA_ACTIVITY(3000000, Integer.class),
        IS_NETWORK_ROAMING(3000000, Integer.class),
        NETWORK_ID(3000000, String.class),
        NETWORK_ID_SIM(3000000, String.class),
        NETWORK_NAME(3000000, String.class),
        NETWORK_NAME_SIM(3000000, String.class),
        PREFERRED_NETWORK_MODE(3012000, Integer.class),
        VOICE_NETWORK_TYPE_INT(3014000, Integer.class);

        /**
         * Set only through the constructor. getVersion and getType expose these to
         * ColumnDefinition consumers.
         */
        final int minVersion;
        final Class valueType;

        CellInfoKey(int minVer, Class cls) {
            this.minVersion = minVer;
            valueType = cls;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return minVersion;
        }
    }

    /**
     * Get all keys of cell identity measurement
     *
     * @param newVersion the newest version that needs to be updated
     * @param oldVersion the previously stored version
     * @return list of the keys
     */
    public static List<String> getFieldNames(int newVersion, int oldVersion,
                                             String table, DbUtils.SessionSuffixMode mode) {
        // Delegates to DbUtils with every CellInfoKey, both versions, the table name and the
        // suffix mode. The keys that produce entries are decided there.
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, CellInfoKey.class.getEnumConstants(), mode);
    }

    /**
     * Gets the string needed to create a table for this class
     *
     * @param mode how to behave with the session suffix
     * @return the list of fields
     */
    public static String getFieldName(DbUtils.SessionSuffixMode mode) {
        // Builds the column definitions from the same CellInfoKey set that toContentValues writes.
        return DbUtils.buildColumnDefinitions(CellInfoKey.class.getEnumConstants(), mode);
    }

    /**
     * Get the value of this object by key.
     *
     * @param k the key of the object we wish to retrieve the value for
     * @return the value of the object
     */
    public Object getValue(ColumnDefinition k) {
        // k must be a CellInfoKey, or the cast throws ClassCastException. The value starts as
        // null, and primitive fields are boxed when assigned.
        Object value = null;
        switch ((CellInfoKey) k) {
            case CI_POPULATED:
                value = cellInfoPresent;
                break;
            case CDMA_BSID:
                // The CDMA identity columns appear only when the legacy location was a
                // CdmaCellLocation.
                if (cdmaLocation) value = cdmaBaseStationId;
                break;
            case CDMA_LAT:
                if (cdmaLocation) value = cdmaLatitude;
                break;
            case CDMA_LNG:
                if (cdmaLocation) value = cdmaLongitude;
                break;
            case CDMA_NET_ID:
                if (cdmaLocation) value = cdmaNetworkId;
                break;
            case CDMA_SYS_ID:
                if (cdmaLocation) value = cdmaSystemId;
                break;

            case GSM_CID:
                // GSM cid and lac depend on the legacy GSM location. MCC and MNC depend on an
                // accepted registered GSM cell.
                if (gsmLocation) value = gsmCid;
                break;
            case GSM_LAC:
                if (gsmLocation) value = gsmLac;
                break;
            case GSM_MCC:
                if (gsmRegistered) value = gsmMcc;
                break;
            case GSM_MNC:
                if (gsmRegistered) value = gsmMnc;
                break;
            case GSM_ARFCN:
                // Ungated. This is null below Android N or when no GSM cell was accepted.
                value = gsmArfcn;
                break;
            case GSM_BSIC:
                value = gsmBsic;
                break;

            case CS_CDMA_DBM:
                // The CDMA and EVDO signal columns appear only after a registered CDMA cell was
                // processed.
                if (cdmaRegistered) value = cdmaDbm;
                break;
            case CS_CDMA_ECIO:
                if (cdmaRegistered) value = cdmaEcio;
                break;
            case CS_CDMA_LEVEL:
                if (cdmaRegistered) value = cdmaLevel;
                break;
            case CS_EVDO_DBM:
                if (cdmaRegistered) value = evdoDbm;
                break;
            case CS_EVDO_ECIO:
                if (cdmaRegistered) value = evdoEcio;
                break;
            case CS_EVDO_LEVEL:
                if (cdmaRegistered) value = evdoLevel;
                break;
            case CS_EVDO_SNR:
                if (cdmaRegistered) value = evdoSnr;
                break;
            case CS_CDMA_ASU:
                if (cdmaRegistered) value = cdmaAsu;
                break;

            case CS_GSM_DBM:
                if (gsmRegistered) value = gsmDbm;
                break;
            case CS_GSM_ASU:
                if (gsmRegistered) value = gsmAsu;
                break;
            case CS_GSM_LEVEL:
                if (gsmRegistered) value = gsmLevel;
                break;

            case WCDMA_CID:
                // Every WCDMA column except UARFCN requires wcdmaRegistered.
                if (wcdmaRegistered) value = wcdmaCid;
                break;
            case WCDMA_LAC:
                if (wcdmaRegistered) value = wcdmaLac;
                break;
            case WCDMA_MCC:
                if (wcdmaRegistered) value = wcdmaMcc;
                break;
            case WCDMA_MNC:
                if (wcdmaRegistered) value = wcdmaMnc;
                break;
            case WCDMA_PSC:
                if (wcdmaRegistered) value = wcdmaPsc;
                break;
            case WCDMA_UARFCN:
                value = wcdmaUarfcn;
                break;
            case CS_WCDMA_DBM:
                if (wcdmaRegistered) value = wcdmaDbm;
                break;
            case CS_WCDMA_ASU:
                if (wcdmaRegistered) value = wcdmaAsu;
                break;
            case CS_WCDMA_LEVEL:
                if (wcdmaRegistered) value = wcdmaLevel;
                break;

            case LTE_MCC:
                // Every LTE column except EARFCN requires lteRegistered.
                if (lteRegistered) value = lteMcc;
                break;
            case LTE_MNC:
                if (lteRegistered) value = lteMnc;
                break;
            case LTE_CI:
                if (lteRegistered) value = lteCi;
                break;
            case LTE_PCI:
                if (lteRegistered) value = ltePci;
                break;
            case LTE_TAC:
                if (lteRegistered) value = lteTac;
                break;
            case LTE_EARFCN:
                value = lteEarfcn;
                break;
            case CS_LTE_DBM:
                if (lteRegistered) value = lteDbm;
                break;
            case CS_LTE_ASU:
                if (lteRegistered) value = lteAsu;
                break;
            case CS_LTE_LEVEL:
                if (lteRegistered) value = lteLevel;
                break;
            case CS_LTE_TIMING_ADVANCE:
                if (lteRegistered) value = lteTimingAdvance;
                break;

            case NETWORK_TYPE_INT:
                // From here on the values come straight from the constructor and are written
                // regardless of any flag.
                value = networkType;
                break;
            case NETWORK_TYPE:
                // The readable name comes from NetworkTypes for the same integer stored in
                // NETWORK_TYPE_INT.
                value = NetworkTypes.getNetworkTypeName(networkType);
                break;
            case CALL_STATE:
                value = callState;
                break;
            case DATA_ENABLED:
                // May be null below API 21.
                value = dataEnabled;
                break;
            case DATA_STATE:
                value = dataState;
                break;
            case DATA_ACTIVITY:
                value = dataActivity;
                break;
            case IS_NETWORK_ROAMING:
                value = networkRoaming;
                break;
            case NETWORK_ID:
                value = networkOperator;
                break;
            case NETWORK_ID_SIM:
                value = simOperator;
                break;
            case NETWORK_NAME:
                value = networkOperatorName;
                break;
            case NETWORK_NAME_SIM:
                value = simOperatorName;
                break;
            case PREFERRED_NETWORK_MODE:
                // Null when both settings lookups failed.
                value = preferredNetworkMode;
                break;
            case VOICE_NETWORK_TYPE_INT:
                // Either 0 from the permission check or null from a failed reflective call.
                value = voiceNetworkType;
        }

        return value;
    }


    /**
     * Finds a public no-argument TelephonyManager method by name and returns its boxed result. Any
     * failure is logged and returns null. This includes a method missing on this OS release, a
     * throwing call, or a non-Integer result.
     */
    private Integer invokeIntMethod(TelephonyManager telephonyManager, String name) {
        Integer value = null;

        try {
            Method method = TelephonyManager.class.getMethod(name);
            value = (Integer) method.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            Logger.logError(TAG, e);
            value = null;
        } catch (InvocationTargetException e) {
            Logger.logError(TAG, e);
            value = null;
        } catch (IllegalAccessException e) {
            Logger.logError(TAG, e);
            value = null;
        } catch (Exception e) {
            Logger.logError(TAG, e);
            value = null;
        }

        return value;
    }
}
