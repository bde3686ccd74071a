package com.raltatia.datacollection.config;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.decoder.ApiCredentialsProvider;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.deviceinfo.DeviceInfo;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the config into the private file default_config.json. Result codes: 100 changed, 10
 * unchanged, -1 error, -10 not attempted.
 */
public class ConfigDownloader extends AsyncTask<Void, Void, Integer> {

    public ConfigDownloader(Context context, ApiCredentialsProvider credentialsProvider,
                            ConfigParser configParser, Runnable onConfigDownloaded) {
        this.context = context;
        this.credentials = credentialsProvider;
        this.configParser = configParser;
        this.callback = onConfigDownloaded;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        Integer result;

        // A download happens only when the last one is over a day old or the file does not exist.
        if ((context != null) && (shouldDownload())) {

            // The id of the config in use is captured before the download, for comparison with the
            // written file afterwards.
            ConfigIdChecker downloadedConfigIdChecker = new ConfigIdChecker();
            downloadedConfigIdChecker.captureOriginalConfigId();

            try {
                final HttpUrl url = buildRequestUrl();

                final Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-CLIENT-ID", this.credentials.getClientId())
                        .addHeader("X-CLIENT-SECRET", this.credentials.getClientSecret())
                        .addHeader("Accept", "application/json; version=1.0")
                        .get().build();

                final Response response = AppContext.getHttpClient()
                        .newBuilder()
                        .readTimeout(3000, TimeUnit.MILLISECONDS)
                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                        .build().newCall(request).execute();

                Logger.logInfo("ConfigDownloader", "[Download Finished ]: response Code: " + response.code());

                // bytes() closes the body, also when reading it fails.
                final byte[] bytes = response.body().bytes();
                response.close();

                // Any other answer is a failed download, so config_download_failed is sent and the
                // earlier file stays.
                if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());

                // The body is written only for a successful response; MODE_PRIVATE replaces any
                // earlier contents of the file.
                FileOutputStream outputStream = context.openFileOutput("default_config.json", Context.MODE_PRIVATE);
                try {
                    outputStream.write(bytes);
                } finally {
                    outputStream.close();
                }

                Logger.logInfo("ConfigDownloader", "Saved remote config successfully");
                saveDownloadTime();

                // The new id is read from the file just written, so any content.metaId change
                // counts as a new config.
                downloadedConfigIdChecker.captureNewConfigId();

                if (downloadedConfigIdChecker.hasConfigChanged()) {
                    // A new configuration received
                    result = 100;

                } else {
                    // No new configuration
                    result = 10;
                }

            } catch (Exception e) {
                Logger.logError("ConfigDownloader", e);

                result = -1;
            }
        } else {
            result = -10;
            Logger.logInfo("ConfigDownloader", "Context is NULL, Or Configuration already exist, abort");
        }

        return result;

    }

    @Override
    protected void onPostExecute(Integer mResult) {

        broadcastResult(mResult);

        if (callback != null) {
            callback.run();
        }
    }

    private void broadcastResult(int result) {
        // -10 means nothing was attempted, so no broadcast is sent.
        if (result != -10) {

            Intent intent;

            if (result == 100) {
                // A new configuration received
                intent = new Intent(NEW_CONFIGURATION_EVENT);

            } else if (result == 10) {
                // There is no new Configuration, new config is same as old Config
                intent = new Intent(CONFIG_UNCHANGED);

            } else {
                // The download failed
                intent = new Intent(CONFIG_DOWNLOAD_FAILED);
            }

            // Delivered at once, so ConfigManager has reloaded before the callback runs.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        }
    }


    private boolean shouldDownload() {
        long now = System.currentTimeMillis();
        boolean shouldPerformDownload = false;

        // Overdue once the last download time plus 24 hours is earlier than now. For example, last
        // saved at 1,000 ms means overdue from 86,401,001 ms.
        boolean isOverdue = PreferenceManager.getConfigDownloadTime() + UPDATE_INTERVAL_MS < now;
        Logger.logInfo("ConfigDownloader", "shouldPerformDownload : Overdue = " + isOverdue);

        final File file = new File(context.getFilesDir().getAbsolutePath()
                + "/" + "default_config.json");

        Logger.logInfo("ConfigDownloader", "shouldPerformDownload : File exist = " + file.exists()
                + " length: " + file.length());

        // A missing file forces a download regardless of the time check.
        if (isOverdue || !file.exists()) {
            shouldPerformDownload = true;
        }

        return shouldPerformDownload;
    }

    private void saveDownloadTime() {
        PreferenceManager.setConfigDownloadTime(System.currentTimeMillis());
    }


    private HttpUrl buildRequestUrl() {
        HttpUrl.Builder builder = HttpUrl.parse(CONFIG_URL).newBuilder();

        builder.addQueryParameter("networkId", this.configParser.getNetworkId(this.context))
                .addQueryParameter("networkSimId", this.configParser.getSimId(this.context))
                .addQueryParameter(DeviceInfo.DeviceField.DEVICE_ID.getName().toLowerCase(), DeviceInfo.getValue(DeviceInfo.DeviceField.DEVICE_ID))
                .addQueryParameter(DeviceInfo.DeviceField.MODEL.getName().toLowerCase(), DeviceInfo.getValue(DeviceInfo.DeviceField.MODEL))
                .addQueryParameter(DeviceInfo.DeviceField.DEVICE_ID_TIME.getName().toLowerCase(),
                        DeviceInfo.getValue(DeviceInfo.DeviceField.DEVICE_ID_TIME));

        final Location lastLocation = LocationData.getLastLocation();

        if (lastLocation != null) {
            // Coordinates keep at most four decimals and trailing zeros are dropped. For example,
            // 51.507351 becomes "51.5074".
            final DecimalFormat format = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));

            builder.addQueryParameter("lat", format.format(lastLocation.getLatitude()))
                    .addQueryParameter("lng", format.format(lastLocation.getLongitude()));
        } else {
            Logger.logInfo("ConfigDownloader", "Cannot get the last location to include it in Config request. Proceeding without location.");
        }

        return builder.build();
    }

    /**
     * 24 hours in milliseconds.
     */
    public static final long UPDATE_INTERVAL_MS = 86400000;
    /**
     * Action strings for local broadcasts, sent only from broadcastResult.
     */
    public static final String CONFIG_UNCHANGED = "config_unchanged";
    public static final String NEW_CONFIGURATION_EVENT = "new_configuration_event";
    public static final String CONFIG_DOWNLOAD_FAILED = "config_download_failed";
    private static final String CONFIG_URL = "https://api.datacollection.example/config/back/";

    private Context context = null;
    private ApiCredentialsProvider credentials;
    private ConfigParser configParser;
    private Runnable callback;
}
