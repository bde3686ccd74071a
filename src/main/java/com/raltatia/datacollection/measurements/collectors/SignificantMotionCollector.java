/*
 * A TriggerSensorMeasurement for the significant motion sensor that gives the base class a new
 * MotionMeasurement as its target for each run.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.collectors.TriggerSensorMeasurement;
import com.raltatia.datacollection.collectors.TriggerTarget;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;

/**
 * Marks significant motion detected within the 2000 ms that a run listens.
 */
public class SignificantMotionCollector extends TriggerSensorMeasurement {
    /**
     * Replaced by runMeasurement each run; getTarget returns whichever is current.
     */
    private MotionMeasurement target = new MotionMeasurement();

    @Override
    public void runMeasurement(DataSourceConfig config) {
        // Each run starts from a record that has seen no motion.
        target = new MotionMeasurement();
        // Called after the reset, so any getTarget call from here on sees the new record.
        super.runMeasurement(config);
    }

    @Override
    protected TriggerTarget getTarget() {
        return target;
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_SIGNIFICANT_MOTION;
    }

    @Override
    public int getPeriod() {
        return 2000;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.SIGNIFICANT_MOTION;
    }
}
