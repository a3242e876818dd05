/*
 * Shows the terms screen and, when the continue view is tapped, records acceptance in shared
 * preferences, opens WDPP and closes itself. onCreate sets up the layout, makes links in one text
 * tappable and fades in the textViewPantInicioTerminosCondicionesLema view; onClick does the rest.
 */
package com.ralveren.watchdroidphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class TermsConditionsActivity extends AppCompatActivity {
	/** Nombre para identificar los errores de esta activdad. */
    private String mTag = "PantInicioTerminosCondiciones";
    private DebugLogger mLogger;

    public void onClick(View v) {
    	try {
    		// Only the continue view is handled; clicks from any other view fall through without
    		// effect.
    		switch (v.getId()) {
    			case R.id.textViewPantInicioTerminosCondicionesContinuar:
    				// Synchronized on the activity, so two clicks handled at once run the
    				// save-and-launch sequence one after the other.
    				synchronized (this) {
    					// Guarda en las preferencias compartidas que se acepto sus condiciones
    					SharedPreferences mPreferencias = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    			        SharedPreferences.Editor editor = mPreferencias.edit();
    					// Acceptance is stored as true under key "1000" in the preferences file
    					// named after the package; apply writes it to disk asynchronously.
    					editor.putBoolean("1000", true);
    			        editor.apply();
    			            			            
    			        // Espero un poco antes de lanzar la pantalla principal
    					try { Thread.sleep(100); } catch (InterruptedException e) {};
    					
						// Pantalla Principal - LANZA LA ACTIVIDAD
						Intent miIntent = new Intent(getApplicationContext(), WDPP.class);
						miIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            					
						// The activity finishes itself right after this, so Back from the new
						// screen does not return to the terms.
						startActivity(miIntent);
						
						new AppHelper(getApplicationContext()).logContentSelected("Store", "release_xiaomi");
						
						// Elimina esta actividad
						finish();
					} 
    				break;
    		}
    	} catch (Exception e) {
    		// Error
    		mLogger.logError(mTag, "onClick", e);
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inicializo el logger
		try {
    		// If the logger cannot be built, the error is shown as a long toast and the activity
    		// is asked to finish, though onCreate keeps running.
    		mLogger = new DebugLogger(getApplicationContext());
    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();	 
		}
		
		try {
			// Inicializa el contenido de la pantalla
			setContentView(R.layout.pant_inicio_terminos_condiciones);		
				
		    // Pongo el texto del Link
			try {
				TextView mTextViewPantInicioConsejo = (TextView) findViewById(R.id.textViewPantInicioTerminosCondicionesPropias);
				// LinkMovementMethod makes links inside this text tappable.
				mTextViewPantInicioConsejo.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				mLogger.logError(mTag, "onCreate-mTextViewPantInicioConsejo", e);
			}
			        
			// Animacion del lema de la pantalla
			TextView textView = (TextView) findViewById(R.id.textViewPantInicioTerminosCondicionesLema);
						
	        // Fades from fully transparent to opaque over 2500 ms, slowing toward the end.
	        Animation anim = new AlphaAnimation(0.0f, 1.0f);        
	        anim.setInterpolator(new DecelerateInterpolator());
	        anim.setDuration(2500);
	        textView.startAnimation(anim);
		} catch (Exception e) {
			mLogger.logError(mTag, "onCreate", e);
		}
	}
}
