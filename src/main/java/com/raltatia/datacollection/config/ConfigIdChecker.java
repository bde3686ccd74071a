package com.raltatia.datacollection.config;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.StreamUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects whether a download brought a new config. It compares the id of the config in use with
 * the metaId of the written file. -999 marks an id not yet captured.
 */
class ConfigIdChecker {
    private int originalConfigId = -999;
    private int newConfigId = -999;

    /**
     * Stores the id of the config in use before it is updated, so that it can later be
     * compared with the id of the downloaded config file.
     */
    void captureOriginalConfigId() {
        originalConfigId = ConfigManager.getInstance().getSdkConfig().getMetaId();
    }

    /**
     * Reads the metaId of the downloaded config file.
     *
     * @return The metaId, or -1 if it cannot be read.
     */
    private int readDownloadedConfigId() {

        // Stays -1 when no context is stored, the file cannot be opened or parsed, or it lacks
        // content.metaId.
        int metaId = -1;

        if (AppContext.context != null) {
            JSONObject metaConfigObject = null;
            JSONObject contentObject;
            InputStream fileInputStream = null;

            try {

                fileInputStream = AppContext.context.openFileInput("default_config.json");
                String configString = StreamUtils.readStreamToString(fileInputStream);

                // The expected file shape is {"content": {"metaId": <int>}}.
                if (configString != null) {
                    metaConfigObject = new JSONObject(configString);
                    contentObject = metaConfigObject.getJSONObject("content");
                    metaId = contentObject.getInt("metaId");
                }

            } catch (FileNotFoundException e) {
                Logger.logError("CompareConfigIds", e);
            } catch (IOException e) {
                Logger.logError("CompareConfigIds", e);
            } catch (JSONException e) {
                Logger.logError("CompareConfigIds", e);
            }
        }

        return metaId;
    }

    /**
     * Stores the id of the downloaded config file.
     */
    void captureNewConfigId() {
        newConfigId = readDownloadedConfigId();
    }


    /**
     * Check the {@link #newConfigId } against the {@link
     * #originalConfigId }.
     *
     * @return If the config has changed since originally used.
     */
    boolean hasConfigChanged() {


        // An unset id is only logged. The comparison still runs, so if exactly one side is unset
        // the result is true.
        if (originalConfigId == -999) {
            Logger.logInfo("CompareConfigIds", "originalConfigId should be set");
        }

        if (newConfigId == -999) {
            Logger.logInfo("CompareConfigIds", "newConfigId should be set");
        }

        return newConfigId != originalConfigId;
    }
}
