/*
 * Builds a schedule from location events by chaining addEvent from builder() to build(), which
 * returns the same object.
 */
package com.raltatia.datacollection.schedules;

/**
 * A schedule that runs its routine once each time one of its location events arrives.
 */
public class LocationConditionBuilder extends Schedule {

    public static LocationConditionBuilder builder() {
        return new LocationConditionBuilder();
    }

    public LocationConditionBuilder addEvent(RoutineEvent.EventType event) {
        // A repeated event is stored once.
        events.add(event);
        return this;
    }

    public LocationConditionBuilder build() {
        return this;
    }
}
