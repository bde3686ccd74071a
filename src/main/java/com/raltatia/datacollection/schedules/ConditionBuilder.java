/*
 * Builds an event-driven schedule by chaining addCondition calls from builder() to build().
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.conditions.EventCondition;

/**
 * A schedule that runs its routine once each time one of its conditions' events arrives.
 */
public class ConditionBuilder extends Schedule {

    public static ConditionBuilder builder() {
        return new ConditionBuilder();
    }

    public ConditionBuilder addCondition(EventCondition condition) {
        // Only the condition's event is kept, and the set drops a repeated one.
        events.add(condition.getEvent());
        return this;
    }

    public ConditionBuilder build() {
        return this;
    }
}
