package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para envío de mensajes con notificación de actualización al sensor.
 */
public class WDPAEA extends FileUpdateSendScreen {

	/**
	 * Only calls the parent, so all setup comes from FileUpdateSendScreen.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
