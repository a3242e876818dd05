package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para configurar los botones de navegación.
 */
public class WDPNN extends NavigationOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from NavigationOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
