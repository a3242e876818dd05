package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para el filtrado de notificaciones por aplicación.
 */
public class WDPOPNF extends FilteredNotificationsActivity {

	/**
	 * Only calls the parent, so all setup comes from FilteredNotificationsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
