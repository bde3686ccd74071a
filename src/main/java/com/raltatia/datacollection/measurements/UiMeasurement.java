/*
 * Builds one combined result for the UI from seven collectors. runMeasurement starts the monitors
 * those collectors need, runs every collector with the given session, and schedules buildResult on
 * the main looper after the longest collector period. buildResult merges each non-null collector
 * result into a RoutineMeasurement, sends it to every registered listener and finishes the
 * instance that ran last. All state is static, so every run shares the same collectors, monitors
 * and latest result.
 */
package com.raltatia.datacollection.measurements;

import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.collectors.CurrentWifiTask;
import com.raltatia.datacollection.collectors.BatteryMeasurement;
import com.raltatia.datacollection.collectors.RoamingSourceBuilder;
import com.raltatia.datacollection.collectors.ServiceStateHandler;
import com.raltatia.datacollection.collectors.SignalStrengthHandler;
import com.raltatia.datacollection.collectors.SystemCollector;
import com.raltatia.datacollection.collectors.NetworkTypeCollector;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.reports.source.ResultListener;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

//todo: stop listeners when it's not in ui
public class UiMeasurement extends BaseMeasurement implements Listenable, Collectable {
    private static DataSourceConfig session;
    private static UiMeasurement instance;

    private static RoutineMeasurement result;


    /**
     * Declared before pollInterval, whose initializer calls maxInterval over this array; putting
     * pollInterval first would make that loop read a null array.
     */
    private static final Collectable[] collectors = new Collectable[]{
            new SignalStrengthHandler(),
            new RoamingSourceBuilder(),
            new CurrentWifiTask(),
            new NetworkTypeCollector(),
            new ServiceStateHandler(),
            new BatteryMeasurement(),
            new SystemCollector(),
    };

    /**
     * On the main looper: a run's pool thread quits its Looper when the run finishes.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable finishRunnable = new Runnable() {
        // Builds the result once the longest collector period has passed.
        @Override
        public void run() {
            buildResult();
        }
    };
    /**
     * Fixed when the class loads, from the collectors' periods at that time.
     */
    private static long pollInterval = maxInterval();
    /**
     * A copy-on-write set lets listeners be added or removed while notifyListeners is iterating
     * over it.
     */
    static Set<ResultListener> listeners = new CopyOnWriteArraySet<ResultListener>();
    /**
     * The monitors started so far; each is started once.
     */
    private static Set<Monitor> monitors = new CopyOnWriteArraySet<Monitor>();


    @Override
    public void runMeasurement(DataSourceConfig session) {
        UiMeasurement.session = session;
        // The monitors feed the signal strength and service state collectors while the UI runs.
        for (Monitor monitor : getRequiredListeners()) {
            // add returns false for a monitor that is already in the set, so a later run does not
            // start it again.
            if (monitors.add(monitor)) {
                monitor.start();
            }
        }
        for (Collectable collector : collectors) {
            collector.runMeasurement(session);
        }
        // instance is set before the delayed buildResult runs, and buildResult calls finish on it.
        instance = this;
        // postDelayed treats pollInterval as a delay in milliseconds.
        handler.postDelayed(finishRunnable, pollInterval);

    }

    private static void buildResult() {
        // session is set only by runMeasurement, so this guards against a buildResult that runs
        // before any run has happened.
        if (session == null) {
            throw new IllegalStateException("Was runMeasurement not called?");
        }
        RoutineMeasurement.RoutineMeasurementBuilder builder = CompositeMeasurementSchema.builder();
        for (Collectable collector : collectors) {
            if (collector.getResult() != null) {
                builder.addMeasurement(collector.getResult());
            }

        }
        result = builder.build();
        notifyListeners();
        instance.finish();
    }

    /**
     * Calls finish and then returns the last built result, which stays null until buildResult has
     * run once.
     */
    @Override
    public DataRecord getResult() {
        //todo: in this case it will be necessary to clear all the things that have finished evaluating (have a boolean)
        finish();
        return result;
    }

    /**
     * The measurement type will be always UI
     */
    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.UI;
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        // Gathers monitors only from collectors that are Listenable; the HashSet merges equal
        // monitors that two collectors both require.
        Set<Monitor> set = new HashSet<>();
        for (Collectable collector : collectors) {
            if (collector instanceof Listenable) {
                set.addAll(((Listenable) collector).getRequiredListeners());
            }
        }
        Logger.log("UiMeasurement", "Nr required listeners ", set.size());
        return set;
    }

    @Override
    public int getPeriod() {
        return maxInterval();
    }

    private static int maxInterval() {
        // Starts at -1, so an empty collector array would give -1.
        int highest = -1;
        for (Collectable collector : collectors) {
            highest = Math.max(highest, collector.getPeriod());
        }
        return highest;
    }

    private static void notifyListeners() {
        for (ResultListener listener : listeners) {
            listener.onResult(result);
        }
    }
}
