/*
 * Adds no behaviour to TextSizeSettingsActivity; onCreate just delegates to the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPOPTT extends TextSizeSettingsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
