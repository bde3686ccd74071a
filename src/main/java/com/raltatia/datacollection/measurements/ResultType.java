/*
 * Maps each kind of measurement to the class that performs it and routes work to those classes.
 * dispatch queues a config on the RunMeasurementManager, and finishMeasurement hands a config back
 * to its type for reporting. Each MeasurementType constant forwards runMeasurement, getPeriod,
 * notifyResult, listening and result calls to its measurement object. SessionBoundary gives each
 * of its two constants a fixed suffix string.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.collectors.AppDataUsageCollector;
import com.raltatia.datacollection.collectors.BatteryMeasurement;
import com.raltatia.datacollection.measurements.collectors.CallInOutCollector;
import com.raltatia.datacollection.measurements.collectors.CallParametersCollector;
import com.raltatia.datacollection.collectors.CellScanTask;
import com.raltatia.datacollection.collectors.CurrentWifiTask;
import com.raltatia.datacollection.collectors.DailyDataTask;
import com.raltatia.datacollection.collectors.DataUsageCollector;
import com.raltatia.datacollection.measurements.collectors.DeviceOnOffCollector;
import com.raltatia.datacollection.measurements.collectors.HumidityCollector;
import com.raltatia.datacollection.measurements.collectors.LightCollector;
import com.raltatia.datacollection.collectors.LocationCollector;
import com.raltatia.datacollection.collectors.AccountingSourceBuilder;
import com.raltatia.datacollection.collectors.ChargingCollector;
import com.raltatia.datacollection.measurements.collectors.PressureCollector;
import com.raltatia.datacollection.measurements.collectors.ProximityCollector;
import com.raltatia.datacollection.collectors.PublicIpTask;
import com.raltatia.datacollection.measurements.collectors.RecentLocationCollector;
import com.raltatia.datacollection.collectors.RoamingSourceBuilder;
import com.raltatia.datacollection.measurements.collectors.ScreenOnOffCollector;
import com.raltatia.datacollection.collectors.ServiceStateHandler;
import com.raltatia.datacollection.collectors.SignalStrengthHandler;
import com.raltatia.datacollection.measurements.collectors.SignificantMotionCollector;
import com.raltatia.datacollection.measurements.collectors.StepCollector;
import com.raltatia.datacollection.measurements.collectors.TemperatureCollector;
import com.raltatia.datacollection.collectors.SystemCollector;
import com.raltatia.datacollection.collectors.NetworkTypeCollector;
import com.raltatia.datacollection.collectors.WifiScanCollector;
import com.raltatia.datacollection.reports.source.Collectable;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.measurements.source.Measurement;
import com.raltatia.datacollection.reports.source.Reportable;
import com.raltatia.datacollection.speedtest.SpeedTestController;
import com.raltatia.datacollection.threads.RunMeasurementManager;
import com.raltatia.datacollection.util.Logger;

public class ResultType {

    public void dispatch(final DataSourceConfig config) {
        // A null config or a config without a type is ignored instead of being queued.
        if (config == null || config.getType() == null) {
            return;
        }

        RunMeasurementManager.getInstance().execute(config);
    }

    /**
     * The cast throws ClassCastException unless the config's type implements Reportable, which
     * every MeasurementType does; the type then creates its measurement if needed and passes the
     * config on.
     */
    public void finishMeasurement(DataSourceConfig config) {
        ((Reportable) config.getType()).notifyResult(config);
    }

    /**
     * Each constant holds at most one measurement object, created by reflection the first time it
     * is needed. BATTERY and CHECK_BATTERY_LEVEL get separate BatteryMeasurement objects.
     */
    public static enum MeasurementType implements Measurement, Reportable, Collectable, ListenableMeasurement {

        // todo: remove empty because it should be null
        EMPTY(null),

        CORE(CompositeMeasurementManager.class),
        CORE_SESSION(CompositeSessionMeasurement.class),
        CORE_X_REPORT(ReportsMeasurement.class),

        CORE_X_WIFISCAN(WifiScanMeasurement.class),
        CORE_X_SPEED(SpeedMeasurement.class),
        CALL_IN_OUT(CallInOutCollector.class),
        DAILY(DailyDataTask.class),
        TIME(SystemCollector.class),
        DATA_USAGE(DataUsageCollector.class),
        APP_DATA_USAGE(AppDataUsageCollector.class),
        SIGNAL_STRENGTH(SignalStrengthHandler.class),

        //todo these are "current"
        CURRENT_CELL_LOC(RoamingSourceBuilder.class),
        CURRENT_WIFI(CurrentWifiTask.class),

        //todo: these ones are "event"
        PRESSURE(PressureCollector.class),
        LIGHT(LightCollector.class),
        SIGNIFICANT_MOTION(SignificantMotionCollector.class),
        STEP_OCCURRED(StepCollector.class),
        SCREEN_ON_OFF(ScreenOnOffCollector.class),

        LOCATION(LocationCollector.class),

        UI(UiMeasurement.class),
        WIFI_ON_OFF(WifiScanCollector.class),
        WIFI_CONNECTED(NetworkTypeCollector.class),
        WIFI_SCAN(com.raltatia.datacollection.collectors.WifiScanMeasurement.class),
        SERVICE_STATE(ServiceStateHandler.class),
        CALL_PARAMETERS(CallParametersCollector.class),
        HUMIDITY(HumidityCollector.class),
        PERMISSION_MEASUREMENT(AccountingSourceBuilder.class),
        TEMPERATURE(TemperatureCollector.class),
        BATTERY(BatteryMeasurement.class),
        SPEED(SpeedTestController.class),
        DEVICE_ON_OFF(DeviceOnOffCollector.class),

        CHECK_HAS_RECENT_LOCATION(RecentLocationCollector.class),
        CHECK_BATTERY_LEVEL(BatteryMeasurement.class),
        POWER_ON_OFF(ChargingCollector.class),
        CELL_SCAN(CellScanTask.class),
        PUBLIC_IP(PublicIpTask.class),
        PROXIMITY(ProximityCollector.class),;

        /**
         * The instance of the measurement class, created on demand.
         */
        Measurement measurement;

        /**
         * Null only for EMPTY.
         */
        final Class<? extends Measurement> measurementClass;

        /**
         * Set along with measurement, as the same object cast to ListenableMeasurement, so every
         * measurement class must implement that interface or instantiation throws
         * ClassCastException.
         */
        ListenableMeasurement listener;

        MeasurementType(Class<? extends Measurement> aClass) {
            measurementClass = aClass;
        }

        /**
         * EMPTY has no class, so it returns before newInstance() is called. Other classes need an
         * accessible no-argument constructor, and reflection failures become
         * IllegalStateException.
         */
        private boolean checkInstantiated() {
            // EMPTY reports success without creating anything, so getMeasurement on EMPTY returns
            // null.
            if (this == EMPTY) {
                return true;
            }
            try {
                if (measurement == null) {
                    Logger.log("MeasurementManager", "measurementType ", measurementClass);
                    measurement = measurementClass.newInstance();
                    listener = (ListenableMeasurement) measurement;

                }

            } catch (InstantiationException e) {
                Logger.log("MeasurementManager", e, "checkInstantiated() InstantiationException");
                throw new IllegalStateException("Could not retrieve measurement");
            } catch (IllegalAccessException e) {
                Logger.log("MeasurementManager", e, "checkInstantiated() IllegalAccessException");
                throw new IllegalStateException("Have you made the constructor for this measurement private?");
            }

            return true;
        }


        ///instantiates the measurement on demand

        public Measurement getMeasurement() {
            // Creates the object on the first call, so this returns null only for EMPTY.
            checkInstantiated();
            return measurement;
        }

        public Class getMeasurementClass() {
            return measurementClass;
        }

        @Override
        public void runMeasurement(DataSourceConfig config) {
            // For EMPTY this does nothing instead of reaching the null measurement.
            if (this == EMPTY) {
                return;
            }
            checkInstantiated();
            measurement.runMeasurement(config);
        }

        @Override
        public int getPeriod() {
            checkInstantiated();
            return measurement.getPeriod();
        }

        @Override
        public void startListening(MeasurementListener measurementListener) {
            // listener is set only inside checkInstantiated, so getMeasurement, runMeasurement,
            // getPeriod or notifyResult must have run on this constant before listening starts or
            // stops.
            listener.startListening(measurementListener);
        }

        @Override
        public void stopListening(MeasurementListener measurementListener) {
            listener.stopListening(measurementListener);
        }

        @Override
        public void notifyResult(DataSourceConfig config) {
            // The measurement object must implement Reportable, and the cast is made without
            // checking first.
            checkInstantiated();
            ((Reportable) measurement).notifyResult(config);
        }

        @Override
        public DataRecord getResult() {
            DataRecord singleRecord;
            // Nothing is instantiated here, so before the first instantiating call measurement is
            // null, both instanceof tests fail and the call throws IllegalStateException.
            // Reportable is tested first, so an object that implements both interfaces takes that
            // path.
            if (measurement instanceof Reportable) {
                singleRecord = ((Reportable) measurement).getResult();
            } else if (measurement instanceof Collectable) {
                singleRecord = ((Collectable) measurement).getResult();
            } else {
                throw new IllegalStateException("We've tried to receive a single result for something that does not have one (perhaps it is a ScanMeasurement)");
            }
            return singleRecord;
        }

        @Override
        public MeasurementType getType() {
            return this;
        }

    }

    /**
     * Each constant carries a fixed suffix string, which getSuffix returns.
     */
    public enum SessionBoundary {
        START("_a"),
        END("_b");

        final String suffix;

        SessionBoundary(String suffix) {this.suffix = suffix;}

        public String getSuffix() {return suffix;}
    }


}
