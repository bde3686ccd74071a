/*
 * Runs one speed test as three tasks in a fixed order: a multi-server latency run, then a CDN
 * download, then an HTTP upload. startTest builds the queue and starts the first task. Each task
 * calls back into onTestStarted, onTestComplete, onTestError or onTestStopped, which step a
 * TestState through its enum order, start the next queued task and tell the status listener.
 * Between phases, updateConnectionType records in the shared TestResult whether the network
 * changed since the result was created. When the queue empties or the latency phase fails,
 * finish() runs and completion listeners are told, unless the static stop() has flagged the latest
 * controller.
 */
package com.raltatia.datacollection.speedtest;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.measurements.source.MeasurementResult;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.NetworkTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedTestController extends BaseMeasurement implements
              BaseTestTask.TestListener, Collectable {

    private static final String logTag = SpeedTestController.class
            .getSimpleName();

    static final String[] DOWNLOAD_URLS = {
            "http://cdn1.example/data.zip",
            "http://cdn2.example/data.zip",
            "http://cdn3.example/data.zip" };

    private int normalDownloadDuration;
    private int speedDownloadDuration;
    private int normalUploadDuration;
    private int speedUploadDuration;
    private int downloadThreadCount;
    private int uploadThreadCount;

    private volatile TestState state = TestState.NOT_STARTED;
    /**
     * stop() sets this on the controller started last, so a new run's startTest does not clear
     * the stop of the run it replaces.
     */
    private volatile boolean stopped = false;
    /**
     * The controller that called startTest last; the static stop() can reach only this one.
     */
    private static SpeedTestController current;

    /**
     * No-op default, so notifyListener has a target when the constructor is given no listener.
     */
    private StatusListener listener = new StatusListener() {
        @Override
        public void onStatusChanged(TestResult result, TestState state) {}
    };

    private TestResult result;
    /**
     * Queue of tasks not yet started; the head is removed and started as each phase ends.
     */
    private ArrayList<BaseTestTask> activeTasks = new ArrayList<BaseTestTask>();
    /**
     * Copy-on-write, so a listener may be added while notifyCompletionListeners iterates over a
     * snapshot.
     */
    private List<TestCompleteListener> completionListeners = new CopyOnWriteArrayList<>();

    private ConfigManager settings;

    public SpeedTestController() {
        settings = ConfigManager.getInstance();
        loadSettings(settings);
    }

    public SpeedTestController(ConfigManager settings,
            StatusListener listener) {
        this.settings = settings;

        if (listener != null) {
            this.listener = listener;
        }

        loadSettings(this.settings);
    }

    /**
     * The Fg getters feed the normal durations and the Bg getters feed the speed durations; both
     * routines share the thread counts.
     */
    private void loadSettings(ConfigManager settings) {
        normalDownloadDuration = settings.getSdkConfig()
                .getDownloadDurationFg();
        speedDownloadDuration = settings.getSdkConfig()
                .getDownloadDurationBg();
        normalUploadDuration = settings.getSdkConfig().getUploadDurationFg();
        speedUploadDuration = settings.getSdkConfig().getUploadDurationBg();
        downloadThreadCount = settings.getSdkConfig().getDownloadThreads();
        uploadThreadCount = settings.getSdkConfig().getUploadThreads();
    }

    public TestResult startTest(DataSourceConfig dataSourceConfig) {
        stopped = false;
        current = this;

        // Acknowledged flags live on the enum constants, which every controller shares, so a new
        // run clears flags left by earlier runs.
        TestState.resetAcknowledged();
        state = TestState.NOT_STARTED;

        // The "speeds" routine selects the speed-measurement durations. Any other routine uses the
        // normal durations.
        boolean useSpeedMeasurementParams = dataSourceConfig.getName().equals("speeds");
        int downloadDuration = useSpeedMeasurementParams ? speedDownloadDuration : normalDownloadDuration;
        int uploadDuration = useSpeedMeasurementParams ? speedUploadDuration : normalUploadDuration;

        MultiTestRunner runner = new MultiTestRunner(
                settings.getLatencyServers(),
                settings.getSdkConfig().getPingMaxDuration(),
                settings.getSdkConfig().getNumPings(),
                settings.getSdkConfig().getPingWaitTime());

        runner.setListener(this);
        // Queue order fixes the phase order: latency, then download, then upload.
        activeTasks.add(runner);

        CdnDownloadTest normalDownloadTest = new CdnDownloadTest(
                downloadDuration, downloadThreadCount, settings);
        normalDownloadTest.setListener(this);
        activeTasks.add(normalDownloadTest);

        HttpUploadTest httpUploadTest = new HttpUploadTest(uploadDuration,
                settings.getServerUrl(), uploadThreadCount);

        httpUploadTest.setListener(this);
        activeTasks.add(httpUploadTest);

        // The network types captured here are the baseline that updateConnectionType compares
        // against after each phase.
        result = new TestResult(NetworkTypeHelper.getActiveNetworkType(),
                NetworkTypeHelper.getNetworkType());
        // Only the latency runner starts now; the other two tasks wait in the queue for
        // onTestComplete.
        BaseTestTask firstTest = activeTasks.remove(0);
        firstTest.startTask(result);
        state = TestState.PING_RUNNING;

        return result;
    }

    @Override
    public synchronized void onTestComplete(TestResult result) {
        // After stop(), completions start no further task and never reach finish().
        if (stopped) {
            return;
        }

        state = state.next();

        // Normal flow reaches UL_PREPARING from DL_RUNNING. If the download completes while the
        // state is still DL_PREPARING or DL_STARTED, next() gives DL_STARTED or DL_RUNNING, and
        // both are forced to UL_PREPARING so the upload still starts in its own phase.
        if (state == TestState.DL_STARTED || state == TestState.DL_RUNNING) {
            state = TestState.UL_PREPARING;
        }

        // Reached when a completion arrives after JUST_COMPLETED, since next() stays at the last
        // constant; the run has already ended, so nothing more happens.
        if (state == TestState.ALREADY_COMPLETED) {
          Logger.logInfo(logTag, "ALREADY_COMPLETED - will return");
          return;
        }

        Logger.logInfo(logTag, "Test complete new status ", state);

        // Each phase boundary records the phase just ended and the one about to start, both
        // checked against the baseline taken in startTest.
        switch (state) {
            case DL_PREPARING:
                updateConnectionType(TestResult.Type.LATENCY);
                updateConnectionType(TestResult.Type.DOWNLOAD);
                break;

            case UL_PREPARING:
                updateConnectionType(TestResult.Type.DOWNLOAD);
                updateConnectionType(TestResult.Type.UPLOAD);
                break;
        }

        if (activeTasks.size() > 0) {
            BaseTestTask nextTest = activeTasks.remove(0);

            nextTest.startTask(result);
            notifyListener(result);
        } else {
            if (state != TestState.ALREADY_COMPLETED) {
              state = TestState.JUST_COMPLETED;
            }
            // The upload phase gets its network-change record here, because no later boundary
            // follows it.
            updateConnectionType(TestResult.Type.UPLOAD);

            notifyListener(result);
            // onAllTestsCompleted skips finish() if stop() was called in the meantime.
            onAllTestsCompleted();
        }
    }

    @Override
    public synchronized void onTestStarted(TestResult result) {
        // Traced for the download: DL_PREPARING becomes DL_STARTED, is reported, then becomes
        // DL_RUNNING; the upload goes UL_PREPARING, UL_STARTED, UL_RUNNING the same way.
        state = state.next();

        // If the start arrives one step early, for example in PING_RUNNING, the PREPARING state is
        // skipped so the listener still sees a STARTED state.
        if (state == TestState.DL_PREPARING || state == TestState.UL_PREPARING) {
            state = state.next();
        }

        Logger.logInfo(logTag, "Test started new status ", state);
        notifyListener(result);
        // The listener sees only the STARTED state; the RUNNING state that follows is set
        // silently.
        state = state.next();
        Logger.logInfo(logTag, "Test started new status ", state);
    }

    @Override
    public void onTestStopped(TestResult result) {
        // A task stopped after stop() clears the queue and rewinds the state; a stop without the
        // flag is only reported, and not once the run has just completed.
        if (stopped) {
            reset();
        } else {
            if (state != TestState.JUST_COMPLETED)
                notifyListener(result);
        }
    }

    @Override
    public synchronized void onTestError(TestResult result) {
        Logger.logInfo(logTag, "onTestError status ", state);

        // Marks the current constant, which every controller shares, until the next startTest
        // resets it.
        state.acknowledge();

        switch (state) {
            // A latency failure ends the whole run at once: finish() runs, completion listeners
            // are told, and the queued download and upload are dropped.
            case PING_RUNNING:
                notifyListener(result);
                onTestEnd();
                reset();
                break;

            // Any later failure counts as that phase's completion, so the next task still starts;
            // if stop() was called, onTestComplete returns early.
            default:
                notifyListener(result);
                onTestComplete(result);
                break;
        }
    }

    private void notifyListener(TestResult result) {
        if (listener != null) {
            listener.onStatusChanged(result, state);
        }
    }

    /**
     * Only sets a flag; running tasks are not interrupted here, and the flag takes effect when
     * they next call back.
     */
    public static void stop() {
        if (current != null) {
            current.stopped = true;
        }
    }

    private void reset() {
        activeTasks.clear();
        state = TestState.NOT_STARTED;
    }

    private void onAllTestsCompleted() {
        if (stopped) {
            return;
        }

        Logger.logInfo(logTag, "onAllTestsCompleted");
        onTestEnd();
    }

    private void onTestEnd() {
        Logger.logInfo(logTag,"onTestEnd");
        finish();
        notifyCompletionListeners();
    }

    @Override
    public MeasurementResult getResult() {
        return result;
    }

    @Override
    public void runMeasurement(DataSourceConfig dataSourceConfig) {
        startTest(dataSourceConfig);
    }

    @Override
    public int getPeriod() {
        return 20000;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.SPEED;
    }

    // Records a code for the network change seen during the given test phase
    private void updateConnectionType(TestResult.Type testPhase) {
        int currentNetworkType = NetworkTypeHelper.getActiveNetworkType();
        int currentSubNetworkType = NetworkTypeHelper.getNetworkType();

        // Any change of the active network type, for example from Wi-Fi to mobile, records code 9
        // for the phase and skips the generation checks.
        if (result.getNetworkType() != currentNetworkType) {
            result.addResult(9, testPhase);
            return;
        }

        // On mobile the code depends on the generations at start and now: 2, 3 or 4 when 2G,
        // 3G/3.5G or 4G is kept; 5 between 2G and 3G, 6 between 3G and 4G, and 7 between 2G and 4G
        // in either direction; 8 when the current type is none of these. A start type outside
        // these three, or a non-mobile network that did not change, records nothing.
        if (currentNetworkType == ConnectivityManager.TYPE_MOBILE) {
            NetworkTypes.DetailedNetworkType startType =
                    NetworkTypes.getDetailedNetworkType(result.getSubNetworkType());
            NetworkTypes.DetailedNetworkType latestType =
                    NetworkTypes.getDetailedNetworkType(currentSubNetworkType);

            if (startType == NetworkTypes.DetailedNetworkType.TWO_G) {
                if (latestType == NetworkTypes.DetailedNetworkType.TWO_G) {
                    result.addResult(2, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.THREE_G
                        || latestType == NetworkTypes.DetailedNetworkType.THREE_POINT5_G) {
                    result.addResult(5, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.FOUR_G) {
                    result.addResult(7, testPhase);
                } else {
                    result.addResult(8, testPhase);
                }
            } else if (startType == NetworkTypes.DetailedNetworkType.THREE_G
                    || startType == NetworkTypes.DetailedNetworkType.THREE_POINT5_G) {
                if (latestType == NetworkTypes.DetailedNetworkType.TWO_G) {
                    result.addResult(5, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.THREE_G
                        || latestType == NetworkTypes.DetailedNetworkType.THREE_POINT5_G) {
                    result.addResult(3, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.FOUR_G) {
                    result.addResult(6, testPhase);
                } else {
                    result.addResult(8, testPhase);
                }
            } else if (startType == NetworkTypes.DetailedNetworkType.FOUR_G) {
                if (latestType == NetworkTypes.DetailedNetworkType.TWO_G) {
                    result.addResult(7, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.THREE_G
                        || latestType == NetworkTypes.DetailedNetworkType.THREE_POINT5_G) {
                    result.addResult(6, testPhase);
                } else if (latestType == NetworkTypes.DetailedNetworkType.FOUR_G) {
                    result.addResult(4, testPhase);
                } else {
                    result.addResult(8, testPhase);
                }
            }
        }
    }

    public void addCompletionListener(TestCompleteListener completionListener) {
        completionListeners.add(completionListener);
    }

    private void notifyCompletionListeners() {
        for (TestCompleteListener completionListener : completionListeners) {
            completionListener.onComplete();
        }
    }

    /**
     * Told of every state change of the run, with the result so far.
     */
    public interface StatusListener {
        void onStatusChanged(TestResult result, TestState state);
    }

    /**
     * Caches the system managers in static fields so repeated lookups reuse them; every call reads
     * AppContext.context, which must already be set.
     */
    static class NetworkTypeHelper {
        private static TelephonyManager telephonyManager;
        private static ConnectivityManager connectivityManager;

        /**
         * telephonyManager is refreshed through getTelephonyManager, which returns the cached
         * manager after the first call.
         */
        private static void init() {
            telephonyManager = getTelephonyManager();
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) AppContext.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }

        static int getNetworkType() {
            init();
            return telephonyManager.getNetworkType();
        }

        static int getActiveNetworkType() {
            init();
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();
            // -1 means no active network, so a run that starts offline and stays offline compares
            // equal and records nothing.
            return activeNetInfo != null ? activeNetInfo.getType() : -1;
        }

        private static TelephonyManager getTelephonyManager() {
            if (telephonyManager != null) {
                return telephonyManager;
            }

            // From Android N the manager is bound to the default data subscription, so
            // getNetworkType reports the SIM that carries data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager = createSubscriptionTelephonyManager();
            } else {
                telephonyManager = (TelephonyManager) AppContext.context
                        .getSystemService(Context.TELEPHONY_SERVICE);
            }
            return telephonyManager;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static TelephonyManager createSubscriptionTelephonyManager() {
            TelephonyManager defaultTelephonyManager = (TelephonyManager) AppContext.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int subscriptionId = SubscriptionManager
                    .getDefaultDataSubscriptionId();
            return defaultTelephonyManager.createForSubscriptionId(subscriptionId);
        }
    }

    /**
     * Order matters: next() walks the constants in declaration order, so inserting a constant
     * changes every transition in the controller.
     */
    static public enum TestState {
        NOT_STARTED, PRE_TEST_RUNNING, PING_RUNNING, DL_PREPARING, DL_STARTED, DL_RUNNING, UL_PREPARING, UL_STARTED,

        UL_RUNNING, JUST_COMPLETED, ALREADY_COMPLETED;

        private static TestState[] VALUES = values();

        /**
         * Per-constant flag, so every controller and every run that passes through this state
         * share it.
         */
        boolean acknowledged = false;

        TestState next() {
            // Clamped at the last constant: ALREADY_COMPLETED.next() returns ALREADY_COMPLETED.
            return VALUES[Math.min(this.ordinal() + 1, VALUES.length - 1)];
        }

        public void acknowledge() {
            this.acknowledged = true;
        }

        public static void resetAcknowledged() {
            for (TestState state : VALUES) {
                state.acknowledged = false;
            }
        }

        public boolean isAcknowledged() {
            return acknowledged;
        }
    }
}
