/*
 * Lists the event types and keeps one record, shared by the whole process, of which side of each
 * on/off pair was seen last. setEventActive swaps a pair's state while holding the lock on the
 * shared set. isEventActive reads that state by event name under the same lock.
 */
package com.raltatia.datacollection.schedules;

import java.util.EnumSet;
import java.util.Set;

/**
 * The events that drive routines, and which of the paired device states (screen, call, power,
 * wifi) the event sources saw last.
 */
public class RoutineEvent {
    public enum EventType {
        EMPTY,
        DEVICE_BOOT,
        REFRESH_BASE_ROUTINES,
        SCREEN_ON,
        SCREEN_OFF,
        CALL_STARTED,
        CALL_ENDED,
        POWER_CONNECTED,
        POWER_DISCONNECTED,
        WIFI_CONNECTED,
        WIFI_DISCONNECTED,
        WIFI_ON,
        WIFI_OFF,
        HAS_RECENT_LOCATION,
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE
    }

    /**
     * Static, so every RoutineEvent instance and every caller share one state. It starts empty, so
     * no event is active until its source reports it.
     */
    private static final Set<EventType> activeEvents = EnumSet.noneOf(EventType.class);

    /**
     * True when the named event is the last one seen of its pair, e.g. WIFI_CONNECTED while wifi
     * is connected.
     */
    public boolean isEventActive(String eventName) {
        synchronized (activeEvents) {
            // valueOf throws IllegalArgumentException for a name that is not an EventType, and
            // NullPointerException for null.
            return activeEvents.contains(EventType.valueOf(eventName));
        }
    }

    /**
     * Records a paired event as the current state; its pair is no longer active.
     */
    public static void setEventActive(EventType eventType) {
        synchronized (activeEvents) {
            // For an unpaired event the pair is null, and removing null from an EnumSet does
            // nothing, so such an event is simply added and stays active.
            activeEvents.remove(getPairedEvent(eventType));
            activeEvents.add(eventType);
        }
    }

    /**
     * The other event of a pair (SCREEN_ON and SCREEN_OFF, CALL_STARTED and CALL_ENDED, ...), or
     * null for an event without one.
     */
    public static EventType getPairedEvent(EventType eventType) {
        switch (eventType) {
            case SCREEN_ON:
                return EventType.SCREEN_OFF;
            case SCREEN_OFF:
                return EventType.SCREEN_ON;
            case CALL_STARTED:
                return EventType.CALL_ENDED;
            case CALL_ENDED:
                return EventType.CALL_STARTED;
            case POWER_CONNECTED:
                return EventType.POWER_DISCONNECTED;
            case POWER_DISCONNECTED:
                return EventType.POWER_CONNECTED;
            case WIFI_CONNECTED:
                return EventType.WIFI_DISCONNECTED;
            case WIFI_DISCONNECTED:
                return EventType.WIFI_CONNECTED;
            case WIFI_ON:
                return EventType.WIFI_OFF;
            case WIFI_OFF:
                return EventType.WIFI_ON;
            default:
                return null;
        }
    }
}
