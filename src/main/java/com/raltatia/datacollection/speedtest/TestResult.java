/*
 * Collects one speed test's figures as the tasks set them, then maps them onto the SpeedField
 * columns for storage. The latency samples gathered per server become LatencyResults in
 * finishSampling, and the one with the lowest successful mean ping fills the latency columns.
 * Download figures are stored as given. The upload columns switch between OS traffic counters and
 * buffer write counters depending on the chosen TrafficSource. The static helpers build the column
 * definitions and the upgrade statements from the same SpeedField list, so adding a field changes
 * all of them.
 */
package com.raltatia.datacollection.speedtest;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.source.MeasurementResult;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The figures of one speed test run: latency, download and upload, and the network changes seen
 * in each phase. Speeds are in kbit/s (bits per millisecond).
 */
public class TestResult implements MeasurementResult, ContentSource {

    /**
     * The phases of a run, also used as the keys of networkChanges.
     */
    public enum Type {LATENCY, DOWNLOAD, UPLOAD}

    /**
     * Selects which upload counters feed the upload columns: OS_TRAFFIC uses trafficBytes and
     * uploadElapsedTime, and anything else uses bytesWritten and writeElapsedTime.
     */
    public enum TrafficSource {OS_TRAFFIC, SENT_TO_BUFFER_OR_REC_FROM_BUFFER}

    /**
     * Each constant is a stored column. getName lowercases it, so SP_DL_BYTES becomes the column
     * sp_dl_bytes, and getType gives the value class that the column definitions are built from.
     */
    public enum SpeedField implements ColumnDefinition {
        SP_NETWORK_TYPE(Integer.class),
        SP_SUB_NETWORK_TYPE(Integer.class),
        SP_LATENCY(Float.class),
        SP_LATENCY_SERVER(String.class),
        SP_LATENCY_SERVER_IP(String.class),
        SP_LATENCY_NETWORK_CHANGE(Integer.class),
        SP_DL_SERVER(String.class),
        SP_DL_SERVER_IP(String.class),
        SP_DL_SERVER_HOST(String.class),
        SP_DL_THREADS(Integer.class),
        SP_DL_DURATION_LIMIT(Integer.class),
        SP_DL_FIRST_BYTE_TIME(Long.class),
        SP_DL_BYTES(Long.class),
        SP_DL_TIME(Long.class),
        SP_DL_SPEED_TRIMMED(Long.class),
        SP_DL_NETWORK_CHANGE(Integer.class),
        SP_UL_SERVER(String.class),
        SP_UL_SERVER_IP(String.class),
        SP_UL_SERVER_HOST(String.class),
        SP_UL_THREADS(Integer.class),
        SP_UL_DURATION_LIMIT(Integer.class),
        SP_UL_SOURCE(String.class),
        SP_UL_FIRST_WRITE_TIME(Long.class),
        SP_UL_BYTES(Long.class),
        SP_UL_TIME(Long.class),
        SP_UL_SPEED_TRIMMED(Long.class),
        SP_UL_NETWORK_CHANGE(Integer.class);

        private final Class valueClass;

        SpeedField(Class valueClass) {
            this.valueClass = valueClass;
        }

        @Override
        public String getName() {
            return name().toLowerCase();
        }

        @Override
        public Class getType() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            // Every field reports the same version number, which is passed to DbUtils along with
            // the database versions when the upgrade statements are built.
            return 3026000;
        }
    }

    private final int networkType;
    private final int subNetworkType;
    /**
     * Keyed by phase; a phase with no recorded change gives null for its column.
     */
    private final Map<Type, Integer> networkChanges = new EnumMap<>(Type.class);

    /**
     * setSamples replaces this list as a whole, and addSample appends to whichever list is
     * current.
     */
    private List<Sample> samples = new ArrayList<>();
    /**
     * volatile, so a list swapped in by finishSampling is seen by readers that do not hold this
     * object's lock.
     */
    volatile List<LatencyResult> latencyResults = new ArrayList<>();
    /**
     * CopyOnWriteArrayList lets addPing and getPingCount run on different threads without locking.
     */
    private final List<Integer> pings = new CopyOnWriteArrayList<>();
    private String serverIp;
    private String serverHost;

    private int threadCount;
    private int connectionCount;
    private int durationLimit;
    private long firstByteTime;
    private long elapsedTime;
    private long totalBytes;
    /**
     * Package-private with no setter, so code in the package assigns it directly. It is stored as
     * SP_DL_SPEED_TRIMMED.
     */
    long bitsPerSecond;
    private String serverUrl;
    private String serverIpAddress;
    private String serverHostName;

    /**
     * Null until it is set. While it is null, SP_UL_SOURCE is null and the upload columns use the
     * buffer write counters.
     */
    private TrafficSource measurementType;
    private int uploadDurationLimit;
    private long firstWriteTime;
    private long uploadElapsedTime;
    private long trafficBytes;
    private int trafficCount;
    private long writeElapsedTime;
    private long bytesWritten;
    private int writeCount;
    private String uploadUrl;
    private String uploadIpAddress;
    private String uploadHostName;

    /**
     * @param networkType    the connectivity type (ConnectivityManager.TYPE_*) at the start
     * @param subNetworkType the telephony type (TelephonyManager.NETWORK_TYPE_*) at the start
     */
    public TestResult(int networkType, int subNetworkType) {
        this.networkType = networkType;
        this.subNetworkType = subNetworkType;
    }

    public int getNetworkType() {
        return networkType;
    }

    public int getSubNetworkType() {
        return subNetworkType;
    }

    /**
     * Records the network change code seen in a phase; a later code for the phase replaces it.
     */
    public synchronized void addResult(int code, Type phase) {
        // Synchronized like getValue, so reading a column never sees the map in the middle of an
        // update.
        networkChanges.put(phase, code);
    }

    void addSample(Sample sample) {
        samples.add(sample);
    }

    void setSamples(List<Sample> samples) {
        // Keeps the caller's list itself, so anything the caller adds later is seen by
        // finishSampling.
        this.samples = samples;
    }

    /**
     * Turns the latency samples into the latency results that the download's server choice reads.
     */
    synchronized void finishSampling() {
        List<LatencyResult> results = new ArrayList<>();
        for (Sample sample : samples) {
            // Samples with no endpoint or no latencies are dropped. A sample whose requests all
            // failed is kept and gets a ping of -1.
            if (sample.getEndpoint() != null && !sample.latencies.isEmpty()) {
                results.add(new LatencyResult(sample));
            }
        }
        // A new list is built and then published in one assignment, so a reader of latencyResults
        // sees either the old list or the new one, never a partial one.
        latencyResults = results;
    }

    int getPingCount() {
        return pings.size();
    }

    void addPing(int ping) {
        pings.add(ping);
    }

    void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    void setConnectionCount(int connectionCount) {
        this.connectionCount = connectionCount;
    }

    void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit;
    }

    void setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
    }

    void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * The download time so far, in ms.
     */
    long getDuration() {
        return elapsedTime;
    }

    void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    long getTotalBytes() {
        return totalBytes;
    }

    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    void setMeasurementType(TrafficSource measurementType) {
        this.measurementType = measurementType;
    }

    void setUploadDurationLimit(int uploadDurationLimit) {
        this.uploadDurationLimit = uploadDurationLimit;
    }

    void setFirstWriteTime(long firstWriteTime) {
        this.firstWriteTime = firstWriteTime;
    }

    void setUploadElapsedTime(long uploadElapsedTime) {
        this.uploadElapsedTime = uploadElapsedTime;
    }

    void setTrafficBytes(long trafficBytes) {
        this.trafficBytes = trafficBytes;
        // The byte value is replaced, not added to, while trafficCount counts the calls.
        trafficCount++;
    }

    int getTrafficCount() {
        return trafficCount;
    }

    void setWriteElapsedTime(long writeElapsedTime) {
        this.writeElapsedTime = writeElapsedTime;
    }

    void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
        // Same pattern: bytesWritten is replaced and writeCount counts the updates.
        writeCount++;
    }

    int getWriteCount() {
        return writeCount;
    }

    /**
     * The rate of the bytes written so far, in kbit/s.
     */
    long getAverageRate() {
        // Multiplying bytes by 8 gives bits, and bits per millisecond equal kbit/s. For example,
        // 1,250,000 bytes in 2,000 ms gives 8*1,250,000/2,000 = 5,000 kbit/s. A time of zero or
        // less gives 0 instead of dividing by zero.
        return writeElapsedTime > 0 ? 8 * bytesWritten / writeElapsedTime : 0;
    }

    void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    void setUploadIpAddress(String uploadIpAddress) {
        this.uploadIpAddress = uploadIpAddress;
    }

    void setUploadHostName(String uploadHostName) {
        this.uploadHostName = uploadHostName;
    }

    /**
     * The upload time so far, in ms, from the source chosen for the test.
     */
    long getUploadDuration() {
        // For example, with OS_TRAFFIC set this returns uploadElapsedTime, even if buffer writes
        // were also timed.
        return measurementType == TrafficSource.OS_TRAFFIC ? uploadElapsedTime : writeElapsedTime;
    }

    /**
     * The upload speed from the source chosen for the test, in kbit/s.
     */
    private long getUploadSpeed() {
        if (measurementType == TrafficSource.OS_TRAFFIC) {
            // For example, 3,000,000 bytes over 4,000 ms gives 6,000 kbit/s; with no elapsed time
            // the result is 0.
            return uploadElapsedTime > 0 ? 8 * trafficBytes / uploadElapsedTime : 0;
        }
        // Any source other than OS_TRAFFIC, including an unset one, uses the buffer write rate.
        return getAverageRate();
    }

    /**
     * The latency result with the lowest successful ping, or null.
     */
    private LatencyResult getBestLatency() {
        LatencyResult best = null;
        for (LatencyResult latencyResult : latencyResults) {
            // Servers with a ping of -1 are skipped. When pings are equal, the earlier one in the
            // list wins, because the comparison is strict.
            if (latencyResult.getPing() >= 0
                    && (best == null || latencyResult.getPing() < best.getPing())) {
                best = latencyResult;
            }
        }
        return best;
    }

    private synchronized Object getValue(SpeedField field) {
        // This runs for every field, so one toContentValues call ranks the latency results once
        // per column, although only three latency columns use the result.
        LatencyResult best = getBestLatency();
        switch (field) {
            case SP_NETWORK_TYPE:
                return networkType;
            case SP_SUB_NETWORK_TYPE:
                return subNetworkType;
            case SP_LATENCY:
                // The ping is boxed as a Float, matching SP_LATENCY's declared type. It is null
                // when no server had a successful ping.
                return best == null ? null : best.getPing();
            case SP_LATENCY_SERVER:
                return best == null ? null : best.getServerUrl();
            case SP_LATENCY_SERVER_IP:
                // The outer class and its nested classes share private access, so the sample's ip
                // is read directly.
                return best == null ? null : best.sample.ip;
            case SP_LATENCY_NETWORK_CHANGE:
                return networkChanges.get(Type.LATENCY);
            case SP_DL_SERVER:
                return serverUrl;
            case SP_DL_SERVER_IP:
                return serverIpAddress;
            case SP_DL_SERVER_HOST:
                return serverHostName;
            case SP_DL_THREADS:
                // The download threads column is filled from connectionCount; threadCount is
                // reported only as SP_UL_THREADS.
                return connectionCount;
            case SP_DL_DURATION_LIMIT:
                return durationLimit;
            case SP_DL_FIRST_BYTE_TIME:
                return firstByteTime;
            case SP_DL_BYTES:
                return totalBytes;
            case SP_DL_TIME:
                return elapsedTime;
            case SP_DL_SPEED_TRIMMED:
                return bitsPerSecond;
            case SP_DL_NETWORK_CHANGE:
                return networkChanges.get(Type.DOWNLOAD);
            case SP_UL_SERVER:
                return uploadUrl;
            case SP_UL_SERVER_IP:
                return uploadIpAddress;
            case SP_UL_SERVER_HOST:
                return uploadHostName;
            case SP_UL_THREADS:
                return threadCount;
            case SP_UL_DURATION_LIMIT:
                return uploadDurationLimit;
            case SP_UL_SOURCE:
                // Stored by enum name, matching SP_UL_SOURCE's String type; null when no source
                // was set.
                return measurementType == null ? null : measurementType.name();
            case SP_UL_FIRST_WRITE_TIME:
                return firstWriteTime;
            case SP_UL_BYTES:
                // Bytes and time follow the same source choice as getUploadSpeed, so the three
                // upload figures stay consistent with each other.
                return measurementType == TrafficSource.OS_TRAFFIC ? trafficBytes : bytesWritten;
            case SP_UL_TIME:
                return measurementType == TrafficSource.OS_TRAFFIC ? uploadElapsedTime
                        : writeElapsedTime;
            case SP_UL_SPEED_TRIMMED:
                return getUploadSpeed();
            case SP_UL_NETWORK_CHANGE:
                return networkChanges.get(Type.UPLOAD);
            // Every current SpeedField has a case, so only a field added without one would reach
            // here, and it would be written as null.
            default:
                return null;
        }
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // Fills the caller's ContentValues in place with one entry per SpeedField, in declaration
        // order, and returns that same object.
        for (SpeedField field : SpeedField.values()) {
            DbUtils.putValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary) {
        for (SpeedField field : SpeedField.values()) {
            // Same as above, but every column name gets the boundary's suffix.
            DbUtils.putValue(values, field.getName() + boundary.getSuffix(), getValue(field));
        }
        return values;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        // Always EMPTY whatever the figures, so a result never maps to one of the device events.
        return RoutineEvent.EventType.EMPTY;
    }

    public static List<String> getUpgradeSql(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        // The statements come from the SpeedField list, so upgrades cover the same columns that
        // toContentValues writes.
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName, SpeedField.values(),
                suffixMode);
    }

    public static String getResultName(DbUtils.SessionSuffixMode suffixMode) {
        // Built from the same SpeedField list as the writes and the upgrades.
        return DbUtils.buildColumnDefinitions(SpeedField.values(), suffixMode);
    }

    /**
     * The latency series of one server.
     */
    static class Sample {
        /**
         * Copy-on-write, so getPing can iterate over it while latencies are still being added,
         * without a ConcurrentModificationException.
         */
        private final List<Integer> latencies = new CopyOnWriteArrayList<>();
        /**
         * These fields are volatile, so a value set on one thread can be read on another without
         * locking.
         */
        private volatile String endpoint;
        private volatile String name;
        private volatile String ip;
        private volatile String hostname;

        void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        String getEndpoint() {
            return endpoint;
        }

        void setName(String name) {
            this.name = name;
        }

        void setIp(String ip) {
            this.ip = ip;
        }

        void setHostname(String hostname) {
            this.hostname = hostname;
        }

        /**
         * A failed request is added as -1.
         */
        void addLatency(int latency) {
            latencies.add(latency);
        }
    }

    /**
     * A server's latency: the mean of its successful round trips, or -1 when none succeeded.
     */
    static class LatencyResult {
        private final Sample sample;

        LatencyResult(Sample sample) {
            this.sample = sample;
        }

        String getServerUrl() {
            return sample.endpoint;
        }

        float getPing() {
            // Failed entries (-1) are skipped. For example, latencies 20, -1 and 30 give (20+30)/2
            // = 25.0, and a list of only -1 entries gives -1.
            int count = 0;
            long sum = 0;
            for (int latency : sample.latencies) {
                if (latency >= 0) {
                    sum += latency;
                    count++;
                }
            }
            return count > 0 ? (float) sum / count : -1;
        }
    }
}
