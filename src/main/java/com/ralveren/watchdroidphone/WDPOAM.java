package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para mostrar aplicaciones de música disponibles.
 */
public class WDPOAM extends MusicAppsOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from MusicAppsOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
