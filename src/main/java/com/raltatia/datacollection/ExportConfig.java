package com.raltatia.datacollection;

import com.raltatia.datacollection.util.PreferenceManager;

/**
 * Whether uploaded rows are also exported as CSV files, as the auto-export preference says.
 */
public class ExportConfig {

    public static boolean isDbExportEnabled() {
        return PreferenceManager.getAutoExport();
    }
}
