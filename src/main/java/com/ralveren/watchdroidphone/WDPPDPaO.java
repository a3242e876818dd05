package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con opciones de deporte de pasos.
 */
public class WDPPDPaO extends StepsOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from StepsOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
