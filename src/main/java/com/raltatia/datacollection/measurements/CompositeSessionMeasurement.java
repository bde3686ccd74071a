/*
 * Records a session as two composite readings, one at its start and one at its end, stored in a
 * single SessionDatabase row. Each runMeasurement call creates its own CompositeMeasurementManager
 * with storing turned off, runs it, and registers a one-time listener on the manager's static
 * listener set that waits for that manager's composite. A START reading inserts a new session row.
 * Any other boundary updates the routine's latest row with end values and a SessionEvent. For the
 * "calls" routine, an out-of-service or emergency-only service state is also passed to this
 * class's own static listeners.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.telephony.ServiceState;

import com.raltatia.datacollection.collectors.ServiceStateMeasurement;
import com.raltatia.datacollection.collectors.SessionEvent;
import com.raltatia.datacollection.collectors.SessionEventBuilder;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.reports.source.Listenable;
import com.raltatia.datacollection.reports.source.Reportable;
import com.raltatia.datacollection.reports.source.ReportSource;
import com.raltatia.datacollection.reports.source.ResultListener;
import com.raltatia.datacollection.telephony.Monitor;
import com.raltatia.datacollection.util.DatabaseProvider;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CompositeSessionMeasurement extends BaseMeasurement implements ReportSource, Listenable,Reportable, Collectable{
    private static final String logTag = CompositeSessionMeasurement.class.getSimpleName();

    @Override
    public void runMeasurement(final DataSourceConfig config){
        // Only session configs are accepted; anything else throws before any collector starts.
        if(!config.isSession()) throw new IllegalArgumentException("Session MeasurementInstruction required, but you have me a non-session measurement");
        CompositeMeasurementManager aManager = new CompositeMeasurementManager();
        // Turning storing off keeps the composite out of MeasurementDatabase and skips the
        // manager's duplicate-timestamp check, because the listener writes the session row
        // instead. This also changes the caller's config object.
        config.setStoreEnabled(false);
        aManager.runMeasurement(config);
        // The manager listener set is static, so this listener hears every manager's composite:
        // it takes its own manager's and then removes itself below.
        CompositeMeasurementManager.addListener(new ResultListener() {

            @Override
            public void onResult(DataRecord measurement) {
                // Identity check against this run's manager. Composites from other managers,
                // including other sessions, are ignored and this listener stays registered.
                if (measurement != aManager.getResult()) return;
                ((RoutineMeasurement)measurement).setName(config.getName());
                // START leaves the session open and does not call finish; a later end reading with
                // the same name fills the same row.
                if (config.getSessionBoundary()== ResultType.SessionBoundary.START) {
                    Logger.logInfo(logTag,"insertStartValue");
                    SessionDatabase.getInstance().startSession((RoutineMeasurement)measurement);
                } else {
                    Logger.logInfo(logTag,"insertEndValue");
                    SessionEventBuilder builder =
                            new SessionEventBuilder();
                    builder.setConfig(config);
                    // endSession updates the newest row with this routine name, so a start and an
                    // end with the same config name pair up.
                    SessionDatabase.getInstance().endSession((RoutineMeasurement)measurement, (SessionEvent) builder.build());

                    if (config.getName().equals("calls")) {
                        Logger.logInfo(logTag,"Call ended");
                        ServiceStateMeasurement serviceStateMeasurement = (ServiceStateMeasurement) ((RoutineMeasurement) measurement)
                                .getMeasurementOfType(ServiceStateMeasurement.class);

                        // A NullPointerException here comes from a missing ServiceStateMeasurement
                        // or from unboxing a null SS_STATE for the comparison. It is logged, and
                        // the session end has already been recorded.
                        try {
                            Integer ssState = (Integer) serviceStateMeasurement
                                    .getValue(ServiceStateMeasurement.Field.SS_STATE);
                            if (ssState == ServiceState.STATE_EMERGENCY_ONLY ||
                                    ssState == ServiceState.STATE_OUT_OF_SERVICE) {
                                Logger.logInfo(logTag, "Call probably dropped");
                                notifyListeners((RoutineMeasurement) measurement);
                            }
                        } catch (NullPointerException e){
                            Logger.logError(logTag, e, "Service state probably null");
                        }
                    } else {
                        Logger.logInfo(logTag,"Wasn't due to call");
                    }
                    CompositeSessionMeasurement.this.finish();
                }
                // Removed after either boundary, so each listener handles only the one composite
                // from its own manager.
                CompositeMeasurementManager.removeListener(this);
            }

            @Override
            public void onResults(List<DataRecord> measurements) {

            }
        });

    }

    @Override
    public int getPeriod() {
        // Period and required monitors come from a fresh manager, so they match what a session
        // run's manager uses.
        return new CompositeMeasurementManager().getPeriod();
    }

    @Override
    public DataRecord getResult() {
        // Session results go to SessionDatabase, not through getResult, which always returns null.
        return null;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE_SESSION;
    }

    @Override
    public void stop(DataSourceConfig config) {
        // Marks the routine's latest session row as interrupted.
        SessionDatabase.getInstance().interruptSession(config);
    }

    @Override
    public Set<Monitor> getRequiredListeners() {
        return new CompositeMeasurementManager().getRequiredListeners();
    }

    /**
     * Newest 1500 session rows first.
     */
    String selectQuery = "select * from " + getName() + " order by _id desc limit 1500";
    @Override
    public DatabaseProvider getTarget() {
        return SessionDatabase.getInstance();
    }

    @Override
    public String getName() {
        return "composite_measurement_sessions";
    }

    @Override
    public Cursor getCursor() {
        Logger.logInfo(logTag, "getDataForUpload");
        return SessionDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
    }

    @Override
    public void setIdRange(int from, int to){
        Logger.logInfo(logTag, "onMeasurementsUploaded");
        // Deletes rows with _id from "from" to "to", both ends included.
        DbUtils.executeSql(SessionDatabase.getInstance().getDatabase(), "delete from " +
                getName() + " where _id>=" + from + " AND _id<=" + to);
    }


    /**
     * Only dropped-call composites reach these listeners; nothing in this class adds to the set.
     */
    static Set<ResultListener> listeners = new CopyOnWriteArraySet<ResultListener>();
    private void notifyListeners(RoutineMeasurement measurement) {
        for(ResultListener l: listeners) {
            l.onResult(measurement);
        }
    }
}
