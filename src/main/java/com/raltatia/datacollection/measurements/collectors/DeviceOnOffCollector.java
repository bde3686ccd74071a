/*
 * A RecordCollector whose every run reports the DEVICE_BOOT event, without reading any device
 * state.
 */
package com.raltatia.datacollection.measurements.collectors;

import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Tells that the device is on, as the boot event.
 */
public class DeviceOnOffCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // No columns are put, so the record writes nothing into a row; only its event type counts.
        return new SimpleMeasurement(RoutineEvent.EventType.DEVICE_BOOT);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.DEVICE_ON_OFF;
    }
}
