/*
 * Lets the user choose which installed apps are selected and stores that choice as a
 * colon-separated list of package names. onCreate reads the stored per-package flags, then
 * LoadAppsTask lists the installed apps off the main thread into allApps, taking each entry's flag
 * from that map. onPostExecute copies the entries into visibleApps and binds AppListAdapter to
 * them. The filter box, row clicks and the All and None buttons then change visibleApps and the
 * selected flags. Both lists hold the same AppEntry objects, so a change in one shows in the
 * other. Back, the toolbar arrow and onDestroy all call saveSelectedApps, whose saved flag lets
 * only the first call write and broadcast.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllSelectedAppsOptionsActivity extends AppCompatActivity {

    private DebugLogger logger;
    private String logTag = "PantOpcionesAplicacionesSeleccionadasTodas";

    private ProgressDialog progressDialog;

    /**
     * Stays true until LoadAppsTask.onPostExecute runs. While it is true, onClick ignores every
     * button and onDestroy skips saving. A cancelled task never reaches onPostExecute, so after a
     * cancel it stays true.
     */
    private Boolean loading = true;

    /**
     * Maps a package name to its stored flag. It is read once in onCreate before the task starts,
     * and a package missing from it loads as unselected.
     */
    private Map<String, Boolean> savedSelections = new HashMap<String, Boolean>();
    /**
     * Every loaded app, in display-name order. It is filled from the background thread and is the
     * source for both filtering and saving.
     */
    private ArrayList<AppEntry> allApps = new ArrayList<AppEntry>();
    /**
     * The entries currently shown. Its indexes match adapter positions, which the click handlers
     * rely on.
     */
    private ArrayList<AppEntry> visibleApps = new ArrayList<AppEntry>();
    private AppListAdapter adapter;

    /**
     * Once this is true, later saveSelectedApps calls do nothing. So a save from the toolbar or
     * from back is not repeated by onDestroy.
     */
    private boolean saved = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{logger = new DebugLogger(getApplicationContext());}catch(Exception e){showToast("Error al crear debug." + e.getMessage());}
        try {
            setContentView(R.layout.pant_opciones_aplicaciones_selecionadas_lista);

            Toolbar mToolbar = findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Saving before finish means the onDestroy that follows finds saved
                        // already set.
                        saveSelectedApps();
                        finish();
                    }catch(Exception e){logger.logError(logTag, "onClick-mToolbar", e);}
                }
            });
            try {
                //ocultamos Más
                findViewById(R.id.viewPantOpcionesAplicSelecListaMas).setVisibility(View.GONE);
                LinearLayout linearLayout = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaMas);
                linearLayout.setVisibility(View.GONE);
            }catch(Exception e){logger.logError(logTag, "onCreate-Linear", e);}

            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Loads the stored flags before LoadAppsTask starts, because doInBackground reads
            // savedSelections for every app.
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            savedSelections = opcionesStore.getPackageFilters();
            opcionesStore.closeDatabase();

            ((EditText) findViewById(R.id.editTextPantOpcionesAplicSelecListaFiltro)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        Toolbar mToolbar = findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista);
                        // Builds a fresh list on each keystroke. The adapter still holds its
                        // original list object, so the clear and addAll below copy these entries
                        // into that object. Matching ignores case: the query "ma" matches the
                        // label "Maps" because "MAPS" contains "MA".
                        visibleApps = new ArrayList<AppEntry>();
                        // An empty query shows every app again and restores the default title.
                        if(s.toString().length() == 0) {
                            visibleApps.addAll(allApps);
                            mToolbar.setTitle(getString(R.string.txt_titulo_seleccionar_aplicaciones));
                        }else{
                            for (AppEntry appEntry : allApps) {
                                if(appEntry.label.toUpperCase().contains(s.toString().toUpperCase())){
                                    visibleApps.add(appEntry);
                                }
                            }
                            mToolbar.setTitle(getString(R.string.txt_filtro) + ": " + s.toString());
                        }
                        adapter.clear();
                        adapter.addAll(visibleApps);
                        adapter.notifyDataSetChanged();
                    }catch(Exception e){logger.logError(logTag, "onTextChanged", e);}
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Started last, once savedSelections holds the stored flags.
            new LoadAppsTask().execute();


        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }
    /*
     * Carga la lista de aplicaciones instaladas
     * en el telefono
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppsTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... ignored) {
            try {
                final PackageManager pm = getPackageManager();

                // Flags of 0 request plain info. Sorting with DisplayNameComparator puts the list
                // in label order, which the screen keeps.
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));

                int c = 0;
                for (ApplicationInfo appInfo : apps) {
                    try{
                        String packageName = appInfo.packageName;

                        if(packageName != null){
                            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

                            String label = pm.getApplicationLabel(info).toString();
                            if(label != null){
                                Drawable icon = pm.getApplicationIcon(info);

                                // Falls back to the launcher icon so that every row has an image.
                                if (icon == null) {
                                    icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                }
                                // A package with no stored flag starts unselected.
                                Boolean selected = savedSelections.get(packageName);
                                if (selected == null) {
                                    selected = false;
                                }
                                allApps.add(new AppEntry(packageName, label, icon, selected.booleanValue()));
                                // The counter starts at 0, so after the first app is added the
                                // dialog shows 0. The number shown is always one less than the
                                // count loaded.
                                publishProgress(c++);
                            }
                        }
                    }catch(Exception e){logger.logError(logTag, "doInBackground-for", e);}
                    if(isCancelled()) break;

                }
            } catch (Exception e) {
                logger.logError(logTag, "doInBackground", e);
            }
            // Returns false when cancelled. AsyncTask then calls onCancelled instead of
            // onPostExecute.
            return !isCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                progressDialog.setMessage(getString(R.string.txt_cargando_paquetes)  + " " + String.valueOf(values[0]));
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    try {
                        // Shows the full list first. The filter narrows it later.
                        visibleApps.addAll(allApps);

                        // The adapter keeps a reference to this list object, which the filter
                        // later clears and refills in place.
                        adapter = new AppListAdapter(AllSelectedAppsOptionsActivity.this, visibleApps);

                        ListView listView = (ListView) findViewById(R.id.listViewPantOpcionesAplicSelecLista);
                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Flips the flag on the shared AppEntry. setAppSelected then sets
                                // the same value on the allApps entry with that package name, and
                                // the list is redrawn to update the checkbox.
                                visibleApps.get(position).selected = !visibleApps.get(position).selected;
                                setAppSelected(visibleApps.get(position).packageName, visibleApps.get(position).selected);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }catch (Exception e) {logger.logError(logTag, "onPostExecute", e);}
                }
                // The dialog is dismissed and loading cleared even when the result is false.
                progressDialog.dismiss();
                loading = false;
            } catch (Exception e) {
                logger.logError(logTag, "onPostExecute result", e);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Replaces the dialog made in onCreate. This one is cancelable: cancelling it
                // stops the task and closes the screen.
                progressDialog = ProgressDialog.show(AllSelectedAppsOptionsActivity.this,
                        null, getString(R.string.txt_cargando) + "...", true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Because the task is cancelled, onPostExecute never runs and
                                // loading stays true. The onDestroy triggered by finish therefore
                                // saves nothing.
                                LoadAppsTask.this.cancel(true);
                                AllSelectedAppsOptionsActivity.this.finish();
                            }
                        });
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    private void showToast(String texto) {
        try {
            Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }
    /**
     * One row of the list. The same instance is held in allApps and, while it passes the filter,
     * in visibleApps.
     */
    private class AppEntry {
        String packageName;
        String label;
        Drawable icon;
        boolean selected;

        public AppEntry(String packageName, String label, Drawable icon, boolean selected) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.selected = selected;
        }
    }
    /*
     * Adaptador para mostrar las aplicaciones en la lista
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final AppCompatActivity activity;
        /**
         * The list object given to the constructor, which is the one ArrayAdapter itself holds.
         * Positions index into it.
         */
        private final ArrayList<AppEntry> apps;

        AppListAdapter(AppCompatActivity activity, ArrayList<AppEntry> apps) {
            super(activity, R.layout.pant_opciones_aplicaciones_selecionadas_item, apps);
            this.activity = activity;
            this.apps = apps;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View convertView;
            try {
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflates a new row on every call and ignores the recycled view passed in. Each
                // row is built from the entry's current label, icon and flag.
                convertView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);

                TextView lblTitle  = (TextView) convertView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                ImageView imageView= (ImageView)convertView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                CheckBox checkBox  = (CheckBox)convertView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);

                lblTitle.setText(apps.get(position).label);
                imageView.setImageDrawable(apps.get(position).icon);
                checkBox.setChecked(apps.get(position).selected);

            } catch (Exception ex) {
                // On error the row is still returned, but blank, so the list can keep drawing.
                logger.logError(logTag, "getView", ex);
                LayoutInflater inflater = AllSelectedAppsOptionsActivity.this.getLayoutInflater();
                convertView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Does nothing if back or the toolbar already saved, or if the list never finished
            // loading.
            if (!loading) saveSelectedApps();
        }catch(Exception e){logger.logError(logTag, "onDestroy", e);}
    }
    @Override
    public void onBackPressed() {
        try {
            // Saves first, then lets the default back handling close the screen.
            synchronized (this) {
                saveSelectedApps();
                super.onBackPressed();
            }
        } catch (Exception e) {
            logger.logError(logTag, "onBackPressed", e);
        }
    }
    /**
     * Searches allApps linearly and updates only the first entry with an equal package name.
     */
    protected void setAppSelected(String packageName, boolean selected) {
        try{
            for (AppEntry appEntry : allApps) {
                if(appEntry.packageName.equals(packageName)){
                    appEntry.selected = selected;
                    break;
                }
            }
        }catch(Exception e) {logger.logError(logTag, "onActualizarmArrayListAplicaciones", e);}
    }
    private void saveSelectedApps() {
        try{
            if(!saved) {
                saved = true;
                // Builds a list in which every name ends with a colon. For example, selecting
                // "com.a" and "com.b" gives "com.a:com.b:", and selecting nothing gives an empty
                // string. The list is stored as option 3.
                String aplicaciones = "";
                for (AppEntry appEntry : allApps) {
                    if (appEntry.selected) {
                        aplicaciones += appEntry.packageName + ":";
                    }
                }
                //Guardamos aplicaciones
                OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                opcionesStore.saveOption(3, aplicaciones);
                opcionesStore.closeDatabase();

                // Sends a broadcast with action code 302 so that receivers of this action can
                // react to the new selection.
                Intent inents = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
                inents.putExtra("NOTIFICACIONES_ACCION", 302);
                sendBroadcast(inents);
            }
        }catch(Exception e){logger.logError(logTag, "onModificarOpcionesAlTerminar", e);}
    }
    /**
     * Dispatches on the clicked view's id. Every button is ignored until loading has finished.
     */
    public void onClick(View view) {
        try {
            if(!loading) {
                switch (view.getId()) {
                    case R.id.textViewPantOpcionesAplicSelecListaTodos:
                        // All and None change only the entries visible under the current filter.
                        // Hidden apps keep their flags.
                        for (int i=0; i<visibleApps.size();i++) {
                            visibleApps.get(i).selected = true;
                            setAppSelected(visibleApps.get(i).packageName, visibleApps.get(i).selected);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.textViewPantOpcionesAplicSelecListaNinguno:
                        for (int i=0; i<visibleApps.size();i++) {
                            visibleApps.get(i).selected = false;
                            setAppSelected(visibleApps.get(i).packageName, visibleApps.get(i).selected);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    // Swaps the button row for the filter row.
                    case R.id.textViewPantOpcionesAplicSelecListaFiltro:
                        LinearLayout linearLayoutPantOpcionesAplicSelecListaBotones = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones);
                        linearLayoutPantOpcionesAplicSelecListaBotones.setVisibility(View.GONE);
                        LinearLayout linearLayoutPantOpcionesAplicSelecListaFiltro = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaFiltro);
                        linearLayoutPantOpcionesAplicSelecListaFiltro.setVisibility(View.VISIBLE);
                        break;
                    // Brings the button row back. The filter text is not cleared, so the list
                    // stays filtered.
                    case R.id.textViewPantOpcionesAplicSelecListaFiltroOk:
                        linearLayoutPantOpcionesAplicSelecListaBotones = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones);
                        linearLayoutPantOpcionesAplicSelecListaBotones.setVisibility(View.VISIBLE);
                        linearLayoutPantOpcionesAplicSelecListaFiltro = findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaFiltro);
                        linearLayoutPantOpcionesAplicSelecListaFiltro.setVisibility(View.GONE);
                        // Hides the keyboard only if a view holds focus, because the window token
                        // comes from that view.
                        View viewThis = this.getCurrentFocus();
                        if (viewThis != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(viewThis.getWindowToken(), 0);
                        }
                        break;
                    // The Mas controls are hidden in onCreate. This case starts WDPOAST in a new
                    // task and finishes, and because loading is false by then, onDestroy saves.
                    case R.id.textViewPantOpcionesAplicSelecListaMas:
                        Intent newActivity = new Intent(getApplicationContext(), WDPOAST.class);
                        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newActivity);
                        this.finish();
                        break;
                }
            }
        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }
}
