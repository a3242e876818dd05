/*
 * Shows a 27-row list of languages, each with a flag icon and a name, and stores the chosen code
 * under option key 120 of OpcionesStore. onCreate reads the stored code into savedLanguage and
 * fills three parallel arrays by index: the languageCodes field, plus local name and icon arrays
 * that it hands to LanguageAdapter. The adapter's getView compares each row position's code
 * against savedLanguage to check its radio button. A tap on a row saves that position's code,
 * broadcasts an options-changed intent and closes the screen. The arrays must stay aligned index
 * for index, because position is the only link between a shown row and the code that gets saved.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class LanguageOptionsActivity extends AppCompatActivity {
	private OpcionesStore store;
	private String screenTag = "PantOpcionesLenguajeSmartwatch";
	private DebugLogger logger;
	/**
	 * Code read once from key 120 in onCreate; getView compares every row's code against it to
	 * decide which radio button is checked.
	 */
	private String savedLanguage = "";
	/**
	 * Sized for exactly 27 rows; onCreate fills every index from 0 to 26 and sizes the name and
	 * icon arrays from this length, so adding a language means raising the size and adding a
	 * matching block.
	 */
	private String[] languageCodes = new String[27];

	/**
	 * Shows a long toast and swallows any exception, so a failing toast can never break its
	 * caller; onCreate uses it when the logger could not be built.
	 */
	private void showToast(String text) {
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create DebugLogger instance.
		try {
			logger = new DebugLogger(getApplicationContext());
		} catch (Exception e) {
			// The logger failed to build, so the error can only be reported through a toast here.
			showToast("Error al crear debug." + e.getMessage());
		}

		// Main logic.
		try {
			// Reuses the list layout of the generic option screen; only the toolbar title and
			// explanation text differ.
			setContentView(R.layout.pant_opciones_parametrizadas_lista);

			// Toolbar.
			Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesParametrizadas);
			// Back navigation closes the screen without touching the stored value.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			toolbar.setTitle(getString(R.string.txt_pant_opciones_lenguaje_titulo));

			// Title.
			TextView mtextViewTitle = findViewById(R.id.textViewPantOpcionesParametrizadasTitulo);
			mtextViewTitle.setText(getString(R.string.txt_pant_opciones_lenguaje_explicacion));

			// Database.
			store = new OpcionesStore(getApplicationContext());

			// Get saved language.
			savedLanguage = store.getOption(120);

			// Language options.
			String[] languageName = new String[languageCodes.length];
			// Names and icons stay local because only the adapter needs them; they share
			// languageCodes' length, so index i in all three arrays describes the same row.
			Drawable[] languageIcon = new Drawable[languageCodes.length];

			// Row 0 uses a fixed English label instead of a string resource, but its code is saved
			// and matched the same way as every other row.
			languageCodes[0] = "WD_SW";
			languageName[0] = "Default smartwatch";
			languageIcon[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_default);

			languageCodes[1] = "ar";
			languageName[1] = getString(R.string.lenguaje_arabe);
			languageIcon[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ar);

			languageCodes[2] = "ca";
			languageName[2] = getString(R.string.lenguaje_catalan);
			languageIcon[2] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ca);

			languageCodes[3] = "cs";
			languageName[3] = getString(R.string.lenguaje_checo);
			languageIcon[3] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_cs);

			languageCodes[4] = "de";
			languageName[4] = getString(R.string.lenguaje_aleman);
			languageIcon[4] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_de);

			languageCodes[5] = "el";
			languageName[5] = getString(R.string.lenguaje_griego);
			languageIcon[5] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_el);

			languageCodes[6] = "es";
			languageName[6] = getString(R.string.lenguaje_espanol);
			languageIcon[6] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_es);

			languageCodes[7] = "en";
			languageName[7] = getString(R.string.lenguaje_ingles);
			languageIcon[7] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_en);

			languageCodes[8] = "fr";
			languageName[8] = getString(R.string.lenguaje_frances);
			languageIcon[8] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_fr);

			languageCodes[9] = "hi";
			languageName[9] = getString(R.string.lenguaje_hindu);
			languageIcon[9] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_hi);

			languageCodes[10] = "hu";
			languageName[10] = getString(R.string.lenguaje_hungaro);
			languageIcon[10] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_hu);

			languageCodes[11] = "in";
			languageName[11] = getString(R.string.lenguaje_indonesio);
			languageIcon[11] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_in);

			languageCodes[12] = "it";
			languageName[12] = getString(R.string.lenguaje_italiano);
			languageIcon[12] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_it);

			languageCodes[13] = "iw";
			languageName[13] = getString(R.string.lenguaje_hebreo);
			languageIcon[13] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_iw);

			languageCodes[14] = "ja";
			languageName[14] = getString(R.string.lenguaje_japones);
			languageIcon[14] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ja);

			languageCodes[15] = "ko";
			languageName[15] = getString(R.string.lenguaje_coreano);
			languageIcon[15] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ko);

			languageCodes[16] = "lt";
			languageName[16] = getString(R.string.lenguaje_lituano);
			languageIcon[16] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_lt);

			languageCodes[17] = "nl";
			languageName[17] = getString(R.string.lenguaje_holandes);
			languageIcon[17] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_nl);

			languageCodes[18] = "pl";
			languageName[18] = getString(R.string.lenguaje_polaco);
			languageIcon[18] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_pl);

			languageCodes[19] = "pt";
			languageName[19] = getString(R.string.lenguaje_portugues);
			languageIcon[19] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_pt);

			languageCodes[20] = "ro";
			languageName[20] = getString(R.string.lenguaje_rumano);
			languageIcon[20] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ro);

			languageCodes[21] = "ru";
			languageName[21] = getString(R.string.lenguaje_ruso);
			languageIcon[21] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_ru);

			languageCodes[22] = "sl";
			languageName[22] = getString(R.string.lenguaje_esloveno);
			languageIcon[22] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_sl);

			languageCodes[23] = "tr";
			languageName[23] = getString(R.string.lenguaje_turco);
			languageIcon[23] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_tr);

			languageCodes[24] = "vi";
			languageName[24] = getString(R.string.lenguaje_vietnamita);
			languageIcon[24] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_vi);

			languageCodes[25] = "zh";
			languageName[25] = getString(R.string.lenguaje_chino_simplif);
			languageIcon[25] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_zh);

			// Codes are stored exactly as written, so a row shows as checked only if the saved
			// value equals its string; a stored "zh-rTW" checks row 26 and not row 25.
			languageCodes[26] = "zh-rTW";
			languageName[26] = getString(R.string.lenguaje_chino);
			languageIcon[26] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fl_zh_rtw);

			// The adapter receives names and icons by reference and reads them by position, so
			// they must be complete before the list is shown.
			LanguageAdapter adapter = new LanguageAdapter(this, languageName, languageIcon);
			ListView listOptions = findViewById(R.id.list_opciones_parametrizadas);
			listOptions.setAdapter(adapter);

		} catch (Exception e) {
			// On failure the error is logged and the screen stays open, possibly without a filled
			// list.
			logger.logError(screenTag, "onCreate", e);
		}


	}

	// Adapter.
	private class LanguageAdapter extends ArrayAdapter<String> {
		private final AppCompatActivity activity;
		private final String[] languageName;
		private final Drawable[] languageIcon;

		/**
		 * Passing names to the superclass sets the row count to the names length; the layout given
		 * here is not used for rows, because getView inflates its own.
		 */
		LanguageAdapter(AppCompatActivity activity, String[] names, Drawable[] icons) {
			super(activity, R.layout.pant_opciones_parametrizadas, names);

			// Main.
			this.activity = activity;
			this.languageName = names;
			this.languageIcon = icons;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View rowView;

			// Trap exceptions.
			try {
				// A fresh row is inflated on every call, and the recycled view argument is not
				// used.
				rowView = inflater.inflate(R.layout.pant_opciones_lenguaje_smartwatch, null, true);

				// Parent.
				RelativeLayout relativeLayout = rowView.findViewById(R.id.relativeLayoutPantOpcionesLenguajeSmartwatch);
				// The listener sits on the row's root layout, so a tap anywhere on the row selects
				// that language.
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Update language.
							store.saveOption(120, languageCodes[position]);

							// Send broadcast.
							Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
							// Action code 301 on this intent action is the same one the other
							// option screens send after saving, so listeners handle a language
							// change like any other option change.
							intent.putExtra("NOTIFICACIONES_ACCION", 301);
							sendBroadcast(intent);

							// Finish.
							finish();
						} catch (Exception e) {
							logger.logError(screenTag, "onClick", e);
						}
					}
				});

				// Icon.
				ImageView imageView = rowView.findViewById(R.id.imageViewPantOpcionesLenguajeSmartwatch);
				imageView.setImageDrawable(languageIcon[position]);

				// Text.
				TextView textView = rowView.findViewById(R.id.textViewPantOpcionesLenguajeSmartwatch);
				textView.setText(languageName[position]);


				// RadioButton.
				RadioButton radioButton = rowView.findViewById(R.id.radioButtonViewPantOpcionesLenguajeSmartwatch);
				// Paint the selected option.
				if (savedLanguage.equals(languageCodes[position])) {
					// Example: with "fr" stored, only position 8 passes the comparison; every
					// other row is explicitly unchecked.
					radioButton.setChecked(true);
				} else {
					radioButton.setChecked(false);
				}

			} catch (Exception e) {
				logger.logError(screenTag, "CustomListAdapter", e);
				// If building the row fails, a plain inflated row is returned so the list still
				// gets a view for that position.
				rowView = inflater.inflate(R.layout.pant_opciones_lenguaje_smartwatch, null, true);
			}

			return rowView;
		}
	}

}
