/*
 * Registers a service-state listener on each SIM's telephony manager on API 24 and later, or on
 * the single default manager before that, and forwards every callback with its manager to
 * ServiceStateHandler. start builds the manager list and fills the listener map, and stop looks
 * each listener up in the map to unregister it, so stop does nothing before the first start. The
 * instance is a lazily created singleton, while the manager list and listener map are static.
 */
package com.raltatia.datacollection.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.ServiceStateHandler;
import com.raltatia.datacollection.util.SimManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience facade to observe every {@link PhoneStateListener#LISTEN_SERVICE_STATE}
 * notification from Telephony framework.
 */
public class ServiceStateMonitor implements Monitor {

   private static final String TAG = ServiceStateMonitor.class.getSimpleName();

   private static ServiceStateMonitor instance;

   private static List<TelephonyManager> telephonyManagers;
   private static Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

   private ServiceStateMonitor() {
   }

   public static ServiceStateMonitor getInstance() {

      if (instance == null) {
         instance = new ServiceStateMonitor();
      }

      return instance;
   }

   @Override
   public void start() {

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         telephonyManagers = SimManager.getManagers();
      } else {
         telephonyManagers = new ArrayList<>();
         TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
         telephonyManagers.add(tm);
      }

      listenAll(telephonyManagers);
   }

   private void listenAll(List<TelephonyManager> telephonyManagers) {

      for (final TelephonyManager tm : telephonyManagers) {
         // Each listener captures its own manager, so the handler knows which subscription a state
         // change belongs to.
         PhoneStateListener listener = createListener(tm);
         tm.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
         // Stored so that stop can pass this same listener object with LISTEN_NONE; unregistering
         // is keyed on the listener instance.
         listeners.put(tm, listener);
      }
   }

   private PhoneStateListener createListener(final TelephonyManager tm) {

      return new PhoneStateListener() {
         @Override
         public void onServiceStateChanged(ServiceState serviceState) {
            ServiceStateHandler.handleServiceState(serviceState, tm);
         }
      };
   }

   @Override
   public void stop() {

      // Before the first start there is no list and nothing to unregister.
      if (telephonyManagers == null) {
         return;
      }

      for (TelephonyManager tm : telephonyManagers) {
         PhoneStateListener listener = listeners.get(tm);
         if (listener != null) {
            tm.listen(listener, PhoneStateListener.LISTEN_NONE);
         }
      }
   }
}
