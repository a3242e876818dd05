package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * MusicAppsOptionsActivity
 *
 * Description: Activity setting the music app to be controlled
 */

public class MusicAppsOptionsActivity extends AppCompatActivity {

    /**
     * The log tag stays in its existing form so entries from this screen keep matching earlier
     * logs.
     */
    private String logTag = "PantOpcionesAplicacionesMusica";

    //Progressdialog instance
    private ProgressDialog progressDialog;

    //App loader task instance
    private AppLoaderTask appLoaderTask;

    //App list data
    private String[] packageNames;
    private String[] appLabels;
    private Drawable[] appIcons;

    //Error log instance
    private DebugLogger logger;

    //Display Toast Message
    private void showToast(String message) {
        try {
            // The application context is used so the toast does not depend on this activity still
            // being alive.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create logger instance
        try {
            // If this fails, logger stays null, and the later logError calls in catch blocks would
            // then throw.
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception e) {
            this.showToast("Error al crear debug." + e.getMessage());
        }

        try {
            //Get layout
            setContentView(R.layout.pant_opciones_aplicaciones_selecionadas_lista);

            //Toolbar setup
            Toolbar mTopToolbar = (Toolbar) findViewById(R.id.toolbarPantPantOpcionesAplicSelecLista);
            //Toolbar back button click event listener
            mTopToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            //Set toolbar title
            mTopToolbar.setTitle(getString(R.string.txt_pant_opciones_control_musica_aplic_defecto_titulo));

            //Hide the buttons row
            final LinearLayout linearLayoutPantOpcionesAplicSelecListaBotones = (LinearLayout) findViewById(R.id.linearLayoutPantOpcionesAplicSelecListaBotones);
            // Rows have no confirm buttons here. Tapping a row saves the choice and closes the
            // screen at once.
            linearLayoutPantOpcionesAplicSelecListaBotones.setVisibility(View.GONE);

            //Initialize progress dialog for showing progress over time
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            //Get Music App List With The Icon
            appLoaderTask = new AppLoaderTask();
            appLoaderTask.execute();
        } catch (Exception e) {
            logger.logError(logTag, "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (appLoaderTask != null) {
            appLoaderTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    //AsyncTask to fetch user application data. This is done to reduce application startup time.
    @SuppressLint("StaticFieldLeak")
    private class AppLoaderTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Runs off the UI thread. It fills packageNames, appLabels and appIcons as parallel arrays
         * in display order: known music apps first, then the rest, each group sorted A to Z.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // These are sets because queryIntentActivities returns one entry per launcher
                // activity. A package with several launcher activities must still appear only
                // once.
                HashSet<String> installedLauncherApps = new HashSet<>(0);
                HashSet<String> installedWSANotifications = new HashSet<>(0);

                //Get apps with launcher
                PackageManager manager = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only packages with a launcher activity are listed. Other installed packages
                // never reach the list.
                java.util.List<ResolveInfo> mApps = manager.queryIntentActivities(mainIntent, 0);

                String packageName;

                //Sort into two categories
                for (ResolveInfo info : mApps) {
                    //Check if the app is one of the known music apps
                    packageName = info.activityInfo.packageName;
                    // This is an exact match against the colon-joined list. Only a whole package
                    // name between separators counts as a known music app.
                    if ((":" + "com.google.android.apps.youtube.music:com.spotify.music:deezer.android.app:com.soundcloud.android:tunein.player:com.google.android.music:com.maxmpz.audioplayer:com.jetappfactory.jetaudio:com.jetappfactory.jetaudioplus:com.ventismedia.android.mediamonkey:com.n7mobile.nplayer:com.kabouzeid.gramophone:com.tbig.playerpro:com.rhmsoft.pulsar:com.neutroncode.mpeval" + ":").contains(":" + packageName + ":")) {
                        installedLauncherApps.add(info.activityInfo.packageName);
                    } else {
                        installedWSANotifications.add(info.activityInfo.packageName);
                    }

                    //Break
                    if (isCancelled()) {
                        break;
                    }
                }

                //Separate apps into two categories: known music apps first, then the rest
                List<ApplicationInfo> packages1 = new ArrayList<>(0);
                List<ApplicationInfo> packages2 = new ArrayList<>(0);

                //Get the App Info of all installed apps from the package name
                for (String pkg : installedLauncherApps) {
                    try {
                        // A package removed since the query throws here. It is skipped and the
                        // rest of the list still loads.
                        packages1.add(manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA));
                    } catch (Exception e) {
                    }

                    //Break
                    if (isCancelled()) {
                        break;
                    }

                }
                for (String pkg : installedWSANotifications) {
                    try {
                        packages2.add(manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA));
                    } catch (Exception e) {
                    }

                    //Break
                    if (isCancelled()) {
                        break;
                    }

                }

                //Sort from A to Z
                Collections.sort(packages1, new ApplicationInfo.DisplayNameComparator(manager));
                Collections.sort(packages2, new ApplicationInfo.DisplayNameComparator(manager));

                //List item array lists initialize
                packageNames = new String[packages1.size() + packages2.size()];
                appLabels = new String[packages1.size() + packages2.size()];
                appIcons = new Drawable[packages1.size() + packages2.size()];
                int index = 0;
                int progress = 0;

                //Fill array with items information from the known music apps
                for (ApplicationInfo app : packages1) {
                    // The try wraps each item, so an exception while reading one app skips only
                    // that app.
                    try {
                        packageName = app.packageName;
                        if (packageName != null) {
                            //Get App Label
                            String appName = manager.getApplicationLabel(app).toString();
                            if (appName != null) {
                                //Get App Icon, falling back to the launcher icon
                                Drawable appIcon = manager.getApplicationIcon(app);
                                if (appIcon == null) {
                                    // Used when the package yields no icon, so every filled row
                                    // has a drawable.
                                    appIcon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                }

                                //Add item details to the list
                                packageNames[index] = packageName;
                                appLabels[index] = appName;
                                appIcons[index] = appIcon;
                                index++;

                                //Update progress
                                publishProgress(progress);
                                progress = progress + 1;
                            }
                        }

                        //Break
                        if (isCancelled()) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }

                //Fill array with items information from the remaining apps
                for (ApplicationInfo app : packages2) {
                    try {
                        packageName = app.packageName;
                        if (packageName != null) {
                            //Get App Label
                            String appName = manager.getApplicationLabel(app).toString();
                            if (appName != null) {
                                Drawable appIcon;

                                //Get App Icon, falling back to the launcher icon
                                appIcon = manager.getApplicationIcon(app);
                                if (appIcon == null) {
                                    appIcon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                                }

                                //Add item details to the list
                                packageNames[index] = packageName;
                                appLabels[index] = appName;
                                appIcons[index] = appIcon;
                                index++;

                                //Update progress
                                publishProgress(progress);
                                progress = progress + 1;
                            }
                        }

                        //Break
                        if (isCancelled()) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }

                //Drop unfilled entries left by skipped apps
                packageNames = Arrays.copyOf(packageNames, index);
                appLabels = Arrays.copyOf(appLabels, index);
                appIcons = Arrays.copyOf(appIcons, index);
            } catch (Exception e) {
            }
            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the list is
            // never built.
            return !isCancelled();
        }

        /**
         * Runs on the UI thread after a completed scan.
         */
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    try {
                        //Set list adapter
                        AppListAdapter adapter = new AppListAdapter(MusicAppsOptionsActivity.this, appIcons, appLabels);
                        //Get app list view
                        ListView listView = (ListView) findViewById(R.id.listViewPantOpcionesAplicSelecLista);
                        //Set adapter to the list
                        listView.setAdapter(adapter);

                        //Check the app list item click event
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                                try {
                                    //Save the selected music app
                                    OpcionesStore opcionesBBDD = new OpcionesStore(getApplicationContext());
                                    // position indexes packageNames, which runs parallel to
                                    // appLabels shown by the adapter, so the tapped row maps to
                                    // its own package.
                                    opcionesBBDD.saveOption(453, packageNames[position]);
                                    // The store is closed right after the single write, before the
                                    // broadcast is sent.
                                    opcionesBBDD.closeDatabase();

                                    //Broadcast to notify the service to update the music app info
                                    Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                                    // The listener service's receiver reads this extra to decide
                                    // which action to run.
                                    intent.putExtra("NOTIFICACIONES_ACCION", 301);
                                    sendBroadcast(intent);

                                    //Activity finish
                                    finish();
                                } catch (Exception e) {
                                    logger.logError(logTag, "onItemClick", e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        logger.logError(logTag, "onPostExecute", e);
                    }
                }

                //Close the progress dialog
                progressDialog.dismiss();
            } catch (Exception e) {
                logger.logError(logTag, "onPostExecute result", e);
            }
        }

        //Before executing task this method is called.
        protected void onPreExecute() {
            try {
                // This replaces the dialog built in onCreate. It is indeterminate and cancelable,
                // and back cancels the task and closes the activity.
                progressDialog = ProgressDialog.show(MusicAppsOptionsActivity.this, null, getString(R.string.txt_cargando) + "...", true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        //Cancela la tarea al presionar atras
                        AppLoaderTask.this.cancel(true);

                        //Close this activity
                        MusicAppsOptionsActivity.this.finish();
                    }
                });
            } catch (Exception e) {

            }
        }

        //This method is called when we call the publishProgress method
        protected void onProgressUpdate(Integer... values) {
            try {
                // values[0] is the number of apps already added.
                progressDialog.setMessage(getString(R.string.txt_cargando_paquetes) + " " + String.valueOf(values[0]));
            } catch (Exception e) {
            }
        }

        //This method is called after cancelling the task
        protected void onCancelled() {
        }
    }

    //Music app list data adapter
    private class AppListAdapter extends ArrayAdapter<String> {

        private final Drawable[] imgid;
        private final String[] listItems;
        private final AppCompatActivity activity;

        /**
         * itemIcon and listItems must be parallel arrays of equal length. Row position indexes
         * both.
         */
        AppListAdapter(AppCompatActivity context, Drawable[] itemIcon, String[] listItems) {
            super(context, R.layout.pant_opciones_aplicaciones_selecionadas_item, listItems);
            this.activity = context;
            this.imgid = itemIcon;
            this.listItems = listItems;
        }

        public View getView(int position, View view, ViewGroup parent) {
            View rowView = null;

            try {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);

                TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
                // INVISIBLE rather than GONE keeps the space the checkbox takes in the shared row
                // layout.
                checkBox.setVisibility(View.INVISIBLE);

                txtTitle.setText(listItems[position]);

                imageView.setImageDrawable(imgid[position]);
            } catch (Exception e) {
                logger.logError(logTag, "getView", e);

                // On failure a blank row is still inflated, so the ListView never receives a null
                // view.
                LayoutInflater inflater = MusicAppsOptionsActivity.this.getLayoutInflater();
                rowView = inflater.inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, null, true);

            }

            return rowView;
        }
    }
}
