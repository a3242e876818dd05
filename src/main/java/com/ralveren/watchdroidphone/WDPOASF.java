package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para selección de las aplicaciones instaladas.
 */
public class WDPOASF extends InstalledAppsActivity {

	/**
	 * Only calls the parent, so all setup comes from InstalledAppsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
