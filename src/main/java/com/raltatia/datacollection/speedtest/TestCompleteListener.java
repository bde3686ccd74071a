/*
 * A callback with no arguments: the end of a run is signalled without passing its result.
 */
package com.raltatia.datacollection.speedtest;

/**
 * Told once when a speed test run has ended.
 */
public interface TestCompleteListener {
    void onComplete();
}
