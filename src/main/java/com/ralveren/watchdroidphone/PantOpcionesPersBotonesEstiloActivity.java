/*
 * Lets the user pick a button style and adjust button size, icon size and transparency, keeping
 * each choice in an OpcionesStore under numeric option keys. onCreate builds the style spinner and
 * three seek bars from the stored values, then shows an adaptive banner ad unless option 62 parses
 * as true. Style changes are saved and announced by a broadcast from the spinner listener. Size
 * and transparency changes are saved when a drag ends and followed by
 * settings.notifyOptionsChanged(). onDestroy releases the banner and the store's database.
 */
package com.ralveren.watchdroidphone;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class PantOpcionesPersBotonesEstiloActivity extends AppCompatActivity{

    /**
     * Created in onCreate and closed in onDestroy, and every option read and write goes through
     * it. If creating it fails, later calls throw inside their own catch blocks and are only
     * logged.
     */
    private OpcionesStore settings;
    /**
     * Tag passed to every logger.logError call from this screen.
     */
    private String screenName="PantOpcionesPersBotonesEstilo";
    private TextView buttonSizeDesc, iconSizeDesc, transparencyDesc;
    /**
     * Counts spinner selection callbacks. The spinner delivers a first callback for its initial
     * selection, and that one must not rewrite the option or broadcast, so saving starts once the
     * count has reached 1.
     */
    private int selectionCount;
    /**
     * Keeps a second banner from being built while one is loading. Only a failed load resets it.
     */
    private boolean adLoading=false;
    /**
     * Kept so onDestroy can destroy the banner. It stays null when no ad was created.
     */
    private AdView bannerView;

    private DebugLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        try {
            logger = new DebugLogger(getApplicationContext());
            settings = new OpcionesStore(getApplicationContext());
        }catch (Exception ex){ex.printStackTrace();}

        try {
            setContentView(R.layout.pant_opciones_pers_botones_estilo);
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbarPantOpcionesPersEstiloBotones);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // Reset before the spinner gets its listener, so the initial selection callback is the
            // one that gets skipped.
            selectionCount=0;

            ArrayAdapter<String> adapter_estilo_botones = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.opciones_estilo_botones));
            adapter_estilo_botones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Option 200 holds the saved style as one of the strings "201" to "206".
            setupStyleSpinner(adapter_estilo_botones,settings.getOption(200));
            setupSizeSeekBars();

        }catch (Exception ex){
            logger.logError(screenName,"onCreate",ex);
        }

        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing
            // or any other value shows ads.
            boolean premium = Boolean.parseBoolean(settings.getOption(62));

            if (!premium) {
                FrameLayout mAdViewLayout = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantOpcionesPersBotonesEstilo);
                try {
                    if (!adLoading) {
                        adLoading = true;
                        mAdViewLayout.setVisibility(View.VISIBLE);
                        //enciendo el sdk de admob
                        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });
                        //creo adview
                        final AdView mAdView;
                        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
                        // The adaptive size needs the display width in dp. For example, 1080 px at
                        // density 2.75 gives (int) 392.7 = 392.
                        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
                        mAdView = new AdView(this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        // The view is added to the frame, made visible above, before its size is
                        // set and loading starts.
                        mAdViewLayout.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();

                        //banner adaptativo
                        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (mDisplayMetrics.widthPixels / mDisplayMetrics.density));
                        mAdView.setAdSize(adSize);
                        mAdView.loadAd(adRequest);

                        // Only onAdFailedToLoad does anything; the other callbacks are empty.
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                try{
                                    adLoading = false;
                                }catch(Exception ex){}
                            }

                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdClosed() {
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.logError(screenName, "mAdView", ex);
                }

            }
        }catch (Exception ex){
            logger.logError(screenName,"onCreate Admob",ex);
        }

    }

    @Override
    protected void onDestroy()
    {
        // The banner is destroyed before super.onDestroy. Nulling it keeps a later pass from
        // destroying it twice.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();

        try {
            // Closed after super.onDestroy; a failure here is logged, not thrown.
            settings.closeDatabase();
        }catch (Exception ex){
            logger.logError(screenName,"onDestroy",ex);
        }

    }

    /**
     * Style codes and spinner positions are offset by 201: "201" is position 0 and "206" is
     * position 5. Any other saved value leaves the spinner at its default position 0, and the
     * first callback then only previews that style. The listener installed here previews each
     * choice on two sample buttons and saves it.
     */
    private void setupStyleSpinner(final ArrayAdapter<String> styleAdapter, String savedStyle){
        try {
            // Captured as final so the listener can fall back to it when the position is outside 0
            // to 5.
            final String selectedStyle = savedStyle;
            Spinner spinnerStyle = (Spinner) findViewById(R.id.spinnerPantOpcionesPersEstiloBotonesEstilo);
            spinnerStyle.setAdapter(styleAdapter);
            if (selectedStyle.equals(String.valueOf(201))) {
                spinnerStyle.setSelection(0);
            }
            if (selectedStyle.equals(String.valueOf(202))) {
                spinnerStyle.setSelection(1);
            }
            if (selectedStyle.equals(String.valueOf(203))) {
                spinnerStyle.setSelection(2);
            }
            if (selectedStyle.equals(String.valueOf(204))) {
                spinnerStyle.setSelection(3);
            }
            if (selectedStyle.equals(String.valueOf(205))) {
                spinnerStyle.setSelection(4);
            }
            if (selectedStyle.equals(String.valueOf(206))) {
                spinnerStyle.setSelection(5);
            }
            spinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                    try{
                        int i = arg2;
                        String mSelectedItem = selectedStyle;

                        // One button previews the enabled look and the other the disabled look.
                        // Positions 0 and 1 share the estilo_boton_test_3d drawables, and 2 and 3
                        // share the plano ones, so within each pair only the stored code differs.
                        ImageButton imageButtonActive = findViewById(R.id.imageButtonPantOpcionesPersEstiloBotonesHabil);
                        ImageButton imageButtonDisabled = findViewById(R.id.imageButtonPantOpcionesPersEstiloBotonesDeshabil);

                        switch (i) {
                            case 0:
                                mSelectedItem = String.valueOf(201);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_3d_color);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_3d_desh);
                                break;
                            case 1:
                                mSelectedItem = String.valueOf(202);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_3d_color);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_3d_desh);
                                break;
                            case 2:
                                mSelectedItem = String.valueOf(203);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_plano_color);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_plano_desh);
                                break;
                            case 3:
                                mSelectedItem = String.valueOf(204);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_plano_color);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_plano_desh);
                                break;
                            case 4:
                                mSelectedItem = String.valueOf(205);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_contorno_blanco);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_contorno_desh);
                                break;
                            case 5:
                                mSelectedItem = String.valueOf(206);
                                imageButtonActive.setBackgroundResource(R.drawable.estilo_boton_test_solo_icono);
                                imageButtonDisabled.setBackgroundResource(R.drawable.estilo_boton_test_solo_icono);
                                break;
                        }
                        // Example: opening the screen with "203" saved fires one callback for
                        // position 2. It only updates the preview and raises the count to 1.
                        // Picking position 4 afterwards saves "205" and sends the broadcast with
                        // NOTIFICACIONES_ACCION 301.
                        if (selectionCount>=1) {
                            settings.saveOption(200,mSelectedItem);
                            Intent mBroadcastIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES");
                            mBroadcastIntent.putExtra("NOTIFICACIONES_ACCION",301);
                            sendBroadcast(mBroadcastIntent);
                        }
                        selectionCount++;
                    }catch (Exception ex){
                        logger.logError(screenName,"onItemSelected",ex);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }catch (Exception ex){
            logger.logError(screenName,"onSetOpcionesSpinnerEstilo",ex);
        }

    }

    /**
     * All three seek bars follow one pattern. The stored value is turned into a progress and
     * shown. onProgressChanged only refreshes the label, and onStopTrackingTouch saves and
     * notifies, so a whole drag causes a single write. Everything sits in one try, so a stored
     * value that Integer.parseInt rejects stops setup of that bar and of every bar after it.
     */
    private void setupSizeSeekBars(){
        try {
            //tamaño botones

            SeekBar seekBarButtonsSize = (SeekBar) findViewById(R.id.seekBarPantOpcionesPersEstiloBotonesTamanoBotones);
            // Sizes are stored in the range 30 to 100 and mapped to progress 0 to 70 by
            // subtracting 30. A stored 65 becomes progress 35, and the label reads "65/100".
            seekBarButtonsSize.setProgress(Integer.parseInt(settings.getOption(220)) - 30);
            seekBarButtonsSize.setMax(70);
            buttonSizeDesc = (TextView) findViewById(R.id.textViewPantOpcionesPersEstiloBotonesTamanoBotonesDesc);
            buttonSizeDesc.setText(String.valueOf(seekBarButtonsSize.getProgress() + 30) + "/" + String.valueOf(100));

            seekBarButtonsSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
                    buttonSizeDesc.setText(String.valueOf(mSeekBar.getProgress() + 30) + "/" + String.valueOf(100));
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                public void onStopTrackingTouch(SeekBar mSeekBar) {
                    // Adds the 30 offset back so the stored value stays in 30 to 100; progress 0
                    // saves "30".
                    int valor = mSeekBar.getProgress() + 30;
                    buttonSizeDesc.setText(String.valueOf(valor) + "/" + String.valueOf(100));
                    settings.saveOption(220, String.valueOf(valor));
                    settings.notifyOptionsChanged();
                }
            });

            //tamaño iconos

            SeekBar seekBarButtonsIconSize = (SeekBar) findViewById(R.id.seekBarPantOpcionesPersEstiloBotonesTamanoIcono);
            seekBarButtonsIconSize.setProgress(Integer.parseInt(settings.getOption(221)) - 30);
            seekBarButtonsIconSize.setMax(70);
            iconSizeDesc = (TextView) findViewById(R.id.textViewPantOpcionesPersEstiloBotonesTamanoIconoDesc);
            iconSizeDesc.setText(String.valueOf(seekBarButtonsIconSize.getProgress() + 30) + "/" + String.valueOf(100));

            seekBarButtonsIconSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
                    // The int sum is evaluated before the string concatenation, so the text
                    // matches the button-size label. For example, progress 10 gives "40/100".
                    iconSizeDesc.setText(String.valueOf(mSeekBar.getProgress() + 30 + "/" + String.valueOf(100)));
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                public void onStopTrackingTouch(SeekBar mSeekBar) {
                    int valor = mSeekBar.getProgress() + 30;
                    iconSizeDesc.setText(String.valueOf(valor) + "/" + String.valueOf(100));
                    settings.saveOption(221, String.valueOf(valor));
                    settings.notifyOptionsChanged();
                }
            });

            //transparencia botones
            SeekBar seekbarButtonsAlpha = (SeekBar) findViewById(R.id.seekBarPantOpcionesPersEstiloBotonesTransparecia);
            // Transparency has no offset. The stored value is the progress itself, from 0 to 85,
            // shown as for example "20/85".
            seekbarButtonsAlpha.setProgress(Integer.parseInt(settings.getOption(222)));
            seekbarButtonsAlpha.setMax(85);
            transparencyDesc= (TextView)findViewById(R.id.textViewPantOpcionesPersEstiloBotonesTranspareciaDesc);
            transparencyDesc.setText(String.valueOf(seekbarButtonsAlpha.getProgress())+"/"+String.valueOf(85));

            seekbarButtonsAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
                    transparencyDesc.setText(String.valueOf(mSeekBar.getProgress()+"/"+String.valueOf(85)));
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                public void onStopTrackingTouch(SeekBar mSeekBar) {
                    transparencyDesc.setText(String.valueOf(mSeekBar.getProgress())+"/"+String.valueOf(85));
                    // Saves the raw progress, matching how it is read back when the screen opens.
                    settings.saveOption(222,String.valueOf(mSeekBar.getProgress()));
                    settings.notifyOptionsChanged();
                }
            });

        }catch (Exception ex) {
            logger.logError(screenName, "onSetSeekTama", ex);
        }
    }
}
