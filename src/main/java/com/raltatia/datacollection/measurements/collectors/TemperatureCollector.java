/*
 * Configures SensorCollector with the ambient temperature sensor type, the TemperatureMeasurement
 * singleton as its sink and the TEMPERATURE measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.collectors.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.ResultType;

/**
 * Reads the ambient temperature sensor into the shared TemperatureMeasurement record.
 */
public class TemperatureCollector extends SensorCollector {
    public TemperatureCollector() {
        super(Sensor.TYPE_AMBIENT_TEMPERATURE, TemperatureMeasurement.getInstance(), ResultType.MeasurementType.TEMPERATURE);
    }
}
