/*
 * A callback with no arguments, run once a measurement has finished.
 */
package com.raltatia.datacollection.measurements;

public interface FinishListener {
    void onFinish();
}
