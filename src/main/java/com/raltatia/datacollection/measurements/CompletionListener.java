/*
 * Called by BaseMeasurement.finish after all finish listeners have run.
 */
package com.raltatia.datacollection.measurements;

public interface CompletionListener {
    void onComplete();
}
