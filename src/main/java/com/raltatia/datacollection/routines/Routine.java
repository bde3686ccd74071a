/*
 * Built through its Builder and kept by RoutineRepository, which reads its schedule, stop
 * condition and type and sets its run times. Serializing it writes every field, so the schedule
 * and stop condition must be serializable too.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.conditions.EventCondition;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.schedules.Schedule;

import java.io.Serializable;

/**
 * A named measurement with the schedule that runs it and the condition that stops it. It keeps
 * the measurement's type and class, so it can be sent in an intent and stored.
 */
public class Routine implements Serializable {
    private String name;
    private int priority;
    private ResultType.MeasurementType type;
    /**
     * The class, not an instance, is kept; createMeasurement needs it to have an accessible
     * no-argument constructor.
     */
    private Class<? extends Measurement> measurementClass;
    private Schedule schedule;
    private EventCondition stopCondition;
    /**
     * Of an interval routine: its last run, or its arming while it has not run since (0: never
     * armed), and when its timer runs it next.
     */
    private long lastRun;
    private long nextRun;

    private Routine() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public ResultType.MeasurementType getType() {
        return type;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * True when the routine has a stop condition met by this event.
     */
    public boolean stopsOn(RoutineEvent.EventType event) {
        // A routine without a stop condition never stops on an event.
        return stopCondition != null && stopCondition.getEvent() == event;
    }

    public long getLastRun() {
        return lastRun;
    }

    long getNextRun() {
        return nextRun;
    }

    /**
     * Package-private, so only code in this package, RoutineRepository here, sets the run times.
     */
    void setRunTimes(long lastRun, long nextRun) {
        this.lastRun = lastRun;
        this.nextRun = nextRun;
    }

    /**
     * A new measurement of the routine's class; RoutineRepository keeps one per routine name, so
     * that no two routines share one.
     */
    Measurement createMeasurement() {
        try {
            return measurementClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Both reflective failures become one unchecked exception naming the class.
            throw new IllegalStateException("Could not create " + measurementClass, e);
        }
    }

    public static class Builder {
        /**
         * Each setter writes into this one Routine and build returns that same object, so setters
         * called after build change it.
         */
        private final Routine routine = new Routine();

        public Builder withName(String name) {
            routine.name = name;
            return this;
        }

        public Builder withPriority(int priority) {
            routine.priority = priority;
            return this;
        }

        public Builder withMeasurement(Measurement measurement, Schedule schedule) {
            // Only the class and type are taken from the instance passed in; the instance itself
            // is not kept.
            routine.measurementClass = measurement.getClass();
            routine.type = typeOf(measurement);
            routine.schedule = schedule;
            return this;
        }

        public Builder withStopCondition(EventCondition stopCondition) {
            routine.stopCondition = stopCondition;
            return this;
        }

        public Routine build() {
            return routine;
        }

        /**
         * A Collectable gives its own type; otherwise the first MeasurementType whose measurement
         * class equals the exact class is used, so a subclass matches nothing and throws.
         */
        private static ResultType.MeasurementType typeOf(Measurement measurement) {
            if (measurement instanceof Collectable) {
                return ((Collectable) measurement).getType();
            }
            for (ResultType.MeasurementType type : ResultType.MeasurementType.values()) {
                if (type.getMeasurementClass() == measurement.getClass()) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No measurement type for " + measurement.getClass());
        }
    }
}
