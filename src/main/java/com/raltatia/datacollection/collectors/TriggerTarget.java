/*
 * Lets a trigger sensor set the motion flag and hold time on a record.
 */
package com.raltatia.datacollection.collectors;

/**
 * The record that a trigger sensor marks when it fires.
 */
public interface TriggerTarget {
    void setMotionDetected(boolean motionDetected);

    void setHoldTime(long holdTime);
}
