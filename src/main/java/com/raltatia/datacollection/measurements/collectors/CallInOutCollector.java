/*
 * A RecordCollector that maps the current telephony call state to a CALL_STARTED or CALL_ENDED
 * event, in a record with no columns.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Tells whether a call is going on.
 */
public class CallInOutCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only IDLE counts as no call, so both RINGING and OFFHOOK give true.
        boolean inCall = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        // The result carries only the event; each run reports CALL_ENDED while idle, even if no
        // call started before.
        return new SimpleMeasurement(inCall ? RoutineEvent.EventType.CALL_STARTED
                : RoutineEvent.EventType.CALL_ENDED);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CALL_IN_OUT;
    }
}
