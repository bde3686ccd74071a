/*
 * Finds the device's public IP by asking an external text service over HTTP on a background
 * thread, then stores the answer in a PublicIpStore. runMeasurement must run before getResult,
 * because it creates the store that getResult returns. It does not wait for the request, so the
 * returned store may still hold a null ip.
 */
package com.raltatia.datacollection.collectors;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.Logger;

import java.io.IOException;

import okhttp3.Request;

import org.apache.http.conn.util.InetAddressUtils;

public class PublicIpTask extends BaseMeasurement implements Collectable {

    private static final String tag = PublicIpTask.class.getSimpleName();
    /**
     * Replaced on each runMeasurement; null before the first call, in which case getResult returns
     * null.
     */
    private PublicIpStore ipStore;

    /**
     * Request ip address from remote resource.
     */
    @Override
    public void runMeasurement(DataSourceConfig config) {
        Logger.logInfo(tag, "runMeasurement()");
        // Each call starts a fresh store, and its thread writes into that store.
        ipStore = new PublicIpStore();
        ipStore.setLastIp(config.getLastIp());
        // The thread writes through this final copy, so if a later runMeasurement replaces
        // ipStore, an earlier request's answer still goes to its own store.
        final PublicIpStore store = ipStore;

        // runMeasurement does not wait for the request, so getResult can see ip still null.
        Thread ipCall = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo(tag, "called IP()");
                Request ipRequest = new Request.Builder()
                        .url("https://api.ipify.org?format=txt")
                        .get()
                        .build();
                try {
                    String ipString = AppContext.getHttpClient().newCall(ipRequest).execute().body().string();
                    // A response that is not a valid IPv4 or IPv6 literal stores null, and setIp
                    // copies that null into the shared store too; an IOException leaves the fresh
                    // store's ip null.
                    store.setIp(isValidIp(ipString) ? ipString : null);
                } catch (IOException e) {
                    Logger.logError(tag, e, "runMeasurement() IOException");
                }
            }
        });
        ipCall.start();
    }

    public static boolean isValidIp(String ipString) {
        return ipString != null && (InetAddressUtils.isIPv4Address(ipString)
                || InetAddressUtils.isIPv6Address(ipString));
    }

    /**
     * Gets result for report.
     *
     * @return the data record containing the result
     */
    @Override
    public DataRecord getResult() {
        finish();
        return ipStore;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.PUBLIC_IP;
    }

    @Override
    public int getPeriod() {
        return 500;
    }
}
