/*
 * A RecordCollector that samples the power and keyguard services once per run and returns a fresh
 * ScreenStateSensor holding the two flags.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.collectors.ScreenStateSensor;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Reads whether the screen is on and locked into a ScreenStateSensor record.
 */
public class ScreenOnOffCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        PowerManager powerManager = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) AppContext.context.getSystemService(Context.KEYGUARD_SERVICE);
        // A new record per run, so no flag carries over from an earlier reading.
        ScreenStateSensor screenState = new ScreenStateSensor();
        // isInteractive is how the screen-on flag is read here; it is true when the device is
        // ready for user interaction.
        screenState.setScreenOn(powerManager.isInteractive());
        screenState.setScreenLocked(keyguardManager.isKeyguardLocked());
        return screenState;
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.SCREEN_ON_OFF;
    }
}
