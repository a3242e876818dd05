package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de la pantalla de depuración.
 */
public class WDPDe extends PantDebugActivity {

	/**
	 * Only calls the parent, so all setup comes from PantDebugActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
