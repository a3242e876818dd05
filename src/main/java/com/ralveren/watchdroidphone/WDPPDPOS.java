/*
 * Adds nothing to SyncOptionsActivity; onCreate passes the saved state straight to the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con opciones de sincronización.
 */
public class WDPPDPOS extends SyncOptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
