package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de inicio - términos y condiciones.
 */
public class WDPITC extends TermsConditionsActivity {

    /**
     * Only calls the parent, so all setup comes from TermsConditionsActivity.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
