package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con opciones de deporte de pulso cardíaco.
 */
public class WDPPDPuO extends PulseOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from PulseOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
