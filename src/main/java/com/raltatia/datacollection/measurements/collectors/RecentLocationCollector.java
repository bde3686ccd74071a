package com.raltatia.datacollection.measurements.collectors;

import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Tells whether a location has been collected since the process started.
 */
public class RecentLocationCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        return new SimpleMeasurement(LocationData.getLastLocation() != null
                ? RoutineEvent.EventType.HAS_RECENT_LOCATION : RoutineEvent.EventType.EMPTY);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CHECK_HAS_RECENT_LOCATION;
    }
}
