/*
 * Reads the network and SIM operator codes from TelephonyManager and caches each one per instance
 * after its first lookup.
 */
package com.raltatia.datacollection.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.util.Logger;

public class NetworkConfigImpl implements ConfigParser {

  private String networkId;
  private String simId;

  @Override
  public String getNetworkId(Context context) {
    // Resolution returns an empty string rather than null, so an empty result from a null context
    // is cached too and later calls do not retry.
    if (networkId == null) {
      networkId = resolveNetworkId(context);
    }
    return networkId;
  }

  @Override
  public String getSimId(Context context) {
    if (simId == null) {
      simId = resolveSimId(context);
    }
    return simId;
  }

  private String resolveNetworkId(Context context) {
    String networkId = "";
    if (context == null) {
      Logger.log("NetworkConfigImpl","resolveNetworkId() called with Invalid Context");
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // getNetworkOperator gives the registered network's MCC+MNC; a missing TelephonyManager
      // gives an empty string.
      networkId = telephonyManager != null ? telephonyManager.getNetworkOperator() : "";

    }

    return networkId;
  }


  private String resolveSimId(Context context) {
    String simId = "";
    if (context == null) {
      Logger.log("NetworkConfigImpl","resolveNetworkSimId() called with Invalid Context");
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // getSimOperator gives the MCC+MNC of the SIM provider instead.
      simId = telephonyManager != null ? telephonyManager.getSimOperator() : "";
    }

    return simId;
  }
}
