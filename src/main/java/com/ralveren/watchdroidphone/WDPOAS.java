/*
 * Adds nothing to SelectedAppsOptionsActivity; onCreate only calls the parent's onCreate.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPOAS extends SelectedAppsOptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
