package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana para selección de las aplicaciones.
 */
public class WDPOAL extends AppSelectionActivity {

    /**
     * Only calls the parent, so all setup comes from AppSelectionActivity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
