package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de deporte de pasos.
 */
public class WDPPDPa extends StepsActivity {

	/**
	 * Only calls the parent, so all setup comes from StepsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
