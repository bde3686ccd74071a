/*
 * Carries the settings and state of one run: routine name, measurement type and the instruction
 * time fixed at creation, plus mutable flags for session boundary, storing, exclusivity,
 * periodicity and activity. The copy constructor duplicates all of it, so a copy keeps the
 * original instruction time. getMeasurement and getRequiredListeners resolve either the
 * measurement set on the run or the one held by the type.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.speedtest.SpeedTestController;
import com.raltatia.datacollection.telephony.Monitor;

import java.util.Collections;
import java.util.Set;

/**
 * One run of a measurement by a routine: the routine's name, the measurement type, whether it is
 * a session boundary, and whether its result is stored.
 */
public class DataSourceConfig {
    private final String name;
    private final ResultType.MeasurementType type;
    /**
     * Set once from the wall clock in the main constructor, so every record that reads it from
     * this run shares one time.
     */
    private final long instructionTime;
    /**
     * Null for a run that is not a session boundary; isSession tests exactly that.
     */
    private ResultType.SessionBoundary sessionBoundary;
    /**
     * Defaults: results are stored, and the run is exclusive and active until a setter says
     * otherwise; periodic starts false.
     */
    private boolean storeEnabled = true;
    private boolean exclusive = true;
    private boolean periodic;
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean active = true;
    private long startTime;
    private SpeedTestController.StatusListener statusListener;
    private String lastIp;
    private Measurement measurement;

    public DataSourceConfig(String name, ResultType.MeasurementType type) {
        this.name = name;
        this.type = type;
        this.instructionTime = System.currentTimeMillis();
    }

    /**
     * Copies every field, including the statusListener and measurement references, so both configs
     * share those objects. active is copied once, and later changes to either config don't affect
     * the other.
     */
    public DataSourceConfig(DataSourceConfig other) {
        this.name = other.name;
        this.type = other.type;
        this.instructionTime = other.instructionTime;
        this.sessionBoundary = other.sessionBoundary;
        this.storeEnabled = other.storeEnabled;
        this.exclusive = other.exclusive;
        this.periodic = other.periodic;
        this.active = other.active;
        this.startTime = other.startTime;
        this.statusListener = other.statusListener;
        this.lastIp = other.lastIp;
        this.measurement = other.measurement;
    }

    public String getName() {
        return name;
    }

    public ResultType.MeasurementType getType() {
        return type;
    }

    /**
     * The measurement set for this run, otherwise the one its type holds.
     */
    public Measurement getMeasurement() {
        // For example, a CORE run with no measurement set returns the measurement that CORE itself
        // holds.
        return measurement != null ? measurement : type.getMeasurement();
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public long getInstructionTime() {
        return instructionTime;
    }

    public boolean isSession() {
        return sessionBoundary != null;
    }

    public ResultType.SessionBoundary getSessionBoundary() {
        return sessionBoundary;
    }

    public void setSessionBoundary(ResultType.SessionBoundary sessionBoundary) {
        this.sessionBoundary = sessionBoundary;
    }

    public boolean isStoreEnabled() {
        return storeEnabled;
    }

    public void setStoreEnabled(boolean storeEnabled) {
        this.storeEnabled = storeEnabled;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public void setPeriodic(boolean periodic) {
        this.periodic = periodic;
    }

    /**
     * False once the routine that started this run has been stopped or removed.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public SpeedTestController.StatusListener getStatusListener() {
        return statusListener;
    }

    public void setStatusListener(SpeedTestController.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    /**
     * A measurement that is not Listenable, or a null one, needs no monitors and yields an empty
     * set.
     */
    public Set<Monitor> getRequiredListeners() {
        Measurement measurement = getMeasurement();
        return measurement instanceof Listenable
                ? ((Listenable) measurement).getRequiredListeners()
                : Collections.<Monitor>emptySet();
    }
}
