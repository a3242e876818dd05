/*
 * Screen that lists launcher apps with checkboxes so the user can pick which packages are
 * selected, then persists the picks as option 3 and broadcasts that the choice changed. onCreate
 * reads the stored options and starts AppLoaderTask, which builds allApps off the main thread and
 * then attaches AppListAdapter over visibleApps. The filter box, the select-all/none buttons and
 * row taps all edit the shared AppEntry objects. saveOptions writes once, only after loading has
 * finished, and is reached from the toolbar, back, the "more" button and onDestroy. An optional
 * adaptive banner is added unless option 62 disables ads.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectedAppsOptionsActivity extends AppCompatActivity {
    private AppListAdapter adapter;
    private DebugLogger logger;
    private String logTag = "PantOpcionesAplicacionesSeleccionadas";
    private ProgressDialog progressDialog;
    /**
     * Stays true until AppLoaderTask.onPostExecute runs; while true, onClick ignores buttons and
     * saveOptions writes nothing.
     */
    private Boolean loading = true;
    /**
     * Package name to stored flag, read from the store in onCreate; AppLoaderTask uses its keys
     * both to order entries and to pre-check them.
     */
    private Map<String, Boolean> savedSelections = new HashMap<>();
    /**
     * allApps is the full list in load order; visibleApps is the filtered subset holding the same
     * AppEntry objects, so toggling an entry through either list changes both.
     */
    private ArrayList<AppEntry> allApps = new ArrayList<>(),
            visibleApps = new ArrayList<>();
    /**
     * Set by the first successful saveOptions so later calls from back, toolbar or onDestroy do
     * not write again.
     */
    private boolean saved = false;
    /**
     * adRequested blocks a second banner request and is reset when loading fails.
     */
    private boolean adsDisabled = false,
            adRequested = false;
    /**
     * Kept only so onDestroy can destroy the banner.
     */
    private AdView bannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logger creation failure is reported by toast, since there is no logger to record it;
        // later logger calls then throw inside their own catch blocks.
        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }
        try {
            setContentView(R.layout.pant_opciones_aplicaciones_selecionadas_lista);
            ((Toolbar) findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista)).setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Saving before finish() means the later onDestroy call finds saved set
                        // and does nothing.
                        saveOptions();
                        finish();
                    } catch (Exception ex) {
                        logger.logError(logTag, "onClick-mToolbar", ex);
                    }
                }
            });
            // This dialog is replaced by the one AppLoaderTask.onPreExecute shows; the field then
            // points at the new one.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            // The stored value is parsed as a boolean, so any text other than "true" (ignoring
            // case) leaves ads enabled.
            adsDisabled = Boolean.parseBoolean(opcionesStore.getOption(62));
            savedSelections = opcionesStore.getPackageFilters();
            // The store is opened and closed around each use here and in saveOptions instead of
            // being held for the activity's life.
            opcionesStore.closeDatabase();
            ((EditText) findViewById(R.id.editTextPantOpcionesAplicSelecListaFiltro)).addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Rebuilds visibleApps on every keystroke by a case-insensitive substring match on
                // the label, e.g. "mAp" matches "Maps"; empty text restores the full list and the
                // default title. If typing starts before loading ends, adapter is null and the
                // exception is logged.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        Toolbar tlb = (Toolbar) findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista);
                        visibleApps = new ArrayList<>();
                        String title;
                        if (s.toString().length() == 0) {
                            visibleApps.addAll(allApps);
                            title = getString(R.string.txt_titulo_seleccionar_aplicaciones);
                        } else {
                            for (AppEntry app : allApps) {
                                if (app.label.toUpperCase().contains(s.toString().toUpperCase())) {
                                    visibleApps.add(app);
                                }
                            }
                            title = getString(R.string.txt_filtro) + ": " + s.toString();
                        }
                        tlb.setTitle(title);
                        // The adapter keeps the list it was built with, so clear and addAll refill
                        // that list; its rows then line up by position with the new visibleApps
                        // the item-click handler reads.
                        adapter.clear();
                        adapter.addAll(visibleApps);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        logger.logError(logTag, "onTextChanged", ex);
                    }
                }
            });
            // Loading runs asynchronously; everything below continues before allApps is filled.
            new AppLoaderTask().execute();
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate", ex);
        }
        try {
            FrameLayout mFrameLayoutAdView = findViewById(R.id.frameLayoutAdViewPantOpcionesAplicSelecLista);
            // With ads disabled nothing is added and the frame keeps its layout visibility.
            if (adsDisabled) {
            } else {
                try {
                    // The frame is made visible before the ad loads, so the slot shows even if the
                    // request later fails.
                    if (!adRequested) {
                        adRequested = true;
                        //  Mostramos la bandeja de anuncios
                        mFrameLayoutAdView.setVisibility(View.VISIBLE);
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        // Banner width is passed in dp: pixel width over density, e.g. 1080 px at
                        // density 2.625 gives 411 dp.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        //  Creamos el anuncio de banner
                        AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        mFrameLayoutAdView.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density));
                        mAdView.setAdSize(adSize);
                        //  Cargamos el anuncio en la vista
                        mAdView.loadAd(adRequest);
                        //  Agregamos un escuchador para los anuncios
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                try {
                                    // Clearing the flag allows a later request; nothing in this
                                    // class retries on its own.
                                    adRequested = false;
                                } catch (Exception ex) {
                                }
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdLoaded() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.logError(logTag, "mAdView", ex);
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate mAdView", ex);
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is released before super.onDestroy, and the field is cleared so it is not
        // destroyed twice.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            // Saves on any destroy path, including a system finish; it writes nothing if already
            // saved or if loading never finished.
            saveOptions();
        } catch (Exception ex) {
            logger.logError(logTag, "onDestroy", ex);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Options are saved before the default back handling finishes the screen.
            synchronized (this) {
                saveOptions();
                super.onBackPressed();
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onBackPressed", ex);
        }
    }

    public void onClick(View view) {
        try {
            // All buttons are inert until loading ends, so they never act on a partly built list
            // or a null adapter.
            if (!loading) {
                switch (view.getId()) {
                    case R.id.textViewPantOpcionesAplicSelecListaTodos: {
                        // Only currently visible entries are checked, so with a filter active,
                        // entries hidden by it keep their state.
                        for (int i = 0; i < visibleApps.size(); i++) {
                            visibleApps.get(i).selected = true;
                            updateSelection(visibleApps.get(i).packageName, true);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case R.id.textViewPantOpcionesAplicSelecListaNinguno: {
                        // Mirror of the case above: clears only entries that pass the current
                        // filter.
                        for (int i = 0; i < visibleApps.size(); i++) {
                            visibleApps.get(i).selected = false;
                            updateSelection(visibleApps.get(i).packageName, false);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case R.id.textViewPantOpcionesAplicSelecListaMas: {
                        // Saved before WDPOAST starts: its onCreate reads option 3 before this
                        // screen's onDestroy would save it.
                        saveOptions();
                        Intent intent = new Intent(getApplicationContext(), WDPOAST.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    // Swaps the button row for the filter row; the filter text itself is applied
                    // by the TextWatcher.
                    case R.id.textViewPantOpcionesAplicSelecListaFiltro: {
                        ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaFiltro)).setVisibility(View.VISIBLE);
                        break;
                    }
                    // Hides the filter row but leaves its text and the filtered list in place, so
                    // the list stays filtered after the row closes.
                    case R.id.textViewPantOpcionesAplicSelecListaFiltroOk: {
                        ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaFiltro)).setVisibility(View.GONE);
                        // The keyboard is hidden only if some view holds focus, because the window
                        // token comes from that view.
                        View view2 = getCurrentFocus();
                        if (view2 != null) {
                            InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate", ex);
        }
    }

    private void saveOptions() {
        try {
            // Both guards matter: loading keeps a cancelled or unfinished load from overwriting
            // the stored list with a partial one, and saved makes the write happen once.
            if (!saved && !loading) {
                saved = true;
                String data = "";
                // Reads allApps rather than visibleApps, so selections hidden by the filter are
                // still stored.
                for (AppEntry app : allApps) {
                    if (app.selected) {
                        // Each selected package is followed by a colon, e.g. "a.b:c.d:"; with
                        // nothing selected an empty string is stored.
                        data += app.packageName + ":";
                    }
                }
                OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                opcionesStore.saveOption(3, data);
                opcionesStore.closeDatabase();
                // After the write, a broadcast carrying the extra value 302 is sent on the
                // listener-service action so its receiver can act on the new list.
                Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("NOTIFICACIONES_ACCION", 302);
                sendBroadcast(intent);
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onModificarOpcionesAlTerminar", ex);
        }
    }

    private void showToast(String message) {
        try {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Sets selected on the first allApps entry with that package name and stops there. Because
     * visibleApps holds the same objects, callers have usually already set the flag on that entry.
     */
    protected void updateSelection(String packageName, boolean value) {
        try {
            for (AppEntry app : allApps) {
                if (app.packageName.equals(packageName)) {
                    app.selected = value;
                    break;
                }
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onActualizarmArrayListAplicaciones", ex);
        }
    }

    /**
     * Loads launcher apps on a background thread, reporting a running count to the progress
     * dialog, then attaches the list on the main thread. It orders entries as stored selections
     * first, then fixed-list packages not stored as selected, then other launcher apps, each group
     * sorted by display name.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppLoaderTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            try {
                // The dialog is cancelable but not by touching outside it; cancelling goes through
                // the listener below.
                progressDialog = ProgressDialog.show(SelectedAppsOptionsActivity.this,
                        null,
                        getString(R.string.txt_cargando) + "...",
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog stops the loader and closes the screen;
                                // saveOptions writes nothing while loading is still true.
                                AppLoaderTask.this.cancel(true);
                                finish();
                            }
                        });
            } catch (Exception ex) {
            }
        }

        /**
         * Example: launcher apps a.one and b.two, with b.two in the fixed list and stored
         * selections {c.three: true}. The first loop keeps only a.one; the stored group gives
         * c.three (checked); the fixed-list group gives b.two if installed (unchecked); the last
         * group gives a.one (unchecked). Final order: c.three, b.two, a.one.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                PackageManager packageManager = getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only apps with a launcher activity are scanned; one package can resolve to
                // several activities, and the set below collapses those repeats.
                List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
                List<ApplicationInfo> previototalApps = new ArrayList<ApplicationInfo>(0);
                List<ApplicationInfo> previototalApps2 = new ArrayList<ApplicationInfo>(0);
                List<ApplicationInfo> previototalApps3 = new ArrayList<ApplicationInfo>(0);
                HashSet<String> applewatchpackages = new HashSet<>(0);
                int i = 0;
                // Fixed list of package names, colon-joined, used both as a lookup string and,
                // after splitting, as its own group.
                String packages = "com.whatsapp:" +
                        "com.facebook.orca:" +
                        "org.telegram.messenger:" +
                        "com.facebook.mlite:" +
                        "com.google.android.gm:" +
                        "com.viber.voip:" +
                        "com.facebook.katana:" +
                        "com.facebook.lite:" +
                        "com.twitter.android:" +
                        "com.skype.raider:" +
                        "jp.naver.line.android:" +
                        "com.google.android.talk:" +
                        "com.google.android.apps.fireball:" +
                        "com.google.android.apps.messaging:" +
                        "com.textra:" +
                        "com.instagram.android:" +
                        "com.tencent.mm:" +
                        "com.tumblr:" +
                        "com.linkedin.android:" +
                        "com.snapchat.android:" +
                        "com.tencent.mobileqq:" +
                        "com.reddit.frontpage:" +
                        "com.google.android.apps.plus";
                String[] packagesArray = packages.split(":");
                for (ResolveInfo info : apps) {
                    Boolean selected = savedSelections.get(info.activityInfo.packageName);
                    if (selected == null) selected = false;
                    // Wrapping both sides in colons makes this an exact name match, so a package
                    // whose name is a prefix of a listed one does not match.
                    if ((":" + packages + ":").contains(":" + info.activityInfo.packageName + ":")) {
                        selected = true;
                    }
                    // Packages stored as selected or on the fixed list are left out here because
                    // later groups add them.
                    if (!selected) {
                        applewatchpackages.add(info.activityInfo.packageName);
                    }
                    i++;
                    publishProgress(i);
                    if (isCancelled()) break;
                }
                // getApplicationInfo throws for packages that are not installed; the catch skips
                // them, and the counter advances only on success.
                for (String packet : applewatchpackages) {
                    try {
                        previototalApps.add(packageManager.getApplicationInfo(packet, PackageManager.GET_META_DATA));
                        i++;
                        publishProgress(i);
                    } catch (Exception ex) {
                    }
                    if (isCancelled()) break;
                }

                // Each group is sorted by display label before it is appended, so the list is
                // sorted within groups, not across them.
                Collections.sort(previototalApps, new ApplicationInfo.DisplayNameComparator(packageManager));
                // Every stored key is looked up, whatever its flag; keys no longer installed are
                // skipped by the catch.
                for (Map.Entry entry : savedSelections.entrySet()) {
                    try {
                        previototalApps2.add(packageManager.getApplicationInfo((String) entry.getKey(), PackageManager.GET_META_DATA));
                        i++;
                        publishProgress(i);
                    } catch (Exception ex) {
                    }
                }
                Collections.sort(previototalApps2, new ApplicationInfo.DisplayNameComparator(packageManager));
                for (String packet : packagesArray) {
                    try {
                        Boolean selected = savedSelections.get(packet);
                        if (selected == null) selected = false;
                        // Fixed-list packages stored as selected are skipped here because the
                        // stored group already holds them; uninstalled ones are skipped by the
                        // catch.
                        if (!selected) {
                            previototalApps3.add(packageManager.getApplicationInfo(packet, PackageManager.GET_META_DATA));
                        }
                        i++;
                        publishProgress(i);
                    } catch (Exception ex) {
                    }
                }
                Collections.sort(previototalApps3, new ApplicationInfo.DisplayNameComparator(packageManager));
                // Stored entries start checked whenever the package has any entry in
                // savedSelections, regardless of the stored flag.
                for (ApplicationInfo app : previototalApps2) {
                    try {
                        String packageName = app.packageName;
                        if (packageName != null) {
                            String label = packageManager.getApplicationLabel(app).toString();
                            if (label != null) {
                                Drawable icon = packageManager.getApplicationIcon(app);
                                if (icon == null)
                                    icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                Boolean booleano = false;
                                Boolean filtro = savedSelections.get(packageName);
                                if (filtro != null) {
                                    booleano = true;
                                }
                                allApps.add(new AppEntry(packageName, label, icon, booleano));
                                i++;
                                publishProgress(i);
                            }
                        }
                        if (isCancelled()) break;
                    } catch (Exception ex) {
                    }
                }
                // Same check rule as the stored group: a fixed-list package starts checked only if
                // it has a stored entry.
                for (ApplicationInfo app : previototalApps3) {
                    try {
                        String packageName = app.packageName;
                        if (packageName != null) {
                            String label = packageManager.getApplicationLabel(app).toString();
                            if (label != null) {
                                Drawable icon = packageManager.getApplicationIcon(app);
                                if (icon == null)
                                    icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                Boolean booleano = false;
                                Boolean filtro = savedSelections.get(packageName);
                                if (filtro != null) {
                                    booleano = true;
                                }
                                allApps.add(new AppEntry(packageName, label, icon, booleano));
                                i++;
                                publishProgress(i);
                            }
                        }
                        if (isCancelled()) break;
                    } catch (Exception ex) {
                    }
                }
                // Remaining launcher apps always start unchecked.
                for (ApplicationInfo app : previototalApps) {
                    try {
                        String packageName = app.packageName;
                        if (packageName != null) {
                            String label = packageManager.getApplicationLabel(app).toString();
                            if (label != null) {
                                Drawable icon = packageManager.getApplicationIcon(app);
                                if (icon == null)
                                    icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                allApps.add(new AppEntry(packageName, label, icon, false));
                                i++;
                                publishProgress(i);
                            }
                        }
                        if (isCancelled()) break;
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
            // Errors inside the loops are swallowed, so a failure still returns true with whatever
            // was loaded so far; only cancellation returns false.
            return !isCancelled();
        }

        /**
         * The counter is cumulative across all loops, so the dialog shows a running count rather
         * than a fraction.
         */
        protected void onProgressUpdate(Integer... i) {
            try {
                progressDialog.setMessage(getString(R.string.txt_cargando_paquetes) + " " + String.valueOf(i[0]));
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(final Boolean flag) {
            try {
                // On false the list is never attached, but the dialog is still dismissed and
                // loading still cleared below.
                if (flag) {
                    try {
                        // The adapter is built over visibleApps, which at this point holds the
                        // same entries as allApps.
                        visibleApps.addAll(allApps);
                        adapter = new AppListAdapter(SelectedAppsOptionsActivity.this, visibleApps);
                        ListView listView = findViewById(R.id.listViewPantOpcionesAplicSelecLista);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View userRow, int position, long id) {
                                // A row tap flips the entry's flag and mirrors it into allApps;
                                // the checkbox is redrawn by notifyDataSetChanged.
                                visibleApps.get(position).selected = !visibleApps.get(position).selected;
                                updateSelection(visibleApps.get(position).packageName, visibleApps.get(position).selected);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception ex) {
                        logger.logError(logTag, "onPostExecute", ex);
                    }
                }
                progressDialog.dismiss();
                // Cleared only after the list is attached, which unlocks the buttons and lets
                // saveOptions write.
                loading = false;
            } catch (Exception ex) {
                logger.logError(logTag, "onPostExecute result", ex);
            }
        }

        /**
         * Cancellation needs no work here; the dialog's cancel listener has already finished the
         * screen.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Adapter drawing label, icon and check state from AppEntry; the items field is the same list
     * given to the ArrayAdapter constructor.
     */
    private class AppListAdapter extends ArrayAdapter<AppEntry> {
        private final AppCompatActivity activity;
        private final ArrayList<AppEntry> items;

        AppListAdapter(AppCompatActivity act, ArrayList<AppEntry> apps) {
            super(act, R.layout.pant_opciones_aplicaciones_selecionadas_item, apps);
            activity = act;
            items = apps;
        }

        public View getView(int position, View view, ViewGroup parent) {
            try {
                LayoutInflater inflater = activity.getLayoutInflater();
                // A fresh row is inflated on every call and the recycled view argument is ignored,
                // so no stale state carries between rows.
                View rowView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);
                TextView txtTextoAplicaciones = rowView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                ImageView imgIconoAplicacion = rowView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                CheckBox chbSeleccionarAplicacion = rowView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
                txtTextoAplicaciones.setText(items.get(position).label);
                imgIconoAplicacion.setImageDrawable(items.get(position).icon);
                chbSeleccionarAplicacion.setChecked(items.get(position).selected);
                return rowView;
            } catch (Exception ex) {
                logger.logError(logTag, "getView", ex);
            }
            // Fallback returns an empty row layout so the list can still draw after an error.
            return getLayoutInflater().inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);
        }
    }

    /**
     * One row's data; selected is mutable and shared between allApps and visibleApps, and
     * saveOptions reads it.
     */
    private class AppEntry {
        String packageName;
        String label;
        Drawable icon;
        boolean selected;

        public AppEntry(String pack, String text, Drawable pic, boolean value) {
            packageName = pack;
            label = text;
            icon = pic;
            selected = value;
        }
    }
}
