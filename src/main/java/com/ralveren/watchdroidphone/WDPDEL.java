package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de listado de errores de depuración.
 */
public class WDPDEL extends DebugErrorListActivity {

    /**
     * Only calls the parent, so all setup comes from DebugErrorListActivity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
