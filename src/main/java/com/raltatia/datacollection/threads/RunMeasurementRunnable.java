/*
 * Runs one measurement on a Looper thread and keeps that thread alive until the measurement
 * reports it has finished. run prepares the Looper, and executeInstruction registers a finish
 * listener that quits it before starting the measurement. run then blocks in Looper.loop. The
 * measurement must be an ObservableMeasurement, since the cast is unconditional.
 */
package com.raltatia.datacollection.threads;

import android.os.Looper;

import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.FinishListener;
import com.raltatia.datacollection.measurements.ObservableMeasurement;
import com.raltatia.datacollection.measurements.source.FinishAwareMeasurement;
import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.util.Logger;

class RunMeasurementRunnable implements Runnable {

    private DataSourceConfig task;

    RunMeasurementRunnable(DataSourceConfig task) {
        this.task = task;
    }

    @Override
    public void run() {
        Logger.logInfo("RunMeasurementRunnable", "[run] Thread name: " + Thread.currentThread()
                .getName());
        // Looper.prepare throws if the thread already has a Looper, so an existing one is reused
        // instead.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        executeInstruction(task);

        // Blocks until the finish listener quits this Looper; if the measurement never finishes,
        // the thread never returns.
        Looper.loop();
    }

    private void executeInstruction(DataSourceConfig task) {
        Logger.logInfo("RunMeasurementRunnable",
                "run name ", task.getName());
        Logger.logInfo("RunMeasurementRunnable",
                "run measurement ", task.getMeasurement().getName());
        Logger.logInfo("RunMeasurementRunnable",
                "run instruction time ", task.getInstructionTime());

        // get measurement
        final Measurement measurement = task.getMeasurement();
        // Captured here on the measurement thread, so onFinish can quit this thread's Looper
        // whichever thread calls it.
        final Looper looper = Looper.myLooper();

        ((ObservableMeasurement) measurement).addFinishListener(new FinishListener() {
            @Override
            public void onFinish() {
                Logger.logInfo("RunMeasurementRunnable", "[onFinish]");
                ((ObservableMeasurement) measurement).removeFinishListener(this);

                if (looper != null && looper != Looper.getMainLooper()) {
                    looper.quit();
                }
            }
        });

        // Run only once the finish listener is in place, so a measurement that finishes at once
        // still quits the looper.
        // FinishAwareMeasurement gets the two-argument run with a null second argument.
        if (FinishAwareMeasurement.class.isAssignableFrom(measurement.getClass())) {
            ((FinishAwareMeasurement) measurement).run(task, null);
        } else {
            measurement.runMeasurement(task);
        }
    }
}
