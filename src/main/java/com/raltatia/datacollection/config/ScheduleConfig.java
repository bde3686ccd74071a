/*
 * Read-only settings grouped by use: speed-test threads, durations and timeouts; ping count, wait
 * and duration; and a delay, period and enabled flag for each of the core, cellular-speed and
 * wifi-speed routines.
 */
package com.raltatia.datacollection.config;

/**
 * The SDK settings read from the config.
 */
public interface ScheduleConfig {
    /**
     * Takes a network type, so the threshold can differ per network.
     */
    int getServerSelectionThreshold(int networkType);
    int getPingTimeout();
    int getDownloadThreads();
    int getUploadThreads();
    int getDownloadDurationBg();
    int getDownloadDurationFg();
    int getUploadDurationBg();
    int getUploadDurationFg();
    int getDownloadTimeout();
    int getUploadTimeout();
    int getTargetDtDeltaInterval();
    int getCoreDelayFastest();
    int getCorePeriodFastest();
    int getCoreDelayFaster();
    int getCorePeriodFaster();
    int getCoreDelayStandard();
    int getCorePeriodStandard();
    int getSpeedCellDelay();
    int getSpeedCellPeriod();
    int getSpeedWifiDelay();
    int getSpeedWifiPeriod();
    boolean isCoreEnabled();
    boolean isSpeedCellEnabled();
    boolean isSpeedWifiEnabled();
    int getNumPings();
    int getPingWaitTime();
    int getPingMaxDuration();
    int getMetaId();
}
