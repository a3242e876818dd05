/*
 * Settings screen for the WDSN notification listener. It shows whether the system grants WDSN
 * notification access, whether WDSN answers a status broadcast, and a live list of what it
 * reports. onCreate builds the views, registers notificationReceiver for the status-reply and log
 * actions, and binds NotificationListAdapter to notificationList. onStart calls
 * refreshServiceState until serviceChecked is set, and that method sends the status request. The
 * receiver turns each broadcast into a NotificationEntry, addNotification appends it to the shared
 * list, and the adapter draws the list newest first.
 */
package com.ralveren.watchdroidphone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotificationServiceSettingsActivity extends AppCompatActivity
{
    private String logTag = "PantOpcionesPersServicioNotificaciones";
    private DebugLogger debugLogger;
    /**
     * Id of the last test notification, cycled through 1 to 100 by onClick so that at most 100
     * test notifications stay separate.
     */
    private int notificationCounter = 0;
    /**
     * Backing list shared with the adapter. Entries are only appended, in arrival order, and
     * getView reverses them for display.
     */
    private ArrayList<NotificationEntry> notificationList = new ArrayList<>();
    private NotificationListAdapter adapter;
    /**
     * Set after a successful refreshServiceState and cleared when the notification access settings
     * are opened. This way onStart re-checks only on the first start or after the user may have
     * changed access.
     */
    private boolean serviceChecked = false;


    private void showToast(String message)
    {
        try
        {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        catch (Exception ex)
        {

        }
    }


    /**
     * Appending here is enough for the adapter to see the entry, because it holds this same list;
     * notifyDataSetChanged then redraws the ListView.
     */
    private void addNotification(NotificationEntry entry)
    {
        try
        {
            notificationList.add(entry);
            adapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onRegistroNuevo", ex);
        }
    }


    /**
     * Reads granted access from the enabled_notification_listeners secure setting, resets the
     * responds checkbox to not answering, then broadcasts a status request. Only a later reply
     * carrying ACTIVO_NOTIFICACIONES ticks the box again.
     */
    private void refreshServiceState()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 18)
            {
                ComponentName notificationComponent = new ComponentName(getApplicationContext(), WDSN.class);
                String enabledListeners = Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners");
                // The setting lists flattened component names, so a substring match on WDSN's
                // flattened name shows whether access is granted. A null setting counts as not
                // granted.
                boolean serviceActive = enabledListeners != null && enabledListeners.contains(notificationComponent.flattenToString());

                CheckBox checkBox = findViewById(R.id.checkBoxPantOpcionesServicioNotifEstado);
                checkBox.setChecked(serviceActive);

                if(serviceActive)
                {
                    checkBox.setText(R.string.txt_opcion_servicio_notif_activo);
                }
                else
                {
                    checkBox.setText(R.string.txt_opcion_servicio_notif_desact);
                }
            }

            // The reset happens on every refresh, so an earlier reply cannot leave the box ticked
            // when no new reply arrives.
            CheckBox checkBox = findViewById(R.id.checkBoxPantOpcionesServicioNotifResponde);
            checkBox.setChecked(false);
            checkBox.setText(R.string.txt_opcion_servicio_notif_no_responde);

            //obtener el estado del servicio
            Intent filterIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO");
            sendBroadcast(filterIntent);

            // Reached only without an exception, so a failed check is retried at the next onStart.
            serviceChecked = true;
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onVerificarPermisos NotMus",ex);
        }
    }


    public void onClick(View v1)
    {
        final int version = android.os.Build.VERSION.SDK_INT;

        try
        {
            if (v1.getId() == R.id.linearLayoutPantOpcionesServicioNotifEstado)
            {
                if(version >= 18)
                {
                    // Opens the system notification access list. Clearing serviceChecked makes
                    // onStart refresh both checkboxes when the user comes back.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceChecked = false;
                    startActivity(intent);
                }
            }

            if(v1.getId() == R.id.textViewPantOpcionesServicioNotifLevantarServicio)
            {
                PackageManager pm = getPackageManager();
                // Disables and then re-enables the WDSN component in place. DONT_KILL_APP keeps
                // this app's process, and this activity, running through both state changes.
                pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), WDSN.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), WDSN.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            }

            if(v1.getId() == R.id.textViewPantOpcionesServicioNotifReenviar)
            {
                //llamar un servicio o objeto de activity para que lo coja el NotificationListenerService y reenvie las notificaciones
                Intent serviceIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
                // The receiving side reads the requested action from the NOTIFICACIONES_ACCION
                // extra; this button always sends 501.
                serviceIntent.putExtra("NOTIFICACIONES_ACCION", 501);
                sendBroadcast(serviceIntent);
            }

            if(v1.getId() == R.id.textViewPantOpcionesServicioNotifGenerarNotif)
            {
                // Worked example: after id 100 the counter becomes 101 and is reset to 1, so the
                // next test notification replaces the one first posted with id 1.
                notificationCounter++;

                if(notificationCounter > 100)
                    notificationCounter = 1;

                // From Android 8.0 a notification needs a registered channel. Creating the same
                // channel id again does not add a second channel, so doing it on every click is
                // harmless.
                if(version  >= android.os.Build.VERSION_CODES.O) //26 OREO
                {
                    NotificationChannel channel = new NotificationChannel("com.ralveren.watchdroidphone_TEST", "Watch Droid Test", NotificationManager.IMPORTANCE_DEFAULT);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(channel);
                }

                // The current time in the text makes each test notification visibly different from
                // the previous one.
                String age = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.ralveren.watchdroidphone_TEST");
                builder.setSmallIcon(R.mipmap.ic_launcher_round);
                builder.setContentTitle("Test Watch Droid");
                builder.setContentText("Test Watch Droid "+ age);
                builder.setAutoCancel(true);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with the id of a notification still shown replaces it instead of adding
                // another.
                notificationManager.notify(notificationCounter, builder.build());
            }
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onClick",ex);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Created before anything else because every catch block in this class logs through
            // it.
            debugLogger = new DebugLogger(getApplicationContext());
        }
        catch (Exception ex)
        {
            showToast("Error al crear debug."+ex.getMessage());
        }

        try
        {
            setContentView(R.layout.pant_opciones_pers_servicio_notificaciones);

            Toolbar myToolbar = findViewById(R.id.toolbarPantOpcionesServicioNotif);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            // Listens for the service's status reply and its per-notification log; the receiver
            // stays registered until onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA");
            filter.addAction("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG");
            registerReceiver(notificationReceiver, filter);

            //crear el adapter que se usa para mostrar la lista personalizada.
            adapter = new NotificationListAdapter(this, notificationList);

            // The list starts empty on every creation. Entries live only in memory, so they are
            // lost when the activity is recreated.
            final ListView listView = findViewById(R.id.listViewPantOpcionesServicioNotif);
            listView.setAdapter(adapter);
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onCreate",ex);
        }
    }


    /**
     * Handles both registered actions on the main thread. A status reply can tick the responds box
     * or add a multimedia or music entry, and a log broadcast adds one entry for a notification
     * the service reports.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stays empty if formatting fails, and the entry is still added with a blank date.
            String mFecha = "";

            try
            {
                //Creo la fecha actual y la formateo al estilo sqlite
                mFecha = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            }
            catch (Exception ex)
            {
                try
                {
                    debugLogger.logError(logTag,"mNotificacionesGenerales-F",ex);
                }
                catch (Exception ex2)
                {
                    debugLogger.logError(logTag,"mNotificacionesGenerales",ex2);
                    // Reached only if logging the first failure throws as well.
                    return;
                }
            }

            try
            {
                //ESTADO DEL SERVICIO
                if(intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA"))
                {
                    // The three checks on parametro_1 are independent ifs. A missing extra makes
                    // equals throw, and the outer catch logs it without adding anything.
                    if(intent.getStringExtra("parametro_1").equals("ACTIVO_NOTIFICACIONES"))
                    {
                        CheckBox checkBox = findViewById(R.id.checkBoxPantOpcionesServicioNotifResponde);
                        checkBox.setChecked(true);
                        checkBox.setText(R.string.txt_opcion_servicio_notif_responde);
                    }

                    if(intent.getStringExtra("parametro_1").equals("ACTIVO_MULTIMEDIA"))
                    {
                        NotificationEntry entry = new NotificationEntry();

                        // The launcher icon is the main image, and packageIcon comes from the app
                        // named in parametro_2.
                        entry.icon = getResources().getDrawable(R.mipmap.ic_launcher_round);

                        //obtener el icono de la app
                        String mNombreFuente = "";

                        try
                        {
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            // If parametro_2 names no installed package this throws, and the entry
                            // keeps a null packageIcon and an empty label.
                            ApplicationInfo paqueteInfo = packageManager.getApplicationInfo(intent.getStringExtra("parametro_2"), 0);

                            entry.packageIcon = packageManager.getApplicationIcon(paqueteInfo);

                            mNombreFuente = packageManager.getApplicationLabel(paqueteInfo).toString();

                            if(mNombreFuente == null)
                                mNombreFuente = "";
                        }
                        catch (Exception ex)
                        {
                            debugLogger.logError(logTag,"mNotificacionesGenerales icono",ex);
                            mNombreFuente = "";
                        }

                        entry.date = mFecha;
                        entry.appLabel = mNombreFuente;
                        entry.text = getString(R.string.txt_not_multimedia_titulo)+"\n"+getString(R.string.txt_opcion_servicio_notif_responde);
                        entry.filterEnabled = false;
                        entry.filterText = "";
                        entry.hasImage = false;
                        entry.hasReply = false;
                        // Origin 3 makes getView hide the origin image.
                        entry.origin = 3;

                        //agregar notificacion a la lista
                        addNotification(entry);
                    }

                    if(intent.getStringExtra("parametro_1").equals("ACTIVO_MUSICA"))
                    {
                        NotificationEntry entry = new NotificationEntry();

                        entry.icon = getResources().getDrawable(R.mipmap.ic_launcher_round);
                        // Unlike the multimedia case, no package is looked up here; the icons and
                        // label are fixed.
                        entry.packageIcon = getResources().getDrawable(R.mipmap.icono_pp_control_musica);
                        entry.date = mFecha;
                        entry.appLabel = "Watch Droid Music";
                        entry.text = getString(R.string.txt_desc_control_musica)+"\n"+getString(R.string.txt_opcion_servicio_notif_responde);
                        entry.filterEnabled = false;
                        entry.filterText = "";
                        entry.hasImage = false;
                        entry.hasReply = false;
                        entry.origin = 3;

                        //agregar notificacion a la lista
                        addNotification(entry);
                    }
                }

                //REGISTRO DEL SERVICIO
                if(intent.getAction().equals("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG"))
                {
                    // Extras are read by name, so they must match the names the sender puts in the
                    // intent; a missing string extra arrives as null.
                    String mPaqueteEnviado = intent.getStringExtra("mPaqueteEnviado");
                    String mCategoria = intent.getStringExtra("mCategory");
                    intent.getStringExtra("mClaveNotificacion");
                    intent.getIntExtra("mIdNotificacion",0);
                    String mIdRespuestaNotificacion = intent.getStringExtra("mIdRespuestaNotificacion");
                    String mExtraLargeIcon = intent.getStringExtra("mExtraLargeIcon");
                    String mDeEnviar = intent.getStringExtra("mDeEnviar");
                    String mTextoEnviar = intent.getStringExtra("mTextoEnviar");
                    boolean mConImagen = intent.getBooleanExtra("mConImagen",false);
                    boolean mEnvioNot = intent.getBooleanExtra("mEnvioNot",false);
                    String mFiltroUtilizado = intent.getStringExtra("mFiltroUtilizado");
                    int mOrigen = intent.getIntExtra("mOrigen",0);

                    NotificationEntry entry = new NotificationEntry();

                    entry.icon = getResources().getDrawable(R.mipmap.ic_launcher_round);

                    //obtener el icono de la app
                    try
                    {
                        PackageManager packageManager = getApplicationContext().getPackageManager();
                        ApplicationInfo paqueteInfo = packageManager.getApplicationInfo(mPaqueteEnviado, 0);

                        entry.packageIcon = packageManager.getApplicationIcon(paqueteInfo);

                        //obtener el icono que se envia por intent
                        if(!mExtraLargeIcon.trim().equals(""))
                        {
                            // A non-blank mExtraLargeIcon is decoded as Base64 image data, and the
                            // bitmap replaces the launcher icon. If the extra is absent, trim
                            // throws, and the catch keeps the icons already set.
                            byte[] bytesDeIcono = Base64.decode(mExtraLargeIcon, Base64.DEFAULT);
                            Bitmap iconoBitmap = BitmapFactory.decodeByteArray(bytesDeIcono, 0, bytesDeIcono.length);
                            entry.icon = new BitmapDrawable(getResources(), iconoBitmap);
                        }
                    }
                    catch (Exception ex)
                    {
                        debugLogger.logError(logTag,"mNotificacionesGenerales icono",ex);
                    }

                    entry.date = mFecha;
                    // Null extras show up as the text null, through string concatenation.
                    entry.appLabel = mPaqueteEnviado+"\n"+mCategoria;
                    entry.text = mDeEnviar+"\n"+mTextoEnviar;
                    // The filter row is shown only when mEnvioNot is false; filterText then
                    // carries the code that getView decodes.
                    entry.filterEnabled = !mEnvioNot;
                    entry.filterText = mFiltroUtilizado;
                    entry.hasImage = mConImagen;
                    // A blank reply id means no reply icon. An absent one throws here, so the
                    // outer catch logs it and the entry is not added.
                    entry.hasReply = !mIdRespuestaNotificacion.trim().equals("");
                    entry.origin = mOrigen;

                    //agregar notificacion a la lista
                    addNotification(entry);
                }
            }
            catch (Exception ex)
            {
                debugLogger.logError(logTag,"mNotificacionesGenerales",ex);
            }
        }
    };


    //ESTOS ITEMS SON PARA LA LISTVIEW
    private class NotificationEntry
    {
        String date;
        String appLabel;
        /**
         * When icon is set, getView shows it with packageIcon as a second image; otherwise
         * packageIcon takes the main slot.
         */
        Drawable icon;
        Drawable packageIcon;
        String text;
        boolean filterEnabled;
        String filterText;
        boolean hasImage;
        boolean hasReply;
        /**
         * Chooses the origin image in getView: 2, 3 and 4 have their own cases, and any other
         * value keeps the layout default.
         */
        int origin;
    }


    /**
     * Draws notificationList in reverse so the latest entry sits at the top. A fresh row is
     * inflated on every call, so visibility changes made for one entry never carry over to
     * another.
     */
    private class NotificationListAdapter extends ArrayAdapter<NotificationEntry>
    {
        private final AppCompatActivity activity;
        private final ArrayList<NotificationEntry> items;

        NotificationListAdapter(AppCompatActivity context, ArrayList<NotificationEntry> listItems)
        {
            super(context, R.layout.pant_opciones_pers_servicio_notificaciones_item, listItems);
            activity = context;
            items = listItems;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            View item = null;

            try
            {
                // Worked example for the reversed index below: with 5 entries, position 0 reads
                // index 4 (the newest) and position 4 reads index 0.
                item = activity.getLayoutInflater().inflate(R.layout.pant_opciones_pers_servicio_notificaciones_item, null, true);

                //lee y guarda el item actual que se esta formando en la lista (la lista se muestra en orden inverso)
                NotificationEntry currentEntry = items.get(items.size() - position - 1);

                ImageView imageIcon = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaIcono);
                ImageView imagePackage = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaPaquete);

                if(currentEntry.icon != null)
                {
                    imageIcon.setImageDrawable(currentEntry.icon);
                    imagePackage.setImageDrawable(currentEntry.packageIcon);
                }
                else
                {
                    imageIcon.setImageDrawable(currentEntry.packageIcon);
                }

                TextView textViewFecha = item.findViewById(R.id.textViewPantOpcionesPerServNotifListaFechaHora);
                textViewFecha.setText(currentEntry.date);

                TextView textViewCategoria = item.findViewById(R.id.textViewPantOpcionesPerServNotifListaPaquete);
                textViewCategoria.setText(currentEntry.appLabel);

                TextView textViewTexto = item.findViewById(R.id.textViewPantOpcionesPerServNotifListaDeTexto);
                textViewTexto.setText(currentEntry.text);

                //filtro...
                if(currentEntry.filterEnabled)
                {
                    LinearLayout linearLayout = item.findViewById(R.id.linearLayoutPantOpcionesPerServNotifListaFiltro);
                    linearLayout.setVisibility(View.VISIBLE);

                    TextView textViewFiltro = item.findViewById(R.id.textViewPantOpcionesPerServNotifListaFiltro);

                    // filterText holds a code, optionally followed by the separator and a detail.
                    // For example, 1//FILTRO_NOTIFICACIONES_SEPARADOR//oferta splits into code 1
                    // and detail oferta, shown after the code 1 label. A null filterText throws,
                    // and the catch returns a blank row.
                    String mFiltro = currentEntry.filterText.trim();
                    String mTextoFiltrado = "";

                    //EL FILTRO TIENE O NO UN DETALLE??
                    if(mFiltro.contains("//FILTRO_NOTIFICACIONES_SEPARADOR//"))
                    {
                        String[] mFiltros = mFiltro.split("//FILTRO_NOTIFICACIONES_SEPARADOR//");

                        // split drops trailing empty strings. A value ending in the separator
                        // therefore gives one part, and mFiltro keeps the separator, so it matches
                        // no code.
                        if(mFiltros.length >= 2)
                        {
                            mFiltro = mFiltros[0];
                            mTextoFiltrado = mFiltros[1];
                        }
                    }

                    // Codes 0 to 10 each pick one label string; any other code leaves the layout's
                    // default filter text.
                    if(mFiltro.trim().equals("0"))
                        textViewFiltro.setText("0 - "+getString(R.string.txt_pant_opciones_filtro_notificacion_sin_resp));

                    if(mFiltro.trim().equals("1"))
                        textViewFiltro.setText("1 - "+getString(R.string.txt_pant_opciones_filtro_titulo_contenga)+": "+mTextoFiltrado);

                    if(mFiltro.trim().equals("2"))
                        textViewFiltro.setText("2 - "+getString(R.string.txt_pant_opciones_filtro_cuerpo_contenga)+": "+mTextoFiltrado);

                    if(mFiltro.trim().equals("3"))
                        textViewFiltro.setText("3 - "+getString(R.string.txt_pant_opciones_filtro_notificacion_automatico));

                    if(mFiltro.trim().equals("4"))
                        textViewFiltro.setText("4 - "+getString(R.string.txt_filtro_corto_pant_encendida));

                    if(mFiltro.trim().equals("5"))
                        textViewFiltro.setText("5 - "+getString(R.string.txt_filtro_corto_pant_bloqueada));

                    if(mFiltro.trim().equals("6"))
                        textViewFiltro.setText("6 - "+getString(R.string.txt_filtro_corto_no_enviar_audios));

                    if(mFiltro.trim().equals("7"))
                        textViewFiltro.setText("7 - "+getString(R.string.txt_filtro_corto_no_enviar_imagenes));

                    if(mFiltro.trim().equals("8"))
                        textViewFiltro.setText("8 - "+getString(R.string.txt_filtro_corto_no_enviar_videos));

                    if(mFiltro.trim().equals("9"))
                        textViewFiltro.setText("9 - "+getString(R.string.txt_filtro_corto_no_enviar_tam_cero));

                    if(mFiltro.trim().equals("10"))
                        textViewFiltro.setText("10 - "+getString(R.string.txt_filtro_multimedia_sin_not_normal));

                    //activo el separador 2
                    View viewSeparador = item.findViewById(R.id.viewPantOpcionesPerServNotifListaSep2);
                    // The second separator is shown only together with the filter row.
                    viewSeparador.setVisibility(View.VISIBLE);
                }

                //uso estas vistas para agregar otra informacion
                if(currentEntry.hasImage)
                {
                    ImageView imageViewHasImage = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaImagen);
                    imageViewHasImage.setVisibility(View.VISIBLE);
                }

                if(currentEntry.hasReply)
                {
                    ImageView imageViewHasReply = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaRespuesta);
                    imageViewHasReply.setVisibility(View.VISIBLE);
                }

                //icono segun el origen de la notificacion
                switch (currentEntry.origin)
                {
                    // 2 swaps in the call image, 3 hides the origin image, and 4 shows the
                    // navigation image on a grey rounded background. Other values leave the row as
                    // inflated.
                    case 2: //llamada
                        ImageView imageViewOrigen = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaOrigen);
                        imageViewOrigen.setImageResource(R.mipmap.icono_origen_llamada);
                        break;
                    case 3: //multimedia
                        imageViewOrigen = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaOrigen);
                        imageViewOrigen.setVisibility(View.GONE);
                        break;
                    case 4:
                        imageViewOrigen = item.findViewById(R.id.imageViewPantOpcionesPerServNotifListaOrigen);
                        imageViewOrigen.setImageResource(R.mipmap.icono_notificaciones_navegacion);

                        RelativeLayout layoutIcono = item.findViewById(R.id.relativeLayoutPantOpcionesPerServNotifListaIcono);
                        layoutIcono.setBackgroundResource(R.drawable.estilo_etiqueta_redonda_opaco_gris);
                        break;
                    default:
                        break;
                }

            }
            catch (Exception ex)
            {
                debugLogger.logError(logTag,"getView",ex);
                // On any failure a freshly inflated, unfilled row is returned, so the ListView
                // still gets a view for this position.
                item = activity.getLayoutInflater().inflate(R.layout.pant_opciones_pers_servicio_notificaciones_item, null, true);
            }

            return item;
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Pairs with registerReceiver in onCreate. If that registration never happened this
            // throws IllegalArgumentException, which is logged.
            unregisterReceiver(notificationReceiver);
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onDestroy",ex);
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // Skips the refresh while serviceChecked is true, so returning from other screens does
            // not resend the status request.
            if(!serviceChecked)
                refreshServiceState();
        }
        catch (Exception ex)
        {
            debugLogger.logError(logTag,"onStart",ex);
        }
    }
}
