/*
 * ToolsActivity subclass whose only override, onCreate, calls the parent unchanged.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de herramientas.
 */
public class WDPPH extends ToolsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
