/*
 * Activity that adds nothing to ErrorDisplayActivity; its onCreate only calls the parent's.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana ERROR básica.
 */
public class WDPDME extends ErrorDisplayActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
