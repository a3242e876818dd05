/*
 * Lets the user pick one of the phone's paired Bluetooth devices from a list and stores it as the
 * chosen device. onCreate reads the bonded set into two parallel arrays of names and addresses and
 * hands them to the inner DeviceAdapter, which draws one row per entry. A click handler saves the
 * picked entry under option keys 10 and 11, broadcasts action code 307 and closes the screen. The
 * same method may also add an adaptive banner ad, whose view onDestroy releases.
 */
package com.ralveren.watchdroidphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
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

import java.util.Set;

public class DeviceListActivity extends AppCompatActivity {
    private DebugLogger logger;
    /**
     * Tag passed to every logger.logError call in this class.
     */
    private String logTag = "PantDispositivos";
    private OpcionesStore prefs;
    /**
     * Parallel to deviceNames: index i of both arrays describes the same device, and both the
     * adapter and the click handler rely on that.
     */
    private String[] deviceAddresses;
    private String[] deviceNames;
    /**
     * Stops a second banner from being built; set when the banner is created and cleared again if
     * its ad fails to load.
     */
    private boolean adShown = false;
    /**
     * Kept so onDestroy can destroy the banner; stays null when no banner was created.
     */
    private AdView bannerView;

    /**
     * Shows a long toast from the application context and swallows any exception, so it can be
     * called from inside catch blocks.
     */
    private void showToast(String msg) {
        try {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            logger = new DebugLogger(getApplicationContext());
        } catch (Exception error) {
            showToast("Error al crear debug." + error.getMessage());
        }
        try {
            setContentView(R.layout.pant_dispositivos_lista);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantDispositivos);
            // The toolbar's navigation icon closes the screen without saving anything.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            /* Obtengo la instancia de preferencias*/
            prefs = new OpcionesStore(getApplicationContext());
            /* Obtenemos la instancia del adaptador Bluetooth del dispostivio*/
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            /* Comprobamos que el dispositivo tiene bluetooth*/
            if (adapter != null) {
                /* Si es activa el bluetooth sacamos la lista de dispositivos*/
                if (adapter.isEnabled()) {
                    /* Obtenemos la lista de dispositivos sincronizados con este movil*/
                    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                    /* Si hay dispositivos los recorremos y los añadimos al array*/
                    if (pairedDevices.size() > 0) {
                        // Both arrays take the bonded set's size, and one running index fills
                        // them, so entry i of each comes from the same device; the set's iteration
                        // order decides the row order.
                        deviceNames = new String[pairedDevices.size()];
                        deviceAddresses = new String[pairedDevices.size()];
                        int index = 0;
                        for (BluetoothDevice i : pairedDevices) {
                            deviceNames[index] = i.getName();
                            deviceAddresses[index] = i.getAddress();
                            index++;
                        }
                    } else {
                        // With no paired devices, one blank row is shown instead of an empty list;
                        // tapping it saves the encodings of two empty strings.
                        deviceNames = new String[1];
                        deviceAddresses = new String[1];
                        deviceNames[0] = "";
                        deviceAddresses[0] = "";
                    }
                    /* Creamos el adaptador de lista personalizado pasandole el array para personalizar la info
                     * y lo asignarmos al list*/
                    DeviceListActivity.DeviceAdapter adaptador = new DeviceListActivity.DeviceAdapter(this, deviceNames, deviceAddresses);
                    ListView lvDispositivos = (ListView) findViewById(R.id.listPantDispositivos);
                    lvDispositivos.setAdapter(adaptador);
                    /* Añadimos un onclick listener para saber cuando se pulsa un elemento */
                    lvDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // position indexes the same arrays the adapter draws from, so the tapped
                        // row maps straight to its name and address.
                        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                            /* Guardamos el nombre y la dir mac codificados en Base64*/
                            String nombreBWBase64 = "";
                            try {
                                // Base64.DEFAULT output ends with a newline, so whatever reads
                                // options 10 and 11 must Base64-decode them rather than compare
                                // plain text; if encoding throws, a toast appears and the empty
                                // string is saved instead.
                                nombreBWBase64 = Base64.encodeToString(deviceNames[position].getBytes("UTF-8"), Base64.DEFAULT);
                            } catch (Exception ex) {
                                showToast(ex.getMessage());
                            }
                            String dirMacBWBase64 = "";
                            try {
                                dirMacBWBase64 = Base64.encodeToString(deviceAddresses[position].getBytes("UTF-8"), Base64.DEFAULT);
                            } catch (Exception ex) {
                                showToast(ex.getMessage());
                            }
                            // Both values are saved before the broadcast carrying action code 307
                            // is sent, and the screen closes right after.
                            prefs.saveOption(10, nombreBWBase64);
                            prefs.saveOption(11, dirMacBWBase64);
                            Intent intento = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                            intento.putExtra("NOTIFICACIONES_ACCION", 307);
                            sendBroadcast(intento);
                            finish();
                        }
                    });
                } else {
                    // finish() only schedules the close; onCreate carries on, so the ad block
                    // below still runs when the adapter is off.
                    showToast(getString(R.string.txt_estado_bt_apagado));
                    finish();
                }
            } else {
                // A null default adapter means the device has no Bluetooth; the same message and
                // close are used as for a disabled adapter.
                showToast(getString(R.string.txt_estado_bt_apagado));
                finish();
            }
            /*
            * Admob
            * */
            try {
                String tmpActivadoAdMob = prefs.getOption(62);
                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // other value lets the banner show.
                boolean activadoAdMobBoolean = Boolean.parseBoolean(tmpActivadoAdMob);
                try {
                    if (!activadoAdMobBoolean && !adShown) {
                        final FrameLayout adContainerView = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantDispositivos);
                        // Set before the SDK calls, so running this block again cannot add a
                        // second banner.
                        adShown = true;
                        adContainerView.setVisibility(View.VISIBLE);
// Initialize the Google Mobile Ads SDK
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        final AdView mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        adContainerView.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        float density = displayMetrics.density;
                        // Converts the screen width from pixels to density-independent units for
                        // the adaptive size: 1080 px at density 2.75 gives 392.
                        int adWidth = (int) (displayMetrics.widthPixels / density);
                        AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
                        mAdView.setAdSize(size);
                        // Loading starts before the listener is attached; a failure reported after
                        // attachment resets adShown.
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                try {
                                    // Clearing the flag lets the banner block build a banner
                                    // again; the container stays visible.
                                    adShown = false;
                                } catch (Exception ex) {

                                }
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
                            public void onAdClicked() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.logError(logTag, "mAdView", ex);
                }
            } catch (Exception ex) {
                logger.logError(logTag, "onCreate mAdView", ex);
            }
        } catch (Exception error) {
            // Any other setup failure is logged and the screen closes.
            logger.logError(logTag, "onCreate", error);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // bannerView is null when ads were skipped or setup failed before it was assigned;
        // otherwise the banner is destroyed before the activity's own teardown.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
    }
    /* Clase para crear el adaptador personalizado para la lista*/
    private class DeviceAdapter extends ArrayAdapter<String> {
        private final AppCompatActivity activity;
        private final String[] deviceNames;
        private final String[] deviceAddresses;
        /* Constructor que inicializa la lista y los array con los dispositivos*/
        DeviceAdapter(AppCompatActivity context, String[] deviceNames, String[] deviceAddresses) {
            // The address array backs the ArrayAdapter, so the row count is
            // deviceAddresses.length; getView reads deviceNames at the same positions, so both
            // arrays must have the same length.
            super(context, R.layout.pant_dispositivos, deviceAddresses);
            this.activity = context;
            this.deviceNames = deviceNames;
            this.deviceAddresses = deviceAddresses;
        }
        /* Metodo para modificar el row del listView*/
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates the row layout without a parent, then fills the name and address text views
            // for this position.
            LayoutInflater inflater = activity.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.pant_dispositivos, null, true);
            /* Cogemos los texView del row
            * modificamos los valores y se le asigna al row*/
            TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewPantDispositivosNombres);
            TextView extratxt = (TextView) rowView.findViewById(R.id.textViewPantDispositivosDirMac);
            txtTitle.setText(deviceNames[position]);
            extratxt.setText(deviceAddresses[position]);
            return rowView;
        }
    }
}
