/*
 * Turns a broadcast receiver's component on or off through PackageManager, identified by the
 * receiver's class. The setting persists across restarts, and DONT_KILL_APP keeps the app process
 * running when the state changes.
 */
package com.raltatia.datacollection.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContext;

public class ReceiverToggler {

    /**
     * Only the receiver's class is used, not the instance, and AppContext.context must already be
     * set.
     */
    public static void disableReceiver(BroadcastReceiver broadcastReceiver) {
        ComponentName component = new ComponentName(AppContext.context, broadcastReceiver.getClass());

        PackageManager packageManager = AppContext.context.getPackageManager();
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void enableReceiver(BroadcastReceiver broadcastReceiver) {
        ComponentName component = new ComponentName(AppContext.context, broadcastReceiver.getClass());

        PackageManager packageManager = AppContext.context.getPackageManager();
        packageManager.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

}
