/*
 * Resets the SDK's static state before a test, then runs started services and the main looper on
 * demand, and reads results from the routines file and the SQLite databases. fresh must come first
 * in each test. After that, await, count and routines are polled together, because the SDK writes
 * from other threads.
 */
package com.raltatia.datacollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.raltatia.datacollection.collectors.LocationCollector;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.measurements.CompositeMeasurementManager;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.SessionDatabase;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineRepository;
import com.raltatia.datacollection.schedules.monitors.LocationUpdateMonitor;
import com.raltatia.datacollection.telephony.ServiceStateMonitor;
import com.raltatia.datacollection.telephony.SignalStrengthMonitor;
import com.raltatia.datacollection.util.SimManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system for the SDK's services: Robolectric only records the intents of
 * startService, so each one is run here, and the main looper is kept turning.
 */
public final class Device {
    private Device() {
    }

    /** A fresh context, with the SDK singletons that hold the last test's context or rows cleared. */
    public static Context fresh() throws Exception {
        Context context = TestSupport.freshContext();
        // Nulling each static field means the singleton no longer holds the last test's database
        // object or helper.
        for (String field : new String[]{"instance", "database", "helper"}) {
            TestSupport.clear(MeasurementDatabase.class, field);
        }
        for (String field : new String[]{"instance", "database", "dbHelper"}) {
            TestSupport.clear(SessionDatabase.class, field);
        }
        TestSupport.clear(RoutineRepository.class, "instance");
        TestSupport.clear(LocationUpdateMonitor.class, "instance");
        TestSupport.clear(LocationCollector.class, "apiClient");
        TestSupport.clear(LocationData.class, "lastLocation");
        TestSupport.clear(SimManager.class, "managers");
        TestSupport.clear(ServiceStateMonitor.class, "instance");
        TestSupport.clear(SignalStrengthMonitor.class, "instance");
        Field listeners = CompositeMeasurementManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Collection<?>) listeners.get(null)).clear();
        Field measurement = ResultType.MeasurementType.class.getDeclaredField("measurement");
        measurement.setAccessible(true);
        // Enum constants live as long as their class, so without this each constant's cached
        // measurement would carry over between tests.
        for (ResultType.MeasurementType type : ResultType.MeasurementType.values()) {
            measurement.set(type, null);
        }
        return context;
    }

    /** Runs every service intent the SDK has sent so far, and the main looper's due tasks. */
    public static void runStartedServices(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        // Idling first delivers pending broadcasts, which may start the services that the loop
        // then runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once none is
        // left, and services started along the way are picked up too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // The service class comes from the intent's component; create followed by startCommand
            // with flags 0 and start id 1 mimics a single system start.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Idles again because a started service may post work to the looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps the services and the main looper running until done holds, for at most 10 s. */
    public static boolean await(Context context, BooleanSupplier done) throws Exception {
        // Uses the wall clock, not Robolectric's, because work on other threads runs in real time;
        // returning false after 10 s makes the caller's assertTrue fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices(context);
            if (done.getAsBoolean()) {
                return true;
            }
            // Sleeps 20 ms between polls so other threads can make progress.
            Thread.sleep(20);
        }
        return false;
    }

    /** The number of rows of a table of the measurement or session database. */
    public static int count(String table, String where) {
        // Tables whose names start with the session prefix live in the session database, and all
        // others in the measurement database.
        android.database.sqlite.SQLiteDatabase db = table.startsWith("composite_measurement_sessions")
                ? SessionDatabase.getInstance().getDatabase()
                : MeasurementDatabase.getInstance().getDatabase();
        // A null where counts every row; count(*) always returns exactly one row, so moveToFirst
        // then getInt(0) gives the answer.
        try (Cursor cursor = db.rawQuery("select count(*) from " + table
                + (where == null ? "" : " where " + where), null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** The routines the SDK has stored, by name. */
    @SuppressWarnings("unchecked")
    public static Map<String, Routine> routines(Context context) {
        Map<String, Routine> routines = new TreeMap<>();
        File file = context.getFileStreamPath("routines");
        // When no file exists yet, nothing is stored and an empty map is returned.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Names are the keys, so a later routine with a repeated name replaces the earlier
                // one, and the TreeMap keeps them sorted by name.
                for (Routine routine : (List<Routine>) in.readObject()) {
                    routines.put(routine.getName(), routine);
                }
            } catch (Exception e) {
                return new TreeMap<>(); // being written
            }
        }
        return routines;
    }
}
