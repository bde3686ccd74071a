/*
 * Resolves string values for attribution, permission, roaming, configuration and operator columns.
 * getValue sends the five UTM fields to stored preferences and switches on the rest. For the rest
 * it builds a permission or roaming collector fresh on each call, and it caches operator names and
 * the data-subscription MCC/MNC in instance fields once a non-null value is read. handleReferrer
 * is the write path for the UTM fields: it stores the raw referrer, then ReferrerParser splits it
 * into key=value pairs and saves each under the matching enum name, which a later getValue call
 * reads back.
 */
package com.raltatia.datacollection.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.AccountingSourceBuilder;
import com.raltatia.datacollection.collectors.CellInfoMeasurementResult;
import com.raltatia.datacollection.collectors.PermissionCollector;
import com.raltatia.datacollection.collectors.RoamingSourceBuilder;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AccountingFields {

    private AccountingField[] utmFields = new AccountingField[]{
            AccountingField.UTM_SOURCE,
            AccountingField.UTM_MEDIUM,
            AccountingField.UTM_TERM,
            AccountingField.UTM_CONTENT,
            AccountingField.UTM_CAMPAIGN
    };

    /**
     * List view of utmFields, used only for the membership test in getValue; any field added to
     * the array is routed to preferences instead of the switch.
     */
    private ArrayList<AccountingField> utmFieldList = new ArrayList<>(Arrays.asList(utmFields));

    /**
     * Cached operator values: null means not yet loaded, so a getter reads the platform again
     * whenever the last read returned null.
     */
    private String networkName;
    private String simOperatorName;
    private String subscriptionMccMnc;
    /**
     * Replaced on every permission check by initDataSource, so it holds the collector built by the
     * latest call.
     */
    private PermissionCollector dataSource;

    /**
     * Non-UTM switch results go through value + "", so Boolean true becomes "true" and a null
     * result becomes "null". UTM and operator fields return the stored or cached string directly
     * and may be null. A null field fails contains and then throws NullPointerException at the
     * switch.
     */
    public String getValue(AccountingField field) {

        Object value = "";
        if (utmFieldList.contains(field)) {
            return PreferenceManager.getPreference(field.getName());
        } else {
            switch (field) {
                case PM_READ_PHONE_STATE:
                    value = checkPermission(Manifest.permission.READ_PHONE_STATE);
                    break;
                case PM_ACCESS_FINE_LOCATION:
                    value = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case PM_ACCESS_COARSE_LOCATION:
                    value = checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case IS_NETWORK_ROAMING:
                    value = isNetworkRoaming();
                    break;
                case IS_CORE_ENABLED:
                    value = ConfigManager.getInstance().getSdkConfig().isCoreEnabled();
                    break;
                case IS_SPEED_CELL_ENABLED:
                    value = ConfigManager.getInstance().getSdkConfig().isSpeedCellEnabled();
                    break;
                case IS_SPEED_WIFI_ENABLED:
                    value = ConfigManager.getInstance().getSdkConfig().isSpeedWifiEnabled();
                    break;
                case TOS_NETWORK_NAME:
                    return getNetworkName();
                case TOS_NETWORK_NAME_SIM:
                    return getSimOperatorName();
                case TOS_SB_NETWORK_ID:
                    return getSubscriptionMccMnc();
            }

            return value + "";
        }
    }

    /**
     * Both names come from one TelephonyManager read, so calling either getter also fills the
     * other; an empty string counts as loaded, and only null triggers another read.
     */
    private void loadOperatorNames() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

        this.networkName = telephonyManager.getNetworkOperatorName();
        this.simOperatorName = telephonyManager.getSimOperatorName();

        Logger.log("AccountingFields", "mNetworkName " + this.networkName);
    }

    private String getNetworkName() {

        if (networkName == null) {
            loadOperatorNames();
        }

        return networkName;
    }

    private String getSimOperatorName() {

        if (simOperatorName == null) {
            loadOperatorNames();
        }

        return simOperatorName;
    }

    private void loadSubscriptionMccMnc() {

        // Nothing is loaded below API 24 (no default data subscription) or without
        // READ_PHONE_STATE. The field then stays null and every getSubscriptionMccMnc call retries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                SubscriptionManager subscriptionManager =
                        (SubscriptionManager) AppContext.context.getSystemService(
                                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subscriptionManager == null) {
                    return;
                }

                // Looks up the subscription used for mobile data and concatenates its country and
                // network codes, so 310 and 260 give "310260".
                SubscriptionInfo info =
                        subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
                if (info != null) {
                    subscriptionMccMnc = "" + info.getMcc() + info.getMnc();
                    if (subscriptionMccMnc != null && subscriptionMccMnc.equals("null")) {
                        subscriptionMccMnc = null;
                    }
                }
            } catch (NoClassDefFoundError e) {
                Logger.logError("AccountingFields", e);
            }
        }
    }

    private String getSubscriptionMccMnc() {
        if (subscriptionMccMnc == null)
            loadSubscriptionMccMnc();
        return subscriptionMccMnc;
    }

    /**
     * Checks the state of a manifest permission.
     * @param permission to check
     * @return the permission state
     */
    private Object checkPermission(String permission) {
        // initDataSource runs first on every call, so dataSource is never null here and is always
        // a newly built collector.
        initDataSource();
        return dataSource.checkPermission(permission);
    }

    /**
     * Null referrers are ignored; otherwise the full string is saved before parsing, so it is kept
     * even when no pair parses.
     */
    public void handleReferrer(String referrer) {
        if (referrer != null) {
            storeReferrer(referrer);
            ReferrerParser.parseReferrer(referrer);
        }
    }

    private static void storeReferrer(String referrer) {
        PreferenceManager.setInstallReferrerFull(referrer);
    }

    /**
     * Builds with a null config and casts the result, so a builder that returned another type
     * would throw ClassCastException here.
     */
    private void initDataSource() {
        AccountingSourceBuilder builder = new AccountingSourceBuilder();
        builder.setConfig(null);
        dataSource = (PermissionCollector) builder.build();
    }

    /**
     * Builds a fresh roaming measurement on each call and returns its roaming entry, which
     * getValue then turns into a string.
     */
    private Object isNetworkRoaming() {
        RoamingSourceBuilder builder = new RoamingSourceBuilder();
        builder.setConfig(null);
        CellInfoMeasurementResult result = (CellInfoMeasurementResult) builder.build();
        return result.getValue(CellInfoMeasurementResult.CellInfoKey.IS_NETWORK_ROAMING);
    }

    /**
     * Turns a referrer such as utm_source=a&utm_medium=b into preference entries keyed by enum
     * name; each &-separated part is handled on its own, so one bad pair does not stop the others.
     */
    private static class ReferrerParser {

        static void parseReferrer(String referrer) {
            if (referrer != null) {
                String[] parameters = referrer.split("&");

                for (String parameter : parameters) {
                    parseEntry(parameter);
                }
            }
        }

        private static int indexOfEquals(String value) {
            return value.indexOf("=");
        }

        private static AccountingField parseKey(String entry) {
            // Upper-casing with Locale.US maps utm_source to UTM_SOURCE whatever the device
            // locale. An unknown key makes valueOf throw IllegalArgumentException, and a part
            // without = gives index -1, making substring throw an index exception.
            return AccountingField.valueOf(entry.substring(0, indexOfEquals(entry)).toUpperCase(Locale.US));
        }

        private static void parseEntry(String entry) {
            try {
                AccountingField key = parseKey(entry);
                // Everything after the first = becomes the value, so utm_term=a=b stores "a=b"
                // under UTM_TERM.
                String value = entry.substring(indexOfEquals(entry) + 1);
                PreferenceManager.setPreference(key.getName(), value);
            } catch (IndexOutOfBoundsException e) {
                Logger.logError("AccountingFields", e, "Referrer string may have been missing components or otherwise malformed");
            } catch (NullPointerException e) {
                Logger.logError("AccountingFields", e, "Referrer may be missing");
            } catch (Exception e) {
                Logger.logError("AccountingFields", e, "Unexpected exception");
            }
        }
    }

    /**
     * Each constant pairs a version number with the Java type of its value, both exposed through
     * ColumnDefinition; getName returns the constant name, which is also the preference key for
     * the UTM fields.
     */
    public enum AccountingField implements ColumnDefinition {
        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),
        PM_READ_PHONE_STATE(3028000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),
        IS_NETWORK_ROAMING(3028000, Boolean.class),
        IS_CORE_ENABLED(3028000, Boolean.class),
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),
        TOS_NETWORK_NAME(3028000, String.class),
        TOS_NETWORK_NAME_SIM(3028000, String.class),
        TOS_SB_NETWORK_ID(3028000, String.class);

        private int minVersion;

        private Class valueType;

        AccountingField(int version, Class type) {
            minVersion = version;
            valueType = type;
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
}
