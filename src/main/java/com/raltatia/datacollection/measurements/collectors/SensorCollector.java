/*
 * A base for single-value sensor measurements: runMeasurement registers for the sensor, callbacks
 * copy each reading into the shared sink, and getResult unregisters and returns the sink as the
 * record. Subclasses supply only the sensor type, sink and measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.SensorSink;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Listens to one sensor while it runs and feeds each reading into its SensorSink record.
 */
public abstract class SensorCollector extends BaseMeasurement implements Collectable, SensorEventListener {
    private final int sensorType;
    private final SensorSink sink;
    private final ResultType.MeasurementType type;
    /**
     * Set in runMeasurement; getResult checks it for null in case it is called before any run.
     */
    private SensorManager sensorManager;

    SensorCollector(int sensorType, SensorSink sink, ResultType.MeasurementType type) {
        this.sensorType = sensorType;
        this.sink = sink;
        this.type = type;
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        // A device without this sensor leaves the record as it was.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only values[0] is used, which for the light, pressure, humidity, temperature and
        // proximity sensors is the reading itself.
        sink.setValue(event.values[0]);
        sink.setAccuracy(event.accuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        sink.setAccuracy(accuracy);
    }

    @Override
    public int getPeriod() {
        return 2000;
    }

    @Override
    public DataRecord getResult() {
        if (sensorManager != null) {
            // Unregistering first stops later readings from changing the shared sink after the
            // result is taken.
            sensorManager.unregisterListener(this);
        }
        finish();
        // The sink is returned as is, so if no event arrived this run it still holds the last
        // reading of an earlier one; the cast needs the sink to implement DataRecord, as
        // HumidityMeasurement does.
        return (DataRecord) sink;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return type;
    }
}
