/*
 * Uses ActivityManager's list of running app processes to tell whether the current process, or any
 * listed process, has a name containing "ndc_background". It also reads the first-install time of
 * a fixed package through PackageManager.
 */
package com.raltatia.datacollection.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.AppContext;

import java.util.Iterator;
import java.util.List;

public class ProcessChecker {

    private static final String TAG = ProcessChecker.class.getSimpleName();

    /**
     * Finds the entry whose pid matches this process and checks its name. Returns false if no
     * entry matches, if the name is null, or if no ActivityManager is available.
     */
    public static boolean isCurrentProcessNdcBackground(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    String processName = process.processName;
                    return (processName != null) && processName.contains("ndc_background");
                }
            }

            return false;
        }

        Logger.logWarning(TAG, "Cannot get ActivityManager");

        return false;
    }

    /**
     * Returns true as soon as any listed process name contains "ndc_background", including the
     * current process. Unlike isCurrentProcessNdcBackground, it has no null checks on the manager
     * or on process names.
     */
    public static boolean isNdcBackgroundProcessRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();

            if (info.processName.contains("ndc_background")) {
                return true;
            }
        }

        return false;
    }

    public static long getInstallTime()
            throws PackageManager.NameNotFoundException {
        // First-install time, in ms since the epoch, of the fixed package
        // "com.raltatia.datacollection". Throws NameNotFoundException if that package is absent.
        return AppContext.context.getPackageManager().getPackageInfo("com.raltatia.datacollection", 0).firstInstallTime;
    }
}
