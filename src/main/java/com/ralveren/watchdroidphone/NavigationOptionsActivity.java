package com.ralveren.watchdroidphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NavigationOptionsActivity extends androidx.appcompat.app.AppCompatActivity
{
    private DebugLogger debugLogger;
    //textos de los controles que se habilitan y deshabilitan
    private TextView brightTimeText=null;
    private TextView distanceText=null;
    private TextView vibrateText=null;
    private String screenTag="PantOpcionesPersNotificacionesNavegacion";
    private OpcionesStore settings;
    private int brightTimeOffset=5;//este es el tiempo minimo que se considera 5: 5000 milisegundos o 5 segundos
    /**
     * updateBrightTimeText compares against this exact value to show the "never" text, so changing
     * it also changes which position means never.
     */
    private int brightTimeMaxProgress=55;//maximo que se puede aumentar 55 + offset: 60000 milisegundos o 60 segundos
    private boolean reciveMaps=false;//me indica si esta instalado google maps
    private boolean reciveNavLite=false;//me indica si esta instalado NavLite
    private boolean hasKeyFile=false;//me indica si hay registro de este servicio
    private long keyFileMillis=0;//contiene la cantidad de milisegundos del ultimo registro

    /**
     * Loads every option control from settings and enables the controls only when mEstado is true.
     * When disabled, the texts are dimmed to 0.4 alpha. This needs settings, so it must run after
     * onStart has created it.
     */
    private void updateControlStates(boolean mEstado) {
        //cuando la actividad esta activada,normal se carga los valores configurados
        try {
            //valores que se asignaran
            TextView mText=(TextView)findViewById(R.id.textViewPantOpcionesCompNavegacionPantalla);
            TextView mText2=(TextView)findViewById(R.id.textViewPantOpcionesCompNavegacionUnidadesDistancia);
            boolean mChecked1= true,mChecked2= false;
            //Verificar si se debe colocar el sistema metrico o imperial por default
            if (settings.getOption(511).equals("D")){//
                String mPaisCodigo=getResources().getConfiguration().locale.getCountry();
                if (mPaisCodigo.equals("US")   || //Estados unidos
                     mPaisCodigo.equals("LR")    || //Liberia
                     mPaisCodigo.equals("MM") ) {  //Myanmar
                    mChecked1= false;
                    mChecked2= true;
                    settings.saveOption(511,"I");
                }else{
                    mChecked1= true;
                    mChecked2= false;
                    settings.saveOption(511,"M");
                }
                //enviar broadcast para todas las actividades que esten escuchando
                sendOptionsBroadcast();//enviar el broadcast
            }else {
                // Any value other than "I" keeps the metric default set above.
                if (settings.getOption(511).equals("I")){
                    mChecked1=false;
                    mChecked2=true;
                }
            }
            CheckBox mCheckbox1=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionMetrico);
            LinearLayout mLinearLayout1=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionMetrico);
            mCheckbox1.setChecked(mChecked1);
            mCheckbox1.setEnabled(mEstado);
            mLinearLayout1.setEnabled(mEstado);
            CheckBox mCheckbox2=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionImperial);
            LinearLayout mLinearLayout2=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionImperial);
            mCheckbox2.setChecked(mChecked2);
            mCheckbox2.setEnabled(mEstado);
            mLinearLayout2.setEnabled(mEstado);
            //Control para que la pantalla este siempre encendida (sin bloquear el telefono)
            CheckBox mCheckbox3=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionPantallaSiempreEncendida);
            LinearLayout mLinearLayout3=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionPantallaSiempreEncendida);
            mCheckbox3.setChecked(Boolean.parseBoolean(settings.getOption(501)));
            mCheckbox3.setEnabled(mEstado);
            mLinearLayout3.setEnabled(mEstado);
            //tiempo de espera en bajar brillo a la pantalla y cuando la no se vuelva a encender
            //Control sliderTiempo de espera para encender pantalla
            SeekBar mSeekBar2=(SeekBar)findViewById(R.id.seekBarPantOpcionesCompNavegacionTiempoPantallaBajarBrillo);
            brightTimeText=(TextView)findViewById(R.id.textViewPantOpcionesCompNavegacionTiempoPantallaBajarBrillo);
            if (!mEstado) brightTimeText.setAlpha(0.4f);//establecemos la opacidad
            else brightTimeText.setAlpha(1.0f);//establecemos la opacidad
            // The titles copy the alpha just set on brightTimeText, so the lines above that set it
            // have to run first.
            mText.setAlpha(brightTimeText.getAlpha());//titulo de la pantalla
            mText2.setAlpha(brightTimeText.getAlpha());//unidades de distancia
            mSeekBar2.setMax(brightTimeMaxProgress);//definir el tiempo maximo: 55 + 5 del minimo:offeset=60 segundos ó 1 minuto
            //convertimos el tiempo de milisegundos a la posicion del control
            mSeekBar2.setProgress((Integer.parseInt(settings.getOption(502))/1000)-brightTimeOffset);
            mSeekBar2.setEnabled(mEstado);
            updateBrightTimeText(mSeekBar2.getProgress());
            // Each call replaces the previous listener. Because saving happens only on stop
            // tracking, the setProgress above never writes option 502.
            mSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    try {
                        updateBrightTimeText(seekBar.getProgress());
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onProgressChanged", e);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        updateBrightTimeText(seekBar.getProgress());
                        //convertir a milisegundo
                        settings.saveOption(502,String.valueOf((seekBar.getProgress()+brightTimeOffset)*1000));
                        //enviar broadcast
                        sendOptionsBroadcast();
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onStopTrackingTouch", e);
                    }
                }
            });
            //Control para habilitar el envio de notificacion cuando se detecte un cambio de direccion
            CheckBox mCheckbox4=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionCambioDireccion);
            LinearLayout mLinearLayout4=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionCambioDireccion);
            mCheckbox4.setChecked(Boolean.parseBoolean(settings.getOption(503)));
            mCheckbox4.setEnabled(mEstado);
            mLinearLayout4.setEnabled(mEstado);
            //actualizar los controles para cambiar la direccion
            if (!mEstado) updateDirectionControls(false);
            else updateDirectionControls(mCheckbox4.isChecked());
            CheckBox mCheckbox5=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionActivarFiltroAutomatico);
            LinearLayout mLinearLayout5=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionActivarFiltroAutomatico);
            mCheckbox5.setChecked(Boolean.parseBoolean(settings.getOption(510)));
            mCheckbox5.setEnabled(mEstado);
            mLinearLayout5.setEnabled(mEstado);
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onActualizarEstadosControles", ex);
        }
    }

    /**
     * Sets up the direction-change distance, screen-on and vibrate controls. The distance range
     * depends on the unit held in option 511.
     */
    private void updateDirectionControls(boolean mEstado){
        try{
            SeekBar mSeekBar1=(SeekBar)findViewById(R.id.seekBarPantOpcionesCompNavegacionCambioDireccionDistancia);
            distanceText=(TextView)findViewById(R.id.textViewPantOpcionesCompNavegacionCambioDireccionDistancia);
            if (!mEstado) distanceText.setAlpha(0.4f);//establecemos la opacidad
            else distanceText.setAlpha(1.0f);//establecemos la opacidad
            //SeekBar indicando el máximo de distancia para el cambio de dirección esto puede ser en metros o en pies
            //si es metros: 9 indicando que la distancia máxima son 100 metros y la mínima son 10 metros
            //si es en pies: 32 indicando que la distancia máxima son 330 pies y la mínima son 10 pies
            if (settings.getOption(511).equals("I"))  mSeekBar1.setMax(32);//Imperial ó pies
            else mSeekBar1.setMax(9);//Metrico
            //solo se establece la posición, el texto se carga en updateDistanceText
            double valor = Integer.parseInt(settings.getOption(504))/10.0;
            // Distance is stored in tens of units and the bar starts at 10. A stored 50 gives 50 /
            // 10.0 - 1 = 4. The same stored number is read as meters or feet depending on option
            // 511, with no conversion.
            mSeekBar1.setProgress(Double.valueOf(valor - 1.0).intValue());
            //Control sliderpara la distancia del cambio de direccion
            mSeekBar1.setEnabled(mEstado);
            updateDistanceText(mSeekBar1.getProgress());
            // setOnSeekBarChangeListener replaces the listener from any earlier call, so calling
            // this method again does not stack handlers. The listener is attached after
            // setProgress, so on the first load it is not triggered. On later calls the earlier
            // listener only refreshes the text and saves nothing.
            mSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    try {
                        updateDistanceText(seekBar.getProgress());
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onProgressChanged", e);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        updateDistanceText(seekBar.getProgress());
                        //guardar la distancia
                        settings.saveOption(504,String.valueOf((seekBar.getProgress()+1)*10));
                        sendOptionsBroadcast();
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onStopTrackingTouch", e);
                    }
                }
            });
            CheckBox mCheckbox3=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionCambioDireccionEncenderPant);
            LinearLayout mLinearLayout3=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionCambioDireccionEncenderPant);
            mCheckbox3.setChecked(Boolean.parseBoolean(settings.getOption(505)));
            mCheckbox3.setEnabled(mEstado);
            mLinearLayout3.setEnabled(mEstado);
            SeekBar mSeekBar2=(SeekBar)findViewById(R.id.seekBarPantOpcionesCompNavegacionCambioDireccionVibrarXVeces);
            vibrateText=(TextView)findViewById(R.id.textViewPantOpcionesCompNavegacionCambioDireccionVibrarXVeces);
            if (!mEstado) vibrateText.setAlpha(0.4f);//establecemos la opacidad
            else vibrateText.setAlpha(1.0f);//establecemos la opacidad
            // Position 0 means no vibration. Positions 1 to 5 are the count, saved unchanged in
            // option 506.
            mSeekBar2.setMax(5);//máximo 5 veces
            mSeekBar2.setProgress(Integer.parseInt(settings.getOption(506)));//cuantas veces vibrar
            mSeekBar2.setEnabled(mEstado);
            updateVibrateText(mSeekBar2.getProgress());
            mSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    try {
                        updateVibrateText(seekBar.getProgress());
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onProgressChanged", e);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        updateVibrateText(seekBar.getProgress());
                        //guardar cuantas veces vibrar
                        settings.saveOption(506,String.valueOf(seekBar.getProgress()));
                        //enviar broadcast
                        sendOptionsBroadcast();
                    } catch (Exception e) {
                        debugLogger.logError(screenTag, "onStopTrackingTouch", e);
                    }
                }
            });
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onActualizarEstadosControlesCambiDireccion", ex);
        }
    }

    /**
     * Sent after saved changes so that listeners on this action reload the options.
     */
    private void sendOptionsBroadcast(){
        try{
            //crear el intent para enviar el mensaje broadcast
            Intent mNotifIntent=new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            mNotifIntent.putExtra("NOTIFICACIONES_ACCION",301);//recibir opciones
            //enviar el broadcast
            sendBroadcast(mNotifIntent);
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onActualizarOpciones", ex);
        }
    }

    private void updateVibrateText(int progress) {
        try{
            // 0 and 1 get their own strings so the singular reads correctly. 2 to 5 use the
            // formatted plural string.
            if (progress==0) vibrateText.setText(getString(R.string.txt_pant_opciones_comp_no_vibrar));
            else {
                if (progress==1) vibrateText.setText(getString(R.string.txt_pant_opciones_navegacion_cambio_direccion_vibrar_sing));
                else vibrateText.setText(getString(R.string.txt_pant_opciones_navegacion_cambio_direccion_vibrar,String.valueOf(progress)));
            }
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onActualizarTextoCambioDireccVecesVibrar", ex);
        }
    }

    private void updateDistanceText(int progress) {
        try{
            String mUnidades=getString(R.string.txt_pant_opciones_navegacion_metros);
            if (settings.getOption(511).equals("I"))  mUnidades=getString(R.string.txt_pant_opciones_navegacion_pies);
            // Position 0 reads as 10. The top position reads as 100 when metric (max 9) and as 330
            // when imperial (max 32).
            progress++;
            progress=progress*10;
            distanceText.setText(getString(R.string.txt_pant_opciones_navegacion_cambio_direccion_dist,String.valueOf(progress),mUnidades));
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onActualizarTextoCambioDireccionDistancia", ex);
        }
    }

    private void updateBrightTimeText(int progress) {
        try{
            // The top position is shown as "never" instead of 60 seconds, although
            // onStopTrackingTouch still saves it as 60000 ms.
            if (progress==brightTimeMaxProgress) brightTimeText.setText(getString(R.string.txt_pant_opciones_navegacion_pant_bajar_brillo_nunca));
            else brightTimeText.setText(getString(R.string.txt_pant_opciones_navegacion_pant_bajar_brillo,String.valueOf(progress+brightTimeOffset)));
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onActualizarTextoTiempoPantallaBajarBrillo", ex);
        }
    }

    //Mostrar un mensaje tipo dialog con informacion solamente
    private void showInfoDialog(String mensaje) {
        try{
            androidx.appcompat.app.AlertDialog.Builder builder=new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(mensaje)
                    .setPositiveButton(getString(android.R.string.ok), //setting the Android OK button
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.show(); //Show the AlertDialog
        }catch(Exception ex){}
    }

    private void showToast(String mensaje){
        try{
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        }catch(Exception ex){}
    }

    /**
     * Returns an empty result when the file is missing, unreadable or does not hold a String.
     * onStart treats a blank result as no record.
     */
    private String readStringFile(String mNombreArchivo){
        String mResultado="";
        FileInputStream mFileStream=null;
        ObjectInputStream mObjectInput=null;
        try {
            //buscamos el archivo en el directorio de la APP
            mFileStream=openFileInput(mNombreArchivo);
            //creamos el stream para leer
            mObjectInput=new ObjectInputStream(mFileStream);
            //entregar el objeto leido
            mResultado=(String) mObjectInput.readObject();//lee el objeto tipo stream
            //cerramos lectura de stream's
            mObjectInput.close();//cerrar el objeto de lectura
            mFileStream.close();//cerrar el stream de lectura del archivo
        }catch(Exception ex){
        }finally{
            try{ if (mObjectInput!=null) mObjectInput.close(); }catch(Exception ex){}
            try{ if (mFileStream!=null) mFileStream.close(); }catch(Exception ex){}
        }
        return mResultado;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            //closedb
            settings.closeDatabase();
        } catch (Exception ex) {
            debugLogger.logError(screenTag, "onDestroy", ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // The failure is reported by toast because the logger itself could not be created.
            debugLogger=new DebugLogger(getApplicationContext());
        }catch(Exception ex){
            showToast("Error al crear debug."+ex.getMessage());
        }
        try{
            setContentView(R.layout.pant_opciones_pers_notificaciones_navegacion);//Control the options
            Toolbar mToolbar=(Toolbar)findViewById(R.id.toolbarPantOpcionesCompNotifNavegacion);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            //verificamos la versión del apk
            int mVersion=0;
            //leemos la versión del apk conectado
            mVersion=readVersionFile();
            //mostramos un mensaje de la versión necesaria del apk
            if (mVersion>0 && mVersion<15){
                // Only a known version from 1 to 14 triggers the warning. Both the dialog and the
                // inline text show the read version and the required 15.
                showInfoDialog(getString(R.string.txt_dispos_conectado_opcion_no_compatible,String.valueOf(mVersion),String.valueOf(15)));
                findViewById(R.id.viewPantOpcionesCompNotifNavegacionEstadoVersionAPK).setVisibility(View.VISIBLE);
                TextView mText1=(TextView)findViewById(R.id.textViewPantOpcionesCompNotifNavegacionEstadoVersionAPK);
                mText1.setVisibility(View.VISIBLE);
                mText1.setText(getString(R.string.txt_dispos_conectado_opcion_no_compatible,String.valueOf(mVersion),String.valueOf(15)));
            }
            //verificamos la existencia de cada aplicación
            if (checkInstalledApp("com.google.android.apps.maps",
                                  R.id.linearLayoutPantOpcionesCompNotifNavegacionEstadoNotifMaps,
                                  R.id.imageViewPantOpcionesCompNotifNavegacionEstadoNotifMaps,
                                  R.id.textViewPantOpcionesCompNotifNavegacionEstadoNotifMaps)==true){
              reciveMaps=true;
            }
            //verificar si está el NavLite
            if (checkInstalledApp("com.google.android.apps.navlite",
                                  R.id.linearLayoutPantOpcionesCompNotifNavegacionEstadoNotifNavLite,
                                  R.id.imageViewPantOpcionesCompNotifNavegacionEstadoNotifNavLite,
                                  R.id.textViewPantOpcionesCompNotifNavegacionEstadoNotifNavLite)==true){
               reciveNavLite=true;
          }
        }catch(Exception ex){
            debugLogger.logError(screenTag,"onCreate",ex);
        }
    }

    /**
     * Returns 0 when the file is missing or unreadable. onCreate reads 0 as no version known and
     * shows no warning.
     */
    private int readVersionFile(){
        int mResultado=0;
        FileInputStream mFileStream=null;
        ObjectInputStream mObjectInput=null;
        try{
            //buscamos el archivo en el directorio de la APP
            mFileStream=openFileInput("WDVersAPKCon.ppg");
            //creamos el stream para leer
            mObjectInput=new ObjectInputStream(mFileStream);
            //entregar el objeto leido
            mResultado=(Integer) mObjectInput.readObject();//lee el objeto tipo stream
            //cerramos lectura de stream's
            mObjectInput.close();//cerrar el objeto de lectura
            mFileStream.close();//cerrar el stream de lectura del archivo
        }catch(Exception ex){
            mResultado=0;
        }finally{
            try{ if (mObjectInput!=null) mObjectInput.close(); }catch(Exception ex){}
            try{ if (mFileStream!=null) mFileStream.close(); }catch(Exception ex){}
        }
        return mResultado;
    }

    /**
     * Returns true only when the package resolves and has a label; the icon is optional. Any
     * failure hides the row given by mLayoutID, and onStart then counts that app as absent.
     */
    private boolean checkInstalledApp(String packagename, int mLayoutID, int mIconID, int mTextID){
        boolean mInstalado=false;
        try{
            PackageManager packageManager = getPackageManager();
            //buscar la información del paquete enviado
            packageManager.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
            //Verificar si la aplicacion existe con el nombre el nombre enviado
            ApplicationInfo appinfo=packageManager.getApplicationInfo(packagename,0);
            if (appinfo!=null){
                //Obtener el nombre de la aplicacion
                String mAppName=getPackageManager().getApplicationLabel(appinfo).toString();
                if (mAppName!=null){
                    //obten el drawable de la aplicación
                    Drawable mIconDraw=getPackageManager().getApplicationIcon(appinfo);
                    if (mIconDraw!=null){
                        //colocar el icono en el imageview
                        ImageView myImageView=(ImageView)findViewById(mIconID);
                        myImageView.setImageDrawable(mIconDraw);
                    }
                    //mostrarlo en el textview
                    TextView myTextView=(TextView)findViewById(mTextID);
                    myTextView.setText(getString(R.string.txt_pant_opciones_navegacion_verificar_apk_nav,mAppName));
                    mInstalado=true;
                }
            }
        }catch(PackageManager.NameNotFoundException nofound){
        }catch(Exception ex){
            // A package that is not installed throws NameNotFoundException, which is caught
            // silently above. Only other failures are logged here.
            debugLogger.logError(screenTag,"VerificarAplicacionInst", ex);
        }
        //si no se instalo la aplicacion,se oculta el linear
        if (mInstalado==false){
            try{
                LinearLayout myLinearLayout=(LinearLayout)findViewById(mLayoutID);
                myLinearLayout.setVisibility(View.GONE);
            }catch(Exception ex){
                debugLogger.logError(screenTag,"VerificarAplicacionInst-mLinearLayout", ex);
            }
        }
        return mInstalado;
    }

    private void openYoutubeVideo(String id){
        try{
            // If no installed app handles this scheme, startActivity throws
            // ActivityNotFoundException, and the catch opens the web watch page instead.
            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:" + id));
            startActivity(i);
        }catch (Exception e){
            try{
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v=" + id));
                startActivity(i);
            }catch(Exception ex){
                debugLogger.logError(screenTag,"onYoutubeVideo", ex);
            }
        }
    }

    /**
     * The rows are clickable layouts, so each branch flips its checkbox by hand before saving.
     * After any branch, including the help video, the general options broadcast at the end is
     * sent.
     */
    public void onClick(View view){
        try{
            //verificar el tipo de Opcion para saber que seleccionó el usuario
            int idView=view.getId();
            if (idView==R.id.imageViewPantOpcionesCompNotifNavegacionAyuda){
                //verificar el link de youtube para mostrar el video
                openYoutubeVideo("ubVDdfern8k");//video explicando las opciones
            }

            //Configurar la pantalla encendida siempre, sin bloqueo del telefono
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionPantallaSiempreEncendida){
                CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionPantallaSiempreEncendida);
                if (myCheckBox.isChecked()==true) myCheckBox.setChecked(false);
                else myCheckBox.setChecked(true);
                //guardar el cambio
                settings.saveOption(501,String.valueOf(myCheckBox.isChecked()));
            }

            //Verificar si presión sobre el texto para obtener premium más prueba
            else if (idView==R.id.textViewPantOpcionesCompNotifNavegacionNoPremiumMasPrueba){
                Intent mIntent2=new Intent(getApplicationContext(),WDPAMI.class);
                mIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//flag para llamarlo desde otra actividad
                Bundle mData2=new Bundle();
                mData2.putInt("mOpcionAgregar",520);
                mData2.putInt("mCantidad",5);
                mIntent2.putExtras(mData2);
                startActivity(mIntent2);
            }

            //lanzar la pantalla para recibir notificaciones
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionEstadoNotifAbrirServicioNot){
                Intent mIntent2=new Intent(getApplicationContext(),WDPOPSN.class);
                mIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent2);
            }

            //lanzar la actividad para verificar aplicación de Google MAPS:
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionEstadoNotifMaps){
                Uri packageUri=Uri.parse("package:com.google.android.apps.maps");
                Intent mIntent2=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageUri);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent2);
            }

            //lanzar la actividad para verificar aplicación de NavLite:
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionEstadoNotifNavLite){
                Uri packageUri=Uri.parse("package:com.google.android.apps.navlite");
                Intent mIntent2=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageUri);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent2);
            }

            //activar el acceso a la notificacion
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionActivar){
                // This master switch also sends the notifications broadcast. It then enables or
                // disables every other control through updateControlStates, which also rereads
                // their saved values.
                CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionActivar);
                if (myCheckBox.isChecked()==true) myCheckBox.setChecked(false);
                else myCheckBox.setChecked(true);
                //guardar el cambio
                settings.saveOption(500,String.valueOf(myCheckBox.isChecked()));
                //indicar a todos los escuchadores que han cambiado las opciones
                //enviar broadcast para notificaciones
                try{
                    //crear el intent para enviar el mensaje broadcast
                    Intent mNotifIntent=new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    mNotifIntent.putExtra("NOTIFICACIONES_ACCION",301);//recibir opciones
                    //enviar el broadcast
                    sendBroadcast(mNotifIntent);
                    }catch(Exception ex){
                        debugLogger.logError(screenTag, "onClick-multimedia", ex);
                    }
                //deshabilitar los otros controles
                updateControlStates(myCheckBox.isChecked());
            }

            //configurar la activación del filtro automático
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionActivarFiltroAutomatico){
                CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionActivarFiltroAutomatico);
                if (myCheckBox.isChecked()==true) myCheckBox.setChecked(false);
                else myCheckBox.setChecked(true);
                //guardar el cambio
                settings.saveOption(510,String.valueOf(myCheckBox.isChecked()));
                //indicar a todos los escuchadores que han cambiado las opciones
                //enviar broadcast para notificaciones
                try{
                    //crear el intent para enviar el mensaje broadcast
                    Intent mNotifIntent=new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES");
                    mNotifIntent.putExtra("NOTIFICACIONES_ACCION",301);//recibir opciones
                    //enviar el broadcast
                    sendBroadcast(mNotifIntent);
                }catch(Exception ex){
                    debugLogger.logError(screenTag, "onClick-automático", ex);
                }
            }

            //activar las opciones del cambio de direcion
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionCambioDireccion){
                CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionCambioDireccion);
                if (myCheckBox.isChecked()==true) myCheckBox.setChecked(false);
                else myCheckBox.setChecked(true);
                //guardar el estado del cambio de direccion
                settings.saveOption(503,String.valueOf(myCheckBox.isChecked()));
                //deshabilitar los otros controles
                updateDirectionControls(myCheckBox.isChecked());
            }

            //activar la opción de encender pantalla, encendido de pantalla
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionCambioDireccionEncenderPant){
                CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionCambioDireccionEncenderPant);
                if (myCheckBox.isChecked()==true) myCheckBox.setChecked(false);
                else myCheckBox.setChecked(true);
                //guardar el estado de encender pantalla
                settings.saveOption(505,String.valueOf(myCheckBox.isChecked()));
            }

            //cambiar las opciones a metrico
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionMetrico){
                //luego obtenemos los check box
                CheckBox checkBox1_1,checkBox2_1;
                //asignamos los checkBox para usar
                checkBox1_1=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionMetrico);
                checkBox2_1=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionImperial);
                //desactivamos y activamos el seteado
                checkBox1_1.setChecked(true);
                checkBox2_1.setChecked(false);
                //indicamos Imperial ó Metrico según sea el layout seleccionado
                settings.saveOption(511,"M");
                SeekBar mSeekBar2_1=(SeekBar)findViewById(R.id.seekBarPantOpcionesCompNavegacionCambioDireccionDistancia);
                //en metros la distancia máxima es 100 (posición 9)
                mSeekBar2_1.setMax(9);
                double mDistancia=Integer.parseInt(settings.getOption(504))/10.0;
                // A distance saved while imperial can exceed the metric top. A stored 200 gives 20
                // - 1 = 19 > 9, so the bar is pinned at 9 and 100 is saved. Values already inside
                // the metric range are kept as they are.
                if (mDistancia-1.0>9.0){
                    //mostrar el progreso de la barra
                    mSeekBar2_1.setProgress(9);//10 veces 100metros
                    //guardar la distancia máxima en metros
                    settings.saveOption(504,String.valueOf(100));//10 veces 100metros
                }
                updateDistanceText(mSeekBar2_1.getProgress());
            }

            //cambiar las opciones a imperial
            else if (idView==R.id.linearLayoutPantOpcionesCompNotifNavegacionImperial){
                //luego obtenemos los check box
                CheckBox checkBox1_1,checkBox2_1;
                //asignamos los checkBox para usar
                checkBox1_1=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionImperial);
                checkBox2_1=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionMetrico);
                //desactivamos y activamos el seteado
                checkBox1_1.setChecked(true);
                checkBox2_1.setChecked(false);
                //indicamos Imperial ó Metrico según sea el layout seleccionado
                settings.saveOption(511,"I");
                SeekBar mSeekBar2_1=(SeekBar)findViewById(R.id.seekBarPantOpcionesCompNavegacionCambioDireccionDistancia);
                // Only the range widens here. The stored distance is not rescaled, so 50 meters
                // becomes 50 feet.
                mSeekBar2_1.setMax(32);
                updateDistanceText(mSeekBar2_1.getProgress());
            }
            //enviar un broadcast indicando que el user ha cambiado las opciones
            sendOptionsBroadcast();
        }catch(Exception ex){
            debugLogger.logError(screenTag, "onClick", ex);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        try{
            //Cargar las opciones
            if (settings!=null) settings.closeDatabase();
            settings=new OpcionesStore(getApplicationContext());
            //aquí verificamos si es premium
            if (!Boolean.parseBoolean(settings.getOption(62))){//62 indica si el user es premium
                //si no es premium mostrar el valor de la opción 520
                int mMasPrueba=0;
                try{
                    // A missing or non-numeric option 520 is shown as 0.
                    mMasPrueba=Integer.parseInt(settings.getOption(520));
                }catch(Exception ex){
                    mMasPrueba=0;
                }
                LinearLayout mLinearLayout=(LinearLayout)findViewById(R.id.linearLayoutPantOpcionesCompNotifNavegacionNoPremium);
                mLinearLayout.setVisibility(View.VISIBLE);
                //indicar al usuario que puede obtener premium con más prueba
                TextView mTextView=(TextView)findViewById(R.id.textViewPantOpcionesCompNotifNavegacionNoPremium);
                mTextView.setText(getString(R.string.txt_not_multimedia_desc_no_premium)+"\n"+getString(R.string.txt_pant_opciones_navegacion_titulo)+": "+String.valueOf(mMasPrueba));
            }
            //activar el acceso a la notificacion
            CheckBox myCheckBox=(CheckBox)findViewById(R.id.checkBoxPantOpcionesCompNotifNavegacionActivar);
            myCheckBox.setChecked(Boolean.parseBoolean(settings.getOption(500)));
            //deshabilitar los otros controles
            updateControlStates(myCheckBox.isChecked());

            //ahora obtendremos la fecha real para mostrarla en la pantalla
            try{
                //buscar el archivo binario (pseudo txt)
                String mDate=readStringFile("WDNavegacUltimInicio.ppg");
                // readStringFile returns an empty value on any failure, so a blank string means no
                // record. A non-numeric value throws in parseLong and is logged below, which
                // leaves hasKeyFile and keyFileMillis as they were.
                if (!mDate.trim().equals("")){//asegurarse que existe el registro
                    hasKeyFile=true;//tiene fecha
                    keyFileMillis=Long.parseLong(mDate.trim());
                }
            }catch(Exception ex){
                debugLogger.logError(screenTag, "onStart-mGetTime", ex);
            }

            TextView mTextView=(TextView)findViewById(R.id.textViewPantOpcionesCompNotifNavegacionEstadoNotif);
            int mColor;
            // reciveMaps and reciveNavLite are set in onCreate, which always runs before onStart.
            if (reciveMaps==false && reciveNavLite==false){//si no hay aplicación de navegación instalada
                mTextView.setText(getString(R.string.txt_pant_opciones_navegacion_sin_apk_navegacion));
                mColor=Color.parseColor("#B71C1C");
            }else{
                // A value of 0 or less is treated the same as a missing record.
                if (hasKeyFile==false || keyFileMillis<=0){//si no se obtuvo el archivo
                    mTextView.setText(getString(R.string.txt_pant_opciones_navegacion_sin_registro_nav)+" "+getString(R.string.txt_pant_opciones_navegacion_texto_ayuda,getString(R.string.txt_opcion_servicio_notif)));
                    mColor=Color.parseColor("#B71C1C");
                }else{
                    //fecha del ultimo registro en milisegundos
                    long mMillis=keyFileMillis;
                    // Formats the epoch milliseconds with the device's default locale and time
                    // zone.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
                    String mResult="";
                    mResult=sdf.format(mMillis);
                    mTextView.setText(getString(R.string.txt_pant_opciones_navegacion_registro_nav_ok,mResult)+" "+getString(R.string.txt_pant_opciones_navegacion_texto_ayuda,getString(R.string.txt_opcion_servicio_notif)));
                    mColor=Color.parseColor("#00796B");
                }
            }
            mTextView.setTextColor(mColor);
        }catch(Exception ex){
            debugLogger.logError(screenTag,"onStart", ex);
        }
    }
}
