/*
 * Adds no behaviour to PantInformacionActivity; onCreate only delegates to the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de información.
 */
public class WDPIf extends PantInformacionActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
