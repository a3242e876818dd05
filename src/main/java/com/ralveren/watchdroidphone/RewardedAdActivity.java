/*
 * Loads and shows a rewarded video ad through the Google Mobile Ads listener callbacks, then
 * unlocks options according to the intent extras. onCreate shows a cancelable spinner, starts the
 * load and reads mOpcionActivar and mValorOpcion. onRewardedVideoAdLoaded dismisses the spinner
 * and shows the ad, while onRewardedVideoAdFailedToLoad dismisses it and shows an error alert.
 * When the ad closes, onRewardedVideoAdClosed saves options or warns, and each of these paths ends
 * in mostrarAlert, whose OK button finishes the activity. onPause, onResume and onDestroy forward
 * the lifecycle to the ad instance.
 */
package com.ralveren.watchdroidphone;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Shows a rewarded video ad. The options from the intent are saved only if the reward callback
 * fired before onRewardedVideoAdClosed runs.
 */
public class RewardedAdActivity extends AppCompatActivity implements RewardedVideoAdListener {
	private DebugLogger logger;
	private RewardedVideoAd rewardedAd;
	private ProgressDialog ringProgressDialog;
	private String screenTag = "PantAdMobRecompensado";
	/**
	 * Zero selects the fixed trial bundle in onRewardedVideoAdClosed; any other value is used
	 * directly as the store key for mValorOpcion.
	 */
	private int mOpcionActivar;
	private String mValorOpcion ;
	/**
	 * Set only in onRewarded and read in onRewardedVideoAdClosed. It starts false, so closing without a reward saves
	 * nothing.
	 */
	private boolean hasSeenAd = false;

	/**
	 * The dialog cannot be cancelled, so the OK button is the only way out, and it finishes the
	 * activity.
	 */
	private void mostrarAlert(String mMensaje){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(mMensaje);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				finish();
			}
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.show();
		} catch (Exception e) {
			logger.logError(screenTag, "onMuestroAlertCerrando", e);
		}
	}

	private void showToast(String text) {
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		} catch(Exception e) {	}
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
			// Setup the view.
			setContentView(R.layout.pant_cargar_interstitial);

			//We show a dialog to warn the user that the ad is loading.
			ringProgressDialog = new ProgressDialog(this);
			ringProgressDialog.setCancelable(true);
			ringProgressDialog.setCanceledOnTouchOutside(false);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// ProgressDialog.show builds and shows a new indeterminate, cancelable dialog;
			// cancelling it, for example with back, finishes the activity while the ad is still
			// loading.
			ringProgressDialog =  ProgressDialog.show(this, null , getString(R.string.txt_cargando)+"...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			// --- Initialize ads. ---
			MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
			rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
			rewardedAd.setRewardedVideoAdListener(this);
			// The ad unit id comes from resources; the load result arrives later through
			// onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
			rewardedAd.loadAd(getString(R.string.id_admob_recompensado), new AdRequest.Builder().build());

			// Get the options passed in the intent.
			mOpcionActivar = getIntent().getExtras().getInt("mOpcionActivar");
			mValorOpcion = getIntent().getExtras().getString("mValorOpcion");

		} catch (Exception e) {
			logger.logError(screenTag, "onCreate", e);
		}
    }

	@Override
    public void onPause() {
		try {
			// The ad instance is paused along with the activity.
			rewardedAd.pause(this);
			super.onPause();
    	} catch(Exception e) {
            logger.logError(screenTag, "onPause", e);
		}
	}

	@Override
	public void onResume() {
		try {
			rewardedAd.resume(this);
			super.onResume();
		} catch(Exception e) {
            logger.logError(screenTag, "onResume", e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			rewardedAd.destroy(this);
			super.onDestroy();
		} catch (Exception e) {
			logger.logError(screenTag, "onDestroy", e);
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int i) {
		try {
			ringProgressDialog.dismiss();
			mostrarAlert(getString(R.string.txt_admob_error_carga_aviso));
		} catch (Exception e) {
			logger.logError(screenTag, "onAdFailedToLoad", e);
		}
	}

	@Override
	public void onRewardedVideoAdClosed() {
		try {
			String mMensaje;
			// Was the reward granted?
			if (hasSeenAd == true) {
				// Save the options.
				OpcionesStore store = new OpcionesStore(getApplicationContext());

				//Si ha elegido la opcion de prueba, guardamos los valores de prueba.
				if (mOpcionActivar == 0) {
					// The trial bundle writes fixed values: "10" under key 65 and "5" under keys
					// 370, 371, 372 and 520.
					store.saveOption(65, "10");
					store.saveOption(370, "5");
					store.saveOption(371, "5");
					store.saveOption(372, "5");
					store.saveOption(520, "5");

					mMensaje = getString(R.string.txt_probar_premium_ok) + "\n" + getString(R.string.txt_probar_premium_multimedia_ok);
				} else {
					// Save just one option.
					store.saveOption(mOpcionActivar, mValorOpcion);
					// Example: extras of 62 and "true" store "true" under key 62 and show the
					// single-option message.
					mMensaje = getString(R.string.txt_opcion_se_ha_activado);
				}

				// This closes the store that was opened just for this save.
				store.closeDatabase();

				// Send broadcast.
				Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
				intent.putExtra("NOTIFICACIONES_ACCION", 301);
				// The options-changed broadcast with action 301 is sent only on the rewarded path,
				// after the values are written.
				sendBroadcast(intent);
			} else {
				// Ad not seen. Show message.
				mMensaje = getString(R.string.txt_admob_aviso_cerrado);
			}

			// Both the reward and the no-reward messages end here, and the user's OK closes the
			// activity.
			mostrarAlert(mMensaje);
		} catch (Exception e) {
			logger.logError(screenTag, "onRewardedVideoAdClosed", e);
		}
	}

	/**
	 * These callbacks are left empty, because the flow only reacts to load, failure, reward and
	 * close events.
	 */
	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdOpened() {

	}

	@Override
	public void onRewardedVideoStarted() {

	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void onRewardedVideoAdLoaded() {
		try {
			// The spinner is dismissed before showing, so it does not stay above the ad.
			ringProgressDialog.dismiss();

			rewardedAd.show();

		} catch (Exception e) {
			logger.logError(screenTag, "onRewardedVideoAdLoaded", e);
		}
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		try {
			// This only records the reward. Saving waits until onRewardedVideoAdClosed reads the flag.
			hasSeenAd = true;
		} catch (Exception e){
			logger.logError(screenTag ,"onDestroy", e);
		}

	}
}
