/*
 * BatteryActivity subclass whose onCreate only calls the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPPB extends BatteryActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
