/*
 * A RecordCollector typed PERMISSION_MEASUREMENT. measure stores the config it is given and
 * returns build's result, a new PermissionCollector record.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Gives the PermissionCollector record of the app's permission grants, as a collector or through
 * setConfig and build.
 */
public class AccountingSourceBuilder extends RecordCollector {

    private DataSourceConfig config;

    public void setConfig(DataSourceConfig config) {
        this.config = config;
    }

    public DataRecord build() {
        return new PermissionCollector();
    }

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        setConfig(config);
        return build();
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.PERMISSION_MEASUREMENT;
    }
}
