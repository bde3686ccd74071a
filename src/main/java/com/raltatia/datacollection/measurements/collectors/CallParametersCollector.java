/*
 * A RecordCollector that samples telephony and audio state once per run and returns the raw values
 * as columns of a SimpleMeasurement with an EMPTY event.
 */
package com.raltatia.datacollection.measurements.collectors;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.RecordCollector;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;

/**
 * Reads the call state and the audio settings of a call.
 */
public class CallParametersCollector extends RecordCollector {

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audioManager = (AudioManager) AppContext.context.getSystemService(Context.AUDIO_SERVICE);
        // CALL_STATE and AUDIO_MODE hold the platform's int constants as returned, such as
        // CALL_STATE_OFFHOOK or MODE_IN_CALL; the other two are booleans, and EMPTY means the
        // record raises no routine event.
        return new SimpleMeasurement(RoutineEvent.EventType.EMPTY)
                .put("CALL_STATE", telephonyManager.getCallState())
                .put("AUDIO_MODE", audioManager.getMode())
                .put("SPEAKERPHONE_ON", audioManager.isSpeakerphoneOn())
                .put("MICROPHONE_MUTE", audioManager.isMicrophoneMute());
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CALL_PARAMETERS;
    }
}
