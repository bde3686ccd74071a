/*
 * Uploads the rows of a report source to a server in up to ten rounds. Each round packs the
 * cursor's rows and the device installation fields into a gzip-compressed JSON body, signs it with
 * an HMAC-SHA256 header and posts it with OkHttp. Each round fills an UploadRecord tracer with the
 * byte count, row count, response codes and duration, and saves it to SendingDatabase in a finally
 * block. A static failure counter ends the rounds after two failures in a row. After a successful
 * round, the source is narrowed with setIdRange, using the id range read back from the tracer.
 * UploadTask runs the same upload through an AsyncTask.
 */
package com.raltatia.datacollection.scheduling;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.deviceinfo.AccountingFields;
import com.raltatia.datacollection.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.reports.source.ReportSink;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.scheduling.SendingDatabase.UploadRecord;
import com.raltatia.datacollection.util.DatabaseAssistant;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DbUploader {
    static final String TAG = DbUploader.class.getSimpleName();

    /**
     * Failed rounds in a row, shared by every upload call. It is reset when an upload starts and
     * after each successful round, and the loop stops once it reaches 2.
     */
    private static int consecutiveFailures = 0;

    public enum Schedule {
        IMMEDIATE, STANDARD, DAILY, TEST,
    }

    private static void resetFailures() {
        consecutiveFailures = 0;
    }

    /**
     * Blocks on the network through OkHttp's execute, so callers must be off the main thread, as
     * UploadTask is.
     */
    static void upload(ResultType.MeasurementType uploadType, ReportSource table, ReportSink database,
                       Schedule schedule) {
        Logger.log(TAG, "DB ", table.getName());


        if (DeviceInfo.getCollectionSpeed() == CollectionRoutinesService.CollectionFrequency.NONE.value) {
            return;
        }
        // Trim the table before uploading.
        synchronized (database) {
            // Holds the sink's monitor while trimming, so the trim cannot overlap other blocks
            // that synchronize on the same object.
            DbUtils.trimToDefaultSize(database, table.getName());
        }

        resetFailures();

        // The post-increment compares before it increments. The checks run with i = -1 through 8,
        // so the body runs with i = 0 through 9, which is at most ten rounds.
        int i = -1;
        while (i++ < 9 && consecutiveFailures < 2) {
            // Test if any rows to upload and prepare tracer
            UploadRecord tracer = new UploadRecord();
            tracer.setSchedule(schedule);
            tracer.setTime(System.currentTimeMillis());
            tracer.setTableName(table.getName());

            // The cursor is fetched again each round, after any setIdRange call from the previous
            // successful round.
            Cursor results = table.getCursor();
            results.moveToFirst();
            final int numRows = results.getCount();

            // Stop when there are no rows, or only a few left after a previous upload
            if (numRows == 0 || (i > 0 && numRows < 10)) {
                Logger.log(TAG, "Either I have NO rows to upload OR",
                        " I have already uploaded rows from this table and have few left");
                results.close();
                break;  // while loop, not if
            }

            Logger.log(TAG, "Will attempt upload for ", database);

            // Export the rows to a local file when allowed
            if (canExportDb(uploadType)) {
                DatabaseAssistant dba = new DatabaseAssistant(AppContext.context, table.getName());
                try {
                    dba.writeCursor(results);
                } catch (IOException e) {
                    Logger.logError(TAG, e, "DB exporter error");
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            try {
                // The JSON generator writes through the gzip stream into the in-memory buffer, so
                // the body is compressed as it is produced.
                GZIPOutputStream outerStream = new GZIPOutputStream(os);
                JsonGenerator jsonGen = new JsonFactory().createGenerator(outerStream);
                jsonGen.writeStartObject();

                writeInstallation(jsonGen);
                ReportWriter.writeReports(jsonGen, results, tracer, database);
                jsonGen.writeEndObject();
                // Jackson's default auto-close also closes the gzip stream, which writes the gzip
                // trailer. This must happen before os.toByteArray() is read, or the body would be
                // cut short.
                jsonGen.close();

                byte[] contentByteArray = os.toByteArray();
                String url = SendingConfig.getInstance().buildUrl(uploadType);

                // Content-Encoding tells the server that the JSON body is gzip-compressed, and
                // X-CLIENT-ID carries the network id from ConfigManager.
                Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .header("Content-Encoding", "gzip")
                        .header("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", ConfigManager.getInstance().getNetworkId())
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), contentByteArray));

                // The signature is computed over the exact compressed bytes placed in the request
                // body.
                addHmacHeaders(contentByteArray, requestBuilder);

                // Records the compressed size, not the size of the JSON text.
                tracer.setBytes(contentByteArray.length);

                long startTime = System.currentTimeMillis();
                Response response = AppContext.getHttpClient().newCall(requestBuilder.build()).execute();
                tracer.addRowCount(numRows);

                final int code = response.code();
                // Only the status code is used, so the response is closed at once to release the
                // connection.
                response.close();
                tracer.addResponseCode(code);
                Logger.log(TAG, "response.code() " + code);

                // If 500 response or anything is amiss consecutive failures increment.
                if (code / 100 == 5 || database == null || table == null) {
                    consecutiveFailures++;
                } else {
                    // The tracer's long ids are narrowed to int for setIdRange.
                    table.setIdRange((int) tracer.getMinId(), (int) tracer.getMaxId());
                    resetFailures();
                }
                // Duration covers the HTTP call plus the response handling, not the JSON encoding.
                tracer.setDuration(System.currentTimeMillis() - startTime);
                tracer.setRows(numRows);
            } catch (IOException e) {
                consecutiveFailures++;
                tracer.addFailedResponse();
                Logger.logError(TAG, e, "upload() IOException");
            } finally {
                // Runs for every round, success or failure, so each attempt leaves one row in the
                // sending table.
                tracer.save();
                // Important that the cursor is closed
                if (!results.isClosed()) {
                    results.close();
                }
            }
        }
        Logger.log(TAG, "Finished!");
    }

    /** Computes the hex HMAC-SHA256 of the bytes with the given secret. */
    public static String computeHmac(byte[] bytes, String secretAscii) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            final byte[] secretUtf8 = ByteString.encodeUtf8(secretAscii).toByteArray();
            SecretKeySpec key = new SecretKeySpec(secretUtf8, "HmacSHA256");
            mac.init(key);
            byte[] bytesHash = mac.doFinal(bytes);
            return new String(toHex(bytesHash));
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(TAG, e, "computeHmac() NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            Logger.logError(TAG, e, "computeHmac() InvalidKeyException");
        }
        return "";
    }

    /**
     * The key is the SIM id from ConfigManager, and X-hmac-version is fixed at "2" beside the
     * digest.
     */
    static void addHmacHeaders(byte[] bytes, Request.Builder requestBuilder) {
        requestBuilder.addHeader("X-hmac", computeHmac(bytes, ConfigManager.getInstance().getSimId()));
        requestBuilder.addHeader("X-hmac-version", "2");
    }

    /**
     * Keeps the four upload arguments and runs upload on AsyncTask's background thread.
     */
    public static class UploadTask extends AsyncTask<Void, Void, Void> {
        ReportSource table;
        ResultType.MeasurementType uploadType;
        Schedule schedule;
        ReportSink database;

        public UploadTask(ResultType.MeasurementType uploadType, ReportSource table,
                          ReportSink database, Schedule schedule) {
            super();
            this.table = table;
            this.uploadType = uploadType;
            this.schedule = schedule;
            this.database = database;
        }

        @Override
        protected Void doInBackground(Void... params) {

            upload(uploadType, table, database, schedule);
            return null;
        }
    }

    /**
     * Uppercase digits, so the hex output is uppercase.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static char[] toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes Java's sign extension of the byte. For example, 0xA5 is -91 as a
            // byte; masked it is 165, so v >>> 4 is 10 ('A') and v & 0x0F is 5 ('5'). Without the
            // mask, the shift of a negative value would index past the table.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return hexChars;
    }

    /** Writes the device installation fields as a JSON object. */
    static void writeInstallation(JsonGenerator jsonGen) throws IOException {
        jsonGen.writeObjectFieldStart("installation");
        for (DeviceInfo.DeviceField deviceField : DeviceInfo.DeviceField.values()) {
            Object value = DeviceInfo.getValue(deviceField);
            jsonGen.writeObjectField(deviceField.name(), value);
        }
        jsonGen.writeEndObject();
    }

    /**
     * Builds one flat JSONObject holding the device fields followed by the accounting fields. A
     * put that throws is logged and skipped, so that key is simply missing.
     */
    static JSONObject installationJson() {
        JSONObject installObject = new JSONObject();
        for (DeviceInfo.DeviceField deviceField : DeviceInfo.DeviceField.values()) {
            try {
                Object value = DeviceInfo.getValue(deviceField);
                installObject.put(deviceField.name(), value);
            } catch (JSONException e) {

                Logger.logError(TAG, e, "Installation JSON exception");
            }
        }

        AccountingFields installReferrerInfo = new AccountingFields();
        for (AccountingFields.AccountingField referrerField : AccountingFields.AccountingField.values()) {
            try {
                Object value = installReferrerInfo.getValue(referrerField);
                installObject.put(referrerField.name(), value);
            } catch (JSONException e) {

                Logger.logError(TAG, e, "InstallReferrer JSON exception");
            }
        }

        return installObject;
    }

    /** Whether the rows should also be exported to a local file, checking type, build version and permission */
    private static boolean canExportDb(ResultType.MeasurementType uploadType) {
        boolean exportableType = uploadType == ResultType.MeasurementType.CORE ||
                uploadType == ResultType.MeasurementType.CORE_X_SPEED;

        // Below API 23 storage permission is granted at install and checkSelfPermission does not
        // exist, so only API 23 and up check at runtime. For example, CORE_X_SPEED on API 30
        // without the permission gives false.
        return exportableType && (
                Build.VERSION.SDK_INT < 23
                        || AppContext.context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED)
                && com.raltatia.datacollection.ExportConfig.isDbExportEnabled();
    }
}
