/*
 * Holds a delay and a period next to the trigger events given to the constructor and to addEvent.
 * Whether it counts as a base schedule depends only on its event set.
 */
package com.raltatia.datacollection.schedules;

/**
 * A schedule started by one of its events: the routine runs after the delay, then every period,
 * until its stop condition. Once started, each of its events runs it when the delay has passed
 * since its last run. A schedule whose event is DEVICE_BOOT belongs to the base routines, which
 * REFRESH_BASE_ROUTINES restarts with the time their timers had left.
 */
public class IntervalSchedule extends Schedule {
    private final long delay;
    private final long period;

    public IntervalSchedule(RoutineEvent.EventType event, long delay, long period) {
        events.add(event);
        this.delay = delay;
        this.period = period;
    }

    public IntervalSchedule addEvent(RoutineEvent.EventType event) {
        events.add(event);
        return this;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isBaseSchedule() {
        // Any schedule whose events include DEVICE_BOOT counts, even when other events were added
        // as well.
        return events.contains(RoutineEvent.EventType.DEVICE_BOOT);
    }
}
