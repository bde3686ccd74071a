package com.raltatia.datacollection.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
    public void shippedConfigLoadsThenDownloadedFileTakesPrecedenceUnlessTooShort() throws Exception {
        ConfigManager manager = ConfigManager.getInstance();
        ScheduleConfig config = manager.getSdkConfig();
        assertEquals(1, config.getMetaId());
        assertEquals(15000, config.getCorePeriodStandard());
        assertEquals(415, config.getServerSelectionThreshold(android.telephony.TelephonyManager.NETWORK_TYPE_GPRS));
        assertEquals("http://upload-server.example/", manager.getServerUrl());
        assertEquals(ConfigManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, manager.getServerSelection());
        // Three download servers leave room for two latency servers in the list of five.
        assertEquals(5, manager.getLatencyServers().size());

        writeDownloaded("{\"content\":{\"metaId\":7,\"config\":{\"background\":{\"core_period_standard\":60000}}}}");
        reload("config_unchanged");
        assertEquals(7, config.getMetaId());
        assertEquals(60000, config.getCorePeriodStandard());
        // A key the downloaded config lacks takes its default.
        assertEquals(1000, config.getCoreDelayStandard());

        writeDownloaded("{}");
        reload("config_download_failed");
        assertEquals(1, config.getMetaId());
        assertEquals(15000, config.getCorePeriodStandard());
    }

    private void writeDownloaded(String json) throws Exception {
        try (FileOutputStream out = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private void reload(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(action));
    }
}
