/*
 * Adds nothing to MainScreen; its onCreate only calls the parent with the saved state.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;

/**
 * Ventana principal.
 */
public class WDPP extends MainScreen {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
