/*
 * Configures SensorCollector with the pressure sensor type, the PressureSensor singleton as its
 * sink and the PRESSURE measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.collectors.PressureSensor;
import com.raltatia.datacollection.measurements.ResultType;

/**
 * Reads the pressure sensor into the shared PressureSensor record.
 */
public class PressureCollector extends SensorCollector {
    public PressureCollector() {
        super(Sensor.TYPE_PRESSURE, PressureSensor.getInstance(), ResultType.MeasurementType.PRESSURE);
    }
}
