/*
 * Lets a sensor callback write its latest reading into a record.
 */
package com.raltatia.datacollection.collectors;

/**
 * A record that keeps the latest value and accuracy of one sensor.
 */
public interface SensorSink {
    void setValue(float value);

    void setAccuracy(float accuracy);
}
