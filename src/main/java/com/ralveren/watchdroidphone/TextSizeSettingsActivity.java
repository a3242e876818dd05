/*
 * Settings screen with five seek bars for the sizes of notification titles, notification texts,
 * buttons, the watch keyboard and the emoji keyboard, stored under option keys 30 to 34. Each bar
 * maps progress to a size by adding 5, so sizes run from 5 to 60. Each bar shows its size as
 * "n/60" while dragging. On release it saves the size and calls notifyOptionsChanged on the store.
 * A banner ad is added unless option 62 parses as true, and onDestroy releases the banner and
 * closes the store's database.
 */
package com.ralveren.watchdroidphone;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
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

public class TextSizeSettingsActivity extends AppCompatActivity {

    private DebugLogger logger;
    private OpcionesStore prefs;
    /**
     * Tag passed to every logger.logError call in this class.
     */
    private String logTag = "PantOpcionesPersTamTextos";

    /**
     * The labels are fields so the seek bar listeners can update them.
     */
    private TextView titlesSizeLabel;
    private TextView notificationsSizeLabel;
    private TextView buttonsSizeLabel;
    private TextView keyboardSizeLabel;
    private TextView emojiSizeLabel;
    /**
     * Stops a second banner from being built; set when the banner is created and cleared if its ad
     * fails to load.
     */
    private boolean adShown = false;
    /**
     * Kept so onDestroy can destroy the banner; null when none was created.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures here only print a stack trace, since the logger itself may be what failed.
        try {
            logger = new DebugLogger(getApplicationContext());
            prefs = new OpcionesStore(getApplicationContext());
        } catch (Exception error) {
            error.printStackTrace();
        }
        // One try block covers all five bars: a missing or non-numeric stored size makes parseInt
        // throw, which is logged and leaves that bar and every later one without a listener.
        try {
            setContentView(R.layout.pant_opciones_pers_tam_textos);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPantOpcionesPerTamTextos);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Titulos de notificaciones
            SeekBar sbTitulos = (SeekBar) findViewById(R.id.seekBarPantOpcionesMedidasTextosTitulos);
            // Stored sizes run from 5 to 60 and progress from 0 to 55, hence the minus 5: a stored
            // 20 becomes progress 15. setMax(55) afterwards caps progress at 55, which is a size
            // of 60, and a stored size below 5 gives negative progress, which shows as 5.
            sbTitulos.setProgress(Integer.parseInt(prefs.getOption(30)) - 5);
            sbTitulos.setMax(55);
            titlesSizeLabel = (TextView) findViewById(R.id.textViewPantOpcionesMedidasTextosTamTitulos);
            // The label is set here because the listener is attached after setProgress and so
            // never saw that change.
            titlesSizeLabel.setText(String.valueOf(sbTitulos.getProgress() + 5) + "/" + String.valueOf(60));
            sbTitulos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // While dragging, only the label changes; nothing is saved until the finger
                    // lifts.
                    titlesSizeLabel.setText(String.valueOf(sb.getProgress() + 5) + "/" + String.valueOf(60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    // Saves on release: progress 15 is stored as the string "20" under key 30,
                    // then notifyOptionsChanged is called on the store.
                    int valInt = sb.getProgress() + 5;
                    String val = String.valueOf(valInt);
                    titlesSizeLabel.setText(String.valueOf(valInt) + "/" + String.valueOf(60));
                    prefs.saveOption(30, val);
                    prefs.notifyOptionsChanged();
                }
            });
            // Textos de notificaciones
            SeekBar sbTextosNotificacion = (SeekBar) findViewById(R.id.seekBarPantOpcionesMedidasTextosNotificaciones);
            // Same mapping and range as the titles bar, here for key 31.
            sbTextosNotificacion.setProgress(Integer.parseInt(prefs.getOption(31)) - 5);
            sbTextosNotificacion.setMax(55);
            notificationsSizeLabel = (TextView) findViewById(R.id.textViewPantOpcionesMedidasTextosTamNotificaciones);
            notificationsSizeLabel.setText(String.valueOf(sbTextosNotificacion.getProgress() + 5) + "/" + String.valueOf(60));
            sbTextosNotificacion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    notificationsSizeLabel.setText(String.valueOf(sb.getProgress() + 5) + "/" + String.valueOf(60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    int valInt = sb.getProgress() + 5;
                    String val = String.valueOf(valInt);
                    notificationsSizeLabel.setText(String.valueOf(valInt) + "/" + String.valueOf(60));
                    // Saved and announced the same way as the titles bar, under key 31.
                    prefs.saveOption(31, val);
                    prefs.notifyOptionsChanged();
                }
            });
            // Tamaño de los botones de las notificaciones
            SeekBar sbBotones = (SeekBar) findViewById(R.id.seekBarPantOpcionesMedidasTextosBotones);
            // Same mapping and range as the titles bar, here for key 32.
            sbBotones.setProgress(Integer.parseInt(prefs.getOption(32)) - 5);
            sbBotones.setMax(55);
            buttonsSizeLabel = (TextView) findViewById(R.id.textViewPantOpcionesMedidasTextosTamBotones);
            buttonsSizeLabel.setText(String.valueOf(sbBotones.getProgress() + 5) + "/" + String.valueOf(60));
            sbBotones.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    buttonsSizeLabel.setText(String.valueOf(sb.getProgress() + 5) + "/" + String.valueOf(60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    int valInt = sb.getProgress() + 5;
                    String val = String.valueOf(valInt);
                    buttonsSizeLabel.setText(String.valueOf(valInt) + "/" + String.valueOf(60));
                    // Saved and announced the same way as the titles bar, under key 32.
                    prefs.saveOption(32, val);
                    prefs.notifyOptionsChanged();
                }
            });
            // Tamaño del teclado del watch
            SeekBar sbTeclado = (SeekBar) findViewById(R.id.seekBarPantOpcionesMedidasTextosTecladoWD);
            // Same mapping and range as the titles bar, here for key 33.
            sbTeclado.setProgress(Integer.parseInt(prefs.getOption(33)) - 5);
            sbTeclado.setMax(55);
            keyboardSizeLabel = (TextView) findViewById(R.id.textViewPantOpcionesMedidasTextosTamTecladoWD);
            keyboardSizeLabel.setText(String.valueOf(sbTeclado.getProgress() + 5) + "/" + String.valueOf(60));
            sbTeclado.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    keyboardSizeLabel.setText(String.valueOf(sb.getProgress() + 5) + "/" + String.valueOf(60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    int valInt = sb.getProgress() + 5;
                    String val = String.valueOf(valInt);
                    keyboardSizeLabel.setText(String.valueOf(valInt) + "/" + String.valueOf(60));
                    // Saved and announced the same way as the titles bar, under key 33.
                    prefs.saveOption(33, val);
                    prefs.notifyOptionsChanged();
                }
            });
            // Tamaño del teclado de emojis
            SeekBar sbTecladoEmoji = (SeekBar) findViewById(R.id.seekBarPantOpcionesMedidasTextosTecladoEmoji);
            // Same mapping and range as the titles bar, here for key 34.
            sbTecladoEmoji.setProgress(Integer.parseInt(prefs.getOption(34)) - 5);
            sbTecladoEmoji.setMax(55);
            emojiSizeLabel = (TextView) findViewById(R.id.textViewPantOpcionesMedidasTextosTamTecladoEmoji);
            emojiSizeLabel.setText(String.valueOf(sbTecladoEmoji.getProgress() + 5) + "/" + String.valueOf(60));
            sbTecladoEmoji.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    emojiSizeLabel.setText(String.valueOf(sb.getProgress() + 5) + "/" + String.valueOf(60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    int valInt = sb.getProgress() + 5;
                    String val = String.valueOf(valInt);
                    emojiSizeLabel.setText(String.valueOf(valInt) + "/" + String.valueOf(60));
                    // Saved and announced the same way as the titles bar, under key 34.
                    prefs.saveOption(34, val);
                    prefs.notifyOptionsChanged();
                }
            });
        } catch (Exception error) {
            // Logged without closing the screen, so bars set up before the failure keep working.
            logger.logError(logTag, "onCreate", error);
        }
        // Has its own try block, so the banner setup runs even if the bar setup failed.
        try {
            final String activadoAdMobStr = prefs.getOption(62);
            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
            // other value lets the banner show.
            final boolean activadoAdMob = Boolean.parseBoolean(activadoAdMobStr);
            if (!activadoAdMob) {
                final FrameLayout adContainerView = (FrameLayout) findViewById(R.id.frameLayoutAdViewPantOpcionesPersTamTextos);
                try {
                    if (!adShown) {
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
                        adView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        adContainerView.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        float density = displayMetrics.density;
                        // Converts the screen width from pixels to density-independent units: 1080
                        // px at density 2.75 gives 392.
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
                                    // again.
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
            }
        } catch (Exception ex) {
            logger.logError(logTag, "onCreate Admob", ex);
        }
    }

    @Override
    protected void onDestroy() {
        // adView is null when ads were skipped or setup failed before it was assigned.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
        // The store's database is closed after super.onDestroy, and any exception is logged rather
        // than thrown.
        try {
            prefs.closeDatabase();
        } catch (Exception ex) {
            logger.logError(logTag, "onDestroy", ex);
        }
    }
}
