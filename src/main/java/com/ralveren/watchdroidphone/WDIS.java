/*
 * Receiver that starts the WDS service on any broadcast, whatever its action.
 */
package com.ralveren.watchdroidphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Inicia el servicio de comunicación.
 */
public class WDIS extends BroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {
        // Start failures are logged and swallowed, and the intent is never read, so WDVS can pass
        // null.
        try {Intent i = new Intent(context, WDS.class);context.startService(i);} catch (Exception e) {Log.w("WDIS", "Could not start WDS", e);}
	}

}
