/*
 * Shows seven connection options as checkboxes, each kept in OpcionesStore under a numbered key as
 * the text "true" or "false". onCreate reads the stored values into the boxes, and onClick, given
 * a tapped row, flips that row's box and saves the new value. After a save, the first three
 * options call notifyOptionsChanged; the other four send an options broadcast instead, and the
 * last also schedules or cancels the WDVS alarm. A banner ad is added unless option 62 reads as
 * true, and the store is closed in onDestroy.
 */
package com.ralveren.watchdroidphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

public class ConnectionOptionsScreen extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Shared by every catch block in this screen to record failures under the tag held in
	 * nombrePant.
	 */
	private DebugLogger logger;

	/**
	 * Tag passed first to every logError call, so log lines from this screen can be told apart.
	 */
	private String nombrePant = "PantOpcionesPersConexion";

	/**
	 * Opened in onCreate and closed in onDestroy; every read and write of the options goes through
	 * its numbered keys.
	 */
	private OpcionesStore settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logger and store are built before the layout so the later blocks can read options and
		// log their own failures.
		try {
			logger = new DebugLogger(getApplicationContext());
			settings = new OpcionesStore(getApplicationContext());

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			setContentView(R.layout.pant_opciones_pers_conexion);

			//Toolbar principal de la pantalla
			Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesConexion);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish(); //Cierra la pantalla
				}
			});
			
			CheckBox checkBoxPantOpcionesAutoConectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesAutoConectar);
			CheckBox checkBoxPantOpcionesVibrarConectarDesconectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesVibrarConectarDesconectar);
			CheckBox checkBoxPantOpcionesMensajeConectarDesconectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesMensajeConectarDesconectar);
			CheckBox checkBoxPantOpcionesConexionDespertarReloj = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionDespertarReloj);
			CheckBox checkBoxPantOpcionesConexionDespertarTelefono = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionDespertarTelefono);
			CheckBox checkBoxPantOpcionesConexionVerificarServicioSmartwatch = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionVerificarServicioSmartwatch);
			CheckBox checkBoxPantOpcionesConexionVerificarServicioTelefono = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionVerificarServicioTelefono);


			// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing,
			// null or other stored value shows an unchecked box.
			checkBoxPantOpcionesAutoConectar.setChecked(Boolean.parseBoolean(settings.getOption(14)));
			checkBoxPantOpcionesVibrarConectarDesconectar.setChecked(Boolean.parseBoolean(settings.getOption(15)));
			checkBoxPantOpcionesMensajeConectarDesconectar.setChecked(Boolean.parseBoolean(settings.getOption(20)));
			checkBoxPantOpcionesConexionDespertarReloj.setChecked(Boolean.parseBoolean(settings.getOption(310)));
			checkBoxPantOpcionesConexionDespertarTelefono.setChecked(Boolean.parseBoolean(settings.getOption(311)));
			checkBoxPantOpcionesConexionVerificarServicioSmartwatch.setChecked(Boolean.parseBoolean(settings.getOption(312)));
			checkBoxPantOpcionesConexionVerificarServicioTelefono.setChecked(Boolean.parseBoolean(settings.getOption(313)));

		} catch (Exception e) {
			logger.logError(nombrePant, "onCreate", e);
		}
		
		//Admob
		try {
			// The ad step has its own try, so a failure here leaves the checkboxes set above
			// untouched.
			if (!Boolean.parseBoolean(settings.getOption(62))) {
				FrameLayout layoutAd = findViewById(R.id.frameLayoutAdViewPantOpcionesPersBotonesEstilo);
				mostrarAdmob(layoutAd);
			}
		} catch (Exception e) {
			logger.logError(nombrePant, "onCreate Admob", e);
		}
	}

	/**
	 * Created by mostrarAdmob on its first run and added to the ad frame.
	 */
	private com.google.android.gms.ads.AdView adView;
	/**
	 * Stops a second call from adding another banner; cleared again when an ad fails to load.
	 */
	private boolean showingAd = false;


	//Esta función muestra publicidad de Admob.
	private void mostrarAdmob(FrameLayout layoutAd){
		// Sets up the ad SDK, builds a banner sized to the screen width, adds it to the given
		// frame and starts loading.
		try {
			if (!showingAd) {
				showingAd=true;
				layoutAd.setVisibility(View.VISIBLE);

				com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {}
				});


				// Screen size in pixels and the density are read here to work out the banner width
				// in dp.
				DisplayMetrics outMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

				adView = new com.google.android.gms.ads.AdView(this);
				adView.setAdUnitId(getString(R.string.id_admob_banner));
				layoutAd.addView(adView);

				// Create an ad request.
				com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

				// Start loading the ad in the background.
				float widthPixels = outMetrics.widthPixels;
				// you may consider using something different here than the default screen width
				float density = outMetrics.density;
				// Converts pixels to dp and truncates: a 1080 px wide screen at density 2.625
				// gives 411.43, so the width is 411.
				int adWidth = (int) (widthPixels / density);
				// The adaptive size is set before loadAd and gives the banner height for that
				// width in the current orientation.
				adView.setAdSize(com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
				adView.loadAd(adRequest);

				adView.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdClosed() {
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Code to be executed when an ad request fails.
						try{
							// Clearing the flag lets a later mostrarAdmob call build a banner
							// again; on this screen it is only called from onCreate.
							showingAd=false;
						}catch (Exception e){}
					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdClicked() {
					}
				});
			}
		} catch (Exception e){logger.logError(nombrePant, "mAdView", e);}

	}


	/**
	 * Each case toggles the box first and then saves its isChecked value, so the stored value
	 * always matches the box on screen. A view id that matches no case does nothing.
	 */
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.linearLayoutPantOpcionesAutoConectar:
					CheckBox checkBoxPantOpcionesAutoConectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesAutoConectar);
					checkBoxPantOpcionesAutoConectar.setChecked(!checkBoxPantOpcionesAutoConectar.isChecked());

					settings.saveOption(14, String.valueOf(checkBoxPantOpcionesAutoConectar.isChecked()));
					// Options 14, 15 and 20 notify through the store; options 310 to 313 use
					// broadcastConnectionOptionsUpdate instead.
					settings.notifyOptionsChanged();
					break;

				case R.id.linearLayoutPantOpcionesVibrarConectarDesconectar:
					CheckBox checkBoxPantOpcionesVibrarConectarDesconectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesVibrarConectarDesconectar);
					checkBoxPantOpcionesVibrarConectarDesconectar.setChecked(!checkBoxPantOpcionesVibrarConectarDesconectar.isChecked());

					settings.saveOption(15, String.valueOf(checkBoxPantOpcionesVibrarConectarDesconectar.isChecked()));
					settings.notifyOptionsChanged();
					break;

				case R.id.linearLayoutPantOpcionesMensajeConectarDesconectar:
					CheckBox checkBoxPantOpcionesMensajeConectarDesconectar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesMensajeConectarDesconectar);
					checkBoxPantOpcionesMensajeConectarDesconectar.setChecked(!checkBoxPantOpcionesMensajeConectarDesconectar.isChecked());

					settings.saveOption(20, String.valueOf(checkBoxPantOpcionesMensajeConectarDesconectar.isChecked()));
					settings.notifyOptionsChanged();
					break;

				case R.id.linearLayoutPantOpcionesConexionDespertarReloj:
					CheckBox checkBoxPantOpcionesConexionDespertarReloj = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionDespertarReloj);
					checkBoxPantOpcionesConexionDespertarReloj.setChecked(!checkBoxPantOpcionesConexionDespertarReloj.isChecked());

					settings.saveOption(310, String.valueOf(checkBoxPantOpcionesConexionDespertarReloj.isChecked()));
					broadcastConnectionOptionsUpdate();

					break;

				case R.id.linearLayoutPantOpcionesConexionDespertarTelefono:
					CheckBox checkBoxPantOpcionesConexionDespertarTelefono = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionDespertarTelefono);
					checkBoxPantOpcionesConexionDespertarTelefono.setChecked(!checkBoxPantOpcionesConexionDespertarTelefono.isChecked());

					settings.saveOption(311, String.valueOf(checkBoxPantOpcionesConexionDespertarTelefono.isChecked()));
					broadcastConnectionOptionsUpdate();

					break;

				case R.id.linearLayoutPantOpcionesConexionVerificarServicioSmartwatch:
					CheckBox checkBoxPantOpcionesConexionVerificarServicioSmartwatch = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionVerificarServicioSmartwatch);
					checkBoxPantOpcionesConexionVerificarServicioSmartwatch.setChecked(!checkBoxPantOpcionesConexionVerificarServicioSmartwatch.isChecked());

					settings.saveOption(312, String.valueOf(checkBoxPantOpcionesConexionVerificarServicioSmartwatch.isChecked()));
					broadcastConnectionOptionsUpdate();

					break;

				case R.id.linearLayoutPantOpcionesConexionVerificarServicioTelefono:
					CheckBox checkBoxPantOpcionesConexionVerificarServicioTelefono = (CheckBox) findViewById(R.id.checkBoxPantOpcionesConexionVerificarServicioTelefono);
					checkBoxPantOpcionesConexionVerificarServicioTelefono.setChecked(!checkBoxPantOpcionesConexionVerificarServicioTelefono.isChecked());
					
					settings.saveOption(313, String.valueOf(checkBoxPantOpcionesConexionVerificarServicioTelefono.isChecked()));
					broadcastConnectionOptionsUpdate();
			
					// Turning the option on asks WDVS to schedule its wakeup. Turning it off
					// rebuilds a PendingIntent with request code 0 and an Intent aimed at WDVS.
					// AlarmManager.cancel removes any alarm whose PendingIntent matches that one.
					if(checkBoxPantOpcionesConexionVerificarServicioTelefono.isChecked()) new WDVS().scheduleWakeup(getApplicationContext());
					else{	//Cancelamos reinicio de verificador de servicio
						AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(getApplicationContext(), WDVS.class);
						PendingIntent alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmMgr.cancel(alarmIntent);
					}
					
					break;
			}
		} catch (Exception e) {
			logger.logError(nombrePant, "onClick", e);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Releases the store's database, which onCreate opened and this screen used for every
			// read and write.
			settings.closeDatabase();
		} catch (Exception e){logger.logError(nombrePant, "onDestroy", e);}
	}
	
	/**
	 * Sends the options action with code 308 under NOTIFICACIONES_ACCION. It runs after each
	 * change to options 310 to 313, so receivers of that action can pick up the new values.
	 */
	private void broadcastConnectionOptionsUpdate() {
		try {
			Intent localIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
			localIntent.putExtra("NOTIFICACIONES_ACCION", 308);
			sendBroadcast(localIntent);
		} catch (Exception e) {
			logger.logError(nombrePant, "onActualizarOpcionesConexion", e);
		}
	}

}
