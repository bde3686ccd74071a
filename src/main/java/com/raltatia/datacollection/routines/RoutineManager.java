package com.raltatia.datacollection.routines;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.Logger;

/**
 * Service that carries routine actions as intent extras. Static helpers build an intent naming an
 * action, and onStartCommand hands it to RoutineRepository.
 */
public class RoutineManager extends Service {

    /* Intent extra keys and action names */
    private static final String EXTRAS_ROUTINE = "extras_routine";
    private static final String EXTRAS_ROUTINE_NAME = "extras_routine_name";
    private static final String EXTRAS_EVENT = "extras_event";
    private static final String ACTION_NAME = "action_name";

    private static final String ACTION_ADD_ROUTINE = "ACTION_ADD_ROUTINE";
    private static final String ACTION_DELETE_ROUTINE = "ACTION_DELETE_ROUTINE";
    private static final String ACTION_DELETE_ALL = "ACTION_DELETE_ALL";
    private static final String ACTION_NEW_EVENT = "ACTION_NEW_EVENT";


    /**
     * Sends an event of the given type to the service without a routine name.
     *
     * @param eventType Event of that type to start
     */
    public static void startEventRoutine(RoutineEvent.EventType eventType) {
        sendEvent(eventType, null);
    }

    /**
     * Sends an event, optionally for a named routine, to the service.
     *
     * @param eventType   event type to send to the service
     * @param routineName name of the routine to run
     */
    public static void sendEvent(RoutineEvent.EventType eventType, String routineName) {
        Bundle b = new Bundle(2);
        b.putSerializable(EXTRAS_EVENT, eventType);
        // A null routineName leaves the extra out, so the service reads the name as null.
        if (routineName != null) {
            b.putString(EXTRAS_ROUTINE_NAME, routineName);
        } else {
            Logger.logInfo("RoutineManager", "Received Event without Routine Name: [" + eventType + "]");
        }

        sendToService(ACTION_NEW_EVENT, b);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the shared context before RoutineRegistry.init, since the system can create this
        // service, for example on a sticky restart, before anything else has set it.
        AppContext.context = getApplicationContext();

        RoutineRegistry.init();
    }

    /**
     * Asks the service to delete the named routine.
     *
     * @param routineName name of the routine to remove
     */
    public static void deleteRoutine(String routineName) {
        Bundle b = new Bundle(1);
        b.putString(EXTRAS_ROUTINE_NAME, routineName);

        sendToService(ACTION_DELETE_ROUTINE, b);
    }

    public static void addRoutine(Routine routine) {
        Bundle b = new Bundle(1);
        b.putSerializable(EXTRAS_ROUTINE, routine);

        sendToService(ACTION_ADD_ROUTINE, b);
    }

    /**
     * Sends a REFRESH_BASE_ROUTINES event to the service.
     */
    public static void refreshBaseRoutines() {
        sendEvent(RoutineEvent.EventType.REFRESH_BASE_ROUTINES, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        RoutineRepository routineRepository = RoutineRepository.getInstance();

        // We should not start without explicit action
        if (intent == null || intent.getExtras() == null) {
            Logger.logWarning("RoutineManager", "Service started without any extras: RESTART Routine manager");
            return START_STICKY;
        }

        Bundle extras = intent.getExtras();
        String actionName = extras.getString(ACTION_NAME);

        // Intents from sendToService always carry ACTION_NAME. One without it makes this switch on
        // a null String throw NullPointerException. An unknown action matches no case and is
        // ignored.
        switch (actionName) {
            case ACTION_NEW_EVENT:
                String routineName = extras.getString(EXTRAS_ROUTINE_NAME);

                // EXTRAS_EVENT sits in the same bundle, merged there by sendToService.
                RoutineEvent.EventType eventType = (RoutineEvent.EventType) intent.getSerializableExtra(EXTRAS_EVENT);

                // A missing event falls back to refreshing the base routines
                if (eventType == null) {
                    eventType = RoutineEvent.EventType.REFRESH_BASE_ROUTINES;
                }

                // Device boot also refreshes the base routines
                if (eventType == RoutineEvent.EventType.DEVICE_BOOT) {
                    // On boot the base routines are refreshed first, then DEVICE_BOOT itself is
                    // handled.
                    routineRepository.handleEvent(RoutineEvent.EventType.REFRESH_BASE_ROUTINES, routineName);
                }

                routineRepository.handleEvent(eventType, routineName);

                break;

            case ACTION_ADD_ROUTINE:
                Routine routine = (Routine) extras.getSerializable(EXTRAS_ROUTINE);

                routineRepository.addRoutine(routine);

                break;
            case ACTION_DELETE_ROUTINE:
                String routineNameToDelete = extras.getString(EXTRAS_ROUTINE_NAME);

                routineRepository.deleteRoutine(routineNameToDelete);

                break;
            case ACTION_DELETE_ALL:
                routineRepository.deleteAllRoutines();

                break;
        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static function to send to the service.
     *
     * @param actionName action to run in the service
     * @param extras     extras added to the service intent
     */
    private static void sendToService(String actionName, Bundle extras) {
        // If context is null return (to avoid exceptions).
        if (AppContext.context == null) {
            Logger.logWarning("RoutineManager", "App context is null, this really shouldn't happen");
            return;
        }

        // init also runs here in the sending process, not only in the service's onCreate.
        RoutineRegistry.init();

        Intent intent = new Intent(AppContext.context, RoutineManager.class);
        intent.putExtra(ACTION_NAME, actionName);
        if (extras != null) {
            // The caller's extras are merged after ACTION_NAME; none of this class's keys collide
            // with it.
            intent.putExtras(extras);
        }

        // Returns before the intent is handled; onStartCommand processes it later.
        AppContext.context.startService(intent);
    }
}
