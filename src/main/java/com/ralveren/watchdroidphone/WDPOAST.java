package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPOAST extends AllSelectedAppsOptionsActivity {

	/**
	 * Only calls the parent, so all setup comes from AllSelectedAppsOptionsActivity.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
