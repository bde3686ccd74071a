/*
 * Configures SensorCollector with the proximity sensor type, the ProximitySensor singleton as its
 * sink and the PROXIMITY measurement type.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.hardware.Sensor;

import com.raltatia.datacollection.collectors.ProximitySensor;
import com.raltatia.datacollection.measurements.ResultType;

/**
 * Reads the proximity sensor into the shared ProximitySensor record.
 */
public class ProximityCollector extends SensorCollector {
    public ProximityCollector() {
        super(Sensor.TYPE_PROXIMITY, ProximitySensor.getInstance(), ResultType.MeasurementType.PROXIMITY);
    }
}
