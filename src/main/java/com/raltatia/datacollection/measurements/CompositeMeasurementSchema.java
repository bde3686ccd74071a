/*
 * Composite record type that holds one data record per collector and defines the composite's
 * database columns. toContentValues writes the routine name, then lets each contained record add
 * its own values to the same ContentValues, in plain or session-boundary form. The two static
 * methods assemble the table schema from the record types: buildColumnsString gives the column
 * list for a create statement, and buildSqlStatements gives the upgrade statements for an existing
 * table. Both use the suffix mode the caller passes.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.collectors.AmbientLightCollector;
import com.raltatia.datacollection.collectors.ApplicationMeasurement;
import com.raltatia.datacollection.collectors.AudioCollector;
import com.raltatia.datacollection.collectors.BatteryReceiver;
import com.raltatia.datacollection.collectors.BluetoothCollector;
import com.raltatia.datacollection.collectors.CarrierMeasurement;
import com.raltatia.datacollection.collectors.CellInfoMeasurementResult;
import com.raltatia.datacollection.collectors.CellTowerMeasurement;
import com.raltatia.datacollection.collectors.ChargingCollector;
import com.raltatia.datacollection.collectors.DataConnectionMeasurement;
import com.raltatia.datacollection.collectors.DataUsageRecord;
import com.raltatia.datacollection.collectors.DeviceMeasurement;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.collectors.MemoryCollector;
import com.raltatia.datacollection.collectors.NetworkConnectionMeasurement;
import com.raltatia.datacollection.collectors.NetworkOperatorMeasurement;
import com.raltatia.datacollection.collectors.OrientationCollector;
import com.raltatia.datacollection.collectors.PermissionCollector;
import com.raltatia.datacollection.collectors.PhoneStateMeasurement;
import com.raltatia.datacollection.collectors.PressureSensor;
import com.raltatia.datacollection.collectors.ProximitySensor;
import com.raltatia.datacollection.collectors.ScreenStateSensor;
import com.raltatia.datacollection.collectors.ServiceStateMeasurement;
import com.raltatia.datacollection.collectors.SimMeasurement;
import com.raltatia.datacollection.collectors.TemperatureMeasurement;
import com.raltatia.datacollection.collectors.TimeMeasurement;
import com.raltatia.datacollection.collectors.WifiScanMeasurement;
import com.raltatia.datacollection.collectors.WifiStateMeasurement;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.List;

public class CompositeMeasurementSchema extends RoutineMeasurement
        implements DataRecord,ContentSource  {
        private static final String logTag = RoutineMeasurement.class.getSimpleName();

    /**
     * Package-private, so composites are created through RoutineMeasurementBuilder, as
     * CompositeMeasurementManager does via builder().
     */
    CompositeMeasurementSchema(RoutineMeasurementBuilder builder) {
        super(builder);
    }


    @Override
    public ContentValues toContentValues(ContentValues routineValues) {
        Logger.logInfo(logTag, "Setting routine name in DB");
        // name is inherited from RoutineMeasurement; CompositeSessionMeasurement overwrites it
        // with setName before a session row is written.
        routineValues.put("name", name);
        // Each record adds its columns to the same ContentValues. ContentValues.put replaces an
        // existing key, so when two records share a column name the record iterated later wins.
        for (DataRecord record : measurements.values()) {
            record.toContentValues(routineValues);
        }
        return routineValues;
    }

    @Override
    public ContentValues toContentValues(ContentValues routineValues, ResultType.SessionBoundary boundary) {
        // Session form: every contained record must implement ContentSource, or the cast throws
        // ClassCastException. The boundary is passed on so that each record writes the values for
        // that boundary.
        routineValues.put("name", name);
        for (DataRecord record : measurements.values()) {
            ((ContentSource)record).toContentValues(routineValues, boundary);
        }
        return routineValues;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        // Composites report EMPTY as their event type.
        return RoutineEvent.EventType.EMPTY;
    }
    //comma-separated column definitions of all fields of a composite measurement
    public static String buildColumnsString(DbUtils.SessionSuffixMode suffixMode) {
        // Column clauses joined with commas in a fixed order. SessionDatabase uses this in
        // ADD_SESSION_SUFFIXES mode inside its create statement. A record type added to the
        // composite needs an entry both here and in buildSqlStatements, so that newly created and
        // upgraded tables end up with the same columns.
        return Columns.getColumnList(suffixMode) + ", "
                + TimeMeasurement.getFieldString(suffixMode) + ","
                + LocationData.buildColumnsClause(suffixMode) + ","
                + ScreenStateSensor.getScreenName(suffixMode) + ","
                + DataConnectionMeasurement.getFieldString(suffixMode) + ","
                + ServiceStateMeasurement.getFieldString(suffixMode) + ","
                + CellInfoMeasurementResult.getFieldName(suffixMode) + ","
                + SimMeasurement.getFieldString(suffixMode) + ","
                + CellTowerMeasurement.getFieldString(suffixMode) + ","
                + NetworkConnectionMeasurement.getFieldString(suffixMode) + ","
                + WifiStateMeasurement.getFieldString(suffixMode) + ","
                + PressureSensor.getPressureName(suffixMode) + ","
                + AmbientLightCollector.buildColumnsClause(suffixMode) + ","
                + CarrierMeasurement.getFieldString(suffixMode) + ","
                + TemperatureMeasurement.getFieldString(suffixMode) + ","
                + DeviceMeasurement.getFieldString(suffixMode) + ","
                + PhoneStateMeasurement.getFieldString(suffixMode) + ","
                + NetworkOperatorMeasurement.getFieldString(suffixMode) + ","
                + OrientationCollector.buildColumnsClause(suffixMode) + ","
                + ApplicationMeasurement.getFieldString(suffixMode) + ","
                + PermissionCollector.getPermissionName(suffixMode) + ","
                + WifiScanMeasurement.getFieldString(suffixMode) + ","
                + ProximitySensor.getProximityName(suffixMode) + ","
                + BatteryReceiver.getFieldString(suffixMode) + ","
                + DataUsageRecord.getFieldString(suffixMode) + ","
                + ChargingCollector.getFieldString(suffixMode) + ","
                + MemoryCollector.getFieldString(suffixMode) + ","
                + AudioCollector.getFieldString(suffixMode) + ","
                + BluetoothCollector.getFieldString(suffixMode);
    }

    //collects the schema update statements of all fields of a composite measurement
    public static List<String> buildSqlStatements(int newVersion, int oldVersion, String table,DbUtils.SessionSuffixMode suffixMode) {
        // The list from TimeMeasurement is the accumulator that all the other lists are appended
        // to, so it must be mutable. Each builder gets the new and old schema versions and the
        // table name. SessionDatabase runs the result in order and recreates the table if any
        // statement fails.
        List<String> statements = TimeMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode);
        statements.addAll(LocationData.createTableStatements(newVersion, oldVersion, table, suffixMode));
        statements.addAll(ScreenStateSensor.getScreenNames(newVersion, oldVersion, table, suffixMode));
        statements.addAll(DataConnectionMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(ServiceStateMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(PressureSensor.getPressureNames(newVersion, oldVersion, table, suffixMode));
        statements.addAll(AmbientLightCollector.createTableStatements(newVersion, oldVersion, table, suffixMode));
        statements.addAll(CellInfoMeasurementResult.getFieldNames(newVersion, oldVersion, table, suffixMode));
        statements.addAll(SimMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(CellTowerMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(NetworkConnectionMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(WifiStateMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(OrientationCollector.createTableStatements(newVersion, oldVersion, table, suffixMode));
        statements.addAll(CarrierMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(DeviceMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(TemperatureMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(PhoneStateMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(NetworkOperatorMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(ApplicationMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(PermissionCollector.getPermissionNames(newVersion, oldVersion, table, suffixMode));
        statements.addAll(WifiScanMeasurement.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(ProximitySensor.getProximityNames(newVersion, oldVersion, table, suffixMode));
        statements.addAll(BatteryReceiver.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(DataUsageRecord.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(ChargingCollector.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(MemoryCollector.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(AudioCollector.getFieldValues(newVersion, oldVersion, table, suffixMode));
        statements.addAll(BluetoothCollector.getFieldValues(newVersion, oldVersion, table, suffixMode));
        return statements;
    }

}
