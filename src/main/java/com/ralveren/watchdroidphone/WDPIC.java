/*
 * Adds nothing to OnboardingActivity; onCreate passes the saved state straight to the parent.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana de inicio.
 */
public class WDPIC extends OnboardingActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
