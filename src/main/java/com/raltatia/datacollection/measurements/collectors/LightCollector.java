/*
 * Configures SensorCollector with the light sensor type, the AmbientLightCollector singleton as
 * its sink and the LIGHT measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.collectors.AmbientLightCollector;
import com.raltatia.datacollection.measurements.ResultType;

/**
 * Reads the ambient light sensor into the shared AmbientLightCollector record.
 */
public class LightCollector extends SensorCollector {
    public LightCollector() {
        super(Sensor.TYPE_LIGHT, AmbientLightCollector.getInstance(), ResultType.MeasurementType.LIGHT);
    }
}
