/*
 * Serializes the rows of an upload cursor into a JSON array named reports and records their id and
 * time bounds on the UploadRecord. writeReports first scans all rows for the minimum and maximum
 * of _id and of the time column, then rewinds and writes each row as an object. Each column gets a
 * JSON type in a fixed order of checks: nulls first, then latitude and longitude as doubles, then
 * a fixed set of known long-valued columns, then float or integer by the cursor's reported type,
 * and otherwise a string. matchesColumn lets session columns carrying a start or end suffix match
 * their base names. The cursor is closed at the end.
 */
package com.raltatia.datacollection.scheduling;

import android.database.Cursor;
import android.os.Build;

import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.collectors.AmbientLightCollector;
import com.raltatia.datacollection.collectors.CellInfoMeasurementResult;
import com.raltatia.datacollection.collectors.DataUsageRecord;
import com.raltatia.datacollection.measurements.collectors.HumidityMeasurement;
import com.raltatia.datacollection.collectors.LocationData;
import com.raltatia.datacollection.collectors.PressureSensor;
import com.raltatia.datacollection.collectors.ServiceStateMeasurement;
import com.raltatia.datacollection.collectors.PhoneStateMeasurement;
import com.raltatia.datacollection.collectors.TemperatureMeasurement;
import com.raltatia.datacollection.collectors.TimeMeasurement;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.measurements.SessionDatabase;
import com.raltatia.datacollection.util.DatabaseProvider;

import java.io.IOException;

public class ReportWriter {
    private static final String TAG = ReportWriter.class.getSimpleName();

    /**
     * Jackson only allows a named array field inside an object, so the caller must already have
     * opened an enclosing object.
     */
    public static void writeReports(JsonGenerator jsonWriter, Cursor cursor, SendingDatabase.UploadRecord upload, DatabaseProvider dbProvider) throws IOException {
        // The array is opened before the scan, so an empty cursor still yields an empty reports
        // array.
        jsonWriter.writeArrayFieldStart("reports");

        String timeCol = TimeMeasurement.TimeField.TIME.name();

        // Session tables keep their time in a start-suffixed column.
        if (dbProvider instanceof SessionDatabase) {
            timeCol = timeCol.concat(ResultType.SessionBoundary.START.getSuffix());
        }

        // The id and time range is taken over every row: most upload cursors are ordered by _id
        // descending, but the wifi scans come in the order of their join. The cursor is left on
        // the first row when the loop starts.
        int idIndex = cursor.getColumnIndex("_id");
        int timeIndex = cursor.getColumnIndex(timeCol);
        // Bounds start at the opposite extremes so the first row sets both; with an empty cursor
        // they stay at Long.MAX_VALUE and Long.MIN_VALUE and are recorded that way.
        long minId = Long.MAX_VALUE, maxId = Long.MIN_VALUE;
        long minTime = Long.MAX_VALUE, maxTime = Long.MIN_VALUE;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // For ids 12, 5, 9 in that order the bounds end as 5 and 12, whatever the cursor's
            // ordering.
            minId = Math.min(minId, cursor.getLong(idIndex));
            maxId = Math.max(maxId, cursor.getLong(idIndex));
            minTime = Math.min(minTime, cursor.getLong(timeIndex));
            maxTime = Math.max(maxTime, cursor.getLong(timeIndex));
        }
        cursor.moveToFirst();

        // Both setters take the maximum first.
        upload.setMaxAndMinId(maxId, minId);
        upload.setMaxAndMinTime(maxTime, minTime);


        // Writes one JSON object per row in cursor order, so the objects follow the cursor's
        // ordering even though the bounds above ignore it.
        while (!cursor.isAfterLast()) {
            int cols = cursor.getColumnCount();
            jsonWriter.writeStartObject();
            for (int i=0; i < cols; i++) {
                // Columns whose name comes back null are skipped, so an object may hold fewer keys
                // than the column count.
                if (cursor.getColumnName(i) == null) continue;

                String colName = cursor.getColumnName(i);
                // A SQL NULL, or a value whose string form is null, is written as an explicit JSON
                // null rather than being left out.
                if (cursor.isNull(i) || cursor.getString(i) == null) {
                    jsonWriter.writeNullField(colName);
                } else if (
                        cursor.getColumnName(i).equals("LATITUDE")
                                || cursor.getColumnName(i).equals("LONGITUDE")) {
                    // Latitude and longitude are matched by exact name only, with no suffix
                    // stripping, and read as doubles rather than through the float branch below.
                    jsonWriter.writeNumberField(colName, cursor.getDouble(i));
                } else if (
                        matchesColumn(cursor.getColumnName(i), LocationData.LocationColumn.LOC_AGE.name())
                                || matchesColumn(cursor.getColumnName(i), TimeMeasurement.TimeField.TIME.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CDMA_LAT.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CDMA_LNG.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.CDMA_ECIO.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.CDMA_DBM.name())
                                || matchesColumn(cursor.getColumnName(i), ServiceStateMeasurement.Field.SS_STATE.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.CDMA_ECIO.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CDMA_SYS_ID.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CDMA_NET_ID.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CDMA_BSID.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CS_CDMA_ASU.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CS_CDMA_DBM.name())
                                || matchesColumn(cursor.getColumnName(i), CellInfoMeasurementResult.CellInfoKey.CS_CDMA_ECIO.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.EVDO_DBM.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.EVDO_ECIO.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.EVDO_SNR.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.GSM_BIT_ERROR_RATE.name())
                                || matchesColumn(cursor.getColumnName(i), PhoneStateMeasurement.PhoneStateField.GSM_SIGNAL_STRENGTH.name())
                                || matchesColumn(cursor.getColumnName(i), PressureSensor.PressureKey.PRESSURE_ACC.name())
                                || matchesColumn(cursor.getColumnName(i), AmbientLightCollector.LightColumn.LIGHT_ACC.name())
                                || matchesColumn(cursor.getColumnName(i), HumidityMeasurement.HumidityField.HUMIDITY_ACC.name())
                                || matchesColumn(cursor.getColumnName(i), TemperatureMeasurement.TemperatureField.TEMPERATURE_ACC.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_BYTES_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_BYTES_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_BYTES_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_BYTES_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_BYTES_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_BYTES_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_BYTES_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_BYTES_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_DROPS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_PACKETS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_DROPS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_TX_PACKETS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_DROPS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_PACKETS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_DROPS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_DELTA_RX_PACKETS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_DROPS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_PACKETS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_DROPS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_TX_PACKETS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_DROPS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_PACKETS_WIFI.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_DROPS_CELL.name())
                                || matchesColumn(cursor.getColumnName(i), DataUsageRecord.DataUsageField.DT_TOT_RX_PACKETS_CELL.name())
                        ) {
                    // These known columns are forced to longs through matchesColumn, so a session
                    // copy such as TIME with the start suffix is also written as a number. This
                    // branch runs on every API level and is checked before the type checks below.
                    jsonWriter.writeNumberField(colName, cursor.getLong(i));
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    // Stored REAL values are read through getFloat, so they are written with float
                    // precision, not double.
                    jsonWriter.writeNumberField(colName, cursor.getFloat(i));
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    jsonWriter.writeNumberField(colName, cursor.getLong(i));
                } else {
                    // Text, and on old devices any value not matched above, is written as the
                    // cursor's string form.
                    jsonWriter.writeStringField(colName, cursor.getString(i));
                }
            }
            jsonWriter.writeEndObject();
            // The loop ends when this move passes the last row and isAfterLast turns true.
            cursor.moveToNext();
        }
        jsonWriter.writeEndArray();
        cursor.close();
    }

    /**
     * Returns true when the cursor column equals testColumn either exactly or after dropping one
     * trailing start or end suffix; for instance, TIME with the start suffix appended matches
     * TIME. Only one suffix is removed, and the start suffix is tried before the end suffix.
     */
    protected static boolean matchesColumn(String targetColumn, String testColumn) {
        // Strip a session start/end suffix before comparing.
        if (targetColumn.endsWith(ResultType.SessionBoundary.START.getSuffix())) {
            targetColumn = targetColumn.substring(0, targetColumn.length() - ResultType.SessionBoundary.START.getSuffix().length());
        } else if (targetColumn.endsWith(ResultType.SessionBoundary.END.getSuffix())) {
            targetColumn = targetColumn.substring(0, targetColumn.length() - ResultType.SessionBoundary.END.getSuffix().length());
        }
        // String.equals makes the comparison case-sensitive, so the column name must match the
        // enum name's case exactly.
        return targetColumn.equals(testColumn);
    }

}
