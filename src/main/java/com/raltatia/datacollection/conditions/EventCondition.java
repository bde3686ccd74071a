/*
 * Wraps a single RoutineEvent.EventType. The constructor is private, so instances come only from
 * forEvent, and because the class is Serializable, instances can be serialized along with whatever
 * holds them.
 */
package com.raltatia.datacollection.conditions;

import com.raltatia.datacollection.schedules.RoutineEvent;

import java.io.Serializable;

/**
 * A condition met when one event arrives: it starts a condition routine or stops a routine.
 */
public class EventCondition implements Serializable {
    private final RoutineEvent.EventType event;

    private EventCondition(RoutineEvent.EventType event) {
        this.event = event;
    }

    public static EventCondition forEvent(RoutineEvent.EventType event) {
        return new EventCondition(event);
    }

    public RoutineEvent.EventType getEvent() {
        return event;
    }
}
