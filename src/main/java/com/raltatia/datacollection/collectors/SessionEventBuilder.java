/*
 * Holds the current run's config so that build can make its SessionEvent. setConfig must come
 * first, because build with no config fails inside the SessionEvent constructor.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Builds the SessionEvent of the run given to setConfig.
 */
public class SessionEventBuilder {
    private DataSourceConfig config;

    public void setConfig(DataSourceConfig config) {
        this.config = config;
    }

    public DataRecord build() {
        return new SessionEvent(config);
    }
}
