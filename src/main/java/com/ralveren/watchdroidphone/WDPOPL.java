package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de configuración de los pulsadores de llamadas telefónicas.
 */
public class WDPOPL extends CallOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from CallOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
