/*
 * Lets the user edit the notification filters kept for one app, whose package name arrives in the
 * "parametro_1" intent extra. Filters are a map from string key to Boolean that loadFilters reads
 * from the private file packageName + ".ppg" by Java serialization. Every change from onClick or a
 * row's delete button writes the whole map back with saveFilters and redraws with
 * refreshFilterList. Key "3" stored as false turns the automatic filter off, "0" stored as true
 * turns the no-reply filter on, and keys starting with "1" or "2" hold title and body texts.
 * onCreate loads before the first refresh, which only reads the map.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotificationFilterActivity extends AppCompatActivity {

    private String logTag = "PantOpcionesFiltrosNotificaciones";
    private DebugLogger debugLog;
    /**
     * Starts empty and is replaced by the loaded map only if the file can be read; an absent "3"
     * key means the automatic filter is on, and an absent "0" key means the no-reply filter is
     * off.
     */
    private Map<String,Boolean> filters = new HashMap<>();
    private String packageName;
    /**
     * Rebuilt by each refresh and shared with the adapter, whose delete buttons look up the key to
     * remove here by row position.
     */
    private String[] filterKeys;
    private TextView titleView;
    private EditText titleEditText;
    private TextView bodyView;
    private EditText bodyEditText;

    //Refresco la lista
    private void refreshFilterList(){
        // Any exception below is logged, and the list keeps whatever adapter it had before.
        try {
            //Cargo lista de filtros
            String[] filterList = null;
            // Every title and body filter is stored with the value true, as is "0" when on, while
            // "3" is only ever stored as false, so this count is the number of text filters plus
            // one when the no-reply flag is set.
            int cantItemsLista = Collections.frequency(filters.values(), true);
            boolean filterListMsgValue=true;

            CheckBox filtroAutomatico = findViewById(R.id.checkBoxPantOpcionesFiltroAutomatico);

            // With no "3" key the checkbox shows checked.
            try {
                if ( filters.get("3") != null ) {
                    filterListMsgValue = filters.get("3");
                }
            }catch (Exception ex){}
            filtroAutomatico.setChecked(filterListMsgValue);

            filterListMsgValue = false;
            CheckBox filtroSinRespuesta = findViewById(R.id.checkBoxPantOpcionesFiltroSinRepuesta);
            try {
                // If "0" is absent, get returns null and unboxing it throws; the empty catch
                // absorbs that, so the box stays unchecked.
                filterListMsgValue = filters.get("0");
            }catch (Exception ex){}
            filtroSinRespuesta.setChecked(filterListMsgValue);

            // Takes the no-reply flag out of the count so that it equals the number of text
            // filters.
            if ( filterListMsgValue )
                cantItemsLista--;

            FilterListAdapter filterListAdapter = null;
            if ( cantItemsLista > 0 ) {
                filterList = new String[cantItemsLista];
                boolean hasTitle=false;
                boolean hasBody=false;
                int i=0;
                for ( Map.Entry<String,Boolean> entry : filters.entrySet() ) {
                    // Only keys whose first character is neither "0" nor "3" are copied, that is,
                    // the "1" title and "2" body filters.
                    if ( !entry.getKey().substring(0,1).equals("0") && !entry.getKey().substring(0,1).equals("3") ) {
                        if ( entry.getKey().substring(0,1).equals("1") )
                            hasTitle = true;
                        if ( entry.getKey().substring(0,1).equals("2") )
                            hasBody=true;
                        filterList[i] = entry.getKey();
                        i++;
                    }
                }
                // Sorting on the whole key puts every "1" title filter before every "2" body
                // filter, alphabetical within each group, and the header insertion below relies on
                // that order.
                Arrays.sort(filterList);
                // One extra slot for each group that has at least one filter, to hold its header.
                int totalItemLista=cantItemsLista;
                if ( hasTitle )
                    totalItemLista++;
                if ( hasBody )
                    totalItemLista++;
                filterKeys = new String[totalItemLista];
                //Inserto un encabezado antes del primer filtro de titulo ("1") y de cuerpo ("2")
                boolean titleAdded=false;
                boolean bodyAdded=false;
                int position=0;
                // Example: sorted ["1adios","1hola","2pago"] gives filterKeys
                // ["1","1adios","1hola","2","2pago"], where the bare "1" and "2" entries are
                // headers that the adapter draws as labels.
                for (i=0;i<cantItemsLista;i++ ) {
                    String key = filterList[i];
                    if ( hasTitle && !titleAdded && key.substring(0,1).equals("1") ) {
                        //Titulo
                        filterKeys[position] = "1";
                        position++;
                        titleAdded=true;
                    }
                    if ( hasBody && !bodyAdded && key.substring(0,1).equals("2") ) {
                        //Cuerpo
                        filterKeys[position] = "2";
                        position++;
                        bodyAdded=true;
                    }
                    filterKeys[position] = key;
                    position++;
                }
                // When there are no text filters the adapter stays null, and setting null clears
                // the list.
                if ( hasTitle || hasBody ) {
                    //Cargo Lista de filtros
                    filterListAdapter = new FilterListAdapter(NotificationFilterActivity.this, filterKeys);
                }
            }
            ListView listView = findViewById(R.id.listViewPantOpcionesFiltroNotif);
            listView.setAdapter(filterListAdapter);
        }catch(Exception ex){
            debugLog.logError(logTag,"onCargoLista",ex);
        }
    }

    //Adaptador para la lista de filtros
    private class FilterListAdapter extends ArrayAdapter<String> {

        private final AppCompatActivity context;
        private final String[] keyFilters;

        FilterListAdapter(AppCompatActivity context, String[] keyFilters) {
            // getView below inflates and fills each row itself, so the layout passed here only
            // satisfies the ArrayAdapter constructor.
            super(context, R.layout.pant_opciones_filtros_notificaciones, keyFilters);
            this.context = context;
            this.keyFilters = keyFilters;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, and the recycled view passed in is not reused.
            View rowView = inflater.inflate(R.layout.pant_opciones_filtros_notificaciones,null, true);
            try{
                TextView nombreFiltro = rowView.findViewById(R.id.textViewPantOpcionesFiltroNotificacionTexto);
                ImageButton botonEliminarFiltro = rowView.findViewById(R.id.imageViewPantOpcionesFiltroNotificacionEliminar);
                // Keys "0" and "3" never reach filterKeys, so every row goes through one of the
                // three branches below.
                if ( !keyFilters[position].equals("0") && !keyFilters[position].equals("3") ) {
                    if ( keyFilters[position].equals("1") ) {
                        //Titulo contenga
                        nombreFiltro.setText(getString(R.string.txt_pant_opciones_filtro_titulo_contenga));
                        nombreFiltro.setTypeface(null, Typeface.BOLD_ITALIC);
                        // A header has no filter to delete, so its button is hidden while still
                        // keeping its space in the row.
                        botonEliminarFiltro.setVisibility(View.INVISIBLE);
                    }else if ( keyFilters[position].equals("2") ) {
                        //Cuerpo contenga
                        nombreFiltro.setText(getString(R.string.txt_pant_opciones_filtro_cuerpo_contenga));
                        nombreFiltro.setTypeface(null, Typeface.BOLD);
                        botonEliminarFiltro.setVisibility(View.INVISIBLE);
                    }else {//Es un filtro normal así que lo muestro
                        // Drops the one-character group prefix, so "1hola" shows as "hola".
                        nombreFiltro.setText(keyFilters[position].substring(1));
                        botonEliminarFiltro.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // position is fixed when the row is built, and the list is
                                    // rebuilt right after the removal so that positions stay in
                                    // step with filterKeys.
                                    filters.remove(filterKeys[position]);
                                    saveFilters();
                                    refreshFilterList();
                                }catch (Exception ex){
                                    debugLog.logError(logTag,"getView",ex);
                                }
                            }
                        });
                    }
                }
            }catch (Exception ex){
                debugLog.logError(logTag,"getView",ex);
            }
            return rowView;
        }
    }

    //Cargo Filtros Guardados
    private void loadFilters(){
        try {
            // Throws when the file has never been written, and the catch below treats that as
            // having no saved filters.
            FileInputStream openFile = openFileInput(packageName + ".ppg");
            Map<String,Boolean> filtersByPack;
            try {
                ObjectInputStream in = new ObjectInputStream(openFile);
                // Unchecked cast; the file holds what saveFilters wrote for this package.
                filtersByPack = (Map<String, Boolean>) in.readObject();
                in.close();
            } finally {
                openFile.close();
            }
            // A missing or unreadable file leaves filters as it was, so a first visit starts with
            // an empty map.
            if ( filtersByPack != null )
                filters = filtersByPack;
        }catch (Exception ex){
            //El archivo no existia por eso no lo pude cargar lo creo automaticamente cuando pulse algún boton
        }
    }

    //Guardo Filtros Guardados
    private void saveFilters(){
        //Guardo el objeto
        try (FileOutputStream openFile =  openFileOutput(packageName + ".ppg", MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(openFile)) {
            // The whole map is serialized each time, replacing the file's previous content under
            // MODE_PRIVATE.
            out.writeObject(filters);
            out.close(); openFile.close();
        } catch (Exception e) {
            debugLog.logError(logTag,"onGuardarMapFiltrosApk",e);
        }
    }

    //Toast informe
    private void showToast(String textToShow){
        try{
            Toast toast = Toast.makeText(getApplicationContext(), textToShow,Toast.LENGTH_LONG);
            toast.show();
        }catch (Exception ex){}
    }

    /**
     * Handles taps on the option rows and add buttons by view id; each branch changes the map,
     * saves it and refreshes, so the checkboxes end up redrawn from the map.
     */
    public void onClick(View view){
        try{
            int itemClick = view.getId();
            switch (itemClick) {
                case R.id.linearLayoutPantOpcionesFiltroAutomatico:
                    CheckBox opcionFiltroAutomatico = findViewById(R.id.checkBoxPantOpcionesFiltroAutomatico);
                    if ( opcionFiltroAutomatico.isChecked() ) {
                        opcionFiltroAutomatico.setChecked(false);
                        // Unchecking stores "3" as false; checking removes the key, because its
                        // absence already means on.
                        filters.put("3",false);
                    }else {
                        opcionFiltroAutomatico.setChecked(true);
                        filters.remove("3");
                    }
                    saveFilters();
                    refreshFilterList();
                    break;
                case R.id.textViewPantOpcionesFiltroNotifCuerpo:
                    // The key is the prefix "2" plus the text as typed, so adding the same text
                    // twice overwrites one entry instead of creating a duplicate.
                    filters.put("2" + bodyEditText.getText().toString(),true);
                    // Clearing the field fires its watcher, which disables the add button again.
                    bodyEditText.setText("");
                    saveFilters();
                    refreshFilterList();
                    break;
                case R.id.textViewPantOpcionesFiltroNotifTitulo:
                    filters.put("1" + titleEditText.getText().toString(),true);
                    titleEditText.setText("");
                    saveFilters();
                    refreshFilterList();
                    break;
                case R.id.linearLayoutPantOpcionesFiltroSinRepuesta:
                    CheckBox opcionFiltroSinRepuesta = findViewById(R.id.checkBoxPantOpcionesFiltroSinRepuesta);
                    if ( opcionFiltroSinRepuesta.isChecked() ) {
                        opcionFiltroSinRepuesta.setChecked(false);
                        // Unchecking removes "0" entirely, while checking stores it as true, the
                        // reverse of how "3" is kept.
                        filters.remove("0");
                    }else {
                        opcionFiltroSinRepuesta.setChecked(true);
                        filters.put("0",true);
                    }
                    saveFilters();
                    refreshFilterList();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            debugLog.logError(logTag,"onClick",ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            debugLog = new DebugLogger(getApplicationContext());
        }catch (Exception ex){
            showToast("Error al crear debug."+ex.getMessage());
        }
        try {
            // The layout must be set before any findViewById below.
            setContentView(R.layout.pant_opciones_filtros_notificaciones_lista);

            //Barra superior
            Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesFiltroNotificaciones);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            Intent intent = getIntent();
            Bundle parameters = intent.getExtras();

            //Obtengo Aplicacion
            packageName = parameters.getString("parametro_1");

            // getApplicationInfo throws for an unknown or missing package name, and the catch at
            // the end then skips the rest of the setup, including loading the filters.
            ApplicationInfo app = getPackageManager().getApplicationInfo(packageName,0);
            if ( app != null ) {
                String appName = getPackageManager().getApplicationLabel(app).toString();
                Drawable defaultIcon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                // The launcher icon is the fallback if no app icon is read.
                Drawable appIcon = defaultIcon;
                if ( appName != null ) {
                    //Recupero Icono
                    appIcon = getPackageManager().getApplicationIcon(app);
                }
                //Icono de la aplicacion
                ImageView appIconView = findViewById(R.id.imageViewPantOpcionesFiltroNotIconoAplicacion);
                appIconView.setImageDrawable(appIcon);

                //Recupero Titulo
                TextView appTitle = findViewById(R.id.textViewPantOpcionesFiltroNotAplicacion);
                appTitle.setText(appName);
            }

            //Configuro "Titulo contenga"
            titleView = findViewById(R.id.textViewPantOpcionesFiltroNotifTitulo);
            // The add buttons start disabled and are enabled by the watchers only while their
            // field has non-blank text.
            titleView.setEnabled(false);
            titleEditText = findViewById(R.id.editTextPantOpcionesFiltroNotifTituloContenga);
            titleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {}
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Because of trim, text made only of spaces keeps the button disabled.
                    if (text.toString().trim().equals("")){
                        //textView disable
                        titleView.setEnabled(false);
                    }else{
                        //textView enable
                        if ( !titleView.isEnabled() )
                            titleView.setEnabled(true);
                    }
                }
            });

            //Configuro "Cuerpo contenga"
            bodyView = findViewById(R.id.textViewPantOpcionesFiltroNotifCuerpo);
            bodyView.setEnabled(false);
            bodyEditText = findViewById(R.id.editTextPantOpcionesFiltroNotifTextoContenga);
            bodyEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {}
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    if (text.toString().trim().equals("")){
                        //textView disable
                        bodyView.setEnabled(false);
                    }else{
                        //textView enable
                        if ( !bodyView.isEnabled() )
                            bodyView.setEnabled(true);
                    }
                }
            });

            // loadFilters must come first, since refreshFilterList draws from the map it fills.
            synchronized (this) {
                loadFilters();
                refreshFilterList();
            }
        }catch (Exception ex){
            debugLog.logError(logTag,"onCreate",ex);
        }
    }
}
