package com.raltatia.datacollection.config;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * DownloadedConfigReader
 * <p>
 * Queries the content of the downloaded config file and returns the file
 * contents as a single String
 */

class DownloadedConfigReader {
    /**
     * Returns the contents of the downloaded config file, or null if it is missing,
     * too small or cannot be read.
     */
    public String readDownloadedConfig() {

        // Downloaded contents
        String downloadedFileContents = null;


        // Returns the file contents, or null so the caller can fall back to the default config.
        Logger.logInfo("ConfigDownloadedFileReader", "[getConfigFromDownloadedFile]");

        if (AppContext.context != null) {

            InputStream fileInputStream = null;

            try {

                fileInputStream = AppContext.context.openFileInput("default_config.json");

                // A file reporting 10 bytes or fewer through available() counts as missing. For
                // example, an empty file yields null rather than an empty string.
                if (fileInputStream != null && fileInputStream.available() > 10) {

                    downloadedFileContents =
                            StreamUtils.readStreamToString(fileInputStream);
                } else {

                    Logger.logInfo("ConfigDownloadedFileReader", "Downloaded config too small, fall back to default");

                }

            } catch (IOException e) {
                Logger.logError("ConfigDownloadedFileReader", e, "No file downloaded from remote " +
                        "config, fall back to default");

            } catch (Exception e) {
                Logger.logError("ConfigDownloadedFileReader", e, "Unknown error reading remote " +
                        "config, fall back to default");

            } finally {

                // Closed in every path, including after read errors. A close failure is only
                // logged.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Logger.logError("ConfigDownloadedFileReader", e);
                    }
                }
            }
        }

        return downloadedFileContents;
    }
}
