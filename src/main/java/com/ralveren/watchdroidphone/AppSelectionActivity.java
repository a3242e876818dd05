/*
 * Lets the user choose one installed app, or none, and saves its package name as option 54 of
 * OpcionesStore. onCreate reads the current choice into selectedPackage and then starts
 * LoadAppsTask. The task loads and sorts the installed apps off the main thread while a progress
 * dialog is shown. It builds displayedApps as a "no app" entry, then apps whose package or label
 * suggests a phone, then all the rest. onPostExecute binds that list to AppListAdapter, which
 * greys the current choice, and a tapped row saves its package, sends two option broadcasts and
 * closes the screen.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSelectionActivity extends AppCompatActivity {
	
	private String logTag = "PantOpcionesAplicacionesLlamada";
	private ProgressDialog progressDialog;

	/**
	 * Read from option 54 in onCreate and compared in getView. It starts empty, like the "no app"
	 * entry's package name, and stays empty when reading the option throws, so that entry is then
	 * the highlighted one.
	 */
	private String selectedPackage = "";

	//la clase que se utiliza para almacenar en el arrayList el nombre, ícono y paquete de la aplicación
	private class AppEntry {
	    String label;
	    Drawable icon;
		String packageName;
	}

	//aqui se listan todas las aplicaciones instaladas
	private ArrayList<AppEntry> otherApps = new ArrayList<>();
	/**
	 * The list actually shown and the one the click handler indexes by position; otherApps holds
	 * non-phone apps only until they are appended here.
	 */
	private ArrayList<AppEntry> displayedApps = new ArrayList<>();

	/**
	 * Adapter over displayedApps; items is the same list the click handler reads, so a row
	 * position maps to the same entry in both.
	 */
	private class AppListAdapter extends ArrayAdapter<AppEntry> {

	    private final AppCompatActivity activity;
	    private final ArrayList<AppEntry> items;

	    AppListAdapter(AppCompatActivity activity, ArrayList<AppEntry> items) {
	        super(activity, R.layout.pant_opciones_aplicaciones_selecionadas_item, items);
	        this.activity = activity;
	        this.items = items;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
			// Each call inflates a new row from the item layout and fills its label and icon from
			// items at position.
			View rowView = null;
	    	try {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);
				// Greys the row of the stored choice; with selectedPackage "" this is the first,
				// "no app" row.
				if (items.get(position).packageName.equals(selectedPackage))
					rowView.setBackgroundResource(R.color.colorGris);

				TextView txtTitle = rowView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
				ImageView imageView = rowView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
				CheckBox checkBox = rowView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
				checkBox.setVisibility(View.INVISIBLE); //la casilla de selección no se usa en esta pantalla

				txtTitle.setText(items.get(position).label);
				imageView.setImageDrawable(items.get(position).icon);
			} catch (Exception ex) {
	    		debugLogger.logError (logTag,"getView",ex);
				// On any error an empty row is still returned, so the list still gets a view for
				// that position.
				rowView = AppSelectionActivity.this.getLayoutInflater().inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);
			}
	        return rowView;
	    }
	}

//██████████████████████████████████████████████████████████████████████████████████████████████████████
//█ M E T O D O   L O A D   P A C K A G E S
//██████████████████████████████████████████████████████████████████████████████████████████████████████
	@SuppressLint("StaticFieldLeak")
	private class LoadAppsTask extends AsyncTask<Void, Integer, Boolean> {
	
			/**
			 * Fills displayedApps and otherApps off the main thread; the adapter and click handler
			 * that read them are created only later in onPostExecute.
			 */
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					PackageManager packageManager = getPackageManager();
					List<ApplicationInfo> listApps = packageManager.getInstalledApplications(0);
					// Sorting by display label first means each group below keeps label order,
					// since entries are appended in that sequence.
					Collections.sort(listApps, new ApplicationInfo.DisplayNameComparator(packageManager));

					// Counts only apps actually added, for the progress message; skipped apps are
					// not counted.
					int k = 0;

					// The first entry has an empty package name, so choosing it saves "" as option
					// 54.
					AppEntry entry = new AppEntry();
					entry.packageName = "";
					entry.label = getString(R.string.txt_sin_aplicacion_seleccionada);
					entry.icon = getResources().getDrawable(R.mipmap.icono_aplicacion_llamada);
					displayedApps.add(entry);

					for (ApplicationInfo info : listApps) {
						if (isCancelled())
							break;
						// A failure on one app skips only that app.
						try {
							String packageName = info.packageName;
							if (packageName == null)
								continue;

							CharSequence appLabel = packageManager.getApplicationLabel(info);
							String appName = appLabel != null ? appLabel.toString() : null;
							if (appName == null)
								continue;

							Drawable appIcon = packageManager.getApplicationIcon(info);
							if (appIcon == null)
								appIcon = getResources().getDrawable(R.mipmap.ic_launcher_round);

							entry = new AppEntry();
							entry.packageName = packageName;
							entry.label = appName;
							entry.icon = appIcon;

							//separa las aplicaciones que pueden ser para telefonar de las otras
							ArrayList<AppEntry> listToAdd;
							// Case-insensitive through toUpperCase: package "com.android.phone" or
							// label "Teléfono" goes to displayedApps, while label "Camera" goes to
							// otherApps.
							if (packageName.toUpperCase().contains("PHONE") ||
									appName.toUpperCase().contains("PHONE") ||
									appName.toUpperCase().contains("TELEFONO") ||
									appName.toUpperCase().contains("TELÉFONO"))
								listToAdd = displayedApps;
							else
								listToAdd = otherApps;

							listToAdd.add(entry);
							publishProgress(k);
							k++;
						} catch (Exception ex) {
						}
					}

					// Appending here puts phone-like apps right after the "no app" entry and all
					// others after them, each group still in label order.
					displayedApps.addAll(otherApps);
				} catch (Exception ex) {
				}

				// The outer catch swallows errors, so a failure part-way still returns true unless
				// cancelled, and the entries gathered so far are shown.
				return !isCancelled();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				 try {
					if (result) {
						try{
							AppListAdapter aL = new AppListAdapter(AppSelectionActivity.this, displayedApps);
							ListView ltw = (ListView) findViewById(R.id.listViewPantOpcionesAplicSelecLista);
							ltw.setAdapter(aL);

							AdapterView.OnItemClickListener listClickedHandler = new AdapterView.OnItemClickListener(){
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3){
									try {
										OpcionesStore dbCargar = new OpcionesStore(getApplicationContext());
										// position indexes the same list the adapter shows, so the
										// tapped row's package is what gets stored.
										String valorFinal = displayedApps.get(position).packageName;
										dbCargar.saveOption(54, valorFinal);
										dbCargar.closeDatabase(); //cierra base de datos

										//envía el broadcast para actualizar las opciones
										Intent i = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
										// The same code 301 goes out under two action names, one
										// broadcast each; finish() runs only after both are sent.
										i.putExtra("NOTIFICACIONES_ACCION", 301);
										sendBroadcast(i);
										i = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
										i.putExtra("NOTIFICACIONES_ACCION", 301);
										sendBroadcast(i);
										finish();
									} catch (Exception ex) {
										debugLogger.logError (logTag,"onItemClick",ex);
									}
								}
							};
							ltw.setOnItemClickListener(listClickedHandler);

						} catch (Exception ex) {
							debugLogger.logError (logTag,"onPostExecute",ex);
						}
					}
					// Dismissed whether or not result is true; the field holds the dialog created
					// in onPreExecute.
					progressDialog.dismiss();
				} catch (Exception ex) {
					 debugLogger.logError (logTag,"onPostExecute result",ex);
				}
			}

			/**
			 * Nothing is done here; the only cancel call is in the dialog's cancel listener, which
			 * has already called finish().
			 */
			@Override
			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
				try {
					// Replaces the dialog built in onCreate with an indeterminate, cancelable one;
					// cancelling it stops the task and closes the activity, so no list is shown.
					progressDialog = ProgressDialog.show(AppSelectionActivity.this, null, getString(R.string.txt_cargando) + "...", true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							LoadAppsTask.this.cancel(true);
							finish();
						}
					});
				} catch (Exception ex) {
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				try {
					// Shows the count published before the increment, so after the third added app
					// the message ends in " 2".
					progressDialog.setMessage(getString(R.string.txt_cargando_paquetes) + " " + String.valueOf(values[0]));
				} catch (Exception ignored) { }
			}
	}

//██████████████████████████████████████████████████████████████████████████████████████████████████████
//█ M E T O D O   P R I N C I P A L
//██████████████████████████████████████████████████████████████████████████████████████████████████████
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//crea debug
		try {
			// Created first because the later catch blocks in this activity log through it.
			debugLogger = new DebugLogger(getApplicationContext());
		} catch (Exception ex) {
			showToast("Error al crear debug." + ex.getMessage());
		}

		//crea activity
		try{
			setContentView(R.layout.pant_opciones_aplicaciones_selecionadas_lista);
			Toolbar toolbar = findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			toolbar.setTitle(getString(R.string.txt_seleccione_aplicacion));

			LinearLayout linearLayout = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones);
			// The button bar in the layout is hidden; a choice is made only by tapping a row.
			linearLayout.setVisibility(View.GONE);

			// Only set up here; onPreExecute assigns a new dialog from ProgressDialog.show to the
			// same field.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			try {
				OpcionesStore opStore = new OpcionesStore(getApplicationContext());
				// Read before the task starts, so the value is in place when getView first
				// compares it.
				selectedPackage = opStore.getOption(54);
				opStore.closeDatabase();
			} catch (Exception ex) {
				debugLogger.logError (logTag,"onCreate-mPaqueteSeleccionado",ex);
			}

			//carga las aplicaciones en el listView
			LoadAppsTask lat = new LoadAppsTask();
			lat.execute();
		} catch (Exception ex) {
			debugLogger.logError (logTag,"onCreate",ex);
		}

	}
//██████████████████████████████████████████████████████████████████████████████████████████████████████
//█ M E T O D O S
//██████████████████████████████████████████████████████████████████████████████████████████████████████

	private DebugLogger debugLogger;

	/**
	 * Uses the application context and ignores any error raised while showing the toast.
	 */
	private void showToast(String text) {
		try {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		} catch (Exception ignored) { }
	}

}
