/*
 * Gathers SIM subscription data from SubscriptionManager when the object is built and exposes it
 * as the SimField columns. loadSubscriptions only does work when it gets a manager and
 * READ_PHONE_STATE is granted; it then stores the active count and a JSON array of MCC+MNC
 * strings. The two-argument constructor also picks one active subscription through SimManager on
 * API 22 and later. getValue derives the per-SIM columns from that subscription and its id, and on
 * API 24 and later compares the id with the system defaults. A column that cannot be determined
 * comes back as null, with two exceptions: the count stays 0 and the MCC/MNC list falls back to an
 * empty string.
 */
package com.raltatia.datacollection.collectors;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.SimManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposes SIM subscription data as the columns listed in SimField. getEventType always reports EMPTY.
 */
public class SimMeasurement implements DataRecord, ContentSource {
    private static final String TAG = SimMeasurement.class.getSimpleName();
    /**
     * Used only inside loadSubscriptions. It is emptied once the MCC/MNC list has been built.
     */
    private List<SubscriptionInfo> subscriptions;
    /**
     * Stays 0 whenever loadSubscriptions skips its work.
     */
    private int activeSubscriptionCount;
    private SubscriptionInfo activeSubscription;
    /**
     * Stays null unless an active subscription was found. While it is null, SB_ID and the four
     * default-SIM columns return null.
     */
    private Integer subscriptionId = null;
    private String mccMncList;

    /**
     * This form sets only the count and the MCC/MNC list. Every per-SIM column then returns null.
     */
    public SimMeasurement(SubscriptionManager subscriptionManager) {
        loadSubscriptions(subscriptionManager);
    }

    public SimMeasurement(SubscriptionManager subscriptionManager, final TelephonyManager telephonyManager) {
        loadSubscriptions(subscriptionManager);
        // Below API 22, activeSubscription and subscriptionId both stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.activeSubscription = SimManager.getSubscriptionInfo(telephonyManager);
            if (this.activeSubscription != null) {
                this.subscriptionId = this.activeSubscription.getSubscriptionId();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void loadSubscriptions(SubscriptionManager subscriptionManager) {
        if (subscriptionManager != null && ContextCompat.checkSelfPermission(AppContext.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            activeSubscriptionCount = subscriptionManager.getActiveSubscriptionInfoCount();
            // This local list shadows the field of the same name. Only its JSON text is stored in
            // the field.
            List<String> mccMncList = new ArrayList<>();

            subscriptions = subscriptionManager.getActiveSubscriptionInfoList();

            // A null list leaves the field mccMncList null, so SB_MCCMNC_LIST writes an empty
            // string. The count has already been stored by this point.
            if (subscriptions == null) {
                Logger.log(TAG, "Subs info is null");
            } else {
                for (SubscriptionInfo subscription : subscriptions) {
                    // The integer MCC and MNC are joined as text, so 310 and 260 give "310260". A
                    // leading zero in the MNC is not kept.
                    mccMncList.add("" + subscription.getMcc() + subscription.getMnc());
                }
                // An empty subscription list also leaves the field null rather than "[]".
                if (mccMncList.size() > 0) {
                    this.mccMncList = (new JSONArray(mccMncList)).toString();
                }

                // Empties the list that was read, so the object keeps only the count and the JSON
                // text.
                subscriptions.clear();
            }
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (ColumnDefinition field : SimField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName(),
                    getValue(field)
            );
        }
        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary section) {
        for (ColumnDefinition field : SimField.values()) {
            DbUtils.putValue(
                    values,
                    field.getName() + section.getSuffix(),
                    getValue(field)
            );
        }
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        // SIM data never produces a routine event.
        return RoutineEvent.EventType.EMPTY;
    }

    public enum SimField implements ColumnDefinition {
        SB_ACTIVE_COUNT(3000000, Integer.class),
        SB_MCCMNC_LIST(3000000, JSONObject.class),
        /**
         * The columns from here on, with version 3021000, are the ones derived from subscriptionId
         * and activeSubscription. The two groups of version numbers go to DbUtils when the table
         * is upgraded.
         */
        SB_ID(3021000, Integer.class),
        SB_IS_DEFAULT_SIM(3021000, Boolean.class),
        SB_IS_VOICE_SIM(3021000, Boolean.class),
        SB_IS_DATA_SIM(3021000, Boolean.class),
        SB_IS_SMS_SIM(3021000, Boolean.class),
        SB_DATA_ROAMING(3021000, Integer.class),
        SB_CARRIER_NAME(3021000, String.class),
        SB_DISPLAY_NAME(3021000, String.class),
        SB_NETWORK_ID(3021000, String.class),
        SB_SLOT_INDEX(3021000, Integer.class),
        ;

        Class type;
        int minVersion;

        SimField(int version, Class type) {
            this.minVersion = version;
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

        @Override
        public int getVersion() {
            return minVersion;
        }
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion,
                                              String table, DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, SimField.values(), sessionMode);
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(SimField.values(), sessionMode);
    }

    public Object getValue(ColumnDefinition field) {
        switch ((SimField) field) {

            case SB_ACTIVE_COUNT:
                return this.activeSubscriptionCount;
            case SB_MCCMNC_LIST:
                return mccMncList == null ? "" : mccMncList;
            case SB_ID:
                return subscriptionId;
            case SB_IS_DEFAULT_SIM:
                // Below API 24 the break drops through to the final return null. At API 24 and
                // above, a missing id returns null at once.
                if (isAndroid7OrLater()) {
                    if (subscriptionId == null) {
                        return null;
                    }
                    // The Integer is unboxed for the comparison. For example, an id of 2 and a
                    // default id of 2 give true.
                    return SubscriptionManager.getDefaultSubscriptionId() == subscriptionId;
                }
                break;
            case SB_IS_VOICE_SIM:
                if (isAndroid7OrLater() && subscriptionId != null) {
                    return SubscriptionManager.getDefaultVoiceSubscriptionId() == subscriptionId;
                }
                break;
            case SB_IS_DATA_SIM:
                if (isAndroid7OrLater() && subscriptionId != null) {
                    return SubscriptionManager.getDefaultDataSubscriptionId() == subscriptionId;
                }
                break;
            case SB_IS_SMS_SIM:
                if (isAndroid7OrLater() && subscriptionId != null) {
                    return SubscriptionManager.getDefaultSmsSubscriptionId() == subscriptionId;
                }
                break;
            case SB_DATA_ROAMING:
                if (activeSubscription != null) {
                    return activeSubscription.getDataRoaming();
                }
                break;
            case SB_CARRIER_NAME:
                if (activeSubscription != null) {
                    return activeSubscription.getCarrierName();
                }
                break;
            case SB_DISPLAY_NAME:
                if (activeSubscription != null) {
                    return activeSubscription.getDisplayName();
                }
                break;
            case SB_NETWORK_ID:
                if (activeSubscription != null) {
                    // Uses the same joining as the MCC/MNC list entries, but only for the chosen
                    // subscription.
                    return "" + activeSubscription.getMcc() + activeSubscription.getMnc();
                }
                break;
            case SB_SLOT_INDEX:
                if (activeSubscription != null) {
                    return activeSubscription.getSimSlotIndex();
                }
                break;
            default:
                return null;
        }
        // Every break ends here, meaning the API level or the source needed for that column was
        // missing.
        return null;
    }

    private static boolean isAndroid7OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

}
