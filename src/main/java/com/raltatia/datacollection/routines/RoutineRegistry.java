/*
 * Two static entry points that delegate to RoutineRepository and RoutineManager.
 */
package com.raltatia.datacollection.routines;

/**
 * Brings the stored routines back when the process starts.
 */
public class RoutineRegistry {

    /**
     * Loads the stored routines into the repository, once per process.
     */
    public static void init() {
        // getInstance loads the file as a side effect; its result is not used.
        RoutineRepository.getInstance();
    }

    /**
     * Restarts the base routines, whose timers do not outlive the process.
     */
    public static void refresh() {
        RoutineManager.refreshBaseRoutines();
    }
}
