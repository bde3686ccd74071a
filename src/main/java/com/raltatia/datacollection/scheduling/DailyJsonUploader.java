/*
 * Builds a one-row JSON report of every VersionFields value plus the installation block, posts it
 * with HMAC headers to the daily URL on a new thread, and saves an UploadRecord of the outcome.
 * The record's schedule is set before the thread starts. Byte count, response code or failure,
 * duration, finish time and a row count of one are filled in on that thread, and then the record
 * is saved. Nothing waits for the thread, so the caller returns before the request is sent.
 */
package com.raltatia.datacollection.scheduling;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.deviceinfo.VersionFields;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyJsonUploader extends DbUploader {

    public static void sendDailyReport() {
        // Uploads a daily report of version fields on a background thread and records the attempt.
        final SendingDatabase.UploadRecord upload = new SendingDatabase.UploadRecord();
        upload.setSchedule(DbUploader.Schedule.DAILY);

        Thread dailyJsonThread = new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject report = new JSONObject();
                for (VersionFields.VersionField field : VersionFields.VersionField.values()) {
                    try {
                        // A put that throws is logged and only that field is left out; the rest of
                        // the report is still sent.
                        report.put(field.name(), VersionFields.getValue(field));
                    } catch (JSONException e) {
                        Logger.logError(TAG, e);
                    }
                }
                JSONArray reports = new JSONArray();
                reports.put(report);

                JSONObject data = new JSONObject();
                try {
                    // Both puts share one try, so a failure on the installation put also leaves
                    // out the reports key, and the body is still sent.
                    data.put("installation", DbUploader.installationJson());
                    data.put("reports", reports);
                } catch (JSONException e) {
                    Logger.logError(TAG, e);
                }
                // Starts empty so that, if encoding fails, an empty body is posted and zero bytes
                // are recorded.
                byte[] buffer = new byte[0];
                try {
                    buffer = data.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.logError(TAG, e);
                }


                Logger.log(TAG, "Daily JSON ", data.toString());

                Request.Builder builder = new Request.Builder()
                        .url(SendingConfig.getInstance().buildUrl(ResultType.MeasurementType.DAILY))
                        .addHeader("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", ConfigManager.getInstance().getNetworkId())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), buffer));
                // Receives the same buffer that forms the request body, so the signed bytes and
                // the sent bytes are one array.
                DbUploader.addHmacHeaders(buffer, builder);
                upload.setBytes(buffer.length);

                long startTime = System.currentTimeMillis();

                Response response = null;
                try {
                    // Runs synchronously on this background thread; an IOException leaves response
                    // null, which is counted as a failed response below.
                    response = AppContext.getHttpClient().newCall(builder.build()).execute();
                } catch (IOException e) {
                    Logger.logError(TAG, e, "IOException");
                }

                if (response != null) {
                    upload.addResponseCode(response.code());
                    // Only the status code is kept, so the response is closed without its body
                    // being read.
                    response.close();
                } else {
                    upload.addFailedResponse();
                }
                // Duration covers only the HTTP call, from just before execute to after close,
                // while the time set next is the finish time.
                upload.setDuration(System.currentTimeMillis() - startTime);
                upload.setTime(System.currentTimeMillis());
                // The payload's reports array always holds exactly one object.
                upload.setRows(1);
                upload.save();
            }
        });
        dailyJsonThread.start();
    }
}
