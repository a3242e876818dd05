package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para configurar el enganche de notificaciones.
 */
public class WDPOPN extends NotificationOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from NotificationOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
