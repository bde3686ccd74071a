package com.raltatia.datacollection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.raltatia.datacollection.conditions.EventCondition;
import com.raltatia.datacollection.config.ConfigDownloader;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.config.NetworkConfigImpl;
import com.raltatia.datacollection.decoder.ApiCredentialsProvider;
import com.raltatia.datacollection.measurements.CompositeMeasurementManager;
import com.raltatia.datacollection.measurements.CompositeSessionMeasurement;
import com.raltatia.datacollection.measurements.SpeedMeasurement;
import com.raltatia.datacollection.measurements.WifiScanMeasurement;
import com.raltatia.datacollection.collectors.DailyDataTask;
import com.raltatia.datacollection.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineRegistry;
import com.raltatia.datacollection.scheduling.DailySendScheduler;
import com.raltatia.datacollection.schedules.ConditionBuilder;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.schedules.LocationConditionBuilder;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;

/**
 * Turns a requested collection speed into registered routines. The chosen method runs only after
 * the remote config has had a chance to refresh.
 */
public class CollectionRoutinesService extends Service {
    enum CollectionMethod {
        START_SLOWER_DATA_COLLECTION,
        START_STANDARD_DATA_COLLECTION,
        START_FASTER_DATA_COLLECTION,
        START_FASTEST_DATA_COLLECTION,
        START_DATA_COLLECTION_USING_SAVED_PREF,
        TURN_OFF_DATA_COLLECTION
    }

    private static final String TAG = CollectionRoutinesService.class.getSimpleName();

    /**
     * Only when startImmediately is true does the intent carry a method. Without one,
     * onStartCommand only stores the context and schedules nothing.
     */
    static void start(Context context, boolean startImmediately) {
        Intent intent = new Intent(context, CollectionRoutinesService.class);

        if (startImmediately) {
            intent.putExtra("collection_routine_method",
                    CollectionMethod.START_STANDARD_DATA_COLLECTION);
        }

        // startService can throw IllegalStateException when the app may not start a background
        // service. It is logged and swallowed, so callers never see it.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.logError(TAG, e, "[CollectionRoutinesService] ANDROID_O_TEMP_FIX: This is " +
                    "expected if you target Android O for the moment");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per service instance. The application context is stored before the registry
     * refresh and the initializer run.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logInfo(TAG, "[onCreate]");

        // Store the context away
        AppContext.context = getApplicationContext();

        // Initiate a refresh of our routines
        RoutineRegistry.refresh();

        ServiceInitializer.INSTANCE.initialize(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo(TAG, "[onStartCommand]");

        // Stored again on every start because onCreate is not repeated while the service stays
        // alive.
        AppContext.context = getApplicationContext();

        if (intent != null && intent.hasExtra("collection_routine_method")) {
            final CollectionMethod method =
                    (CollectionMethod) intent.getSerializableExtra("collection_routine_method");

            // ConfigDownloader always calls this from onPostExecute, whether the download
            // succeeded, failed or was skipped. So the method always runs, with whatever config is
            // current at that point.
            Runnable onConfigChanged = new Runnable() {
                @Override
                public void run() {
                    runCollectionMethod(method);
                }
            };

            ConfigDownloader downloader = new ConfigDownloader(
                    getApplicationContext(),
                    new ApiCredentialsProvider(),
                    new NetworkConfigImpl(),
                    onConfigChanged);
            downloader.execute();

        } else {
            Logger.logInfo(TAG, "intent==null or no COLLECTION_ROUTINE_METHOD --> START_NOT_STICKY");
        }

        // The system does not recreate the service after killing it. A new start intent is needed
        // to run a method again.
        return START_NOT_STICKY;
    }

    /**
     * Called on the main thread from onPostExecute. The enabled flag is written last and is false
     * only for TURN_OFF_DATA_COLLECTION. SLOWER and unrecognised saved speeds still store true. If
     * a start method throws, the flag is not written.
     */
    private void runCollectionMethod(CollectionMethod method) {
        resetPreferenceFlags();

        boolean collectionEnabled = true;
        switch (method) {
            case START_SLOWER_DATA_COLLECTION:
                startSlowerCollection();
                break;
            case START_STANDARD_DATA_COLLECTION:
                startStandardCollection();
                break;
            case START_FASTER_DATA_COLLECTION:
                startFasterCollection();
                break;
            case START_FASTEST_DATA_COLLECTION:
                startFastestCollection();
                break;
            case START_DATA_COLLECTION_USING_SAVED_PREF:
                startFromSavedPref();
                break;
            case TURN_OFF_DATA_COLLECTION:
                collectionEnabled = false;
                turnOffCollection();
                break;
            default:
                break;
        }

        PreferenceManager.setDataCollectionEnabled(collectionEnabled);
    }

    /**
     * On first use, sets the SdkInitialised flag and clears the first-use flag.
     */
    private void resetPreferenceFlags() {
        // First use is recorded once: SdkInitialised is set and the first-use flag is cleared, so
        // later calls change nothing.
        if (PreferenceManager.getNdcFirstUse()) {
            PreferenceManager.setSdkInitialised(true);
            PreferenceManager.setNdcFirstUse(false);
        }
    }

    /**
     * Turns off all data collection related Schedules.
     */
    private void turnOffCollection() {
        // Failures are only logged. runCollectionMethod still stores collection as disabled
        // afterwards.
        try {
            DeviceInfo.setCollectionSpeed(CollectionFrequency.NONE.value);
            removeAllRoutines();
        } catch (Exception e) {
            Logger.logError(TAG, e, "error in turnOffCollection");
        }
    }

    /**
     * These names must match the ones used when scheduling below. Together they cover every
     * routine this class adds.
     */
    private void removeAllRoutines() {
        RoutineManager.deleteRoutine("screen_session");
        RoutineManager.deleteRoutine("power_session");
        RoutineManager.deleteRoutine("cells");
        RoutineManager.deleteRoutine("speeds");
        RoutineManager.deleteRoutine("speeds_wifi");
        RoutineManager.deleteRoutine("wifi");
        RoutineManager.deleteRoutine("daily");
        RoutineManager.deleteRoutine("calls");
        RoutineManager.deleteRoutine("in_call");
    }

    /**
     * Starts data collection with the speed stored in the preferences.
     */
    private void startFromSavedPref() {
        // Maps stored speeds 1 to 4 onto the CollectionFrequency values. 0 (NONE) or any other
        // number leaves existing routines untouched.
        final int pref = DeviceInfo.getCollectionSpeed();
        switch (pref) {
            case 1:
                startSlowerCollection();
                break;
            case 2:
                startStandardCollection();
                break;
            case 3:
                startFasterCollection();
                break;
            case 4:
                startFastestCollection();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the data collection process with the slower setting.
     */
    private void startSlowerCollection() {
        // The slower setting registers nothing. It records the speed and removes every routine.
        DeviceInfo.setCollectionSpeed(CollectionFrequency.SLOWER.value);

        removeAllRoutines();
    }

    /**
     * Starts the data collection process with the standard setting.
     */
    private void startStandardCollection() {
        // Only the standard setting catches exceptions here. For faster and fastest they escape
        // runCollectionMethod, which then skips writing the enabled flag.
        try {
            DeviceInfo.setCollectionSpeed(CollectionFrequency.STANDARD.value);

            // t1 and t2 are the minimum and maximum delays between sessions, taken from the
            // current SdkConfig.
            final int t1 = getStandardScreenOnMin();
            final int t2 = getStandardScreenOnMax();
            configureRoutines(t1, t2);
        } catch (Exception e) {
            Logger.logError(TAG, e, "error in startStandardCollection");
        }
    }

    /**
     * Starts the data collection process with the faster setting.
     */
    private void startFasterCollection() {
        DeviceInfo.setCollectionSpeed(CollectionFrequency.FASTER.value);

        final int t1 = getFasterScreenOnMin();
        final int t2 = getFasterScreenOnMax();
        configureRoutines(t1, t2);
    }

    /**
     * Starts the data collection process with the fastest setting.
     */
    private void startFastestCollection() {
        DeviceInfo.setCollectionSpeed(CollectionFrequency.FASTEST.value);

        final int t1 = getFastestScreenOnMin();
        final int t2 = getFastestScreenOnMax();
        configureRoutines(t1, t2);
    }

    /**
     * Registers the routines enabled by the config if data collection should run,
     * otherwise deletes all routines.
     *
     * @param sessionMin Min delay between two consecutive sessions
     * @param sessionMax Max delay between two consecutive sessions
     */
    private void configureRoutines(int sessionMin, int sessionMax) {

        // When shouldRunNdc is false, every routine is removed even though the speed has already
        // been stored.
        if (!DeviceInfo.shouldRunNdc(AppContext.context)) {
            removeAllRoutines();

            Logger.logInfo(TAG, "[config] --- Disabling data collection. ---");
        } else {
            Logger.logInfo(TAG, "[config] --- Enabling data collection. ---");

            // Each config flag either schedules its routines or deletes them by name. That way a
            // newer config that turns a feature off also drops routines registered earlier.
            if (ConfigManager.getInstance().getSdkConfig().isCoreEnabled()) {

                scheduleScreenRoutine("screen_session");
                scheduleCallRoutine("calls");
                schedulePowerRoutine("power_session");

                scheduleScreenRoutineInRange("cells", sessionMin, sessionMax);
                scheduleCallRoutineInRange("in_call", sessionMin, sessionMax);
                scheduleWifiRoutine("wifi");
            } else {
                RoutineManager.deleteRoutine("screen_session");
                RoutineManager.deleteRoutine("calls");
                RoutineManager.deleteRoutine("power_session");

                RoutineManager.deleteRoutine("cells");
                RoutineManager.deleteRoutine("in_call");
                RoutineManager.deleteRoutine("wifi");
            }

            if (ConfigManager.getInstance().getSdkConfig().isSpeedCellEnabled()) {
                scheduleSpeedRoutine("speeds");
            } else {
                RoutineManager.deleteRoutine("speeds");
            }

            if (ConfigManager.getInstance().getSdkConfig().isSpeedWifiEnabled()) {
                scheduleWifiSpeedRoutine("speeds_wifi");
            } else {
                RoutineManager.deleteRoutine("speeds_wifi");
            }

            // Scheduled whenever collection runs, regardless of the feature flags above.
            scheduleDailyRoutine();
        }
    }

    private void scheduleDailyRoutine() {
        // The first run waits until the next send time after now, then repeats every day.
        long nextDelay = DailySendScheduler.getNextSendDelay(System.currentTimeMillis());

        DailyDataTask task = new DailyDataTask();

        Routine routine = Routine.builder()
                .withName("daily")
                .withPriority(1)
                .withMeasurement(task, new IntervalSchedule(RoutineEvent.EventType.DEVICE_BOOT,
                        nextDelay, DateUtils.DAY_IN_MILLIS))
                .build();

        RoutineManager.addRoutine(routine);
        // Base routines are refreshed only here, after the last routine of configureRoutines has
        // been added.
        RoutineManager.refreshBaseRoutines();
    }

    ///////// T1 & T2 Range //////////
    private void scheduleScreenRoutine(String id) {
        // Create
        final CompositeSessionMeasurement collectTask = new CompositeSessionMeasurement();

        ConditionBuilder schedule = ConditionBuilder.builder()
                .addCondition(EventCondition.forEvent(RoutineEvent.EventType.SCREEN_ON))
                .build();

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .build();

        RoutineManager.addRoutine(routine);
    }

    /**
     * A session measurement starts on every CALL_STARTED event. It has no stop condition.
     */
    private void scheduleCallRoutine(String id) {
        // Create
        final CompositeSessionMeasurement collectTask = new CompositeSessionMeasurement();

        ConditionBuilder schedule = ConditionBuilder.builder()
                .addCondition(EventCondition.forEvent(RoutineEvent.EventType.CALL_STARTED))
                .build();

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .build();

        RoutineManager.addRoutine(routine);
    }

    private void schedulePowerRoutine(String id) {

        // Create
        final CompositeSessionMeasurement collectTask = new CompositeSessionMeasurement();

        ConditionBuilder schedule = ConditionBuilder.builder()
                .addCondition(EventCondition.forEvent(RoutineEvent.EventType.POWER_CONNECTED))
                .build();

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .build();

        RoutineManager.addRoutine(routine);
    }

    /**
     * Measures repeatedly after SCREEN_ON, with delays between min and max, until SCREEN_OFF.
     */
    private void scheduleScreenRoutineInRange(String id, int min, int max) {

        // Create
        final CompositeMeasurementManager collectTask = new CompositeMeasurementManager();

        IntervalSchedule schedule = new IntervalSchedule(RoutineEvent.EventType.SCREEN_ON, min, max);
        EventCondition stopCondition = EventCondition.forEvent(RoutineEvent.EventType.SCREEN_OFF);

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .withStopCondition(stopCondition)
                .build();

        RoutineManager.addRoutine(routine);
    }

    /**
     * Measures repeatedly after CALL_STARTED, with delays between min and max, until CALL_ENDED.
     */
    private void scheduleCallRoutineInRange(String id, int min, int max) {

        // Create
        final CompositeMeasurementManager collectTask = new CompositeMeasurementManager();

        IntervalSchedule schedule = new IntervalSchedule(RoutineEvent.EventType.CALL_STARTED, min, max);
        EventCondition stopCondition = EventCondition.forEvent(RoutineEvent.EventType.CALL_ENDED);

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .withStopCondition(stopCondition)
                .build();

        RoutineManager.addRoutine(routine);
    }

    private void scheduleSpeedRoutine(String id) {

        // Create
        final SpeedMeasurement measurement = new SpeedMeasurement();

        // The speed test uses its own interval range from config. Boot, screen on, call end and
        // wifi loss are its triggers.
        IntervalSchedule schedule = new IntervalSchedule(
                RoutineEvent.EventType.DEVICE_BOOT,
                getBootMin(),
                getBootMax())
                .addEvent(RoutineEvent.EventType.SCREEN_ON)
                .addEvent(RoutineEvent.EventType.CALL_ENDED)
                .addEvent(RoutineEvent.EventType.WIFI_DISCONNECTED);

        // The location trigger is added only when core collection is enabled, the same flag that
        // controls the location-based wifi routine.
        if (ConfigManager.getInstance().getSdkConfig().isCoreEnabled()) {
            schedule.addEvent(RoutineEvent.EventType.HAS_RECENT_LOCATION);
        }

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(measurement, schedule)
                .build();

        RoutineManager.addRoutine(routine);
    }

    private void scheduleWifiSpeedRoutine(String id) {

        // Create
        final SpeedMeasurement measurement = new SpeedMeasurement();

        // The wifi speed test is also triggered when wifi connects, and uses the wifi interval
        // range.
        IntervalSchedule schedule = new IntervalSchedule(
                RoutineEvent.EventType.DEVICE_BOOT,
                getWifiBootMin(),
                getWifiBootMax())
                .addEvent(RoutineEvent.EventType.SCREEN_ON)
                .addEvent(RoutineEvent.EventType.WIFI_CONNECTED);

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(measurement, schedule)
                .build();

        RoutineManager.addRoutine(routine);
    }

    /**
     * A wifi scan runs after a significant location and time change and stops when the screen
     * turns off.
     */
    private void scheduleWifiRoutine(String id) {
        WifiScanMeasurement collectTask = new WifiScanMeasurement();

        LocationConditionBuilder schedule = LocationConditionBuilder.builder()
                .addEvent(RoutineEvent.EventType.SIGNIFICANT_LOCATION_AND_TIME_CHANGE)
                .build();

        EventCondition stopCondition = EventCondition.forEvent(RoutineEvent.EventType.SCREEN_OFF);

        Routine routine = Routine.builder()
                .withName(id)
                .withPriority(1)
                .withMeasurement(collectTask, schedule)
                .withStopCondition(stopCondition)
                .build();

        RoutineManager.addRoutine(routine);
    }

    ////// Interval Range Getters ///////
    private int getFastestScreenOnMin() {
        return ConfigManager.getInstance().getSdkConfig().getCoreDelayFastest();
    }

    private int getFastestScreenOnMax() {
        return ConfigManager.getInstance().getSdkConfig().getCorePeriodFastest();
    }

    private int getFasterScreenOnMin() {
        return ConfigManager.getInstance().getSdkConfig().getCoreDelayFaster();
    }

    private int getFasterScreenOnMax() {
        return ConfigManager.getInstance().getSdkConfig().getCorePeriodFaster();
    }

    private int getStandardScreenOnMin() {
        return ConfigManager.getInstance().getSdkConfig().getCoreDelayStandard();
    }

    private int getStandardScreenOnMax() {
        return ConfigManager.getInstance().getSdkConfig().getCorePeriodStandard();
    }

    private int getBootMin() {
        return ConfigManager.getInstance().getSdkConfig().getSpeedCellDelay();
    }

    private int getBootMax() {
        return ConfigManager.getInstance().getSdkConfig().getSpeedCellPeriod();
    }

    private int getWifiBootMin() {
        return ConfigManager.getInstance().getSdkConfig().getSpeedWifiDelay();
    }

    private int getWifiBootMax() {
        return ConfigManager.getInstance().getSdkConfig().getSpeedWifiPeriod();
    }

    /**
     * The value is the number DeviceInfo stores. startFromSavedPref switches on these literal
     * numbers, so both must change together.
     */
    public enum CollectionFrequency {
        NONE(0),
        SLOWER(1),
        STANDARD(2),
        FASTER(3),
        FASTEST(4);

        CollectionFrequency(int value) {
            this.value = value;
        }

        public int value;
    }
}
