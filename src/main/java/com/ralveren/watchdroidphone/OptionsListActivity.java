/*
 * Generic single-choice screen driven by intent extras. The caller passes a colon-separated option
 * list, a title, the currently saved value and the integer key to update. onCreate splits the list
 * and hands the resulting array to OptionAdapter. Each row shows one option with a radio button,
 * which is checked when the option text equals the saved value. Tapping either the row's text or
 * its radio button saves that text under the given key, sends the options-changed broadcast on two
 * actions and closes the screen.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class OptionsListActivity extends AppCompatActivity {
	private OpcionesStore store;
	private String screenTag = "PantOpcionesParametrizadas";
	private DebugLogger logger;
	/**
	 * Value passed in by the caller, never read from the store; rows are checked by comparing
	 * against it.
	 */
	private String savedValue;
	/**
	 * Store key that every row's click writes to; it is supplied by the caller, so one screen can
	 * edit any option.
	 */
	private int optionKey;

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
			showToast("Error al crear debug." + e.getMessage());
		}

		// Main logic.
		try {
			// Setup the view.
			setContentView(R.layout.pant_opciones_parametrizadas_lista);

			// Toolbar.
			Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesParametrizadas);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			toolbar.setTitle(getString(R.string.txt_pant_opciones_parametrizadas_titulo));

			// Get the options passed in the intent.
			Bundle extras = getIntent().getExtras();
			// If the extras are missing, these calls throw, and the catch below logs the error and
			// closes the screen.
			String optionList = extras.getString("mOpcionesMostrar");
			String mTitulo = extras.getString("mTitulo");
			savedValue = extras.getString("mOpcionGuardada");
			optionKey = extras.getInt("mOpcionActualizar");

			// Title.
			TextView mtextViewTitle = findViewById(R.id.textViewPantOpcionesParametrizadasTitulo);
			mtextViewTitle.setText(mTitulo);

			// Database.
			store = new OpcionesStore(getApplicationContext());

			// Convert option list from string to array.
			String[] options = optionList.split(":");

			// Example: "Low:Medium:High" becomes three rows; String.split drops trailing empty
			// strings, so "A:B:" gives two rows, while "A::B" keeps an empty middle row.
			OptionAdapter adapter = new OptionAdapter(this, options);
			ListView listOptions = findViewById(R.id.list_opciones_parametrizadas);
			listOptions.setAdapter(adapter);

		} catch (Exception e) {
			logger.logError(screenTag, "onCreate", e);
			// Closing on error avoids leaving an empty list whose clicks would have no key or
			// options to work with.
			finish();
		}


	}

	// Adapter.
	private class OptionAdapter extends ArrayAdapter<String> {
		private final AppCompatActivity activity;
		private final String[] options;

		OptionAdapter(AppCompatActivity activity, String[] options) {
			super(activity, R.layout.pant_opciones_parametrizadas, options);

			// Main.
			this.activity = activity;
			this.options = options;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// Each call inflates a new row; the option text itself is both what is shown and what
			// gets saved.
			View rowView = inflater.inflate(R.layout.pant_opciones_parametrizadas, null, true);

			// TextView.
			TextView textView = rowView.findViewById(R.id.textViewPantOpcionesParametrizadas);
			textView.setText(options[position]);
			// The text and the radio button carry the same save, broadcast and finish steps, so a
			// tap on either part selects the option.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Save the selected option.
						store.saveOption(optionKey, options[position]);

						// Send broadcast.
						Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
						intent.putExtra("NOTIFICACIONES_ACCION", 301);
						sendBroadcast(intent);

						// Send broadcast to service.
						Intent intent1 = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
						intent1.putExtra("NOTIFICACIONES_ACCION", 301);
						// Unlike the language screen, this screen also sends action 301 to the
						// service intent action, so two receivers learn of the change.
						sendBroadcast(intent1);

						// Finish.
						finish();
					} catch (Exception e) {
						showToast(e.toString());
					}
				}
			});

			// RadioButton.
			RadioButton radioButton = rowView.findViewById(R.id.radioButtonViewPantOpcionesParametrizadas);
			// Paint the selected option.
			if (savedValue.equals(options[position])) {
				// The comparison is exact and case-sensitive, so a saved "high" does not check a
				// row labelled "High".
				radioButton.setChecked(true);
			} else {
				radioButton.setChecked(false);
			}
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Save the selected option.
						store.saveOption(optionKey, options[position]);

						// Send broadcast.
						Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
						intent.putExtra("NOTIFICACIONES_ACCION", 301);
						sendBroadcast(intent);

						// Send broadcast to service.
						Intent intent1 = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
						intent1.putExtra("NOTIFICACIONES_ACCION", 301);
						sendBroadcast(intent1);

						// Finish.
						finish();
					} catch (Exception e) {
						// Here errors are shown as a toast rather than logged, and the screen
						// stays open.
						showToast(e.toString());
					}
				}
			});

			return rowView;
		}
	}

}
