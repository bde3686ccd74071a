/*
 * Runs a speed test together with composite, public IP and location collection, saves one speed
 * row per composite manager record, and can start an upload. runMeasurement checks a static flag
 * shared by all instances. It starts the helper collectors on a non-exclusive copy of the config,
 * then starts SpeedTestController with the caller's config. The controller's completion callback
 * clears the flag, merges the collected results into SpeedRoutine rows in SpeedDatabase, notifies
 * the listeners added through addListener, may upload, and finishes. getCursor and setIdRange
 * serve the uploader.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.os.Build;

import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.collectors.LocationCollector;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.collectors.PublicIpTask;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.speedtest.SpeedTestController;
import com.raltatia.datacollection.speedtest.TestCompleteListener;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.scheduling.DbUploader;
import com.raltatia.datacollection.scheduling.SendingConfig;
import com.raltatia.datacollection.util.DatabaseProvider;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedMeasurement
    extends BaseMeasurement
    implements ReportSource, Listenable, Collectable {

    private final static String TAG = SpeedMeasurement.class.getSimpleName();
    /**
     * Static, so a test started by any instance turns away non-manual runs from all instances
     * until its completion callback resets the flag.
     */
    private static boolean running = false;

    String selectQuery = "select * from speed order by _id desc limit 3000";
    private CompositeMeasurementManager task;
    private SpeedTestController collector;
    private LocationCollector locationTracker;
    private PublicIpTask publicIpTask;
    private SpeedRoutine result;
    private List<TestCompleteListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Set<Monitor> getRequiredListeners() {
        return new CompositeMeasurementManager().getRequiredListeners();
    }

    @Override
    public DataRecord getResult() {
        return result;
    }

    @Override
    public void runMeasurement(final DataSourceConfig config) {
        // A "manual" request stops the running test and goes on to start a new one. Any other
        // routine returns without starting.
        if (running) {
            Logger.log(TAG, "Test already running");
            // config.getName() must not be null here.
            if (config.getName().equals("manual")) {
                SpeedTestController.stop();
            } else {
                return;
            }
        }
        // Set before anything starts, and only the completion callback resets it, so non-manual
        // runs keep returning early until a run completes.
        running = true;

        DataSourceConfig configNonExclusive = new DataSourceConfig(config);
        configNonExclusive.setExclusive(false);

        task = new CompositeMeasurementManager();

        // On API level N (24) and above, the manager starts through startWithManagers with a null
        // second argument; lower levels use runMeasurement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            task.startWithManagers(configNonExclusive, null);
        } else {
            task.runMeasurement(configNonExclusive);
        }

        publicIpTask = new PublicIpTask();
        publicIpTask.runMeasurement(configNonExclusive);

        locationTracker = new LocationCollector();
        locationTracker.runMeasurement(configNonExclusive);

        config.setStartTime(System.currentTimeMillis());
        // The controller gets the caller's config, not the non-exclusive copy, along with that
        // config's status listener.
        collector = new SpeedTestController(ConfigManager
                .getInstance(), config.getStatusListener());
        collector.addCompletionListener(new TestCompleteListener() {
            @Override
            public void onComplete() {
            // Reset before saving, so a new run can start while this one is still writing its
            // rows.
            running = false;
            Logger.log(TAG, "onComplete");

            if (config.isActive()) {
                // One row is saved per manager record, and each must be a RoutineMeasurement. result
                // ends up holding the last one built.
                for (DataRecord data : task.getMeasurementsByManager().values()) {
                    RoutineMeasurement speedMeasurement = (RoutineMeasurement) data;
                    speedMeasurement.setMode(config.getName());

                    LocationData tracked = (LocationData) locationTracker.getResult();
                    if (tracked.getLocation() != null) {
                        // A latitude of exactly 0 counts as no fix: with latitude 0.0 the
                        // manager's own location data stays in the row.
                        if (tracked.getLocation().getLatitude() != 0) {
                            Logger.log(TAG, "Replace location with a new value");
                            speedMeasurement.setValue(LocationData.class, tracked);
                        }
                    }

                    // The builder skips null records, so a missing speed test or public IP result
                    // just leaves those values out of the row.
                    result = SpeedRoutine.builder()
                            .addMeasurement(collector.getResult())
                            .addMeasurement(speedMeasurement)
                            .addMeasurement(publicIpTask.getResult())
                            .build();

                    Logger.log(TAG, "Saving speed measurement");
                    SpeedDatabase.getInstance().insertMeasurement(result);
                }
                // Listeners hear of completion only when the config is active, and only after
                // every row is saved.
                notifyListeners();

                if (SendingConfig.getInstance().isSpeedOrReport(getType())) {
                    new DbUploader.UploadTask(getType(), SpeedMeasurement.this, (ReportSink) getTarget(),
                            DbUploader.Schedule.IMMEDIATE)
                            .execute();
                }
            }

            // finish runs for active and inactive configs alike.
            finish();
            }
        });

        collector.runMeasurement(config);
    }

    @Override
    public int getPeriod() {
        // Needs runMeasurement first, since task and collector are only assigned there; the larger
        // period wins, so 30 and 60 give 60.
        return Math.max(task.getPeriod(), collector.getPeriod());
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE_X_SPEED;
    }

    @Override
    public DatabaseProvider getTarget() {
        return SpeedDatabase.getInstance();
    }

    @Override
    public String getName() {
        return "speed";
    }

    @Override
    public Cursor getCursor() {
        return SpeedDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
    }

    @Override
    public void setIdRange(int minId, int maxId) {
        DbUtils.executeSql(SpeedDatabase.getInstance().getDatabase(),
                "delete from " + getName() + " where _id>=" + minId + " AND _id<=" + maxId);
        // Both bounds are inclusive, and vacuuming after the delete shrinks the database file.
        DbUtils.vacuumTable(SpeedDatabase.getInstance(), getName());
    }

    public void addListener(TestCompleteListener listener) {
        listeners.add(listener);
    }

    /**
     * The list is copy-on-write, so a listener added during this loop does not disturb the
     * iteration.
     */
    public void notifyListeners() {
        for (TestCompleteListener l : listeners) {
            l.onComplete();
        }
    }
}
