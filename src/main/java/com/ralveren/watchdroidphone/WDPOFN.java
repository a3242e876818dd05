package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para filtrar el listado de notificaciones.
 */
public class WDPOFN extends NotificationFilterActivity {

	/**
	 * Only calls the parent, so all setup comes from NotificationFilterActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
