package com.ralveren.watchdroidphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class OpcionesAccionesScreen extends AppCompatActivity {
    private DebugLogger debugLog;

    private String tag = "PantOpcionesPersAcciones";

    private void showToast(String mensaje)
    {
        try {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, mensaje, duration);
            toast.show();
        }catch(Exception e){
            //no hace nada
        }
    }

    private void sendOpcionesUpdateBroadcast(){
        try {
            //onActualizo Opciones
            Intent broadcast = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
            broadcast.putExtra("NOTIFICACIONES_ACCION", 301);
            sendBroadcast(broadcast);
        }
        catch(Exception e) {
            debugLog.logError(tag, "onActualizarOpciones", e);
        }
    }

    public void onClick(View view){
        try {
            //GUARDAR LAS OPCIONES

            switch (view.getId()) {
                case R.id.linearLayoutPantOpcionesPerAccionesVoice:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpVoice = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesVoice);
                    if(checkBoxPOpVoice.isChecked())
                    {
                        checkBoxPOpVoice.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpVoice.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(131, String.valueOf(checkBoxPOpVoice.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesRespRapidas:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpRespRapidas = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesRespRapidas);
                    if(checkBoxPOpRespRapidas.isChecked())
                    {
                        checkBoxPOpRespRapidas.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpRespRapidas.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(132, String.valueOf(checkBoxPOpRespRapidas.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesEmoji:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpEmoji = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEmoji);
                    if(checkBoxPOpEmoji.isChecked())
                    {
                        checkBoxPOpEmoji.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpEmoji.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(133, String.valueOf(checkBoxPOpEmoji.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesTeclado:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpTeclado = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesTeclado);
                    if(checkBoxPOpTeclado.isChecked())
                    {
                        checkBoxPOpTeclado.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpTeclado.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(134, String.valueOf(checkBoxPOpTeclado.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesEspecial:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpCaracteresEspeciales = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEspecial);
                    if(checkBoxPOpCaracteresEspeciales.isChecked())
                    {
                        checkBoxPOpCaracteresEspeciales.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpCaracteresEspeciales.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(135, String.valueOf(checkBoxPOpCaracteresEspeciales.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesDescartar:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpDescartes = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesDescartar);
                    if(checkBoxPOpDescartes.isChecked())
                    {
                        checkBoxPOpDescartes.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpDescartes.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(136, String.valueOf(checkBoxPOpDescartes.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesEliminar:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpEliminar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEliminar);
                    if(checkBoxPOpEliminar.isChecked())
                    {
                        checkBoxPOpEliminar.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpEliminar.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(137, String.valueOf(checkBoxPOpEliminar.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                case R.id.linearLayoutPantOpcionesPerAccionesDescEliminar:
                {
                    //De acuerdo al valor actualizo el objeto CheckBox
                    OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
                    CheckBox checkBoxPOpDescEliminar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesDescEliminar);
                    if(checkBoxPOpDescEliminar.isChecked())
                    {
                        checkBoxPOpDescEliminar.setChecked(false);
                    }
                    else
                    {
                        checkBoxPOpDescEliminar.setChecked(true);
                    }
                    //guardo el nuevo valor en las preferencias
                    opcionesStore.saveOption(138, String.valueOf(checkBoxPOpDescEliminar.isChecked()));
                    opcionesStore.closeDatabase();
                    break;
                }
                default:
                {
                    return;
                }
            }
            //onActualizo Opciones
            sendOpcionesUpdateBroadcast();
        }
        catch(Exception e) {
            debugLog.logError(tag,"onClick",e);
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Creo el debugLog
        try {
            debugLog = new DebugLogger(getApplicationContext());
        }
        catch(Exception e){
            this.showToast("Error al crear debug."+e.getMessage());
        }

        try{
            setContentView(R.layout.pant_opciones_pers_acciones);
            Toolbar toolbar = findViewById(R.id.toolbarPantOpcionesAcciones);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
        catch(Exception e) {
            debugLog.logError(tag,"onCreate",e);
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try{
            OpcionesStore opcionesStore = new OpcionesStore(getApplicationContext());
            CheckBox checkBoxOpVoice = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesVoice);
            checkBoxOpVoice.setChecked(Boolean.parseBoolean(opcionesStore.getOption(131)));
            CheckBox checkBoxOpRespRapidas = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesRespRapidas);
            checkBoxOpRespRapidas.setChecked(Boolean.parseBoolean(opcionesStore.getOption(132)));
            CheckBox checkBoxOpEmoji = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEmoji);
            checkBoxOpEmoji.setChecked(Boolean.parseBoolean(opcionesStore.getOption(133)));
            CheckBox checkBoxOpTeclado = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesTeclado);
            checkBoxOpTeclado.setChecked(Boolean.parseBoolean(opcionesStore.getOption(134)));
            CheckBox checkBoxOpEspeciales = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEspecial);
            checkBoxOpEspeciales.setChecked(Boolean.parseBoolean(opcionesStore.getOption(135)));
            CheckBox checkBoxOpDescartar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesDescartar);
            checkBoxOpDescartar.setChecked(Boolean.parseBoolean(opcionesStore.getOption(136)));
            CheckBox checkBoxOpEliminar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesEliminar);
            checkBoxOpEliminar.setChecked(Boolean.parseBoolean(opcionesStore.getOption(137)));
            CheckBox checkBoxOpDescEliminar = (CheckBox) findViewById(R.id.checkBoxPantOpcionesPerAccionesDescEliminar);
            checkBoxOpDescEliminar.setChecked(Boolean.parseBoolean(opcionesStore.getOption(138)));
            opcionesStore.closeDatabase();
        }
        catch(Exception e) {
            debugLog.logError(tag,"onStart",e);
        }
    }


}
