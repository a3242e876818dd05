package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de configuración del servicio de lectura de notificaciones.
 */
public class WDPOPSN extends NotificationServiceSettingsActivity {

	/**
	 * Only calls the parent, so all setup comes from NotificationServiceSettingsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
