/*
 * initialize runs once per application context: it seeds RoutineEvent's active states with the
 * current screen, power, wifi and call state, registers one receiver for six actions, enables
 * BootReceiver and starts the location monitor. The receiver maps each broadcast to an EventType.
 * Screen and power events always go through sendEvent. Wifi and call events go through sendChange,
 * which drops an event whose type is already active, so a repeated broadcast of the same state is
 * forwarded only once. BootReceiver calls initialize before sending DEVICE_BOOT.
 */
package com.raltatia.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.schedules.monitors.LocationUpdateMonitor;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.ReceiverToggler;

/**
 * Starts the event sources once per process: screen, power, wifi and call changes (a receiver
 * registered at run time), boot (the manifest receiver BootReceiver) and location. Each event goes
 * to RoutineManager; the paired ones are also kept as the state RoutineEvent.isEventActive reads.
 */
public enum ServiceInitializer {
    /**
     * Single instance, so the receiver and initializedContext exist once per process.
     */
    INSTANCE;

    private static final String TAG = "ServiceInitializer";

    /**
     * The application context the sources were started for.
     */
    private Context initializedContext;

    /**
     * One receiver for all six actions; any other action falls through and is ignored.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                sendEvent(RoutineEvent.EventType.SCREEN_ON);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                sendEvent(RoutineEvent.EventType.SCREEN_OFF);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                sendEvent(RoutineEvent.EventType.POWER_CONNECTED);
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                sendEvent(RoutineEvent.EventType.POWER_DISCONNECTED);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Sent only when the wifi connection changes
                sendChange(isWifiConnected(context)
                        ? RoutineEvent.EventType.WIFI_CONNECTED
                        : RoutineEvent.EventType.WIFI_DISCONNECTED);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // Off-hook starts a call and idle ends it; ringing alone is no call
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    sendChange(RoutineEvent.EventType.CALL_STARTED);
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    sendChange(RoutineEvent.EventType.CALL_ENDED);
                }
            }
        }
    };

    /**
     * synchronized, so two concurrent callers cannot both pass the check and register the receiver
     * twice. AppContext.context is set on every call, repeated ones included.
     */
    public synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        AppContext.context = appContext;
        // Compared by identity; a second call with the same application context changes nothing
        // more.
        if (appContext == initializedContext) {
            return;
        }
        initializedContext = appContext;
        Logger.logInfo(TAG, "[initialize]");

        // The current states, so that isEventActive answers before the first change
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on, so the state is seeded without waiting for
        // the first screen broadcast.
        RoutineEvent.setEventActive(powerManager.isInteractive()
                ? RoutineEvent.EventType.SCREEN_ON : RoutineEvent.EventType.SCREEN_OFF);
        // Registering a null receiver returns the sticky battery broadcast without subscribing; it
        // may be null, and a plugged value of 0 means on battery.
        Intent battery = appContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        RoutineEvent.setEventActive(battery != null
                && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                ? RoutineEvent.EventType.POWER_CONNECTED : RoutineEvent.EventType.POWER_DISCONNECTED);
        RoutineEvent.setEventActive(isWifiConnected(appContext)
                ? RoutineEvent.EventType.WIFI_CONNECTED : RoutineEvent.EventType.WIFI_DISCONNECTED);
        // No call is assumed at start, so a later IDLE is dropped by sendChange while OFFHOOK goes
        // through.
        RoutineEvent.setEventActive(RoutineEvent.EventType.CALL_ENDED);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Android 13 added the flag argument; RECEIVER_EXPORTED lets broadcasts sent by other apps
        // reach the receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(eventReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(eventReceiver, filter);
        }

        ReceiverToggler.enableReceiver(new BootReceiver());

        // Location changes come from the monitor, not from the receiver above.
        LocationUpdateMonitor.getInstance().start();
    }

    /**
     * Marks the event active before forwarding, so its state is already recorded when
     * RoutineManager receives it.
     */
    private static void sendEvent(RoutineEvent.EventType event) {
        RoutineEvent.setEventActive(event);
        RoutineManager.sendEvent(event, null);
    }

    /**
     * Example: WIFI_CONNECTED is active and another CONNECTIVITY_ACTION arrives with wifi still
     * connected; isEventActive is true, so nothing is sent. Only a switch to WIFI_DISCONNECTED
     * goes through.
     */
    private static void sendChange(RoutineEvent.EventType event) {
        if (!new RoutineEvent().isEventActive(event.name())) {
            sendEvent(event);
        }
    }

    /**
     * False when there is no active network, when it is not connected, or when the active network
     * is mobile rather than wifi.
     */
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The manifest receiver of BOOT_COMPLETED: starts the event sources and sends DEVICE_BOOT.
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // initialize does nothing more when the sources already run for this application
                // context.
                INSTANCE.initialize(context);
                RoutineManager.sendEvent(RoutineEvent.EventType.DEVICE_BOOT, null);
            }
        }
    }
}
