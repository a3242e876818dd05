/*
 * Adds nothing to BatteryOptionsActivity; onCreate only delegates to it.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPPBO extends BatteryOptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
