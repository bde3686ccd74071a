/*
 * A per-run record that a trigger or step listener marks and that writes two columns, with the
 * boundary suffix or without; its event type is always EMPTY.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.collectors.TriggerTarget;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Whether a trigger sensor fired during one run, and the hold time it set.
 */
public class MotionMeasurement implements TriggerTarget, DataRecord, ContentSource {
    /**
     * Defaults of false and 0 stand when nothing fired, so a quiet run writes MOTION_DETECTED
     * false and HOLD_TIME 0.
     */
    private boolean motionDetected;
    private long holdTime;

    @Override
    public void setMotionDetected(boolean motionDetected) {
        this.motionDetected = motionDetected;
    }

    @Override
    public void setHoldTime(long holdTime) {
        this.holdTime = holdTime;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // An empty suffix yields the bare column names.
        return toContentValues(values, "");
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        return toContentValues(values, boundary.getSuffix());
    }

    private ContentValues toContentValues(ContentValues values, String suffix) {
        // ContentValues.put takes the boolean and the long directly, so these columns skip
        // DbUtils.
        values.put("MOTION_DETECTED" + suffix, motionDetected);
        values.put("HOLD_TIME" + suffix, holdTime);
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        return RoutineEvent.EventType.EMPTY;
    }
}
