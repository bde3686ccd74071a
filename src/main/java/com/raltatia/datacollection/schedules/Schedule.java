/*
 * Base for schedules: subclasses in this package fill the shared event set, and hasEvent tells
 * whether a given event triggers the schedule.
 */
package com.raltatia.datacollection.schedules;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * When a routine runs: on each of its events.
 */
public abstract class Schedule implements Serializable {
    final Set<RoutineEvent.EventType> events = EnumSet.noneOf(RoutineEvent.EventType.class);

    public boolean hasEvent(RoutineEvent.EventType event) {
        return events.contains(event);
    }
}
