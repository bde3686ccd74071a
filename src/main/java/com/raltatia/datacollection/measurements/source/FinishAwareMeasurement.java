/*
 * A measurement whose run also receives the FinishListener that is told when it finishes.
 */
package com.raltatia.datacollection.measurements.source;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.FinishListener;

public interface FinishAwareMeasurement extends Measurement {
    void run(DataSourceConfig config, FinishListener finishListener);
}
