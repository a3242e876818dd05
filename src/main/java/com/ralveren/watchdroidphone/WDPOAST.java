package com.ralveren.watchdroidphone;

import android.os.Bundle;

public class WDPOAST extends SelectedAppsOptionsActivity2 {

	/**
	 * Only calls the parent, so all setup comes from SelectedAppsOptionsActivity2.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
