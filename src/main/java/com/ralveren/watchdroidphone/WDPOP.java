package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana base para los listados de opciones.
 */
public class WDPOP extends OptionsListActivity {

	/**
	 * Only calls the parent, so all setup comes from OptionsListActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
