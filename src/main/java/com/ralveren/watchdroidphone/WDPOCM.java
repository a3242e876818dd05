package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de configuración de los pulsadores de control de música.
 */
public class WDPOCM extends MusicControlOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from MusicControlOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
