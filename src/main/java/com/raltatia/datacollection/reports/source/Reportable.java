/*
 * notifyResult pushes the result for the given config to listeners; getResult returns the record
 * itself.
 */
package com.raltatia.datacollection.reports.source;

import com.raltatia.datacollection.measurements.DataSourceConfig;

/**
 * A measurement that hands its result to its listeners when asked.
 */
public interface Reportable {
    void notifyResult(DataSourceConfig config);

    DataRecord getResult();
}
