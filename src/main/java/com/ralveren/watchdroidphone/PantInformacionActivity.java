/*
 * Shows the app information screen. onCreate fills in the local version, switches to the premium
 * logo and text when option 62 parses as true, and asks the billing client for in-app purchases to
 * rewrite that text. While the screen is started, it binds to the WDS service with a Messenger.
 * onServiceConnected sends code 139 with replyTo set to replyMessenger, and ReplyHandler handles
 * what 2 replies by comparing the connected side's version with the local one. Those replies rely
 * on versionName and versionCode from onCreate and on connectedName from onStart. The debug
 * checkbox saves its state to a private file.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class PantInformacionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Passed as the first argument of every debugLog.logError call in this class.
     */
    private String tag = "PantInformacion"; //Sirve para loguear e identificar los errores

    /**
     * Created first in onCreate so that the catch blocks that follow can log through it.
     */
    private DebugLogger debugLog;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onStop checks it for null
     * before sending, while onClick sends inside its own empty catch.
     */
    private Messenger serviceMessenger = null; //Para enviar los mensajes al service
    /**
     * Passed to the service as msg.replyTo in onServiceConnected. The no-argument Handler takes
     * the Looper of the thread that builds the activity, so replies run handleMessage on that
     * thread.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler()); //La respuesta del service retorna aquí
    /**
     * Takes bindService's return value in onStart and is set again in onServiceConnected. onStop
     * unbinds only while it is true, then resets it.
     */
    private boolean isBound;  //True si el service está enlazado

    /**
     * Fallback values shown when getPackageInfo fails; otherwise onCreate overwrites both, and
     * ReplyHandler compares the connected side against them.
     */
    private String versionName = "N/N";
    private int versionCode = 0;

    /**
     * Decoded from Base64 option 10 in onStart and inserted into the connected-to text by
     * ReplyHandler.
     */
    private String connectedName = "";

    private BillingClient billingClient;

    /**
     * Serialises the Boolean with ObjectOutputStream into the app-private file WDMuesErr.ppg.
     * Opening in MODE_PRIVATE without append replaces the previous contents, and any failure is
     * only logged.
     */
    private void saveDebugMode( Boolean modo){
        try (FileOutputStream fileOutputStream = openFileOutput("WDMuesErr.ppg", MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream)) {
            oos.writeObject(modo);
            oos.close();
            fileOutputStream.close();
        }
        catch (Exception e){
            debugLog.logError(tag,"onGuardarMuestroError", e);
        }
    }  //Guarda el modo DEBUG

    /**
     * Registered as the billing listener in onCreate, but updates are not acted on here. The
     * purchase list is read in onBillingSetupFinished instead.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * Used in onCreate when the logger itself could not be built, so it reports without debugLog.
     * Any exception from the toast is swallowed.
     */
    private void showToast( String mensaje ){
        try {
            Toast toast1 = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG);
            toast1.show();
        }
        catch (Exception e) { }
    }

    //==============Controladores
    //Controlador para todos los click
    public void onClick(View v) {
        // Dispatches on the view id. The checkbox case saves its new checked state at once. The
        // update text sends message code 21 to the service; if the service is not connected, the
        // send fails into the empty inner catch and nothing is logged.
        try {
            switch (v.getId()) {
                case R.id.checkBoxPantInformacionMostrarDebug:
                    CheckBox chb = (CheckBox) findViewById(R.id.checkBoxPantInformacionMostrarDebug);
                    saveDebugMode(chb.isChecked());
                    break;
                case R.id.textViewPantInformacionActualizar:
                    Message msg = Message.obtain(null, 21, 0, 0);
                    try {
                        serviceMessenger.send(msg);
                    }
                    catch (Exception e) { }
                    break;
            }
        }catch(Exception e) {
            debugLog.logError(tag,"onClick", e);
        }
    }

    //==============Funciones override de la actividad
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //====Inicializo el objeto para loguear
        try {
            // Built before anything else so later catch blocks here can log. On failure only a
            // toast is shown, and the rest of onCreate still runs.
            debugLog = new DebugLogger(getApplicationContext());
        }catch (Exception e2) {
            showToast("Error al crear debug." + e2.getMessage());
        }

        try {

            setContentView(R.layout.pant_informacion);

            final Toolbar toolbar_pant_informacion = (Toolbar) findViewById(R.id.toolbarPantInformacion);
            // The toolbar navigation icon closes this screen.
            toolbar_pant_informacion.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //======Obtenemos la versión instalada
            try{
                PackageInfo packageInfo;
                // Flag 0 asks only for the basic PackageInfo; versionName and the int versionCode
                // are read straight from it.
                packageInfo =  getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),0);

                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
            catch (Exception e2){
                debugLog.logError(tag,"VerificarVersion Version", e2);
            }

            TextView txt_pant_info_texto_intro = (TextView) findViewById(R.id.textViewPantInformacionTextoIntro);
            txt_pant_info_texto_intro.setText(getString(R.string.txt_pant_info_desarrollada_para, versionName + "." + String.valueOf(versionCode) + "." + String.valueOf(15)));

            //======Pulsación larga sobre el logo
            ImageView imageView = (ImageView) findViewById(R.id.imageViewPantInformacion);
            // A long press on the logo opens WDPDe and returns true, so the press is consumed and
            // no click follows.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent resultadoDeInte = new Intent(getApplicationContext(),WDPDe.class);
                    resultadoDeInte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(resultadoDeInte);
                    return true;
                }
            });

            OpcionesStore opciones_de_guardado = new OpcionesStore(getApplicationContext());
            //==========Si es premium, cargamos ese logo!
            final Boolean presionado = Boolean.parseBoolean(opciones_de_guardado.getOption(62));
            if(presionado){
                ImageView imagenPrem = (ImageView) findViewById(R.id.imageViewPantInformacion);
                imagenPrem.setImageResource(R.drawable.logo_apk_premium_hd);

                //Seteo el texto premium
                TextView texto = (TextView) findViewById(R.id.textViewPantInformacionPremium);
                texto.setVisibility(View.VISIBLE);
            }

            //Closing database conn
            opciones_de_guardado.closeDatabase();

            //==============Google Billing==================//
            BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
            builder.setListener(PantInformacionActivity.this);
            builder.enablePendingPurchases();
             // Kept in a field so onDestroy can end the connection.
             billingClient = builder.build();
            // startConnection is asynchronous: the purchase query below runs only when setup
            // reports back, after onCreate has returned.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        // Only when getResponseCode() returns 0 is the purchase list read; any other result
                        // leaves the premium text as set above.
                        if (billingResult.getResponseCode() == 0)
                        {
                            // Reads the in-app purchases synchronously, which is why it is called
                            // only after setup has succeeded.
                            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");

                            //Nos fijamos si es premium
                            List<Purchase> listaDeCompras = purchaseResult.getPurchasesList();

                            // A null list leaves the premium text unchanged.
                            if (listaDeCompras != null) {
                                for (Purchase compra : listaDeCompras) {
                                    // The text is reset to "Order Id: N/N" for each matching
                                    // purchase and replaced only when getPurchaseState() is 1. A non-blank getOrderId() is
                                    // shown as the order id, otherwise getPurchaseTime() is shown as a promo
                                    // code. This only rewrites the text; its visibility comes
                                    // solely from option 62 above.
                                    if (compra.getSku().trim().equals("watch_droid_premium")) {
                                        TextView texto = (TextView) findViewById(R.id.textViewPantInformacionPremium);
                                        texto.setText("Order Id: N/N");
                                        if (compra.getPurchaseState() == 1) {
                                            // An order id made only of whitespace counts as empty
                                            // and falls through to the promo-code text.
                                            if (!compra.getOrderId().trim().equals("")) {
                                                texto.setText("Order Id: " + compra.getOrderId());
                                            }
                                            else{
                                                // getPurchaseTime is the purchase time in
                                                // milliseconds since the epoch, shown as a raw
                                                // number.
                                                texto.setText("Promo code: " + compra.getPurchaseTime());
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception e3) {
                        debugLog.logError(tag, "onBgSetupFinished", e3);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
            //==============FIN Google Billing==================//

        }
        catch (Exception e2) {
            // Any failure above, such as a missing view, skips the rest of the setup and is only
            // logged.
            debugLog.logError(tag,"onCreate", e2);
        }

    }
    @Override
    public void onDestroy() {

        // The billing connection is ended only if onCreate got as far as building the client.
        super.onDestroy();
        try {
            if(billingClient != null){
                billingClient.endConnection();
            }
        }
        catch (Exception e) {
            debugLog.logError(tag,"onDestroy", e);
        }
    }
    @Override
    protected void onStart() {
        try{

            // BIND_AUTO_CREATE creates the service if needed. isBound takes the call's return
            // value right away, before onServiceConnected fires.
            super.onStart();
            // Bind to the service
            isBound = bindService(new Intent(this, WDS.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);

            //Actualizamos el nombre del que está conectado
            OpcionesStore opciones_de_guardado = new OpcionesStore(getApplicationContext());
            // Option 10 holds Base64 text; it is decoded with DEFAULT flags and turned into a
            // String with the platform default charset. A decode failure is caught below and
            // leaves connectedName as it was.
            connectedName = new String(Base64.decode(opciones_de_guardado.getOption(10), Base64.DEFAULT));

            //Closing database conn
            opciones_de_guardado.closeDatabase();

        }
        catch (Exception e2) {
            debugLog.logError(tag,"onStart", e2);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Mirrors onStart: code 140 is sent while the messenger is still set, and then the
            // service is unbound. Send failures are ignored so that unbinding still happens.
            if (isBound) {
                try {
                    if (serviceMessenger != null) {
                        Message msg = Message.obtain(null, 140, 0, 0);

                        serviceMessenger.send(msg);
                    }
                } catch (Exception e) {

                }
                // Detach our existing connection.
                unbindService(serviceConnection);
                // Reset so a later onStop without a new binding does nothing.
                isBound = false;
            }
        }
        catch (Exception e) {
            debugLog.logError(tag,"onStop", e);
        }
    }

    //===============Handlers de manejo de mensajes
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                // Only what 2 is handled. Its Bundle carries a connection state, a status number
                // and the connected side's version as name, code and a third number; any other
                // code is ignored.
                switch( msg.what ){
                    case 2:
                    {
                        Bundle bunRespuesta = msg.getData();
                        int ultimoEstadoConexion_ = bunRespuesta.getInt("mUltimoEstadoConexion");
                        String mVersionNameConectado_ = bunRespuesta.getString("mVersionNameConectado");
                        int  mVersionCodeConectado_ = bunRespuesta.getInt("mVersionCodeConectado");
                        int  mVersionAPKConectado_ = bunRespuesta.getInt("mVersionAPKConectado");
                        int  mEstadoVersion_ = bunRespuesta.getInt("mEstadoVersion");

                        final TextView textoVersionAntigua = (TextView) findViewById(R.id.textViewPantInformacionVersionConectado);
                        final LinearLayout linearLayoutPantInformacionActualizar = (LinearLayout) findViewById(R.id.linearLayoutPantInformacionActualizar);

                        if(ultimoEstadoConexion_ == 51) {
                            textoVersionAntigua.setVisibility(View.VISIBLE);
                            textoVersionAntigua.setText(getString(R.string.txt_pant_info_conectado_a, connectedName, mVersionNameConectado_ + "." + String.valueOf(mVersionCodeConectado_) + "." + String.valueOf(mVersionAPKConectado_)));

                            if(mEstadoVersion_ != 0 || !mVersionNameConectado_.equals(versionName) || mVersionCodeConectado_!= versionCode || mVersionAPKConectado_ != 15)
                                linearLayoutPantInformacionActualizar.setVisibility(View.VISIBLE);
                            else
                                linearLayoutPantInformacionActualizar.setVisibility(View.INVISIBLE);
                        }
                        else {
                            textoVersionAntigua.setVisibility(View.INVISIBLE);
                            linearLayoutPantInformacionActualizar.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                }
            }
            catch(Exception e2) {
                debugLog.logError(tag,"HandlerReplyMsg", e2);
            }
        }
    }

    //=========== Factory del Messenger
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder in a Messenger, then sends code 139 with arg1 and arg2 set to 1.
        // replyTo is set so the service's what 2 replies reach ReplyHandler.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            serviceMessenger = new Messenger(service);
            isBound = true;

            // Registering to the service
            Message msg = Message.obtain(null,
                    139, 1, 1);
            msg.replyTo = replyMessenger;

            try{
                serviceMessenger.send(msg);
            }
            catch(Exception e2) {
                e2.printStackTrace();
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // After this, onStop's null check skips the 140 message, and onClick's send throws
            // into its empty catch.
            serviceMessenger = null;
            // The binding stays in place until unbindService, so isBound is left as it is.
        }
    };
}
