package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the errors kept by DebugLogger, newest first. A tap on a row opens WDPDME with that
 * row's text, and the clear button empties the list.
 */
public class DebugErrorListActivity extends AppCompatActivity {
	private String screenTag = "PantDebugListadoErrores";
	private DebugLogger logger;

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
			setContentView(R.layout.pant_debug_listado_errores);

			ListView listErrors = findViewById(R.id.listViewPantDebugListadoErrores);
			listErrors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row's text is the whole error: date, class, location and message.
						Intent intent = new Intent(getApplicationContext(), WDPDME.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("parametro_1", (String) parent.getItemAtPosition(position));
						startActivity(intent);
					} catch (Exception e) {
						logger.logError(screenTag, "onItemClick", e);
					}
				}
			});

			loadErrors();
		} catch (Exception e) {
			logger.logError(screenTag, "onCreate", e);
		}
	}

	/**
	 * getErrors gives null when the table cannot be read; the list is then shown empty.
	 */
	private void loadErrors() {
		String[] errors = logger.getErrors();
		if (errors == null) {
			errors = new String[0];
		}
		ListView listErrors = findViewById(R.id.listViewPantDebugListadoErrores);
		listErrors.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, errors));
	}

	public void onClick(View view) {
		try {
			if (view.getId() == R.id.buttonPantDebugListadoErroresBorrar) {
				logger.clearErrors();
				loadErrors();
			}
		} catch (Exception e) {
			logger.logError(screenTag, "onClick", e);
		}
	}
}
