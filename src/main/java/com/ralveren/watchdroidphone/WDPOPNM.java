/*
 * NotificationsMultimediaOptionsActivity subclass whose onCreate only calls the parent's onCreate.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPOPNM extends NotificationsMultimediaOptionsActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
