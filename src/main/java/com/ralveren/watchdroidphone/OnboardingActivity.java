/*
 * Runs a multi-step setup wizard: the integer step (1 to 9) picks which page showStep draws into
 * one shared layout, and the left, right and action buttons and the back key move step or open the
 * related settings screen. Step 3 lists candidate packages in a RecyclerView; the user's toggles
 * live in AppEntry objects and are written to option slot 3 of OpcionesStore and announced by
 * broadcast. Steps 2 and 7 check whether a notification listener component is enabled, skip
 * themselves when it is, and otherwise blink a hint image with two chained Runnables on a Handler.
 * A banner ad is loaded once per activity unless option 62 is true.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Tag passed as the first argument of every logger.logError call in this class.
     */
    private String screenName = "PantInicioConfiguracion";
    private OpcionesStore preferences;
    /**
     * Current wizard page, taken from the launching intent and then changed only by the navigation
     * handlers and by showStep's own skips from 2 to 3 and from 7 to 8.
     */
    private int step = 0;
    /**
     * Stays hidden except on step 3, where it shows the adapter built by
     * onCargarAplicacionesMensajeria.
     */
    private RecyclerView recyclerView;
    private AppAdapter adapter;
    /**
     * Holds the Handler for the next pending blink task, or null when nothing is scheduled; each
     * blink step replaces it, and showStep clears it.
     */
    private Handler handler;
    /**
     * Counts how many times showImageTask has shown the hint image since showStep reset it to 0,
     * which caps the blinking.
     */
    private int blinkCount = 0;
    private FrameLayout adContainer;
    /**
     * Set before a banner is requested so loadAds does not add a second AdView; reset only when
     * the load fails.
     */
    private boolean adLoading = false;
    private AdView bannerView;
    /**
     * Set by any checkbox toggle and never cleared, so once true every later save rewrites the
     * stored list.
     */
    private boolean appsModified = false;
    private DebugLogger logger;

    /**
     * Adapter over one owned list of AppEntry rows; rows are toggled in place, and the save
     * methods and the right button read adapter.items directly.
     */
    private class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
        private final List<AppEntry> items = new ArrayList<>();

        public AppAdapter(ArrayList<AppEntry> arrayItems) {
            try {
                // Copies the given entries, so later changes to the caller's list do not reach the
                // adapter.
                this.items.addAll(arrayItems);
            } catch (Exception e) {
                logger.logError(screenName, "RecyclerListAdapter", e);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pant_opciones_aplicaciones_selecionadas_item, parent, false));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // Rebinds icon, label and checked state from the model each time, so a recycled row
            // never keeps another entry's state.
            try {
                holder.icon.setImageDrawable(items.get(position).icon);
                holder.label.setText(items.get(position).label);
                holder.label.setTextColor(Color.WHITE);
                holder.checkBox.setChecked(items.get(position).checked);

                //<editor-fold desc="onClick">
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            items.get(holder.getAdapterPosition()).checked = !items.get(holder.getAdapterPosition()).checked;
                            notifyItemChanged(holder.getAdapterPosition());
                            appsModified = true;
                        } catch (Exception e) {
                            logger.logError(screenName, "onBindViewHolder-onItemClick", e);
                        }
                    }
                });
                //</editor-fold>
            } catch (Exception e) {
                logger.logError(screenName, "onBindViewHolder", e);
            }
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView label;
            public final CheckBox checkBox;

            public AppViewHolder(View iv) {
                super(iv);
                icon = iv.findViewById(R.id.imageViewPantOpcionesAplicSelecLista);
                label = iv.findViewById(R.id.textViewPantOpcionesAplicSelecLista);
                checkBox = iv.findViewById(R.id.checkBoxPantOpcionesAplicSelecLista);
            }

        }

    }

    /**
     * Informs the user with an OK dialog whose button only dismisses it; the right button shows it
     * when step 3 has no row checked and stays on the page.
     */
    private void onAvisoSeleccionarAplicacion() {
        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setMessage(getString(R.string.txt_selecciar_aplicacion));
            builderSingle.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builderSingle.setIcon(android.R.drawable.ic_dialog_info);
            builderSingle.show();
        } catch (Exception e) {
            logger.logError(screenName, "onAvisoSeleccionarAplicacion", e);
        }
    }
    /**
     * Rebuilds the step 3 list from the stored package filters in three passes, so checked rows
     * come first. Pass one adds fixed-list packages whose filter is true, pass two adds any other
     * package whose filter is true, pass three adds fixed-list packages with no or false filter as
     * unchecked. Example: filters {A in list: true, X not in list: true, B in list: false} give
     * rows A, X, B. Packages that are not installed are left out.
     */
    private void onCargarAplicacionesMensajeria() {
        try {
            ArrayList<AppEntry> entries = new ArrayList<>();
            PackageManager pm = getPackageManager();
            Map<String, PackageInfo> map = new HashMap<>();
            Map<String, Boolean> dataSet = preferences.getPackageFilters();
            ArrayList<String> mCadenaAppCelular = new ArrayList<>();
            // Fixed candidate list as one colon-separated string; the same string is repeated in
            // onVerificarAplicacionesMensajeriaInst, so both must change together.
            String tempCadena = "com.whatsapp:com.facebook.orca:org.telegram.messenger:com.facebook.mlite:com.google.android.gm:com.viber.voip:com.facebook.katana:com.facebook.lite:com.twitter.android:com.skype.raider:jp.naver.line.android:com.google.android.talk:com.google.android.apps.fireball:com.google.android.apps.messaging:com.textra:com.instagram.android:com.tencent.mm:com.tumblr:com.linkedin.android:com.snapchat.android:com.tencent.mobileqq:com.reddit.frontpage:com.google.android.apps.plus";
            String[] aux = tempCadena.split(":");

            mCadenaAppCelular.addAll(Arrays.asList(aux));

            for (String cadena : mCadenaAppCelular) {
                // A package absent from the filter map counts as not selected.
                boolean value = dataSet.get(cadena) != null ? dataSet.get(cadena) : false;
                if (value) {
                    ApplicationInfo mApplicationInfo;
                    try {
                        // getApplicationInfo throws when the package is not installed; the null
                        // that results drops it from the list.
                        mApplicationInfo = pm.getApplicationInfo(cadena, 0);
                    } catch (Exception ex) {
                        mApplicationInfo = null;
                    }
                    if (mApplicationInfo != null) {
                        try {
                            final String label = pm.getApplicationLabel(mApplicationInfo).toString();
                            final String packageName = cadena;
                            // mutate gives the row its own drawable state, so changes to this icon
                            // do not spread to other users of the same icon.
                            final Drawable icon = pm.getApplicationIcon(mApplicationInfo).mutate();
                            entries.add(new AppEntry(packageName, label, icon, true));
                        } catch (Exception e) {
                            logger.logError(screenName, "CargarAplicacionesMensajeria-App", e);
                        }
                    }
                }
            }

            //Solo las seleccionadas
            for (Map.Entry<String, Boolean> entry : dataSet.entrySet()) {
                if (entry.getValue()) {
                    // Skips fixed-list packages here because pass one already added the selected
                    // ones; without this they would appear twice.
                    if (mCadenaAppCelular.contains(entry.getKey())) {
                        continue;
                    }
                    ApplicationInfo mApplicationInfo;
                    try {
                        mApplicationInfo = pm.getApplicationInfo(entry.getKey(), 0);
                    } catch (Exception e) {
                        mApplicationInfo = null;
                    }
                    try {
                        if (mApplicationInfo != null) {
                            final String label = pm.getApplicationLabel(mApplicationInfo).toString();
                            final String packageName = entry.getKey();
                            final Drawable icon = pm.getApplicationIcon(mApplicationInfo).mutate();
                            entries.add(new AppEntry(packageName, label, icon, true));
                        }
                    } catch (Exception e) {
                        logger.logError(screenName, "CargarAplicacionesMensajeria-AppSelec", e);
                    }
                }
            }

            //Las no seleccionadas
            for (String cadena : mCadenaAppCelular) {
                boolean value = dataSet.get(cadena) != null ? dataSet.get(cadena) : false;
                if (!value) {
                    ApplicationInfo mApplicationInfo;
                    try {
                        mApplicationInfo = pm.getApplicationInfo(cadena, 0);
                    } catch (Exception ex) {
                        mApplicationInfo = null;
                    }
                    if (mApplicationInfo != null) {
                        try {
                            final String label = pm.getApplicationLabel(mApplicationInfo).toString();
                            final String packageName = cadena;
                            final Drawable icon = pm.getApplicationIcon(mApplicationInfo).mutate();
                            entries.add(new AppEntry(packageName, label, icon, false));
                        } catch (Exception e) {
                            logger.logError(screenName, "CargarAplicacionesMensajeria-App", e);
                        }
                    }
                }
            }

            // Replaces the adapter each time, so rows toggled but not yet saved are discarded;
            // onPause saves them first for this reason.
            adapter = new AppAdapter(entries);
            adapter.notifyDataSetChanged();
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            logger.logError(screenName, "onCargarAplicacionesMensajeria", e);
        }
    }

    /**
     * Starts WDPICo with mBanderaConfigurando set to true and closes this wizard; both
     * overridePendingTransition(0, 0) calls suppress the enter and exit animations.
     */
    private void onIniciarActividadConectar() {
        try {
            Intent intent = new Intent(getApplicationContext(), WDPICo.class);
            Bundle b = new Bundle();
            b.putBoolean("mBanderaConfigurando", true);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);

            finish();
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            logger.logError(screenName, "onIniciarActividadConectar", e);
        }
    }
    /**
     * One-shot guard for the save done when the wizard ends, since the last step, the back key and
     * onDestroy can each reach it.
     */
    private boolean appsModifiedClose = false;
    /**
     * Runs onRevisarSiModificoAplicaciones at most once per activity; later calls return without
     * saving.
     */
    private synchronized void onModificarOpcionesAlTerminar() {
        try {
            if (!appsModifiedClose) {
                appsModifiedClose = true;
                onRevisarSiModificoAplicaciones();
            }
        } catch (Exception e) {
            logger.logError(screenName, "onModificarOpcionesAlTerminar", e);
        }
    }
    /**
     * When any row was toggled, joins the checked package names with a trailing colon each, for
     * example A and X checked give "A:X:", stores that in option slot 3 and broadcasts action code
     * 302. With no toggles nothing is written. Synchronized on the activity, the same monitor the
     * callers lock explicitly.
     */
    private synchronized void onRevisarSiModificoAplicaciones() {
        try {
            //Revisar y actualizar las aplicaciones seleccionadas
            if (appsModified) {
                String mCadenaAppCelular = "";
                for (AppEntry item : adapter.items) {
                    if (item.checked) {
                        mCadenaAppCelular += item.packageName + ":";
                    }
                }
                preferences.saveOption(3, mCadenaAppCelular);
                Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("NOTIFICACIONES_ACCION", 302);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            logger.logError(screenName, "onRevisarSiModificoAplicaciones", e);
        }
    }

    /**
     * Seeds option slot 3 with every package of the fixed list that is installed, for example
     * "A:C:" when only A and C are found, then broadcasts action code 302. onCreate calls it only
     * when no package filter is enabled yet.
     */
    private void onVerificarAplicacionesMensajeriaInst() {
        try {
            String[] aux = "com.whatsapp:com.facebook.orca:org.telegram.messenger:com.facebook.mlite:com.google.android.gm:com.viber.voip:com.facebook.katana:com.facebook.lite:com.twitter.android:com.skype.raider:jp.naver.line.android:com.google.android.talk:com.google.android.apps.fireball:com.google.android.apps.messaging:com.textra:com.instagram.android:com.tencent.mm:com.tumblr:com.linkedin.android:com.snapchat.android:com.tencent.mobileqq:com.reddit.frontpage:com.google.android.apps.plus".split(":");
            PackageManager pm = getPackageManager();
            String mCadenaAppCelular = "";
            for (String cadena : aux) {
                ApplicationInfo mApplicationInfo;
                try {
                    mApplicationInfo = pm.getApplicationInfo(cadena, 0);
                } catch (Exception ex) {
                    mApplicationInfo = null;
                }
                if (mApplicationInfo != null) {
                    try {
                        mCadenaAppCelular += cadena+ ":";
                    } catch (Exception ex) {
                        logger
                                .logError(screenName, "onSeleccionarAplicacionesMensajeria", ex);
                    }
                }
            }
            preferences.saveOption(3, mCadenaAppCelular);
            Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
            intent.putExtra("NOTIFICACIONES_ACCION", 302);
            sendBroadcast(intent);
        } catch (Exception e) {
            logger.logError(screenName, "onVerificarAplicacionesMensajeriaInst", e);
        }
    }

    /**
     * Shows the hint image (the notification variant on step 2, the music variant otherwise) and,
     * for the first two runs, schedules hideImageTask 5000 ms later. From showStep's 1000 ms
     * start: shown at 1 s, hidden at 6 s, shown at 8 s, hidden at 13 s, shown at 15 s with
     * blinkCount 3, and then it stays visible.
     */
    private final Runnable showImageTask = new Runnable(){
        @Override
        public void run(){
            try {
                ImageView v = (ImageView) findViewById(R.id.imageViewPantInicioConfiguracionCuerpoOn);

                if(step==2) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.imagen_config_servicio_notif_on));
                } else {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.imagen_config_servicio_musica_on));
                }

                v.setVisibility(View.VISIBLE);
                // Drops any pending copy of this task and the old Handler before making a new one,
                // so only one blink chain runs at a time.
                handler.removeCallbacks(showImageTask);
                handler = null;
                blinkCount++;
                if (blinkCount <= 2) {
                    int delay = 5000;
                    handler = new Handler();
                    handler.postDelayed(hideImageTask, delay);
                }
            } catch (Exception e) {
                logger.logError(screenName, "mEscondoTextViewPantChatSeparadorFechaFlotante", e);
            }
        }
    };
    /**
     * Hides the hint image and schedules showImageTask again after 2000 ms; it does not count, so
     * the cap rests on showImageTask.
     */
    private final Runnable hideImageTask = new Runnable(){
        @Override
        public void run(){
            try {
                ImageView v = (ImageView) findViewById(R.id.imageViewPantInicioConfiguracionCuerpoOn);
                v.setVisibility(View.GONE);
                handler.removeCallbacks(hideImageTask);
                handler = null;
                int delay =  2000;
                handler = new Handler();
                handler.postDelayed(showImageTask, delay);
            } catch (Exception e) {
                logger.logError(screenName, "mEscondoTextViewPantChatSeparadorFechaFlotante", e);
            }
        }
    };

    /**
     * Resets the shared layout to a base state (both side views visible, body, action bar, all
     * four explanation views, hint image and list hidden), stops any blink chain, then turns on
     * the parts the current step needs. Steps 2 and 7 return early while their listener is off,
     * since only they start the blink chain.
     */
    private void showStep(){
        try {
            //Texto
            TextView mTextViewTitulo = (TextView) findViewById(R.id.textViewPantInicioConfiguracionTitulo);
            TextView mTextViewDescrip = (TextView) findViewById(R.id.textViewPantInicioConfiguracionExplicacion);
            //View
            View mViewCuerpoI = findViewById(R.id.viewPantInicioConfiguracionCuerpoI);
            View mViewCuerpoD = findViewById(R.id.viewPantInicioConfiguracionCuerpoD);
            //Imagenes
            ImageView mImageView = (ImageView) findViewById(R.id.imageViewPantInicioConfiguracionCuerpo);
            ImageView mImageViewOn = (ImageView) findViewById(R.id.imageViewPantInicioConfiguracionCuerpoOn);
            //Layout
            LinearLayout mLinearLayoutCuerpo = (LinearLayout) findViewById(R.id.linearLayoutPantInicioConfiguracionCuerpo);
            LinearLayout mLinearLayoutBotonAccion = (LinearLayout) findViewById(R.id.linearLayoutPantInicioConfiguracionBotonAccion);
            //Botones
            TextView mTextViewBotonAccion = (TextView) findViewById(R.id.textViewPantInicioConfiguracionBotonAccion);
            TextView mTextViewBotonIzquierda = (TextView) findViewById(R.id.textViewPantInicioConfiguracionBotonIzquierda);
            TextView mTextViewBotonDerecha = (TextView) findViewById(R.id.textViewPantInicioConfiguracionBotonDerecha);

            View mViewExplicacionArchicaArribaMeidano = findViewById(R.id.viewPantInicioConfiguracionExplicacionArchicaArribaMeidano);
            View mViewExplicacionArchicaAbajoMeidano = findViewById(R.id.viewPantInicioConfiguracionExplicacionArchicaAbajoMeidano);
            View mViewExplicacionArchicaArribaGrande = findViewById(R.id.viewPantInicioConfiguracionExplicacionArchicaArribaGrande);
            View mViewExplicacionArchicaAbajoGrande = findViewById(R.id.viewPantInicioConfiguracionExplicacionArchicaAbajoGrande);

            mViewCuerpoI.setVisibility(View.VISIBLE);
            mViewCuerpoD.setVisibility(View.VISIBLE);
            mImageViewOn.setVisibility(View.GONE);

            mLinearLayoutCuerpo.setVisibility(View.GONE);
            mLinearLayoutBotonAccion.setVisibility(View.GONE);

            mViewExplicacionArchicaArribaMeidano.setVisibility(View.GONE);
            mViewExplicacionArchicaAbajoMeidano.setVisibility(View.GONE);
            mViewExplicacionArchicaArribaGrande.setVisibility(View.GONE);
            mViewExplicacionArchicaAbajoGrande.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            // Cancels pending blink tasks before switching pages, so an image from step 2 or 7
            // does not reappear on another page; the finally block clears handler even if the
            // removal fails.
            try {
                if (handler != null) {
                    handler.removeCallbacks(showImageTask);
                    handler.removeCallbacks(hideImageTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                handler = null;
            }
            switch (step) {
                case 1: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mTextViewBotonAccion.setText(getString(R.string.txt_ayuda));
                    mTextViewTitulo.setText(R.string.txt_titulo_bienvenida);
                    mImageView.setImageResource(R.drawable.icono_sin_fondo);
                    mTextViewDescrip.setText(getString(R.string.txt_pant_inicio_bienvenida));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_cerrar));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 2: {
                    // With the listener already enabled, step becomes 3 and, with no break,
                    // control falls into case 3, so the user lands on the package list.
                    if(!isNotificationListenerEnabled()) { //No tiene servicio activado
                        mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                        mViewCuerpoI.setVisibility(View.GONE);
                        mViewCuerpoD.setVisibility(View.GONE);
                        mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                        mViewExplicacionArchicaArribaGrande.setVisibility(View.VISIBLE);
                        mViewExplicacionArchicaAbajoGrande.setVisibility(View.VISIBLE);
                        mTextViewTitulo.setText(R.string.txt_opcion_servicio_notif);
                        mImageView.setImageResource(R.drawable.imagen_config_servicio_notif);
                        mTextViewDescrip.setText(getString(R.string.txt_pant_inicio_notificaciones_act));
                        mTextViewBotonAccion.setText(getString(R.string.txt_activar));
                        mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                        mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));

                        // Starts the blink chain one second after the page appears and resets the
                        // counter that caps it.
                        int delay = 1000;
                        handler = new Handler();
                        handler.postDelayed(showImageTask, delay);
                        blinkCount = 0;


                        return;
                    } else {
                        step = 3;
                    }
                }
                case 3: {
                    mLinearLayoutCuerpo.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaMeidano.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoMeidano.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaGrande.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoGrande.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_aplicaciones_mensajeria);
                    mTextViewDescrip.setText(getString(R.string.txt_aplicaciones_seleccionadas));
                    mTextViewBotonAccion.setText(getString(R.string.txt_otras_apk));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 4: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaGrande.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoGrande.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_titulo_respuestas_rapidas);
                    mImageView.setImageResource(R.drawable.imagen_config_resp_rapidas);
                    mTextViewBotonAccion.setText(getString(R.string.txt_modificar));
                    mTextViewDescrip.setText(getString(R.string.txt_respuestas_rapidas_explicacion));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 5: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaMeidano.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoMeidano.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_not_multimedia_titulo);
                    mImageView.setImageResource(R.drawable.imagen_config_multimedia);
                    mTextViewDescrip.setText(getString(R.string.txt_pant_inicio_cons_notif_multimedia));
                    mTextViewBotonAccion.setText(getString(R.string.txt_activar));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 6: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaGrande.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoGrande.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_titulo_medidas_textos);
                    mImageView.setImageResource(R.drawable.imagen_config_tam_textos);
                    mTextViewBotonAccion.setText(getString(R.string.txt_modificar));
                    mTextViewDescrip.setText(getString(R.string.txt_tam_textos_configuracion));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 7: {
                    // Same pattern as step 2: with the music listener enabled, step becomes 8 and
                    // the switch falls through into case 8.
                    if(!isMusicListenerEnabled()) { //No tiene servicio activado
                        mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                        mViewCuerpoI.setVisibility(View.GONE);
                        mViewCuerpoD.setVisibility(View.GONE);
                        mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                        mViewExplicacionArchicaArribaGrande.setVisibility(View.VISIBLE);
                        mViewExplicacionArchicaAbajoGrande.setVisibility(View.VISIBLE);
                        mTextViewTitulo.setText(R.string.txt_desc_control_musica);
                        mImageView.setImageResource(R.drawable.imagen_config_servicio_musica);
                        mTextViewDescrip.setText(getString(R.string.txt_servicio_control_musica_exp));
                        mTextViewBotonAccion.setText(getString(R.string.txt_activar));
                        mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                        mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));

                        int delay = 1000;
                        handler = new Handler();
                        handler.postDelayed(showImageTask, delay);
                        blinkCount = 0;


                        return;
                    } else {
                        step = 8;
                    }
                }
                case 8: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_wimlow_titulo);
                    mImageView.setImageResource(R.drawable.imagen_config_wimlow);
                    mTextViewBotonAccion.setText(getString(R.string.txt_probar));
                    mTextViewDescrip.setText(getString(R.string.txt_wimlow_explicacion));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
                case 9: {
                    mLinearLayoutCuerpo.setVisibility(View.VISIBLE);
                    mLinearLayoutBotonAccion.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaArribaMeidano.setVisibility(View.VISIBLE);
                    mViewExplicacionArchicaAbajoMeidano.setVisibility(View.VISIBLE);
                    mTextViewTitulo.setText(R.string.txt_redes_sociales);
                    mImageView.setImageResource(R.drawable.imagen_config_redes_sociales);
                    mTextViewDescrip.setText(getString(R.string.txt_redes_sociales_explicacion));
                    mTextViewBotonAccion.setText(getString(R.string.txt_redes_sociales_siguenos));
                    mTextViewBotonIzquierda.setText(getString(R.string.txt_anterior));
                    mTextViewBotonDerecha.setText(getString(R.string.txt_siguiente));
                }
                break;
            }
        } catch (Exception e) {
            logger.logError(screenName, "onVerificarAccion", e);
        }
    }
    /**
     * Reports whether WDSCM is listed in the secure setting of enabled notification listeners, by
     * substring match on its flattened component name. Below API 19 the check is skipped and the
     * result is true; if the lookup throws, the result is false.
     */
    private boolean isMusicListenerEnabled() {
        boolean enabled = false;
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                final ComponentName      cn  = new ComponentName(getApplicationContext(), WDSCM.class);
                final String             flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                if ((flat == null) || !flat.contains(cn.flattenToString())) {
                    return false;
                }
            }
            enabled = true;
        } catch (Exception e) {
            logger.logError(screenName, "onVerificarNotificaciones", e);
        }
        return enabled;
    }

    /**
     * Same check as isMusicListenerEnabled but for WDSN, with the check skipped below API 18.
     */
    private boolean isNotificationListenerEnabled() {
        boolean enabled = false;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                final ComponentName      cn  = new ComponentName(getApplicationContext(), WDSN.class);
                final String             flat = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                if ((flat == null) || !flat.contains(cn.flattenToString())) {
                    return false;
                }
            }
            enabled = true;
        } catch (Exception e) {
            logger.logError(screenName, "onVerificarNotificaciones", e);
        }
        return enabled;
    }

    /**
     * Hides the ad container when option 62 parses as true (a missing value parses as false).
     * Otherwise, if no load is in progress and the page is not step 1, it adds a new adaptive
     * banner to the container and requests an ad. The broadcast receiver calls it again after
     * options change.
     */
    private void loadAds() {
        try {
            boolean active = Boolean.parseBoolean(preferences.getOption(62));
            if (active) {
                adContainer.setVisibility(View.GONE);
            } else {
                try {
                    if (!adLoading) {
                        if (step != 1) { //No mostrar en onboarding
                            adLoading = true;
                            adContainer.setVisibility(View.VISIBLE);
                            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {
                                }
                            });
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            final AdView mAdView = new AdView(this);
                            bannerView = mAdView;
                            String idBanner = (getString(R.string.id_admob_banner));
                            mAdView.setAdUnitId(idBanner);
                            adContainer.addView(mAdView);
                            final AdRequest adRequest = new AdRequest.Builder().build();
                            // Adaptive banner width is in dp: pixels divided by density, for
                            // example 1080 px at density 2.625 gives 411.
                            int adWidth =(int) (displayMetrics.widthPixels / displayMetrics.density);
                            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
                            mAdView.setAdSize(adSize);
                            mAdView.loadAd(adRequest);
                            // Only the failure callback does work: clearing adLoading lets a later
                            // loadAds call try again.
                            mAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                }
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    try {
                                        adLoading = false;
                                    } catch (Exception e) { }
                                }
                                @Override
                                public void onAdLeftApplication() {
                                }
                                @Override
                                public void onAdLoaded() {
                                }
                                @Override
                                public void onAdOpened() {
                                }
                                @Override
                                public void onAdClicked() {}
                            });
                        }
                    }
                } catch (Exception e) {
                    logger.logError(screenName, "mAdView", e);
                }
            }
        } catch (Exception e) {
            logger.logError(screenName, "onVerificarPr", e);
        }
    }

    /**
     * Returns true as soon as any stored package filter is true with a non-blank package name; an
     * empty map, or one where all entries are false, gives false.
     */
    private boolean VerificarAplicacionActivada() {
        boolean banderaBloqueado = false;
        try {
            Map<String, PackageInfo> map = new HashMap<String, PackageInfo>();
            Map<String, Boolean> dataSet = preferences.getPackageFilters();
            for (Map.Entry<String, Boolean> entry : dataSet.entrySet()) {
                if (entry.getValue()) {
                    if (!entry.getKey().trim().equals("")) {
                        banderaBloqueado = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.logError(screenName, "VerificarAplicacionActivada", e);
        }
        return banderaBloqueado;
    }
    /**
     * Listens for the options broadcast; action code 301 makes it open a new OpcionesStore, so
     * later reads see current values, and rerun loadAds. Other codes are ignored.
     */
    private BroadcastReceiver mNotificacionesGenerales = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES")) {
                    int mIndiNotificacionAccion = intent.getIntExtra("NOTIFICACIONES_ACCION",0);
                    switch (mIndiNotificacionAccion) {
                        case 301: {
                            preferences = new OpcionesStore(getApplicationContext());
                            loadAds();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                logger.logError(screenName, "mNotificacionesGenerales", e);
            }
        }
    };

    /**
     * On step 1 it runs the one-shot save and then the default back action. On other steps it
     * moves back one page, skipping step 2 when the notification listener is on and step 7 when
     * the music listener is on, and going to WDPICo when it reaches step 1. Example: back from
     * step 3 with the listener on goes 3, 2, 1 and opens WDPICo.
     */
    @Override
    public void onBackPressed() {
        try {
            if (step == 1) {
                synchronized (this) {
                    onModificarOpcionesAlTerminar();
                    super.onBackPressed();
                }
            } else {
                step--;
                if (step == 2 && isNotificationListenerEnabled()) {
                    step--;
                }
                if (step == 7 && isMusicListenerEnabled()) {
                    step--;
                }
                if (step == 1) {
                    onIniciarActividadConectar();
                } else {
                    showStep();
                }
            }
        } catch (Exception e) {
            logger.logError(screenName, "onBackPressed", e);
        }
    }

    /**
     * Click handler for the three wizard buttons, which are set to call it by id. The action
     * button opens what the current page describes; the left button acts like the back key except
     * that on step 1 it only finishes (onDestroy still runs the one-shot save); the right button
     * moves forward.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.textViewPantInicioConfiguracionBotonAccion: {
                    Intent intent;
                    switch (step) {
                        case 1:
                            new AppHelper(getApplicationContext()).openYoutubeVideo("6jQ6CeQs-8Y");
                            return;
                        case 2: //Notif
                            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 3: //Selector notificaciones
                            // Saves current toggles before opening WDPOAS, so the stored filters
                            // match what the user sees; onResume then rebuilds the list from
                            // storage.
                            synchronized (this) {
                                onRevisarSiModificoAplicaciones();
                                intent = new Intent(getApplicationContext(), WDPOAS.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            return;
                        case 4: //Respuestas Rapidas
                            intent = new Intent(getApplicationContext(), WDPORR.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 5: //Notif multimedia
                            intent = new Intent(getApplicationContext(), WDPOPNM.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 6: //Tamaño textos
                            intent = new Intent(getApplicationContext(), WDPOPTT.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 7: //Control música
                            intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            break;
                        case 8: //Wimlow
                            // Tries the store's app scheme first and falls back to a web address
                            // when no activity handles it.
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("market://details?id=" + "com.ralveren.wimlow"));
                                startActivity(intent);
                            } catch (Exception anfe) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.ralveren.wimlow"));
                                startActivity(intent);
                            }
                            return;
                        case 9: //Redes sociales
                            try {
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://vendor.example/social-media/"));
                                startActivity(intent);
                            } catch (Exception e) {
                                logger.logError(screenName, "onClick-RedesSociales", e);
                            }
                            return;
                        default:
                            return;
                    }
                    // Shared launch for the cases that only build an intent and break; cases that
                    // start their own activity return before this.
                    startActivity(intent);
                }
                break;
                case R.id.textViewPantInicioConfiguracionBotonIzquierda: {
                    if (step == 1) {
                        finish();
                        return;
                    }

                    step--;
                    if (step == 2 && isNotificationListenerEnabled()) {
                        step--;
                    }
                    if (step == 7 && isMusicListenerEnabled()) {
                        step--;
                    }
                    if (step == 1) {
                        onIniciarActividadConectar();
                    } else {
                        showStep();
                    }
                }
                break;
                case R.id.textViewPantInicioConfiguracionBotonDerecha: {
                    if (step == 1) {
                        onIniciarActividadConectar();
                        return;
                    }
                    // Leaving step 3 is blocked until at least one row is checked; the dialog
                    // explains why.
                    if (step == 3) { //Revisar si modifico o existe una por seleccionar
                        boolean banderaAplicacionUnaSeleccionada = false;
                        for (AppEntry item : adapter.items) {
                            if (item.checked) { //Al menos hay una seleccionada
                                banderaAplicacionUnaSeleccionada = true;
                                break;
                            }
                        }
                        if (!banderaAplicacionUnaSeleccionada) {
                            onAvisoSeleccionarAplicacion();
                            return;
                        }
                    }
                    if (step == 3) {
                        synchronized (this) {
                            onRevisarSiModificoAplicaciones();
                        }
                    }
                    // Forward moves never land on step 8: 7 goes straight to 9. Step 8 appears
                    // only when showStep falls through from step 7 or when going back from step 9.
                    step++;
                    if (step == 8) {
                        step++;
                    }

                    // Past the last page, the one-shot save runs and the wizard closes.
                    if (step > 9) {
                        synchronized (this) {
                            onModificarOpcionesAlTerminar();
                            finish();
                        }
                        return;
                    }
                    showStep();
                }
                break;
            }
        } catch (Exception e) {
            logger.logError(screenName, "onClick", e);
        }
    }

    /**
     * Sets up logging first, since every catch block uses it, then the layout, the options
     * receiver, the first-run launch of WDAVP, seeding of the package list, the starting step and
     * finally the banner. A missing mIndiAccionConsejo extra throws into the outer catch, so the
     * page is not drawn, but the banner step still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        try {
            setContentView(R.layout.pant_inicio_configuracion);

            try {
                //Receptor de intent para las notificaciones
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                registerReceiver(mNotificacionesGenerales, intentFilter);
            } catch (Exception e) {
                logger.logError(screenName, "onCreate-mNotificacionesGenerales", e);
            }

            recyclerView = this.findViewById(R.id.recyclerViewPantInicioConfiguracionAplicaciones);

            preferences = new OpcionesStore(getApplicationContext());
            // Option 1000000 is a first-run flag: when it is not stored as true it is set to true,
            // so WDAVP opens only on the first launch.
            boolean switchOnBoarding = Boolean.parseBoolean(preferences.getOption(1000000));
            if (!switchOnBoarding) { //Primera vez
                preferences.saveOption(1000000, "true");
                Intent intent = new Intent(getApplicationContext(), WDAVP.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            try {
                if (!VerificarAplicacionActivada()) { //No hay ninguna activada
                    onVerificarAplicacionesMensajeriaInst();
                }
            } catch (Exception e) {
                logger.logError(screenName, "onCreate-CargaInicial", e);
            }

            step = getIntent().getExtras().getInt("mIndiAccionConsejo");

            showStep();
            // When starting on step 3 the list is built in onResume instead, which runs right
            // after onCreate and would otherwise build it twice.
            if (step != 3) {
                onCargarAplicacionesMensajeria();
            }


        } catch (Exception e) {
            logger.logError(screenName, "onCreate", e);
        }
        try {
            adContainer = findViewById(R.id.frameLayoutAdViewPantInicioConfiguracion);
            loadAds();
        } catch (Exception e) {
            logger.logError(screenName, "onCreate CargarAds", e);
        }
    }


    /**
     * Releases the banner before super.onDestroy, then unregisters the receiver registered in
     * onCreate, runs the one-shot save and closes the options database; a failure in one of these
     * skips the ones after it.
     */
    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try {
            unregisterReceiver(mNotificacionesGenerales);

            onModificarOpcionesAlTerminar();

            preferences.closeDatabase();
        } catch (Exception e) {
            logger.logError(screenName, "onDestroy", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Stores the current toggles, since onResume rebuilds step 3 from the stored filters.
            if (step == 3) {
                synchronized (this) {
                    onRevisarSiModificoAplicaciones();
                }
            }
        } catch (Exception e) {
            logger.logError(screenName, "onPause", e);
        }
    }

    /**
     * Rebuilds the step 3 list from storage, so changes saved by other screens show, then redraws
     * the page. Because showStep checks the listeners again, returning from system settings with
     * the listener now enabled moves step 2 on to the list, and the blink chain cancelled by the
     * pause starts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (step == 3) {
                onCargarAplicacionesMensajeria();
            }
            showStep();
        } catch (Exception e) {
            logger.logError(screenName, "onResume", e);
        }
    }
}
