/*
 * Tests how config loading falls back to defaults. ConfigManager must ignore a downloaded file
 * that is too short and serve the shipped config in full, including server URL, selection method
 * and latency servers. SdkConfiguration must take default thresholds for keys or whole sections
 * that a loaded config lacks. writeDownloaded puts the file where the downloaded config is read
 * from.
 */
package com.raltatia.datacollection.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.raltatia.datacollection.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
    }

    @Test
    public void shippedConfigLoadsWhenTheDownloadedFileIsTooShort() throws Exception {
        // "{}" is two bytes, which the manager must treat as too short to use.
        writeDownloaded("{}");
        ConfigManager manager = ConfigManager.getInstance();
        ScheduleConfig config = manager.getSdkConfig();
        assertEquals(1, config.getMetaId());
        assertEquals(15000, config.getCorePeriodStandard());
        assertEquals(415, config.getServerSelectionThreshold(android.telephony.TelephonyManager.NETWORK_TYPE_GPRS));
        assertEquals("http://upload-server.example/", manager.getServerUrl());
        assertEquals(ConfigManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, manager.getServerSelection());
        // Three download servers leave room for two latency servers in the list of five.
        assertEquals(5, manager.getLatencyServers().size());
    }

    @Test
    public void aConfigWithoutSpeedtestSectionFallsBackToDefaultThresholds() {
        SdkConfiguration config = new SdkConfiguration();
        // The 2g key sets the threshold that NETWORK_TYPE_GPRS reads, here 300 instead of the
        // default.
        config.load("{\"content\":{\"config\":{\"speedtest\":{\"test_config\":"
                + "{\"server_selection_latency_threshold_2g\":300}}}}}");
        assertEquals(300, config.getServerSelectionThreshold(android.telephony.TelephonyManager.NETWORK_TYPE_GPRS));
        // Reloading the same object without a speedtest section must reset the threshold to 415,
        // not keep the 300 from the earlier load.
        config.load("{\"content\":{\"config\":{}}}");
        assertEquals(415, config.getServerSelectionThreshold(android.telephony.TelephonyManager.NETWORK_TYPE_GPRS));
    }

    private void writeDownloaded(String json) throws Exception {
        // MODE_PRIVATE replaces any file of that name rather than appending to it.
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }
}
