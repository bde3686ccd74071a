/*
 * Every entry stores the application context in AppContext.context first, because collectors such
 * as AudioCollector read it from there. start goes through CollectionRoutinesService.start; speed
 * changes, turning off and a new config go through run, which sends the service an intent carrying
 * a CollectionMethod under "collection_routine_method". The speed test and the report bypass the
 * service and dispatch a DataSourceConfig through a new ResultType.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.collectors.ReportData;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ReportsMeasurement;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.speedtest.SpeedTestController;
import com.raltatia.datacollection.util.Logger;

/**
 * The SDK's public entry: the host app starts data collection, changes its speed, turns it off,
 * runs a manual speed test and files a user report through this class.
 */
public class DataCollection {
    private static final String TAG = DataCollection.class.getSimpleName();

    /**
     * Starts data collection at the standard speed.
     */
    public static void start(Context context) {
        // The application context rather than the caller's, so a passed-in activity is not held by
        // the static field.
        AppContext.context = context.getApplicationContext();
        CollectionRoutinesService.start(context, true);
    }

    /**
     * Runs data collection at the given speed; NONE turns it off.
     */
    public static void setSpeed(Context context,
                                CollectionRoutinesService.CollectionFrequency frequency) {
        // Any value without a case, NONE included, turns collection off; a null frequency makes
        // the switch throw NullPointerException.
        switch (frequency) {
            case SLOWER:
                run(context, CollectionRoutinesService.CollectionMethod.START_SLOWER_DATA_COLLECTION);
                break;
            case STANDARD:
                run(context, CollectionRoutinesService.CollectionMethod.START_STANDARD_DATA_COLLECTION);
                break;
            case FASTER:
                run(context, CollectionRoutinesService.CollectionMethod.START_FASTER_DATA_COLLECTION);
                break;
            case FASTEST:
                run(context, CollectionRoutinesService.CollectionMethod.START_FASTEST_DATA_COLLECTION);
                break;
            default:
                turnOff(context);
                break;
        }
    }

    /**
     * Removes every routine and stores data collection as disabled.
     */
    public static void turnOff(Context context) {
        run(context, CollectionRoutinesService.CollectionMethod.TURN_OFF_DATA_COLLECTION);
    }

    /**
     * Called when a new config has arrived: starts again with the saved speed.
     */
    public static void onNewConfiguration(Context context) {
        run(context, CollectionRoutinesService.CollectionMethod.START_DATA_COLLECTION_USING_SAVED_PREF);
    }

    /**
     * Runs a speed test now ("manual"); the listener hears its progress.
     */
    public static void startSpeedTest(Context context, SpeedTestController.StatusListener listener) {
        AppContext.context = context.getApplicationContext();
        // The name "manual" marks this run as requested by the host rather than scheduled; the
        // listener travels on the config.
        DataSourceConfig config = new DataSourceConfig("manual",
                ResultType.MeasurementType.CORE_X_SPEED);
        config.setStatusListener(listener);
        new ResultType().dispatch(config);
    }

    /**
     * Stores the user's report with a composite measurement and uploads it when allowed.
     */
    public static void sendReport(Context context, ReportData report) {
        AppContext.context = context.getApplicationContext();
        DataSourceConfig config = new DataSourceConfig("report",
                ResultType.MeasurementType.CORE_X_REPORT);
        // The report is carried inside a ReportsMeasurement on the config, so it is stored with
        // the composite measurement's fields.
        config.setMeasurement(new ReportsMeasurement(report));
        new ResultType().dispatch(config);
    }

    /**
     * The intent names the service class explicitly. When the system refuses to start a service
     * from the background, startService throws IllegalStateException; it is only logged, so the
     * request is dropped and the caller sees no error.
     */
    private static void run(Context context, CollectionRoutinesService.CollectionMethod method) {
        AppContext.context = context.getApplicationContext();
        Intent intent = new Intent(context, CollectionRoutinesService.class);
        intent.putExtra("collection_routine_method", method);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.logError(TAG, e, "Could not start the collection service");
        }
    }
}
