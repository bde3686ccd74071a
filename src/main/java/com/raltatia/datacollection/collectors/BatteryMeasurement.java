/*
 * Reads the battery state once by asking the platform for the last sticky ACTION_BATTERY_CHANGED
 * broadcast, then hands that intent to a BatteryReceiver, which serves as the measurement's
 * DataRecord. runMeasurement has to run before getResult, which marks the measurement finished and
 * then returns that receiver.
 */
package com.raltatia.datacollection.collectors;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.BaseMeasurement;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.Logger;

public class BatteryMeasurement extends BaseMeasurement implements Collectable {

    private BatteryReceiver batteryReceiver;

    @Override
    public int getPeriod() {
        return 0;
    }

    @Override
    public void runMeasurement(DataSourceConfig config) {
        Logger.log("BatteryMeasurement", "runMeasurement()");

        // A new receiver is built on each run, so getResult only sees the latest reading.
        batteryReceiver = new BatteryReceiver();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing. The call only returns the current sticky
        // battery intent, and that intent may be null if none has been broadcast yet.
        Intent batteryStatus = AppContext.context.registerReceiver(null, ifilter);

        batteryReceiver.update(batteryStatus);
    }

    @Override
    public DataRecord getResult() {
        finish();
        // Returns the receiver filled in during runMeasurement. If it never ran, this is null.
        return batteryReceiver;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.BATTERY;
    }

}
