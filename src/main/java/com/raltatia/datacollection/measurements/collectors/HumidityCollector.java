/*
 * Configures SensorCollector with the relative humidity sensor type, the HumidityMeasurement
 * singleton as its sink and the HUMIDITY measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.ResultType;

/**
 * Reads the relative humidity sensor into the shared HumidityMeasurement record.
 */
public class HumidityCollector extends SensorCollector {
    public HumidityCollector() {
        super(Sensor.TYPE_RELATIVE_HUMIDITY, HumidityMeasurement.getInstance(), ResultType.MeasurementType.HUMIDITY);
    }
}
