/*
 * Drives uploads of stored reports. sendIfReady starts a background SendReportsTask when
 * SendingConfig allows and no task is running. Separately, when DailySendScheduler reports a daily
 * send is due, it fires the daily JSON upload, starts a config download and listens for that
 * download's result. SendReportsTask uploads each ReportSource measurement type through DbUploader
 * with the STANDARD schedule, priority types first. The static sending flag, set in onPreExecute
 * and cleared on completion, is what stops sendIfReady from starting a second task; send() itself
 * does not check it.
 */
package com.raltatia.datacollection.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.DataCollection;
import com.raltatia.datacollection.config.ConfigDownloader;
import com.raltatia.datacollection.config.NetworkConfigImpl;
import com.raltatia.datacollection.decoder.ApiCredentialsProvider;
import com.raltatia.datacollection.measurements.ResultType.MeasurementType;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ReportUploader {

    private static final String TAG = ReportUploader.class.getSimpleName();

    /**
     * One shared static receiver: it applies a new configuration through DataCollection and then
     * unregisters itself, so it handles at most one event per registration.
     */
    private static BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataCollection.onNewConfiguration(context);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    public ReportUploader() {
    }

    public static void send() {
        // Does not look at the sending flag; only sendIfReady guards against a task already
        // running.
        new SendReportsTask().execute();
    }

    public void sendIfReady() {
        if (SendingConfig.getInstance().shouldSend() && ! SendReportsTask.sending) {
            send();
        }
        // Checked independently of the standard send, so both a standard task and a daily upload
        // can start in the same call.
        if (DailySendScheduler.shouldSendDaily()) {
            Logger.log(TAG, "Will send");
            DailyJsonUploader.sendDailyReport();
            new ConfigDownloader(AppContext.context, new ApiCredentialsProvider(), new NetworkConfigImpl(), null).execute();
            registerConfigReceiver();
        }
    }

    private void registerConfigReceiver() {
        if (AppContext.context != null) {
            // Unregistering first keeps the single receiver from being registered twice when an
            // earlier download never sent its event.
            LocalBroadcastManager.getInstance(AppContext.context).unregisterReceiver(configReceiver);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConfigDownloader.NEW_CONFIGURATION_EVENT);
            LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(configReceiver, filter);
        }
    }

    static class SendReportsTask extends AsyncTask<Void, Void, Void> {

        private Runnable onFinished;

        public SendReportsTask() {
        }

        /**
         * Set in onPreExecute and cleared in onSendComplete; volatile so that a read on another
         * thread sees the latest value.
         */
        static volatile boolean sending = false;

        private static final MeasurementType[] priorityTypes = new MeasurementType[] {
                MeasurementType.CORE_X_WIFISCAN,
        };

        /**
         * Built lazily by the first task and then shared by every later task.
         */
        private static List<MeasurementType> reportTypes;

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.log(TAG, "Sending");


            // Keeps every measurement type other than EMPTY and DAILY whose measurement class
            // implements ReportSource; DAILY is sent by DailyJsonUploader instead.
            if (reportTypes == null) {
                reportTypes = new ArrayList<>();
                for (MeasurementType type : MeasurementType.values()) {
                    if (type != MeasurementType.EMPTY) {
                        if (type != MeasurementType.DAILY) {
                            if (ReportSource.class.isAssignableFrom(type.getMeasurementClass())) {
                                reportTypes.add(type);
                            }
                        }
                    }
                }
            }

            // Upload any priority types first.
            for (MeasurementType type : priorityTypes) {
                // Removing the priority type from the shared list keeps it from being uploaded
                // twice below; on later tasks the remove finds nothing.
                reportTypes.remove(type);
                ReportSource source = (ReportSource) type.getMeasurement();
                // Uploads run one after another on this background thread; if getTarget does not
                // return a ReportSink, the cast throws ClassCastException.
                DbUploader.upload(type, source, (ReportSink) source.getTarget(), DbUploader.Schedule.STANDARD);
            }

            // Upload remaining report types.
            for (MeasurementType type : reportTypes) {
                ReportSource source = (ReportSource) type.getMeasurement();
                DbUploader.upload(type, source, (ReportSink) source.getTarget(), DbUploader.Schedule.STANDARD);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onSendComplete(aVoid);
        }

        protected void onSendComplete(Void aVoid) {
            // Clearing the flag on completion is what lets the next sendIfReady start a new task.
            sending = false;
            if (onFinished != null)
                onFinished.run();
        }
    }
}
