/*
 * Registers a signal-strength listener on each SIM's telephony manager on API 24 and later, or on
 * the single default manager before that, and forwards every reading with its manager to
 * SignalStrengthHandler. start builds the manager list and fills the listener map, and stop looks
 * each listener up to unregister it, so stop does nothing before start. The instance is a lazily
 * created singleton. Unlike the list and map, the pre-API-24 manager is also kept in a static
 * field.
 */
package com.raltatia.datacollection.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.collectors.SignalStrengthHandler;
import com.raltatia.datacollection.util.SimManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience facade to observe every {@link PhoneStateListener#LISTEN_SIGNAL_STRENGTHS}
 * notification from Telephony framework.
 */
public class SignalStrengthMonitor implements Monitor {

   private static final String TAG = SignalStrengthMonitor.class.getSimpleName();

   private static SignalStrengthMonitor instance;

   /**
    * Set only on the pre-API-24 path of start, where it is also the sole entry in the manager
    * list.
    */
   private static TelephonyManager telephonyManager;

   /**
    * Replaced by each start, so stop unregisters only the managers in the latest list.
    */
   private List<TelephonyManager> telephonyManagers;
   private Map<TelephonyManager, PhoneStateListener> listeners = new HashMap<>();

       private SignalStrengthMonitor() {
	   }

   public static SignalStrengthMonitor getInstance() {

      if (instance == null) {
         instance = new SignalStrengthMonitor();
      }
      return instance;
   }

   @Override
   public void start() {

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         telephonyManagers = SimManager.getManagers();
      } else {
	      telephonyManagers = new ArrayList<>();
	      SignalStrengthMonitor.telephonyManager = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
	      telephonyManagers.add(SignalStrengthMonitor.telephonyManager);
      }

      listenAll(telephonyManagers);
   }

   private void listenAll(List<TelephonyManager> telephonyManagers) {

      for (final TelephonyManager tm : telephonyManagers) {
         PhoneStateListener listener = createListener(tm);
         tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
         // Stored so that stop can pass this same listener object with LISTEN_NONE; unregistering
         // is keyed on the listener instance.
         listeners.put(tm, listener);
      }
   }

   private PhoneStateListener createListener(final TelephonyManager tm) {

      // Each listener captures its own manager, so the handler knows which subscription a reading
      // belongs to.
      return new PhoneStateListener() {
         @Override
         public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            SignalStrengthHandler.handleSignalStrength(signalStrength, tm);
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
