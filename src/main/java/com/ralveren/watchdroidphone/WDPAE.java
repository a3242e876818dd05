package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para envío de mensajes de archivo al sensor.
 */
public class WDPAE extends FileSendActivity {

	/**
	 * Only calls the parent, so all setup comes from FileSendActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
