/*
 * Measures HTTP round-trip latency to several servers in parallel, as the first task of a speed
 * test. startTask opens one sample per server. Each server gets a worker thread that repeats the
 * request a set number of times with a pause between, plus a second thread that resolves its
 * address. A shared timedOut flag and a pendingTests count decide how the task ends: a delayed
 * Handler callback ends it after timeoutMs, or the last series to finish posts that same callback
 * at once.
 */
package com.raltatia.datacollection.speedtest;

import android.os.Handler;

import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.util.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MultiTestRunner extends BaseTestTask {
    private static final String logTag = MultiTestRunner.class.getSimpleName();

    private List<ConfigManager.ServerEntry> serverList;
    /**
     * Read by every worker loop and set by the timeout callback on the Handler's thread; volatile
     * so the loops see the change without locking.
     */
    private volatile boolean timedOut = false;
    private TestResult.Sample currentSample = new TestResult.Sample();
    private List<TestResult.Sample> samples = new ArrayList<>();
    private int requestsPerTest;
    /**
     * Count of series still running; after startTask sets it, it changes only inside the
     * synchronized onSeriesComplete.
     */
    private int pendingTests = 0;

    private long timeoutMs;
    private Handler handler;
    private Runnable timeoutRunnable;
    private final long intervalMs;

    public MultiTestRunner(List<ConfigManager.ServerEntry> serverList, long timeoutMs, int requests, long intervalMs) {
        this.timeoutMs = timeoutMs;
        this.serverList = serverList;
        this.requestsPerTest = requests;
        this.intervalMs = intervalMs;
    }

    @Override
    void startTask(TestResult result) {
        this.result = result;
        this.result.addSample(currentSample);
        this.result.setSamples(samples);

        prepareTest();
        timedOut = false;

        // Handler() binds to the calling thread's Looper, so startTask must run on a Looper
        // thread, and the timeout callback runs on that thread.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                MultiTestRunner.this.timedOut = true;
                MultiTestRunner.this.finishTest();
            }
        };
        handler.postDelayed(timeoutRunnable, timeoutMs);

        // With an empty server list this is 0, no series runs, and only the timeout ends the task.
        pendingTests = serverList.size();
        Logger.logInfo(logTag, "testThreadsRunning ",
                pendingTests);

        for (ConfigManager.ServerEntry server : serverList) {
            startSeriesTest(server.getEndpoint(), requestsPerTest,
                    server.getName());
        }
    }

    private void startSeriesTest(String url, int n, String name) {
        Logger.logInfo(logTag, "Test for ", url);

        final TestResult.Sample sample = new TestResult.Sample();
        samples.add(sample);

        sample.setEndpoint(url);
        sample.setName(name);

        new Thread(new Runnable() {
            public void run() {
                setIp(sample, url);
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.logError(logTag, e,
                            "startSeriesTest() InterruptedException");
                }

                int count = 0;

                // The loop stops early once timedOut is set; an interrupted sleep is only logged
                // and the loop goes on.
                while (!timedOut && count < n) {
                    sample.addLatency(LatencyTest.getHttpRttTime(url));
                    result.finishSampling();
                    count++;

                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        Logger.logError(logTag, e,
                                "startSeriesTest() InterruptedException");
                    }
                }

                // Only a full series that did not time out counts down; with n = 0 the loop is
                // skipped and the series counts down at once.
                if (count == n && !timedOut) {
                    onSeriesComplete();
                }

                Logger.logInfo(logTag, "finished ", url);
            }
        }).start();
    }

    private synchronized void onSeriesComplete() {
        --pendingTests;
        // For example, with three servers the third completion brings the count from 3 to 0, and
        // the timeout callback is moved up to run now, so finishTest still runs once on the
        // Handler's thread.
        if (pendingTests == 0) {
            handler.removeCallbacks(timeoutRunnable);
            handler.post(timeoutRunnable);
        }
    }

    /**
     * Fills in the IP and canonical hostname from a DNS lookup of the URL's host; on a malformed
     * URL or an unknown host the sample gets no address.
     */
    private void setIp(TestResult.Sample sample, String url) {
        try {
            InetAddress address = InetAddress.getByName(new URL(url).getHost());
            sample.setIp(address.getHostAddress());
            sample.setHostname(address.getCanonicalHostName());
        } catch (UnknownHostException e) {
            Logger.logError(logTag, e,
                    "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            Logger.logError(logTag, e,
                    "setIp() MalformedURLException");
        }
    }
}
