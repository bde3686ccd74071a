/*
 * Builds a SimMeasurement for each TelephonyManager that the SimCollector run supplies, pairing it
 * with a SubscriptionManager fetched from the app context on every call. The first SIM's record
 * becomes the result.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;

/**
 * Gives the subscription data of each SIM.
 */
public class TelephonyCollector extends SimCollector {

    @Override
    protected DataRecord measure(TelephonyManager manager) {
        return new SimMeasurement((SubscriptionManager) AppContext.context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE), manager);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }
}
