/*
 * Receives either a single result record or a list of them.
 */
package com.raltatia.datacollection.reports.source;

import java.util.List;

public interface ResultListener {
    void onResult(DataRecord result);

    void onResults(List<DataRecord> results);
}
