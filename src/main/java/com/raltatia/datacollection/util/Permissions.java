/*
 * Checks runtime permissions against AppContext.context. Location counts as granted when either
 * fine or coarse location is granted. canUseLocation and canUseLocationServices both return
 * exactly that check.
 */
package com.raltatia.datacollection.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.AppContext;

public class Permissions {

    public static boolean hasLocationPermission() {
        // Fine location is checked first; coarse is queried only when fine is not granted, because
        // the or short-circuits.
        if(ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean canUseLocation() {
        return hasLocationPermission();
    }

    public static boolean canUseLocationServices() {
        return hasLocationPermission();
    }

    public static boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(AppContext.context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
