package com.raltatia.datacollection.config;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.R;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.StreamUtils;

import java.io.InputStream;

/**
 * DefaultConfigReader
 * <p>
 * Reads the default content out of the `default_config.json` file from app resources.
 */

class DefaultConfigReader implements ConfigReader {

    /**
     * Reads the fallback config bundled as a raw resource.
     */
    public DefaultConfigReader() {

        resourceId = R.raw.default_config;
    }

    @Override
    public String readConfig() {
        Logger.logInfo("ConfigFileReaderAar", "defaultConfig resource id: ", resourceId);
        // The full config text is written to the log between the two markers.
        final String defaultConfig = readConfigFromResources(resourceId);

        Logger.logInfo("ConfigFileReaderAar", "==========>>>> Default config content starts <<<<==========");
        Logger.logInfo("ConfigFileReaderAar", defaultConfig);
        Logger.logInfo("ConfigFileReaderAar", "==========>>>> Default config content ends   <<<<==========");

        return defaultConfig;
    }

    /**
     * Returns the resource text, or null when no context is stored or reading fails.
     */
    private String readConfigFromResources(int configResourceId) {
        String config = null;
        // The context must be stored first. Without it, nothing is read and null is returned.
        if (AppContext.context == null) {
            Logger.logInfo("ConfigFileReaderAar", "getConfigFromResources -> RaltaTiaNdcSdk.context is NULL");
        } else {
            final InputStream resource = AppContext.context.getResources().openRawResource(configResourceId);

            if (resource != null) {
                try {
                    return StreamUtils.readStreamToString(resource);
                } catch (RuntimeException e) {
                    Logger.logError("ConfigFileReaderAar", e, "Error While reading configuration from resources");
                }
            }

            Logger.logInfo("ConfigFileReaderAar", "getConfigFromResources -> returning NULL");
        }

        return config;
    }

    private int resourceId;
}
