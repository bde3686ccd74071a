/*
 * Decides when a STANDARD-schedule upload may run, and builds upload endpoint URLs. shouldSend
 * first waits an hour after the last recorded send of any kind. It then opens a window 12 hours to
 * 3 days after the last partly successful send, or after install if none is recorded. Inside that
 * window, Wi-Fi and power conditions must hold, and they are dropped one by one as time passes.
 * Timestamps are cached in static fields. After a yes, lastSendTime is set to now for 10 seconds,
 * so repeat calls in that span return false.
 */
package com.raltatia.datacollection.scheduling;

import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;
import com.raltatia.datacollection.util.ProcessChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SendingConfig {

    /**
     * Reads the sending preference lazily; isWindowOpen acts on the values 0 and 1.
     */
    ConnectionType connectionType;
    /**
     * 0 means not known yet, which makes shouldSend reload it from SendingDatabase.
     */
    private static long lastSendTime = 0;
    /**
     * Loaded from the database only while it is 0; nothing in this class sets it afterwards.
     */
    private static long lastDbSendTime;

    private static volatile SendingConfig instance;

    /**
     * Order matters: isWindowOpen removes from the end, so POWER_CONNECTED is dropped before
     * WIFI_CONNECTED. The list is instance state, so removals carry over to later calls.
     */
    private final  List<RoutineEvent.EventType> conditions = new ArrayList<>();

    private SendingConfig(){
        conditions.add(RoutineEvent.EventType.WIFI_CONNECTED);
        conditions.add(RoutineEvent.EventType.POWER_CONNECTED);

        this.connectionType = new ConnectionType();
    }

    public boolean isSpeedOrReport(ResultType.MeasurementType type){
        return type == ResultType.MeasurementType.CORE_X_SPEED ||
                        type == ResultType.MeasurementType.CORE_X_REPORT;
    }

    boolean shouldSend(){
        if (lastDbSendTime == 0){
            lastDbSendTime = SendingDatabase.getInstance()
                                            .getLastSendTime(DbUploader.Schedule.STANDARD);
        }
        boolean result;

        // For example, if the last STANDARD row is from 10:00, every call returns false until
        // 11:00.
        if (System.currentTimeMillis() < lastDbSendTime + DateUtils.HOUR_IN_MILLIS){
            result = false;
        } else {
            if (lastSendTime == 0){
                lastSendTime = SendingDatabase.getInstance()
                        .getLastPartialSuccessTime(DbUploader.Schedule.STANDARD);
                Logger.log(TAG, "lastSendTime retrieved ", lastSendTime);
                Logger.log(TAG, "standard lastSendTime from DB ", lastSendTime);
            } else {
                Logger.log(TAG, "standard lastSendTime already known ", lastSendTime);
            }

            // If no successful send is recorded, fall back to the install time.
            // Sending is allowed after 12 hours, and always after 3 days.
            if (lastSendTime == 0){
                // If the install time cannot be read, lastSendTime stays 0. isWindowOpen then
                // finds 0 + 3 days already past and returns true.
                try {
                    lastSendTime = ProcessChecker.getInstallTime();
                    Logger.log(TAG, "reset lastSendTime to " + lastSendTime);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logError(TAG, e, "Package name not found - don't worry if this is first use.");
                }
            } else if (SendingConfig.lastSendTime > System.currentTimeMillis()){
                // Check for case where wrongly saved to future
                SendingDatabase.getInstance().updateLastSendTime(DbUploader.Schedule.STANDARD);
                lastSendTime = System.currentTimeMillis();
            }

            // 12 hours is 43,200,000 ms and 3 days is 259,200,000 ms.
            result = isWindowOpen(
                    lastSendTime,
                    12 * 60 * 60 * 1000L,
                    3 * 24 * 60 * 60 * 1000L);
            if (result)
                temporarilySetSendTime();
            }
        return result;

    }

    /**
     * Each call starts a new Timer thread. After 10 seconds it clears lastSendTime so the next
     * shouldSend reloads it, then cancels the timer to end that thread.
     */
    private void temporarilySetSendTime(){
        Logger.log(TAG, "temporarilySetSendTime()");
        lastSendTime = System.currentTimeMillis();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                lastSendTime = 0;
                timer.cancel();
            }
        }, 10000);
    }

    public static class ConnectionType {
        /**
         * -1 marks the preference as unread; the first getValue caches it.
         */
        private int value = -1;

        public int getValue(){
            if (value < 0) {
                value = PreferenceManager.getSendingPreference();
            }
            return value;
        }
    }
    /**
     * Before the minimum time it returns false, and past the maximum it returns true. In between,
     * the span is split into equal steps, one per condition, and one condition is dropped from the
     * end for each step passed. For example, with 12 h, 72 h and two conditions the step is 30 h.
     * At 50 h the first threshold, 42 h, has passed, so POWER_CONNECTED goes; the next threshold,
     * 72 h, has not, so WIFI_CONNECTED stays. With no conditions the loop is skipped and the
     * result is true.
     */
    boolean isWindowOpen(long referenceTime, long minTimeMs, long maxTimeMs){
        boolean result ;

        long now = System.currentTimeMillis();
        if (referenceTime + minTimeMs > now) {
            Logger.log(TAG, "Insufficient time passed");
            result = false;
        } else if (referenceTime + maxTimeMs < now) {
            Logger.log(TAG, "Exceeded max time");
            result = true;
        } else {
            long startThreshold = minTimeMs + referenceTime;
            long step = conditions.size() > 0
                                ? (maxTimeMs - minTimeMs) / conditions.size()
                                : 0;

            while (conditions.size() > 0) {
                // Add the increment on each iteration so the current check will exclude the top removal
                startThreshold += step;
                if (now > startThreshold) {
                    Logger.log(TAG, "Removing condition ", conditions.size());
                    conditions.remove(conditions.size() - 1);  // remove the last
                } else {
                    break;
                }
            }

            // Preference 0 puts Wi-Fi back as a requirement and preference 1 removes it, whatever
            // the time-based dropping did.
            if (connectionType.getValue() == 0 && !conditions.contains(RoutineEvent.EventType.WIFI_CONNECTED)){
                conditions.add(RoutineEvent.EventType.WIFI_CONNECTED);
            } else if (connectionType.getValue() == 1 && conditions.contains(RoutineEvent.EventType.WIFI_CONNECTED)){
                conditions.remove(RoutineEvent.EventType.WIFI_CONNECTED);
            }

            result = true;
            // Every remaining condition must be active, and the first one that is not ends the
            // check with false.
            for (RoutineEvent.EventType condition : conditions) {
                if (!conditionPertains(condition)){
                    result = false;
                    Logger.log(TAG, "Failed to run because ", condition,
                            " does not pertain. Not checking further conditions.");
                    break;
                } else {
                    Logger.log(TAG, condition, " pertains.");
                }
            }

            if (result){
                Logger.log(TAG, "No conditions");
            }
        }

        return result;
    }

    boolean conditionPertains(RoutineEvent.EventType eventType){
        // Asks a new RoutineEvent whether the event, given by its enum name, is active now.
        return new RoutineEvent().isEventActive(eventType.name());
    }

    String buildUrl(ResultType.MeasurementType uploadType){
        // Joins the fixed API base path with the endpoint name. A type with no endpoint adds an
        // empty name, leaving just the base path.
        StringBuilder sb = new StringBuilder();
        sb.append("https://data-api.example/android/v3/");
        sb.append(endpointName(uploadType));
        return sb.toString();
    }

    public String endpointName(ResultType.MeasurementType uploadType){
        String result;
        // Types without a case, such as any other measurement type, map to an empty string.
        switch (uploadType){
            case DAILY:
                result = "daily";
                break;
            case CORE:
                result = "core";
                break;
            case CORE_SESSION:
                result = "session";
                break;
            case CORE_X_REPORT:
                result = "report";
                break;
            case CORE_X_WIFISCAN:
                result = "wifiscan";
                break;
            case CORE_X_SPEED:
                result = "speed";
                break;
            default:
                result = "";
        }

        return result;
    }

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static SendingConfig getInstance() {
        if (instance == null) {
            synchronized (SendingConfig.class) {
                if (instance == null) {
                    instance = new SendingConfig();
                }
            }
        }
        return instance;
    }

    final static String TAG = "SendingConfig";
}
