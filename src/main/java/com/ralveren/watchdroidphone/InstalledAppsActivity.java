/*
 * Shows the apps that have package filters saved in OpcionesStore, sorted by display name. Each
 * row has the app's icon, its label, and a detail line with how many filter options are on and how
 * many notifications were filtered for it. loadApplications builds parallel arrays from package
 * manager data and two serialized map files, then hands them to AppListAdapter. The packageNames
 * map it fills is shared with the adapter's click handler, which maps a row position back to its
 * package and opens WDPOFN with it. The list is rebuilt in every onResume.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledAppsActivity extends AppCompatActivity {

    private String screenTag = "PantOpcionesAplicacionesSeleccionadasFiltro";
    /**
     * Maps row position to package name; loadApplications fills it and row clicks read it, so its
     * keys must run 0 to n-1 in step with the adapter arrays.
     */
    private Map<Integer, String> packageNames = new HashMap<>();
    private DebugLogger logger;

    /**
     * Binds the parallel icon, title and detail arrays by position; titles also goes to the
     * ArrayAdapter superclass, which supplies the row count.
     */
    private class AppListAdapter extends ArrayAdapter<String> {
        private final AppCompatActivity activity;
        private final Drawable[] icons;
        private final String[] titles;
        private final String[] details;

        AppListAdapter(AppCompatActivity activity, Drawable[] icons, String[] titles, String[] details) {
            super(activity, R.layout.pant_opciones_aplicaciones_selecionadas_item, titles);
            this.activity = activity;
            this.icons = icons;
            this.titles = titles;
            this.details = details;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            try {
                // A new row is inflated on every call instead of reusing view, and a fresh click
                // listener captures this position.
                View rowView = activity.getLayoutInflater().inflate(R.layout.pant_opciones_aplicaciones_selecionadas_filtro, null, true);
                ImageView imgIcon = rowView.findViewById(R.id.imageViewPantOpcionesAplicSelecFiltroLista);
                TextView txtTitle = rowView.findViewById(R.id.textViewPantOpcionesAplicSelecFiltroLista);
                TextView txtDetails = rowView.findViewById(R.id.textViewPantOpcionesAplicSelecFiltroListaDetalle);
                imgIcon.setImageDrawable(icons[position]);
                txtTitle.setText(titles[position]);
                txtDetails.setText(details[position]);
                RelativeLayout relativeLayout = rowView.findViewById(R.id.relativeLayoutPantOpcionesAplicSelecListaFiltro);

                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getApplicationContext(), WDPOFN.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle bundle = new Bundle();
                            // The package for the tapped row is passed to WDPOFN under the key
                            // parametro_1.
                            bundle.putString("parametro_1", packageNames.get(position));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception ex) {
                            showToast(ex.toString());
                        }
                    }
                });

                return rowView;
            } catch (Exception ex) {
                logger.logError(screenTag, "getView", ex);
                // On any error an unbound row is returned, so the list still gets a view for this
                // position.
                View emptyRowView = activity.getLayoutInflater().inflate(R.layout.pant_opciones_aplicaciones_selecionadas_filtro, null, true);
                return emptyRowView;
            }
        }
    }

    private void loadApplications() {
        try {
            Map<Integer, String> appNames = new HashMap<>();
            Map<Integer, Drawable> appIcons = new HashMap<>();
            int mInd = 0;
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            Map<String, Boolean> filtros = opcionesStore.getPackageFilters();
            opcionesStore.closeDatabase();
            PackageManager packages = getPackageManager();
            List<ApplicationInfo> packageList = new ArrayList<>(0);
            // Each filter key is looked up as a package name; packages that are no longer
            // installed make getApplicationInfo throw and are skipped.
            for (Map.Entry<String, Boolean> entry : filtros.entrySet()) {
                try {
                    packageList.add(packages.getApplicationInfo(entry.getKey(), PackageManager.GET_META_DATA));
                } catch (Exception ex) {

                }
            }

            Collections.sort(packageList, new ApplicationInfo.DisplayNameComparator(packages));
            packageNames.clear();
            for (ApplicationInfo packageInfo : packageList) {
                try {
                    if (packageInfo.packageName != null) {
                        String name = packages.getApplicationLabel(packageInfo).toString();
                        if (name != null) {
                            Drawable appIcon = packages.getApplicationIcon(packageInfo);
                            if (appIcon == null)
                                appIcon = getResources().getDrawable(R.mipmap.ic_launcher_round);

                            // mInd advances only when an app is added, so the three maps stay
                            // keyed 0 to n-1 with no gaps, which the array-filling loop below
                            // depends on.
                            packageNames.put(mInd, packageInfo.packageName);
                            appNames.put(mInd, name);
                            appIcons.put(mInd, appIcon);

                            mInd++;
                        }
                    }
                } catch (Exception ex) {

                }
            }

            Drawable[] mApps = new Drawable[packageNames.size()];
            String[] name = new String[packageNames.size()];
            String[] detalles = new String[packageNames.size()];
            Map<String, Integer> mPFCF = new HashMap<>();
            // WDCuentaNotFilt.ppg holds a serialized map from package name to
            // filtered-notification count; if the file is missing or unreadable, the map stays
            // empty and every app shows 0.
            try (FileInputStream fis = openFileInput("WDCuentaNotFilt.ppg");
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                Map<String, Integer> mPFCFLeido = (Map<String, Integer>) ois.readObject();
                ois.close();
                fis.close();
                if (mPFCFLeido != null)
                    mPFCF = mPFCFLeido;
            } catch (Exception ex) {

            }

            String mCantidadNFiltradas;
            for (int ind = 0; ind < packageNames.size(); ind++) {
                mApps[ind] = appIcons.get(ind);
                name[ind] = appNames.get(ind);
                mCantidadNFiltradas = "0";
                if (mPFCF.get(packageNames.get(ind)) != null)
                    mCantidadNFiltradas = String.valueOf(mPFCF.get(packageNames.get(ind)));

                // The detail text is formatted from the enabled-filter count and the
                // filtered-notification count for this package.
                detalles[ind] = getString(R.string.txt_pant_opciones_filtro_detalles, countEnabledFilters(packageNames.get(ind)), mCantidadNFiltradas);
            }

            AppListAdapter adapter = new AppListAdapter(InstalledAppsActivity.this, mApps, name, detalles);
            ListView grd = (ListView) findViewById(R.id.listViewPantOpcionesAplicSelecFiltroLista);
            grd.setAdapter(adapter);
        } catch (Exception ex) {
            logger.logError(screenTag, "onCargoAplicaciones", ex);
        }
    }

    private void showToast(String message) {
        try {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the per-app options map from the package's .ppg file and returns the number of true
     * values, plus one when key 3 is true or absent. For example, {1=true, 2=false, 3=true} gives
     * 2 + 1 = 3, and {1=true} gives 1 + 1 = 2. A missing or unreadable file returns 1.
     */
    private String countEnabledFilters(String extraParam) {
        try (FileInputStream fis = openFileInput(extraParam + ".ppg");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            Map<String, Boolean> mPF = (Map<String, Boolean>) ois.readObject();
            ois.close();
            fis.close();

            int mCantidadTrue = Collections.frequency(mPF.values(), true);
            boolean mMostrarAplicacion = true;
            try {
                if (mPF.get("3") != null)
                    mMostrarAplicacion = mPF.get("3");
            } catch (Exception ex) {

            }

            return String.valueOf(mCantidadTrue + (mMostrarAplicacion ? 1 : 0));
        } catch (Exception ex) {

        }

        return "1";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Inicializar logger
        try {
            // The logger is created before the layout is set, so errors in the block below can be
            // logged.
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception ex) {
            showToast("Error al crear debug." + ex.getMessage());
        }

        try {
            setContentView(R.layout.pant_opciones_aplicaciones_selecionadas_filtro_lista);
            Toolbar toolbar = findViewById(R.id.toolbarPantPantOpcionesAplicSelecFiltroLista);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception ex) {
            logger.logError(screenTag, "onCreate", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The list is loaded here rather than in onCreate, so the rows and their counts are
            // rebuilt each time the screen returns to the foreground, for example after WDPOFN
            // closes.
            loadApplications();
        } catch (Exception ex) {
            logger.logError(screenTag, "onResume", ex);
        }
    }
}
