/*
 * Main notifications menu. onClick takes the tapped view and switches on its id. It either opens
 * one of several notification settings activities or plays a help video through openYoutubeVideo.
 * Three of the entries are gated on API level 18. onCreate sets up the toolbar and swaps the
 * header image when option 62 is stored as true, then closes the store.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class MainNotificationsActivity extends AppCompatActivity {
	private DebugLogger logger;
	private String screenTag ="PantPrincipalNotificaciones";

	private void showToast(String text) {
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}

	/**
	 * Tries the YouTube app scheme first; if no activity can handle it, it falls back to the web
	 * watch URL, and only a failure of both is logged.
	 */
	private void openYoutubeVideo(String id) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)));
		} catch (Exception ex) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id)));
			} catch (Exception e) {
				logger.logError(screenTag, "onYoutubeVideo", e);
			}
		}
	}

	public void onClick(View v) {
		Intent intent;
		String mVideoId;
		// The SDK level is read once, and the gated branches compare it against 18.
		int versionAndroidSdk = Build.VERSION.SDK_INT;

		// Trap exceptions.
		try {
			switch (v.getId()) {
				// Multimedia.
				case R.id.linearLayoutPantPrincipalNotificacionesMultimedia:
					intent = new Intent(getApplicationContext(), WDPOPNM.class);
					// Each screen is started with the new-task flag from the application context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;

				// Help Multimedia.
				case R.id.imageViewPantPrincipalNotificacionesMultimediaAyuda:
					mVideoId = "nWIrnRhbnLk";
					openYoutubeVideo(mVideoId);
					break;

				// Services.
				case R.id.linearLayoutPantPrincipalNotificacionesServicio:
					// Below API 18 this screen is not opened; instead a toast fills the message
					// with the device level and "18", so a device at level 17 shows "17" and "18".
					if (versionAndroidSdk >= 18) {
						intent = new Intent(getApplicationContext(), WDPOPSN.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						showToast(getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion,String.valueOf(versionAndroidSdk),"18"));
					}
					break;

				// Navigation.
				case R.id.linearLayoutPantPrincipalNotificacionesNavegacion:
					if (versionAndroidSdk >= 18) {
						intent = new Intent(getApplicationContext(), WDPNN.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						showToast(getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion,String.valueOf(versionAndroidSdk),"18"));
					}
					break;

				// Help Navigation.
				case R.id.imageViewPantPrincipalNotificacionesNavegacionAyuda:
					mVideoId = "ubVDdfern8k";
					openYoutubeVideo(mVideoId);
					break;

				// Social.
				case R.id.linearLayoutPantPrincipalNotificacionesSociales:
					if (versionAndroidSdk >= 18) {
						intent = new Intent(getApplicationContext(), WDPPNS.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						showToast(getString(R.string.txt_pant_opciones_error_version_android_habilitar_opcion,String.valueOf(versionAndroidSdk),"18"));
					}
					break;

				// NotifFiltradas.
				case R.id.linearLayoutPantPrincipalNotificacionesNotifFiltradas:
					intent = new Intent(getApplicationContext(), WDPOPNF.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Bundle extras = new Bundle();
					//Tipo de filtro a aplicar en la pantalla.
					extras.putString("mTipoFiltro", "");
					intent.putExtras(extras);

					startActivity(intent);
					break;

			}
		} catch (Exception e) {
			// Any failure while routing a click is logged, and the menu stays open.
			logger.logError(screenTag, "onClick", e);

		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Create DebugLogger instance.
		try {
			logger = new DebugLogger(getApplicationContext());
		} catch (Exception e) {
			showToast("Error al crear debug." + e.getMessage());
		}

		// Main logic.
	    try {
			setContentView(R.layout.pant_principal_notificaciones);

			// Toolbar.
			Toolbar toolbar = findViewById(R.id.toolbarPantPrincipalNotificaciones);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

			// Image.
			OpcionesStore store = new OpcionesStore(getApplicationContext());
	        // Boolean.parseBoolean returns true only for "true" in any letter case; any other
	        // stored text, or null, keeps the default image.
	        if(Boolean.parseBoolean(store.getOption(62))) {
	            ImageView mImageView= findViewById(R.id.imageViewPantPrincipalNotificaciones);
	            mImageView.setImageResource(R.drawable.logo_apk_premium_hd);
	        }
	        // The store is closed right after this single read, because this screen makes no other
	        // use of it.
	        store.closeDatabase();
	    } catch(Exception e) {
			logger.logError(screenTag, "onCreate", e);
		}
    }

}
