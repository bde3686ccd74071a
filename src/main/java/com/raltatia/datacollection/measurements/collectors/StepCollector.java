/*
 * Listens to the step detector for one run: runMeasurement resets the MotionMeasurement and
 * registers, each step event marks it, and getResult unregisters and returns it.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Marks a step detected within the 2000 ms that a run listens. The step detector reports each
 * step to a SensorEventListener: it is not a one-shot sensor, so requestTriggerSensor refuses it.
 */
public class StepCollector extends BaseMeasurement implements Collectable, SensorEventListener {
    private MotionMeasurement target = new MotionMeasurement();
    private SensorManager sensorManager;

    @Override
    public void runMeasurement(DataSourceConfig config) {
        // Each run starts from a record that has seen no motion.
        target = new MotionMeasurement();
        sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // Without a step detector nothing registers, so the run reports no motion.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every step writes the same two values, so three steps in a run give the same record as
        // one; the hold time is the fixed 2000 ms.
        target.setMotionDetected(true);
        target.setHoldTime(2000L);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public DataRecord getResult() {
        if (sensorManager != null) {
            // Once unregistered, late steps cannot change the record already returned; the next
            // run replaces it anyway.
            sensorManager.unregisterListener(this);
        }
        finish();
        return target;
    }

    @Override
    public int getPeriod() {
        return 2000;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.STEP_OCCURRED;
    }
}
