/*
 * Reads the network and SIM identifiers, each resolved through an Android Context.
 */
package com.raltatia.datacollection.config;

import android.content.Context;

public interface ConfigParser {
    String getNetworkId(Context context);

    String getSimId(Context context);
}
