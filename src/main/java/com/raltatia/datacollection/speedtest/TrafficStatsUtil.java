/*
 * Reads this process's uid transmit byte count from TrafficStats, and isSupported does one full
 * read and compares it with UNSUPPORTED.
 */
package com.raltatia.datacollection.speedtest;

import android.net.TrafficStats;
import android.os.Process;

/**
 * Reads the bytes this app has sent, as counted by the OS.
 */
class TrafficStatsUtil {

    static boolean isSupported() {
        return getTrafficBytes() != TrafficStats.UNSUPPORTED;
    }

    static long getTrafficBytes() {
        return TrafficStats.getUidTxBytes(Process.myUid());
    }
}
