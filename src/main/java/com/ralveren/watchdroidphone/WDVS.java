/*
 * Watchdog receiver: on each broadcast it restarts the WDS communication service if it is not
 * listed as running. It also rebinds the WDSN and WDSCM notification listeners when the user has
 * granted them listener access but they are not running. It then re-arms a one-minute alarm that
 * broadcasts back to this same receiver. Because AlarmManager.set fires only once, the check
 * repeats only as long as each pass re-arms it. Every step catches its own exceptions, so one
 * failing check does not stop the later ones.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;

public class WDVS extends BroadcastReceiver {

	/**
	 * Assigned in scheduleWakeup and released in that method's finally block during the same call
	 * that acquires it.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Matches on the exact fully qualified class name in ActivityManager's running-services list;
	 * a null list or any exception yields false, so callers treat an unknown state as stopped and
	 * attempt a restart.
	 */
	private boolean isServiceRunning(Class<?> serviceClass, Context contexto) {
		try {
		    ActivityManager manager = (ActivityManager) contexto.getSystemService(Context.ACTIVITY_SERVICE);
		    List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		    if (runningServices != null) {
				    for (ActivityManager.RunningServiceInfo service : runningServices) {
			    		if (serviceClass.getName().equals(service.service.getClassName())) {
				    		return true;
				    	}
				}
		    }
		    return false;			  
		} catch (Exception e) {}
		return false;
	}
	
	@SuppressLint({ "InvalidWakeLockTag", "WakelockTimeout" })
	public void scheduleWakeup(Context context) {
		try {
		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    Intent intent = new Intent(context, WDVS.class);
		    PendingIntent wakeupIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		    // Fires once, 1 * 60 * 1000 = 60000 ms from now on the wall clock, waking the device;
		    // the same request code 0 and an equal intent give the same PendingIntent, so each
		    // call replaces the pending alarm instead of adding another.
		    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  (1 * 60 * 1000), wakeupIntent);
		    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		    wakeLock.acquire();			
		} catch (Exception e) {
		} finally {
			// Runs even when an earlier step throws; the isHeld check avoids releasing a lock that
			// was never acquired, which would throw.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	@Override public void onReceive(Context contexto, Intent intent) {
		final int funActual = Build.VERSION.SDK_INT;
    	try {
	    	// When WDS is missing, WDIS's start logic is reused directly; it never reads its
	    	// intent, so null is passed.
	    	if (!isServiceRunning(WDS.class, contexto)) {
	    		new WDIS().onReceive(contexto, null);
	    		try {
	    			// A logging failure only shows a toast and does not keep the listener checks
	    			// below from running.
	    			new DebugLogger(contexto).writeLog("WDVS", "WDVS", "Levante servicio de comunicación");
	    			
	    		} catch (Exception e) {
	    			Toast.makeText(contexto, "Error al crear debug." + e.getMessage(), Toast.LENGTH_LONG).show();
	    		}
	    	}
    	} catch (Exception e) {
    		
    	}
		
    	if (funActual >= 18) { // JELLY BEAN 4.3, API 18
    		try {
    			// Creación servicio notificaciones
    			ComponentName cn = new ComponentName(contexto, WDSN.class);
    			// The secure setting lists the flattened component names the user has allowed as
    			// notification listeners; when it is null, enabled stays false and nothing is
    			// toggled.
    			String flat = Settings.Secure.getString(contexto.getContentResolver(), "enabled_notification_listeners");
    			final boolean enabled = flat != null && flat.contains(cn.flattenToString());
    			if (enabled && !isServiceRunning(WDSN.class, contexto)) {
    				try {
    					PackageManager pm = contexto.getPackageManager();
    					// Disabling and then re-enabling the component with DONT_KILL_APP makes
    					// the system drop and rebind the listener without stopping this process;
    					// enabling alone would leave the state unchanged.
    					pm.setComponentEnabledSetting(new ComponentName(contexto, WDSN.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    					pm.setComponentEnabledSetting(new ComponentName(contexto, WDSN.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);			
						// Action 506 is broadcast on both success and failure; only the text
						// differs, a fixed message here and the exception message in the catch,
						// which may be null.
						Intent intentError = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
						intentError.putExtra("NOTIFICACIONES_ACCION", 506);
						intentError.putExtra("NOTIFICACIONES_TEXTO_ERROR", "Levante servicio notificaciones");
				        contexto.sendBroadcast(intentError);
	    			} catch (Exception e) {
    					Intent intentError = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
    					intentError.putExtra("NOTIFICACIONES_ACCION", 506);
    					intentError.putExtra("NOTIFICACIONES_TEXTO_ERROR", e.getMessage());
    			        contexto.sendBroadcast(intentError);
		    		}
    			}
    		} catch (Exception e) {
		    	
		    }    		    		
    	}
    	
    	// Same check for the music listener WDSCM, gated one API level higher; each block reads
    	// the setting itself, so both listeners can be toggled in one pass.
    	if (funActual >= 19) { // KITKAT 4.4, API 19
    		try {
    			// Creación servicio control de música
    			ComponentName cn = new ComponentName(contexto, WDSCM.class);
    			String flat = Settings.Secure.getString(contexto.getContentResolver(), "enabled_notification_listeners");
    			final boolean enabled = flat != null && flat.contains(cn.flattenToString());
    			if (enabled && !isServiceRunning(WDSCM.class, contexto)) {
    				try {
    					PackageManager pm = contexto.getPackageManager();
    					pm.setComponentEnabledSetting(new ComponentName(contexto, WDSCM.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    					pm.setComponentEnabledSetting(new ComponentName(contexto, WDSCM.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);			
						Intent intentError = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
						intentError.putExtra("NOTIFICACIONES_ACCION", 506);
						intentError.putExtra("NOTIFICACIONES_TEXTO_ERROR", "Levante servicio control de musica");
				        contexto.sendBroadcast(intentError);
	    			} catch (Exception e) {
    					Intent intentError = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
    					intentError.putExtra("NOTIFICACIONES_ACCION", 506);
    					intentError.putExtra("NOTIFICACIONES_TEXTO_ERROR", e.getMessage());
    			        contexto.sendBroadcast(intentError);
		    		}
    			}
    		} catch (Exception e) {
		    	
		    }    		    		
    	} 
    	// Re-arms the alarm after every pass, even when the checks above failed, so the watchdog
    	// cycle continues.
    	try {
            scheduleWakeup(contexto);
		} catch (Exception e) {}

	}

}
