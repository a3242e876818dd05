package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana con asistente para configurar los parámetros de deporte.
 */
public class WDPPDPC extends SportsAssistantSetupActivity {

    /**
     * Only calls the parent, so all setup comes from SportsAssistantSetupActivity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
