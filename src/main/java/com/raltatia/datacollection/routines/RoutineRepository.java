/*
 * One shared instance holds the routines in a linked map, saved whole to a private file after each
 * change, plus unsaved state: timers, latest configs, open sessions, measurements and started
 * monitors. handleEvent picks a branch by schedule kind and either arms timers through
 * startInterval and postTimer or calls run, which builds a config and dispatches it. Timer
 * callbacks reenter through runInterval under the same lock as the public methods.
 */
package com.raltatia.datacollection.routines;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the routines, stored in a private file so that they survive restarts, and runs them when
 * their events arrive. Timers run on the main looper.
 *
 * A condition routine runs once per event. An interval routine starts on one of its events (if
 * not already started), runs after the delay and then every period until its stop condition; its
 * events also run it once the delay has passed since its last run. A session routine
 * (CORE_SESSION) runs with START on its event and with END on the paired one. Each routine runs
 * its own measurement.
 */
public class RoutineRepository {
    private static final String TAG = "RoutineRepository";
    private static final String FILE_NAME = "routines";

    private static RoutineRepository instance;

    /**
     * The application context the routines were loaded for.
     */
    private final Context context = AppContext.context;
    /**
     * Insertion order is kept, so handleEvent visits and save writes routines in the order added;
     * replacing one under its name keeps its place.
     */
    private final Map<String, Routine> routines = new LinkedHashMap<>();
    /**
     * The pending run of each started interval routine.
     */
    private final Map<String, Runnable> timers = new HashMap<>();
    /**
     * The config of each routine's latest run; it is made inactive when the routine stops.
     */
    private final Map<String, DataSourceConfig> runningConfigs = new HashMap<>();
    /**
     * Session routines whose START has run and whose END has not.
     */
    private final Set<String> openSessions = new HashSet<>();
    /**
     * The measurement of each routine, by name.
     */
    private final Map<String, Measurement> measurements = new HashMap<>();
    /**
     * Monitors started by run across all routines; each starts once and all stop only when no
     * routine is left.
     */
    private final Set<Monitor> monitors = new HashSet<>();
    /**
     * Posted timers run on the main thread, while the public methods may be called from others.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized RoutineRepository getInstance() {
        // A changed AppContext.context gives a new repository that reloads from the file and
        // starts with no timers, configs, sessions or monitors.
        if (instance == null || instance.context != AppContext.context) {
            instance = new RoutineRepository();
            instance.load();
        }
        return instance;
    }

    /**
     * Adds or replaces the routine of that name, which keeps the run times of the one it replaces.
     * A started interval routine goes on with the new timing.
     */
    public synchronized void addRoutine(Routine routine) {
        Routine old = routines.put(routine.getName(), routine);
        if (old != null) {
            // Keeping the run times lets a base routine's armed schedule survive replacement.
            routine.setRunTimes(old.getLastRun(), old.getNextRun());
        }
        save();

        // Only a routine that was started restarts: a new routine waits for its event, and a
        // replacement with a non-interval schedule stays without a timer.
        if (old != null && timers.containsKey(routine.getName())) {
            cancelTimer(routine.getName());
            if (routine.getSchedule() instanceof IntervalSchedule) {
                startInterval(routine);
            }
        }
    }

    public synchronized void deleteRoutine(String routineName) {
        Routine routine = routines.remove(routineName);
        if (routine != null) {
            stopRoutine(routine);
            save();
        }
        stopMonitorsIfIdle();
    }

    public synchronized void deleteAllRoutines() {
        for (Routine routine : routines.values()) {
            // Each routine is stopped before the map is cleared, so no timer or open session
            // outlives it.
            stopRoutine(routine);
        }
        routines.clear();
        save();
        stopMonitorsIfIdle();
    }

    /**
     * Hands the event to every routine, or only to the named one.
     */
    public synchronized void handleEvent(RoutineEvent.EventType event, String routineName) {
        Logger.logInfo(TAG, "[handleEvent] ", event, " ", routineName);

        // Iterates a copy, so that changes made to the map during the loop, such as by a dispatch
        // calling back into this object, cannot break the iteration.
        for (Routine routine : new ArrayList<>(routines.values())) {
            String name = routine.getName();
            if (routineName != null && !routineName.equals(name)) {
                continue;
            }

            // Stopping comes first, so an event that both stops and starts an interval routine
            // restarts it: its timer is gone, and the next branch arms a new one.
            if (routine.stopsOn(event)) {
                stopRoutine(routine);
            }

            Schedule schedule = routine.getSchedule();
            if (schedule instanceof IntervalSchedule) {
                // A refresh rearms only base routines; startInterval keeps their stored times, so
                // the refresh itself does not move their next run.
                if (event == RoutineEvent.EventType.REFRESH_BASE_ROUTINES) {
                    if (((IntervalSchedule) schedule).isBaseSchedule()) {
                        cancelTimer(name);
                        startInterval(routine);
                    }
                } else if (schedule.hasEvent(event) && !timers.containsKey(name)) {
                    startInterval(routine);
                } else if (schedule.hasEvent(event) && System.currentTimeMillis() - routine.getLastRun()
                        >= ((IntervalSchedule) schedule).getDelay()) {
                    cancelTimer(name);
                    runInterval(routine);
                }
            } else if (routine.getType() == ResultType.MeasurementType.CORE_SESSION) {
                if (schedule.hasEvent(event)) {
                    // A session still open is marked interrupted before the next one starts
                    stopRoutine(routine);
                    openSessions.add(name);
                    run(routine, ResultType.SessionBoundary.START);
                } else if (openSessions.contains(name)
                        && schedule.hasEvent(RoutineEvent.getPairedEvent(event))) {
                    // Reached only for an open session whose paired event arrived, so an end event
                    // with no START before it is ignored.
                    openSessions.remove(name);
                    run(routine, ResultType.SessionBoundary.END);
                }
            } else if (schedule.hasEvent(event)) {
                run(routine, null);
            }
        }
    }

    private void run(Routine routine, ResultType.SessionBoundary boundary) {
        DataSourceConfig config = new DataSourceConfig(routine.getName(), routine.getType());
        Measurement measurement = measurements.get(routine.getName());
        if (measurement == null) {
            measurement = routine.createMeasurement();
            measurements.put(routine.getName(), measurement);
        }
        config.setMeasurement(measurement);
        config.setSessionBoundary(boundary);
        config.setPeriodic(true);
        runningConfigs.put(routine.getName(), config);

        for (Monitor monitor : config.getRequiredListeners()) {
            // Set.add is true only for a monitor not yet present, so each one starts once however
            // many routines need it.
            if (monitors.add(monitor)) {
                monitor.start();
            }
        }

        new ResultType().dispatch(config);
    }

    /**
     * Cancels the routine's timer and makes its running config inactive. An open session is
     * marked interrupted.
     */
    private void stopRoutine(Routine routine) {
        cancelTimer(routine.getName());

        DataSourceConfig config = runningConfigs.remove(routine.getName());
        if (config != null) {
            config.setActive(false);
            // Set.remove is true only for an open session, so only then is the measurement told to
            // stop; the cast requires a session measurement to extend BaseMeasurement.
            if (openSessions.remove(routine.getName())) {
                ((BaseMeasurement) config.getMeasurement()).stop(config);
            }
        }
    }

    /**
     * Arms the interval routine's timer: it runs the routine after the delay, then every period
     * after its last run. A base routine armed before keeps its times, across refreshes, new
     * configs and restarts of the process; any other starts over on its event.
     */
    private void startInterval(Routine routine) {
        IntervalSchedule schedule = (IntervalSchedule) routine.getSchedule();
        long now = System.currentTimeMillis();
        // A base routine armed before keeps its nextRun: stored 180000 ms ahead, the timer fires
        // in 180000 ms; stored in the past, postTimer clamps the negative delay and it runs at
        // once.
        if (routine.getNextRun() == 0 || !schedule.isBaseSchedule()) {
            // lastRun becomes the arming time, so the early run in handleEvent waits a full delay
            // from now.
            routine.setRunTimes(now, now + schedule.getDelay());
            save();
        }
        postTimer(routine, routine.getNextRun() - now);
    }

    /**
     * Runs the interval routine now; its timer runs it again after the period.
     */
    private void runInterval(Routine routine) {
        long now = System.currentTimeMillis();
        long period = ((IntervalSchedule) routine.getSchedule()).getPeriod();
        routine.setRunTimes(now, now + period);
        // Times are saved before the run, so a restart of the process from here keeps a base
        // routine's schedule.
        save();
        run(routine, null);
        postTimer(routine, period);
    }

    private void postTimer(final Routine routine, long delay) {
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                synchronized (RoutineRepository.this) {
                    // A timer cancelled or replaced meanwhile does nothing
                    if (timers.get(routine.getName()) == this) {
                        runInterval(routine);
                    }
                }
            }
        };
        timers.put(routine.getName(), timer);
        handler.postDelayed(timer, Math.max(0, delay));
    }

    private void cancelTimer(String routineName) {
        Runnable timer = timers.remove(routineName);
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
    }

    private void stopMonitorsIfIdle() {
        if (routines.isEmpty()) {
            for (Monitor monitor : monitors) {
                monitor.stop();
            }
            monitors.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        File file = context.getFileStreamPath(FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The file holds the ArrayList of routines written by save; a stored routine keeps its
            // run times but no timer, until an event or refresh arms it.
            for (Routine routine : (List<Routine>) in.readObject()) {
                routines.put(routine.getName(), routine);
            }
        } catch (IOException | ClassNotFoundException e) {
            Logger.logError(TAG, e, "Could not read the stored routines");
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            // The whole list is rewritten on every save; a failure is logged and the routines in
            // memory stay as they are.
            out.writeObject(new ArrayList<>(routines.values()));
        } catch (IOException e) {
            Logger.logError(TAG, e, "Could not store the routines");
        }
    }
}
