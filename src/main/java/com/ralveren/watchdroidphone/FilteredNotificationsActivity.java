/*
 * Shows the stored filtered notifications for the filter type passed in the launching intent, with
 * each row labelled by the filter rule that caught it. onCreate reads the type, sets up the
 * toolbar and calls loadList. loadList shows warnings based on two stored options, then fills the
 * ListView from FilteredNotificationDb. The row adapter lets the user delete a notification or
 * send it on, and the toolbar menu clears every notification of the same filterType after a
 * confirmation and then reloads the list. Each database access opens its own
 * FilteredNotificationDb and closes it right after use.
 */
package com.ralveren.watchdroidphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class FilteredNotificationsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Passed as the first argument to every logger.logError call in this activity.
     */
    private String logTag = "PantOpcionesPersNotificacionesFiltradas";
    private DebugLogger logger;

    /**
     * Kept so the AlertDialog can be built inside the anonymous menu listener, where "this" names
     * the listener and not the activity.
     */
    private FilteredNotificationsActivity activity;

    /**
     * Set from the intent extra "mTipoFiltro" when that extra is present, otherwise left empty.
     * The same value is used to query the list and to clear it, so "delete all" removes exactly
     * the set that is shown.
     */
    private String filterType = "";

    //Muestra el TOAST
    private void showToast(String mensaje) {
        // Exceptions are swallowed because onCreate also calls this when the logger could not be
        // created.
        try {
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    //Carga la lista
    private void loadList() {
        // The warnings and the list are loaded in two separate try blocks, so an error while
        // reading the options does not stop the list from loading.
        try {
            String s1;
            // Records whether the first warning was written, so the second one can be set apart
            // from it by a blank line.
            boolean boolError = false;
            OpcionesStore pref = new OpcionesStore(getApplicationContext());

            LinearLayout linearLayoutPantGenericaListaTextoSinSep = findViewById(R.id.linearLayoutPantGenericaListaTextoSinSep);
            TextView textViewPantGenericaListaTextoSinSep = findViewById(R.id.textViewPantGenericaListaTextoSinSep);

            // The option is parsed with Boolean.parseBoolean, so any value other than "true" (in
            // any case), including null, counts as false and shows the warning panel.
            s1 = pref.getOption(86);
            if (!Boolean.parseBoolean(s1)) {
                boolError = true;
                linearLayoutPantGenericaListaTextoSinSep.setVisibility(View.VISIBLE);
                textViewPantGenericaListaTextoSinSep.setText(getString(R.string.txt_log_notific_desact));
            }

            // Unlike the first warning, this message is appended to any text already shown instead
            // of replacing it.
            s1 = pref.getOption(355);
            if (!Boolean.parseBoolean(s1)) {
                linearLayoutPantGenericaListaTextoSinSep.setVisibility(View.VISIBLE);
                if (boolError) {
                    // Example: if both options are false, the text becomes the first message, then
                    // "\n\n", then the second message.
                    textViewPantGenericaListaTextoSinSep.setText(textViewPantGenericaListaTextoSinSep.getText() + "\n\n");
                }
                textViewPantGenericaListaTextoSinSep.setText(textViewPantGenericaListaTextoSinSep.getText() + getString(R.string.txt_log_notific_multimedi_desact));
            }

            pref.closeDatabase();

        } catch (Exception ex) {
            logger.logError(logTag, "onCargoLista", ex);
        }

        try {
            // The list is fetched before the database is closed, and the adapter keeps the
            // returned list as its backing items.
            FilteredNotificationDb filteredNotificationsDb = new FilteredNotificationDb(getApplicationContext());
            FilteredNotificationAdapter filteredNotificationAdapter = new FilteredNotificationAdapter(this, filteredNotificationsDb.getFilteredNotifications(filterType));
            filteredNotificationsDb.closeDatabase();
            ((ListView) findViewById(R.id.listViewPantGenericaListaSinSep)).setAdapter(filteredNotificationAdapter);
        } catch (Exception ex) {
            logger.logError(logTag, "onCargoLista", ex);
        }
    }

    //Adapter de la lista de notificaciones filtradas
    private class FilteredNotificationAdapter extends ArrayAdapter<AppInfoRecord> {

        private final Activity activity;
        /**
         * This is the same list object that is handed to ArrayAdapter, so remove() on the adapter
         * also shrinks this list and keeps the positions in step.
         */
        private final ArrayList<AppInfoRecord> items;

        FilteredNotificationAdapter(Activity context, ArrayList<AppInfoRecord> resources) {
            // The layout id passed to super is used only by ArrayAdapter's default getView, which
            // this class overrides.
            super(context, R.layout.pant_opciones_pers_servicio_notificaciones_item, resources);

            this.activity = context;
            this.items = resources;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                //Obtengo el objeto
                LayoutInflater inflater = activity.getLayoutInflater();
                // The recycled view is ignored, and a new row is inflated on every call.
                view = inflater.inflate(R.layout.pant_opciones_pers_servicio_notificaciones_item, null, true);

                //Cargo control
                ImageView imageViewPantOpcionesPerServNotifListaIcono = view.findViewById(R.id.imageViewPantOpcionesPerServNotifListaIcono);
                ImageView imageViewPantOpcionesPerServNotifListaPaquete = view.findViewById(R.id.imageViewPantOpcionesPerServNotifListaPaquete);
                TextView textViewPantOpcionesPerServNotifListaFechaHora = view.findViewById(R.id.textViewPantOpcionesPerServNotifListaFechaHora);
                TextView textViewPantOpcionesPerServNotifListaPaquete = view.findViewById(R.id.textViewPantOpcionesPerServNotifListaPaquete);
                TextView textViewPantOpcionesPerServNotifListaDeTexto = view.findViewById(R.id.textViewPantOpcionesPerServNotifListaDeTexto);

                //Cargo valores
                textViewPantOpcionesPerServNotifListaFechaHora.setText(items.get(position).title);
                textViewPantOpcionesPerServNotifListaPaquete.setText(items.get(position).subtitle);
                // String concatenation turns a null text or extra into the literal "null".
                textViewPantOpcionesPerServNotifListaDeTexto.setText(items.get(position).text + "\n" + items.get(position).extra);
                // Each icon is set only when it is not null; otherwise the layout's default image
                // stays.
                if (items.get(position).icon != null) {
                    imageViewPantOpcionesPerServNotifListaIcono.setImageBitmap(items.get(position).icon);
                }
                if (items.get(position).largeIcon != null) {
                    imageViewPantOpcionesPerServNotifListaPaquete.setImageBitmap(items.get(position).largeIcon);
                }
                //Mostrar filtros
                ((LinearLayout) view.findViewById(R.id.linearLayoutPantOpcionesPerServNotifListaFiltro)).setVisibility(View.VISIBLE);
                TextView textViewPantOpcionesPerServNotifListaFiltro = view.findViewById(R.id.textViewPantOpcionesPerServNotifListaFiltro);
                // packageName holds a filter code, optionally followed by the separator and the
                // filter text. For example, "1//FILTRO_NOTIFICACIONES_SEPARADOR//sale" gives the
                // code "1" and the text "sale". If split returns fewer than two parts, for
                // instance when nothing follows the separator, filterName keeps the whole string
                // and no code below matches it.
                String filterName = items.get(position).packageName.trim();
                String filterText = "";
                if (filterName.contains("//FILTRO_NOTIFICACIONES_SEPARADOR//")) {
                    String[] filter = filterName.split("//FILTRO_NOTIFICACIONES_SEPARADOR//");
                    if (filter.length >= 2) {
                        filterName = filter[0];
                        filterText = filter[1];
                    }
                }

                // Each code from "0" to "10" maps to a fixed label prefixed by that code, and only
                // codes 1 and 2 append filterText. A code that matches none of them leaves the
                // label's layout text unchanged.
                if (filterName.trim().equals("0"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("0 - " + getString(R.string.txt_pant_opciones_filtro_notificacion_sin_resp));
                if (filterName.trim().equals("1"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("1 - " + getString(R.string.txt_pant_opciones_filtro_titulo_contenga) + ": " + filterText);
                if (filterName.trim().equals("2"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("2 - " + getString(R.string.txt_pant_opciones_filtro_cuerpo_contenga) + ": " + filterText);
                if (filterName.trim().equals("3"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("3 - " + getString(R.string.txt_pant_opciones_filtro_notificacion_automatico));
                if (filterName.trim().equals("4"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("4 - " + getString(R.string.txt_filtro_corto_pant_encendida));
                if (filterName.trim().equals("5"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("5 - " + getString(R.string.txt_filtro_corto_pant_bloqueada));
                if (filterName.trim().equals("6"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("6 - " + getString(R.string.txt_filtro_corto_no_enviar_audios));
                if (filterName.trim().equals("7"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("7 - " + getString(R.string.txt_filtro_corto_no_enviar_imagenes));
                if (filterName.trim().equals("8"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("8 - " + getString(R.string.txt_filtro_corto_no_enviar_videos));
                if (filterName.trim().equals("9"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("9 - " + getString(R.string.txt_filtro_corto_no_enviar_tam_cero));
                if (filterName.trim().equals("10"))
                    textViewPantOpcionesPerServNotifListaFiltro.setText("10 - " + getString(R.string.txt_filtro_multimedia_sin_not_normal));

                //Habilito los paneles para enviar y borrar
                view.findViewById(R.id.viewPantOpcionesPerServNotifListaSep2).setVisibility(View.VISIBLE);
                ((LinearLayout) view.findViewById(R.id.linearLayoutPantOpcionesPerServNotifListaOpciones)).setVisibility(View.VISIBLE);

                //Set onClickListener para el botón de borrar
                ((LinearLayout) view.findViewById(R.id.linearLayoutPantOpcionesPerServNotifListaBorrar)).setOnClickListener(new View.OnClickListener() {
                    // The position used here is the one captured when getView built this row.
                    @Override
                    public void onClick(View v) {
                        try {
                            FilteredNotificationDb filteredNotificationsDb = new FilteredNotificationDb(getApplicationContext());
                            // The record is deleted from the database using the item's iconResId
                            // as its key, and only then is the item dropped from the adapter.
                            filteredNotificationsDb.deleteFilteredNotification(FilteredNotificationAdapter.this.items.get(position).iconResId);
                            filteredNotificationsDb.closeDatabase();
                            remove(getItem(position));
                            // Redraws the list so that it no longer shows the removed row.
                            notifyDataSetChanged();
                        } catch (Exception ex) {
                            logger.logError(logTag, "getView setOnClickListener", ex);
                        }
                    }
                });

                //Configuro el botón de enviar, si el colorcode == 1100 se lo desactiva
                LinearLayout linearLayoutPantOpcionesPerServNotifListaEnviar = view.findViewById(R.id.linearLayoutPantOpcionesPerServNotifListaEnviar);
                // When colorCode is 1100, the send button is hidden and the icon background turns
                // grey, so such rows can only be deleted.
                if (items.get(position).colorCode == 1100) {
                    linearLayoutPantOpcionesPerServNotifListaEnviar.setVisibility(View.GONE);
                    ((RelativeLayout) view.findViewById(R.id.relativeLayoutPantOpcionesPerServNotifListaIcono)).setBackgroundResource(R.drawable.estilo_etiqueta_redonda_opaco_gris);
                } else {
                    linearLayoutPantOpcionesPerServNotifListaEnviar.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                FilteredNotificationDb filteredNotificationsDb = new FilteredNotificationDb(getApplicationContext());
                                // Sends the record keyed by iconResId; the row stays in the list.
                                filteredNotificationsDb.sendFilteredNotification(FilteredNotificationAdapter.this.items.get(position).iconResId);
                                filteredNotificationsDb.closeDatabase();
                            } catch (Exception ex) {
                                logger.logError(logTag, "getView setOnClickListener", ex);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                logger.logError(logTag, "getView", ex);
                // Fallback blank row, so that a failure while filling the row still returns a
                // valid view.
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.pant_opciones_pers_servicio_notificaciones_item, null, true);
            }
            //Devuelvo la vista
            return view;
        }


    }

    //onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The logger is created in its own try block, so a failure there only shows a toast and
        // the screen still loads.
        super.onCreate(savedInstanceState);

        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception e1) {
            showToast("Error al crear debug." + e1.getMessage());
        }

        try {
            //Seteo contentview
            setContentView(R.layout.pant_generica_lista_sin_sep_main);

            //Declaro mi objeto para usarlo como contexto
            activity = this;

            //Obtengo los parametros
            if (getIntent().getExtras().getString("mTipoFiltro") != null) {
                filterType = getIntent().getExtras().getString("mTipoFiltro");
            }

            //CONFIGURO EL TOOLBAR
            Toolbar toolbarPrincipal = findViewById(R.id.toolbarPantGenericaListaSinSep);
            toolbarPrincipal.setTitle(getString(R.string.txt_not_filtradas));
            toolbarPrincipal.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation icon simply closes the screen.
                    finish();
                }
            });

            toolbarPrincipal.inflateMenu(R.menu.pant_notificaciones_filtradas_menu);
            toolbarPrincipal.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Only the "delete all" item is handled, and the method returns false for
                        // every item.
                        int id = item.getItemId();

                        //Elimina todas las notificaciones filtradas
                        if (id == R.id.menu_not_fil_eliminar_todas) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(getString(R.string.txt_eliminar_notificaciones_filtradas_advertencia));
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        //Borro todas las notificaciones
                                        FilteredNotificationDb filteredNotificationsDb = new FilteredNotificationDb(getApplicationContext());
                                        // Clears only the records of the current filterType;
                                        // loadList then rebuilds the adapter from the database, so
                                        // the screen matches what was stored.
                                        filteredNotificationsDb.clearFilteredNotifications(filterType);
                                        filteredNotificationsDb.closeDatabase();
                                        loadList();
                                    } catch (Exception ex) {
                                        logger.logError(logTag, "onMenuItemClick//onClick", ex);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                // Cancel does nothing, and the dialog closes on its own.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.show();
                        }
                    } catch (Exception e) {
                        logger.logError(logTag, "onMenuItemClick", e);
                    }

                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

            // Initial fill of the list once the views and the toolbar are ready.
            loadList();
        } catch (Exception e1) {
            logger.logError(logTag, "onCreate", e1);
        }
    }
}
