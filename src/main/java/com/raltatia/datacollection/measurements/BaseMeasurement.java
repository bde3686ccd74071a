/*
 * Shared listener plumbing for measurements. Three copy-on-write sets hold finish, completion and
 * result listeners; finish fires the first two, and notifyResult passes the current getResult,
 * with the run's config, to every result listener. Subclasses whose getResult calls finish make
 * notifyResult signal completion as well.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Reportable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The finish step shared by measurements: finish() tells every finish and completion listener
 * that the measurement is done.
 */
public abstract class BaseMeasurement implements Measurement, Reportable, ObservableMeasurement,
        ListenableMeasurement {
    /**
     * Copy-on-write sets let listeners be added or removed while a notification loop is running,
     * and they ignore duplicate registrations.
     */
    private final Set<FinishListener> finishListeners = new CopyOnWriteArraySet<>();
    private final Set<CompletionListener> completionListeners = new CopyOnWriteArraySet<>();
    private final Set<MeasurementListener> measurementListeners = new CopyOnWriteArraySet<>();

    /**
     * Null for a measurement without a single record, such as a scan.
     */
    @Override
    public DataRecord getResult() {
        return null;
    }

    public void finish() {
        for (FinishListener listener : finishListeners) {
            listener.onFinish();
        }
        // Finish listeners always run before completion listeners.
        for (CompletionListener listener : completionListeners) {
            listener.onComplete();
        }
    }

    public void stop(DataSourceConfig config) {
        finish();
    }

    @Override
    public void notifyResult(DataSourceConfig config) {
        // getResult is called once, and the same record goes to every listener, even when it is
        // null.
        DataRecord result = getResult();
        for (MeasurementListener listener : measurementListeners) {
            listener.onMeasurement(config, result);
        }
    }

    public void addListener(CompletionListener listener) {
        completionListeners.add(listener);
    }

    @Override
    public void addFinishListener(FinishListener listener) {
        finishListeners.add(listener);
    }

    @Override
    public void removeFinishListener(FinishListener listener) {
        finishListeners.remove(listener);
    }

    @Override
    public void startListening(MeasurementListener listener) {
        measurementListeners.add(listener);
    }

    @Override
    public void stopListening(MeasurementListener listener) {
        measurementListeners.remove(listener);
    }
}
