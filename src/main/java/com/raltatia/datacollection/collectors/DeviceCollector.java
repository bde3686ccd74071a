/*
 * Produces a new DeviceMeasurement, read from the app context, on each measure call.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads the device state (uptime, airplane mode, power save, interactive, time zone).
 */
public class DeviceCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // AppContext.context must be set before this runs.
        return new DeviceMeasurement(AppContext.context);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
