/*
 * Base class for measurements that listen briefly to a one-shot trigger sensor of a type chosen by
 * the subclass and record a hit on a target the subclass supplies. runMeasurement requests the
 * trigger and starts a timer that cancels the request after 2000 ms. getResult also cancels the
 * request, marks the measurement finished and returns the target cast to DataRecord. When the
 * sensor fires, the listener marks motion as detected on the target and sets a hold time of 2000.
 * Below API 18 nothing is requested, and getResult only returns the target.
 */
package com.raltatia.datacollection.collectors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class TriggerSensorMeasurement extends BaseMeasurement implements Collectable {
    /**
     * Shared by every subclass and fetched only once, on the first runMeasurement.
     */
    private static SensorManager sensorManager;
    /**
     * Set again on each run. It is null when the device has no sensor of that type, and then no
     * trigger is requested.
     */
    private Sensor sensor;
    /**
     * A trigger sensor delivers one event and then disarms itself, so each run has to request it
     * again.
     */
    private TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent triggerEvent) {
            getTarget().setMotionDetected(true);
            getTarget().setHoldTime(2000L);
        }
    };

    /**
     * The returned object must also implement DataRecord, because getResult casts it to one. The
     * listener and getResult both call this method, so the hit only shows in the result if both
     * calls return the same object.
     */
    protected abstract TriggerTarget getTarget();

    protected abstract int getSensorType();

    @Override
    public void runMeasurement(DataSourceConfig config) {

        // Trigger sensors are only available from API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (sensorManager == null) {
                sensorManager = (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
            }
            // The sensor is looked up again on each run, while the manager is fetched only once.
            sensor = sensorManager.getDefaultSensor(getSensorType());
            if (sensor != null) {
                sensorManager.requestTriggerSensor(triggerListener, sensor);
            }

            // Listening lasts 2000 ms, after which the trigger request and the timer are cancelled.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // just incase
                    if (triggerListener != null) {
                        // getResult may cancel the same request. An IllegalArgumentException from
                        // the cancel is only logged.
                        try {
                            sensorManager.cancelTriggerSensor(triggerListener, sensor);
                        } catch (IllegalArgumentException e) {
                            Logger.logError("TriggerSensorMeasurement", e);
                        }
                    }
                    timer.cancel();
                }
            }, 2000);


        }


    }

    @Override
    public DataRecord getResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {
                // If getResult is called within 2000 ms of the run, this cancel comes before the
                // timer's cancel.
                sensorManager.cancelTriggerSensor(triggerListener, sensor);
            } catch (IllegalArgumentException e) {
                Logger.logError("TriggerSensorMeasurement", e);
            }

        }

        finish();
        // Throws ClassCastException if the target does not implement DataRecord.
        return (DataRecord) getTarget();
    }

    @Override
    public ResultType.MeasurementType getType() {
        // This base class has no measurement type of its own. Subclasses can override the method
        // to supply one.
        return null;
    }

}
