package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con opciones de sincronización.
 */
public class WDPPDPOS extends BaseActivityPhiTwo {

	/**
	 * Only calls the parent, so all setup comes from BaseActivityPhiTwo.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
