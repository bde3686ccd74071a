package com.raltatia.datacollection.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class keeps a list of TelephonyManagers for the SIMs of this device. The list contains
 * the default TelephonyManager when it is available. On Android N and later, with the
 * READ_PHONE_STATE permission and at least two active subscriptions, a TelephonyManager is
 * also added for each subscription with a different subscriber id.
 */
public class SimManager {

    /**
     * Cache of managers. Null or empty means the next getManagersInternal call rebuilds it.
     */
    private static List<TelephonyManager> managers;

    /**
     * Initialize the list of {@link TelephonyManager} if it's not already initialized or empty.
     * It will go through the {@link SubscriptionManager}'s active subscriptions
     * and will create TelephonyManagers for each.
     */
    private static synchronized List<TelephonyManager> getManagersInternal() {
        // An empty list counts as uninitialised. A device where nothing could be added retries on
        // every call, as does a call made before AppContext.context is set.
        if (managers == null || managers.isEmpty()) {
            managers = new CopyOnWriteArrayList<>();
            if (AppContext.context == null) {
                return managers;
            }
        } else {
            return managers;
        }

        final TelephonyManager phoneTelephonyManager = (TelephonyManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneTelephonyManager != null) {
            managers.add(phoneTelephonyManager);
        }

        // Without READ_PHONE_STATE, only the default manager is kept.
        if (ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return managers;
        }

        // Per-subscription TelephonyManagers are only created on Android N and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            SubscriptionManager manager = (SubscriptionManager) AppContext.context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            // With fewer than two active subscriptions, only the default manager is kept.
            if (manager.getActiveSubscriptionInfoCount() < 2) {
                // There's no Dual-SIM device available
                return managers;
            }

            // A set, so duplicate subscription ids produce only one manager.
            Set<Integer> subscriptionIds = new HashSet<>();

            List<SubscriptionInfo> subscriptionInfoList =
                    manager.getActiveSubscriptionInfoList();

            if (subscriptionInfoList == null) {
                return managers;
            }

            for (SubscriptionInfo info : subscriptionInfoList) {
                subscriptionIds.add(info.getSubscriptionId());
            }

            // For double-checking the returned TelephonyManagers while creating a new
            // TelephonyManager for another SIM. The subscriber id (SIM) will be different
            // for each different SIM this device has.
            String existingSubscriberId = readSubscriberId(phoneTelephonyManager);

            // Now go through the collected subscriptions' alternative TelephonyManagers,
            // for each and every active SIM on this device
            for (Integer subscriptionId : subscriptionIds) {
                // A subscription manager is added only if it is not already in the list by equals
                // and its subscriber id differs from the default's. This keeps the default SIM
                // from being listed twice.
                TelephonyManager subscriptionTelephonyManager = phoneTelephonyManager
                        .createForSubscriptionId(subscriptionId);

                // Is it new? (not included in the list already)...
                if (!managers.contains(subscriptionTelephonyManager)) {
                    // ...then also check if it's an actually different subscriber
                    if (subscriberIdChanged(existingSubscriberId,
                            readSubscriberId(subscriptionTelephonyManager))) {
                        managers.add(subscriptionTelephonyManager);
                    }
                }
            }
        }

        return managers;
    }

    public static synchronized List<TelephonyManager> getManagers() {
        // Returns a copy, so callers cannot change the cache.
        return new ArrayList<>(getManagersInternal());
    }

    /**
     * Leaves an empty list, which makes the next getManagers call rebuild it.
     */
    public static synchronized void clearManagers() {
        if (managers != null) {
            managers.clear();
        }
    }

    /**
     * Returns true if either subscriber id is missing or the two ids differ.
     */
    private static boolean subscriberIdChanged(String existingSubscriberId,
            String newSubscriberId) {
        // A missing id on either side counts as different, so a manager whose id cannot be read is
        // still added.
        return existingSubscriberId == null || newSubscriberId == null ||
                !existingSubscriberId.equals(newSubscriberId);
    }

    /**
     * Returns null when the id may not be read: from Android 10 it needs a privileged permission
     * that READ_PHONE_STATE does not give.
     */
    private static String readSubscriberId(TelephonyManager telephonyManager) {
        try {
            return telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Matches by comparing the SIM serial number with the subscription's ICCID. A null serial or a
     * missing permission yields false.
     */
    private static boolean matchesSubscription(TelephonyManager phoneTelephonyManager,
            SubscriptionInfo subscriptionInfo) {
        try {
            return phoneTelephonyManager.getSimSerialNumber()
                    .equals(subscriptionInfo.getIccId());
        } catch (NullPointerException | SecurityException e) {
            return false;
        }
    }

    /**
     * Returns the active subscription whose ICCID equals this manager's SIM serial. Returns null
     * without permission, without the service, with no list or with no match.
     */
    public static SubscriptionInfo getSubscriptionInfo(TelephonyManager phoneTelephonyManager) {

        SubscriptionManager manager = (SubscriptionManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        if (ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (manager == null) {
            return null;
        }

        List<SubscriptionInfo> activeSubscriptions =
                manager.getActiveSubscriptionInfoList();

        if (activeSubscriptions == null) {
            return null;
        }

        for (SubscriptionInfo activeSub : activeSubscriptions) {
            if (matchesSubscription(phoneTelephonyManager, activeSub)) {
                return activeSub;
            }
        }

        return null;
    }

}
