/*
 * A RecordCollector that checks the age of the last location held by LocationData and reports
 * HAS_RECENT_LOCATION or EMPTY, with no columns.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.location.Location;

import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.schedules.monitors.LocationUpdateMonitor;

/**
 * Tells whether the latest location collected is a recent fix, at most
 * LocationUpdateMonitor.RECENT_LOCATION_INTERVAL_MS old.
 */
public class RecentLocationCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        Location location = LocationData.getLastLocation();
        // Age is now minus the fix time: if the interval were 60000 ms, a fix 30000 ms old would
        // pass and one 90000 ms old would give EMPTY, as does a null location; a fix dated ahead
        // of the clock has negative age and passes.
        return new SimpleMeasurement(location != null && System.currentTimeMillis() - location.getTime()
                <= LocationUpdateMonitor.RECENT_LOCATION_INTERVAL_MS
                ? RoutineEvent.EventType.HAS_RECENT_LOCATION : RoutineEvent.EventType.EMPTY);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CHECK_HAS_RECENT_LOCATION;
    }
}
