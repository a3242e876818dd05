/*
 * Shows and edits step-tracking options: a bar chart of thirty daily step values, a step-goal
 * counter and checkboxes whose states are saved as numbered options in OpcionesStore. onCreate
 * reads the options, sets up the chart, adds a banner ad unless option 62 is true, and binds to
 * the WDS service. Once the service is bound, a message carrying replyMessenger lets the service
 * answer into ReplyHandler. Enabling step recording is a round trip: a click sends a Bluetooth
 * message through AppHelper, and replies 1510, 1511 and 1520 either send the next message, show an
 * alert, or check the box and save option 1310. Changes to the goal and to the chart options
 * redraw through createStepsChart, which reads the stored options and the stepGoal field.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StepsOptionsActivity extends AppCompatActivity {

    /**
     * Tag passed with every DebugLogger.logError call, so entries from this screen can be told
     * apart.
     */
    private String logTag = "PantPrincipalDeportePasosOpciones";
    private DebugLogger errorLogger;
    private AppHelper watchLink;
    private OpcionesStore optionsStore;

    //Acceso a servicio principal
    private Messenger serviceMessenger = null;
    /**
     * True once bindService succeeds; onDestroy sends 5011 and unbinds only when it is set.
     */
    private boolean serviceBound;
    /**
     * Sent as replyTo in the 5010 message, so replies from the service are delivered to
     * ReplyHandler on the thread that created this activity.
     */
    private Messenger replyMessenger = new Messenger(new ReplyHandler());

    /**
     * Mirrors option 62, read in onCreate. When true, the banner is skipped and the goal-line and
     * color options turn on directly instead of opening WDPAMR or WDPPr.
     */
    private boolean adsDisabled = false;
    /**
     * Guards against starting a second banner load; onAdFailedToLoad resets it to false.
     */
    private boolean adLoading = false;
    private AdView bannerView;
    /**
     * Last connection state reported by the service in message 2; step recording can only be
     * requested while it equals 51.
     */
    private int watchConnectionState = 0;

    /**
     * Working copy of option 1311. The 10000 default only applies until onCreate reads that
     * option, and it stays if that read fails.
     */
    private long stepGoal = 10000;
    private BarChart stepsChart;
    /**
     * Two-digit day of month used for the x-axis labels, e.g. "04".
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    /**
     * Lets only the first chart draw animate.
     */
    private boolean firstChartDraw = true;

    /**
     * Midnight on 1 November of the current year, in epoch milliseconds; x value n maps to this
     * time plus n days.
     */
    private long chartOriginMillis;

    /**
     * Receives the service's replies. 1510 and 1511 report the outcome of a permission check or
     * request: success sends "1500:1520" to the watch, and failure shows an alert. 1520 reports
     * whether a usable step sensor exists, and only then is the register-steps box checked and
     * saved as option 1310. Message 2 updates watchConnectionState. Exceptions are logged so that
     * a bad reply cannot crash the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                switch (msg.what)
                {
                    case 1510:
                        if (msg.getData().getBoolean("mResultadoPermisos"))
                        {
                            watchLink.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1520));
                        } else
                        {
                            watchLink.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales) + " " + getString(R.string.txt_otorgue_los_permisos_para_continuar), false, StepsOptionsActivity.this);
                        }
                        break;
                    case 1511:
                        if (msg.getData().getBoolean("mResultadoSolicitudPermisos"))
                        {
                            watchLink.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1520));
                        } else
                        {
                            watchLink.showAlert(getString(R.string.txt_sin_permisos_de_sensores_corporales), false, StepsOptionsActivity.this);
                        }
                        break;
                    case 1520:
                        if (msg.getData().getBoolean("mResultadoSensorPasos"))
                        {
                            // The checkbox is looked up on each reply because no field holds it;
                            // the saved value is read from the box after it is checked, so it is
                            // always "true" here.
                            CheckBox checkBoxRegistrarPasos = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesRegistrarPasos);
                            checkBoxRegistrarPasos.setChecked(true);
                            optionsStore.saveOption(1310, String.valueOf(checkBoxRegistrarPasos.isChecked()));
                            optionsStore.notifyOptionsChanged();
                        } else
                        {
                            watchLink.showAlert(getString(R.string.txt_sin_sensor_pasos_valido), false, StepsOptionsActivity.this);
                        }
                        break;
                    case 2:
                    {
                        // Only stored, without touching the UI; it is read the next time the
                        // register-steps row is clicked.
                        watchConnectionState = msg.getData().getInt("mUltimoEstadoConexion");
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e)
            {
                errorLogger.logError(logTag, "HandlerReplyMsg", e);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try
            {
                // Wraps the binder, then sends message 5010 with arg1 and arg2 both 1. Its replyTo
                // hands the service replyMessenger, the Messenger that feeds ReplyHandler.
                serviceMessenger = new Messenger(service);
                serviceBound = true;
                Message msg2 = Message.obtain(null, 5010, 1, 1);
                msg2.replyTo = replyMessenger;
                serviceMessenger.send(msg2);
            } catch (Exception e)
            {
                errorLogger.logError(logTag, "mConnection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing the messenger makes onDestroy skip the 5011 send while still unbinding.
            serviceMessenger = null;
            // The binding stays registered until unbindService, so serviceBound is kept.
        }
    };

    /**
     * Rebuilds the chart from scratch with thirty bars at x 0 to 29, whose fixed heights are
     * scaled from baseSteps. Bars get one color or a color by comparison with stepGoal (option
     * 1350), there is an optional goal limit line (option 1351), and both y-axes are scaled to fit
     * the tallest bar or the goal. It is called from onCreate, onRestart and after each goal or
     * chart-option click; exceptions are logged.
     */
    private void createStepsChart() {
        try {
            stepsChart.clear();
            // The first call animates the bars rising over 500 ms; later redraws after option
            // clicks use 0 so changes appear at once.
            if (firstChartDraw) {
                firstChartDraw = false;
                stepsChart.animateY(500);
            } else {
                stepsChart.animateY(0);
            }

            double baseSteps = 9000;
            // 9000 × 1.8 = 16200, which is also the height of bar 7, the tallest of the thirty.
            long maxLimitValue = (long) (((double)baseSteps) * 1.8d);
            ArrayList<com.github.mikephil.charting.data.BarEntry> steps = new ArrayList<>();

            //Aqui agregamos una entrada por dia
            steps.add(new com.github.mikephil.charting.data.BarEntry(0, (float) (((double)baseSteps) * 1.1d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(1, (float) (((double)baseSteps) * 1.2d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(2, (float) (((double)baseSteps) * 0.5d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(3, (float) (((double)baseSteps) * 1.7d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(4, (float) (((double)baseSteps) * 1.01d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(5, (float) (((double)baseSteps) * 1.11d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(6, (float) (((double)baseSteps) * 1.5d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(7, maxLimitValue));
            steps.add(new com.github.mikephil.charting.data.BarEntry(8, (float) (((double)baseSteps) * 1.14d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(9, (float) (((double)baseSteps) * 0.7d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(10, (float) (((double)baseSteps) * 0.1d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(11, (float) (((double)baseSteps) * 0.75d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(12, (float) (((double)baseSteps) * 1.17d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(13, (float) (((double)baseSteps) * 1.4d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(14, (float) (((double)baseSteps) * 0.64d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(15, (float) (((double)baseSteps) * 1.21d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(16, (float) (((double)baseSteps) * 1.02d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(17, (float) (((double)baseSteps) * 0.4d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(18, (float) (((double)baseSteps) * 1.65d)));
            // Bar 19 is given 9000 directly, equal to baseSteps.
            steps.add(new com.github.mikephil.charting.data.BarEntry(19, (float) 9000));
            steps.add(new com.github.mikephil.charting.data.BarEntry(20, (float) (((double)baseSteps) * 0.8d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(21, (float) (((double)baseSteps) * 0.99d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(22, (float) (((double)baseSteps) * 1.4d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(23, (float) (((double)baseSteps) * 1.52d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(24, (float) (((double)baseSteps) * 1.2d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(25, (float) (((double)baseSteps) * 0.5d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(26, (float) (((double)baseSteps) * 1.18d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(27, (float) (((double)baseSteps) * 1.3d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(28, (float) (((double)baseSteps) * 1.15d)));
            steps.add(new com.github.mikephil.charting.data.BarEntry(29, (float) (((double)baseSteps) * 0.78d)));

            // Raises the scale to the goal when the goal is higher than the tallest bar, so the
            // limit line stays on the chart; e.g. a goal of 20000 exceeds 16200 and becomes the
            // maximum.
            if (maxLimitValue < stepGoal)
            {
                maxLimitValue = stepGoal ;
            }

            com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(steps, "");
            set.setHighlightEnabled(false);
            // Option 1350 holds "true" or "false"; parseBoolean gives false for anything else,
            // including null, so the single-color branch is the default.
            if (Boolean.parseBoolean(optionsStore.getOption(1350)))
            {
                //Color por cantidad de pasos
                int[] colors = new int[set.getValues().size()];
                int bar = 0;
                // The cast applies to stepGoal before the division: a goal of 10000 gives 5000.
                int stepGoalMedium = (int) stepGoal / 2;
                // Colors are filled in entry order, with index bar matching each entry. With a
                // goal of 10000, bar 3 at 15300 is high, bar 0 at 9900 is medium and bar 10 at 900
                // is low. A bar exactly at the goal counts as medium, since both tests are strict.
                for (com.github.mikephil.charting.data.BarEntry barEntry : set.getValues())
                {
                    if (barEntry.getY() > stepGoal)
                    {
                        colors[bar] = getResources().getColor(R.color.colorBarraPasosCantidadAlta);
                    } else if (barEntry.getY() > stepGoalMedium)
                    {
                        colors[bar] = getResources().getColor(R.color.colorBarraPasosCantidadMedia);
                    } else
                    {
                        colors[bar] = getResources().getColor(R.color.colorBarraPasosCantidadBaja);
                    }
                    bar++;
                }
                set.setColors(colors);
            } else
            {
                set.setColor(getResources().getColor(R.color.colorBarraPasosDiario));
            }

            // The goal line sits at stepGoal; it is built on every draw but added to the axes only
            // when option 1351 is true.
            com.github.mikephil.charting.components.LimitLine stepsGoalLimit = new com.github.mikephil.charting.components.LimitLine((float) stepGoal, "");
            stepsGoalLimit.setLineColor(getResources().getColor(R.color.colorLimiteObjetivoPasos));
            stepsGoalLimit.setLineWidth(1.5f);

            com.github.mikephil.charting.components.YAxis rightAxis = stepsChart.getAxisRight();
            rightAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            rightAxis.setEnabled(true);
            rightAxis.setAxisMinimum(0);
            rightAxis.resetAxisMaximum();
            // The top of the scale is 10% above maxLimitValue, e.g. 16200 × 1.1 = 17820, or 22000
            // for a goal of 20000.
            rightAxis.setAxisMaximum((float) (((double)maxLimitValue) * 1.1d));

            if (Boolean.parseBoolean(optionsStore.getOption(1351)))
            {
                rightAxis.addLimitLine(stepsGoalLimit);
            }

            // The left axis is hidden but still gets the same 0-to-max range and goal line. In
            // MPAndroidChart a data set depends on the left axis by default, so this range is what
            // scales the bars, and matching it to the right axis keeps the visible labels and line
            // aligned with them.
            com.github.mikephil.charting.components.YAxis leftAxis = stepsChart.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            leftAxis.setEnabled(false);

            leftAxis.setAxisMinimum(0);
            leftAxis.resetAxisMaximum();

            leftAxis.setAxisMaximum((float) (((double)maxLimitValue) * 1.1d));

            if (Boolean.parseBoolean(optionsStore.getOption(1351)))
            {
                leftAxis.addLimitLine(stepsGoalLimit);
            }
            stepsChart.setExtraOffsets(0f, 40f, 0f, 0f);
            com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(set);
            // Per-bar value text is off; bars are 0.7 of an x unit wide, which leaves gaps between
            // days.
            data.setDrawValues(false);
            data.setBarWidth(0.7f);

            //Renderizador propio de las barras
            RoundedBarChartRenderer renderer = new RoundedBarChartRenderer(stepsChart, stepsChart.getAnimator(), stepsChart.getViewPortHandler());
            renderer.setRadius(10);
            stepsChart.setRenderer(renderer);

            // The data is set last, after the renderer and axes, then invalidate triggers the
            // redraw.
            stepsChart.setData(data);
            stepsChart.invalidate();
        } catch (Exception e) {
            errorLogger.logError(logTag, "onCrearGrafico", e);
        }
    }

    /**
     * Disables and dims the minus button at a goal of 500 or less, and enables it otherwise. It
     * takes the goal as a parameter so callers can pass the value before it is saved. Going from
     * 1000 down to 500 disables it, and the minus case relies on this rather than on a bound check
     * of its own.
     */
    private void updateMinusButton(long stepGoal)
    {
        try
        {
            ImageView botonMenosPasos = findViewById(R.id.imageViewPantPrincipalDeportePasosOpcionesMenosPasos);
            int nuevoColorBoton;
            if (stepGoal <= 500)
            {
                botonMenosPasos.setEnabled(false);
                nuevoColorBoton = getResources().getColor(R.color.colorContrasteAlFondoMedioDeshabilitado);
            }
            else
            {
                botonMenosPasos.setEnabled(true);
                nuevoColorBoton = getResources().getColor(R.color.colorContrasteAlFondoMedio);
            }
            botonMenosPasos.setColorFilter(nuevoColorBoton);
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag, "onVerificarCantidadPasos", e);
        }
    }

    /**
     * Click handler for this screen's rows and buttons, dispatched by view id. Any exception,
     * including a non-numeric option 1311, is logged and ends that click's handling.
     */
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.linearLayoutPantPrincipalDeportePasosOpcionesRegistrarPasos:
                {
                    CheckBox checkBoxRegistrarPasos = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesRegistrarPasos);
                    // Unchecking always takes effect here. Checking is only requested and
                    // completes in ReplyHandler when message 1520 reports a valid sensor.
                    if (checkBoxRegistrarPasos.isChecked())
                    {
                        checkBoxRegistrarPasos.setChecked(false);
                        optionsStore.saveOption(1310, String.valueOf(checkBoxRegistrarPasos.isChecked()));
                        optionsStore.notifyOptionsChanged();
                    } else
                    {
                        // Only state 51 lets the request go out; any other state shows an alert
                        // and sends nothing.
                        if (watchConnectionState == 51)
                        {
                            // Starts the chain handled in ReplyHandler: a reply of 1510 or 1511,
                            // then 1520.
                            watchLink.sendBluetoothMessage(String.valueOf(1500) + ":" + String.valueOf(1510));
                        } else
                        {
                            watchLink.showAlert(getString(R.string.txt_conecte_smartwatch_para_habilitar_esta_opcion), false, StepsOptionsActivity.this);
                        }
                    }
                }
                break;
                case R.id.linearLayoutPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo:
                {
                    CheckBox checkBoxDibujarLimiteObjetivo = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo);
                    if (checkBoxDibujarLimiteObjetivo.isChecked())
                    {
                        checkBoxDibujarLimiteObjetivo.setChecked(false);
                        optionsStore.saveOption(1351, String.valueOf(checkBoxDibujarLimiteObjetivo.isChecked()));
                        optionsStore.notifyOptionsChanged();
                        createStepsChart();
                    } else
                    {
                        // Turning the goal line off is immediate. Turning it on is immediate only
                        // when option 62 is set; otherwise a dialog leads to WDPAMR and the box
                        // stays unchecked here.
                        if (adsDisabled)
                        {
                            //Sin anuncios se activa directamente
                            checkBoxDibujarLimiteObjetivo.setChecked(true);
                            optionsStore.saveOption(1351, String.valueOf(checkBoxDibujarLimiteObjetivo.isChecked()));
                            optionsStore.notifyOptionsChanged();
                            createStepsChart();
                        } else
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(StepsOptionsActivity.this);
                            builder.setMessage(getString(R.string.txt_esta_opcion_se_puede_activar_recompensa));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    try
                                    {
                                        Intent activityFR = new Intent(getApplicationContext(), WDPAMR.class);
                                        activityFR.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Bundle datosParaWDPAMR = new Bundle();
                                        // If option 1351 is saved while this screen is stopped,
                                        // onRestart reloads it into the checkbox and the chart.
                                        datosParaWDPAMR.putInt("mOpcionActivar", 1351);
                                        datosParaWDPAMR.putString("mValorOpcion", "true");
                                        activityFR.putExtras(datosParaWDPAMR);
                                        startActivity(activityFR);
                                    } catch (Exception e)
                                    {
                                        errorLogger.logError(logTag, "onClick-WDPAMR", e);
                                    }
                                }
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.show();
                        }
                    }
                }
                break;
                case R.id.linearLayoutPantPrincipalDeportePasosOpcionesColoresSegunCantidadPasos:
                {
                    CheckBox checkBoxColoresSegunCantidadPasos = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesColoresSegunCantidadPasos);
                    if (checkBoxColoresSegunCantidadPasos.isChecked())
                    {
                        checkBoxColoresSegunCantidadPasos.setChecked(false);
                    } else
                    {
                        if (adsDisabled)
                        {
                            //Sin anuncios se activa directamente
                            checkBoxColoresSegunCantidadPasos.setChecked(true);
                        } else
                        {
                            Intent activityFR = new Intent(getApplicationContext(), WDPPr.class);
                            activityFR.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle datosParaFR = new Bundle();
                            datosParaFR.putBoolean("parametro_1", true);
                            activityFR.putExtras(datosParaFR);
                            startActivity(activityFR);
                        }
                    }
                    // The saved value mirrors the box in every branch, so when WDPPr is launched
                    // the box is still unchecked and "false" is stored.
                    optionsStore.saveOption(1350, String.valueOf(checkBoxColoresSegunCantidadPasos.isChecked()));
                    optionsStore.notifyOptionsChanged();
                    createStepsChart();
                }
                break;
                case R.id.imageViewPantPrincipalDeportePasosOpcionesMenosPasos:
                    // Reloads the goal from the store rather than using the field, then steps down
                    // by 500, e.g. 10000 becomes 9500.
                    stepGoal = Long.parseLong(optionsStore.getOption(1311));
                    stepGoal -= 500l;
                    updateMinusButton(stepGoal);
                    optionsStore.saveOption(1311, String.valueOf(stepGoal));
                    optionsStore.notifyOptionsChanged();
                    TextView objetivoPasos = findViewById(R.id.textViewPantPrincipalDeportePasosOpcionesObjetivoPasos);
                    // "%,d" groups digits with the default locale's separator, e.g. 9500 shows as
                    // "9,500".
                    objetivoPasos.setText(String.format("%,d", stepGoal));
                    createStepsChart();
                    break;
                // Same as the minus case but upward, with no upper bound. The button state is
                // refreshed, so going from 500 to 1000 re-enables minus.
                case R.id.imageViewPantPrincipalDeportePasosOpcionesMasPasos:
                    stepGoal = Long.parseLong(optionsStore.getOption(1311));
                    stepGoal += 500l;
                    updateMinusButton(stepGoal);
                    optionsStore.saveOption(1311, String.valueOf(stepGoal));
                    optionsStore.notifyOptionsChanged();
                    objetivoPasos = findViewById(R.id.textViewPantPrincipalDeportePasosOpcionesObjetivoPasos);
                    objetivoPasos.setText(String.format("%,d", stepGoal));
                    createStepsChart();
                    break;
                case R.id.imageViewPantPrincipalDeportePasosOpcionesAyuda:
                    // Opens a help video through AppHelper.
                    watchLink.openYoutubeVideo("2IP_h02G2x8");
                    break;
            }
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag, "onClick", e);
        }

    }

    /**
     * Runs setup in independent try blocks, so a failure in one stage is logged and later stages
     * still run. The stages are: helpers; layout, toolbar and chart axes; saved options and the
     * first chart draw; the banner; and binding to WDS. The helpers come first because every later
     * stage reads optionsStore or logs through errorLogger.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            errorLogger = new DebugLogger(getApplicationContext());
            watchLink = new AppHelper(getApplicationContext());
            optionsStore = new OpcionesStore(getApplicationContext());
        } catch (Exception e)
        {
            if (errorLogger != null)
            {
                errorLogger.logError(logTag, "onCreate", e);
            } else
            {
                e.printStackTrace();
            }
        }

        try
        {
            setContentView(R.layout.pant_principal_deporte_pasos_opciones);

            Toolbar toolbar = findViewById(R.id.toolbarPantPrincipalDeportePasosOpciones);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StepsOptionsActivity.this.finish();
                }
            });

            // Read before the options and banner blocks; the banner block and later clicks branch
            // on it.
            adsDisabled = Boolean.parseBoolean(optionsStore.getOption(62));

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());

            // Date's year argument counts years since 1900; this gives midnight on 1 November in
            // the device's time zone.
            Date firstDate = new Date(c.get(Calendar.YEAR) - 1900, Calendar.NOVEMBER, 1, 0, 0, 0);
            Date lastDate = new Date(c.get(Calendar.YEAR) - 1900, Calendar.DECEMBER, 1, 0, 0, 0);
            //Aqui establecemos el origen de la grafica para generar los dias con valores numericos
            chartOriginMillis = firstDate.getTime();

            //******************Grafico*****************************
            stepsChart = findViewById(R.id.barChartPantPrincipalDeportePasosOpciones);
            stepsChart.getDescription().setEnabled(false);
            stepsChart.getLegend().setEnabled(false);
            // Pinch zoom is off, so all thirty bars stay in view.
            stepsChart.setScaleEnabled(false);
            stepsChart.setNoDataText("");
            stepsChart.setHighlightFullBarEnabled(false);

            //X
            com.github.mikephil.charting.components.XAxis xAxis = stepsChart.getXAxis();
            xAxis.setDrawGridLines(false);
            // Granularity keeps labels on whole x values, so each label names a single day.
            xAxis.setGranularityEnabled(true);
            xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
            xAxis.setLabelCount(5);
            xAxis.setTextSize(10);
            xAxis.setTextColor(getResources().getColor(R.color.colorContrasteAlFondo));
            xAxis.setDrawAxisLine(true);
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter()
            {
                @Override
                public String getFormattedValue(float value)
                {
                    String labelValue = "";
                    //Convertimos la entrada del grafico a las fechas
                    try
                    {
                        // Adds the x value times one day (86,400,000 ms) to chartOriginMillis;
                        // e.g. x 3 gives 4 November with the label "04", and x 29 gives 30
                        // November.
                        long valueMillis = chartOriginMillis + (long) (86400000f * value);
                        labelValue = dayFormat.format(new Date(valueMillis));
                        // Every formatting call sets the label count to 15, so the earlier count
                        // of 5 only holds until labels are first drawn.
                        xAxis.setLabelCount(15);
                    } catch (Exception e)
                    {
                        // The fallback treats the raw x value as epoch milliseconds.
                        labelValue = dayFormat.format(new Date((long) value));
                        xAxis.setLabelCount(15);
                        errorLogger.logError(logTag, "getFormattedValue", e);
                    }
                    return labelValue;
                }
            });

            //******************Grafico*****************************

        }
        catch (Exception e)
        {
            errorLogger.logError(logTag, "onCreate", e);
        }

        try
        {
            CheckBox checkBoxRegistrarPasos = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesRegistrarPasos);
            // Each checkbox is restored from its option; a missing value or any value other than
            // "true" shows unchecked.
            checkBoxRegistrarPasos.setChecked(Boolean.parseBoolean(optionsStore.getOption(1310)));
            CheckBox checkBoxDibujarLimiteObjetivo = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo);
            checkBoxDibujarLimiteObjetivo.setChecked(Boolean.parseBoolean(optionsStore.getOption(1351)));
            CheckBox checkBoxColoresSegunCantidadPasos = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesColoresSegunCantidadPasos);
            checkBoxColoresSegunCantidadPasos.setChecked(Boolean.parseBoolean(optionsStore.getOption(1350)));
            // Long.parseLong throws if option 1311 is absent or non-numeric. That aborts the rest
            // of this block, so the goal text, minus button and first chart draw are skipped.
            stepGoal = Long.parseLong(optionsStore.getOption(1311));
            TextView objetivoPasos = findViewById(R.id.textViewPantPrincipalDeportePasosOpcionesObjetivoPasos);
            objetivoPasos.setText(String.format("%,d", stepGoal));
            updateMinusButton(stepGoal);
            // The chart is drawn after stepGoal is loaded, because colors, the limit line and the
            // axis maximum all depend on it.
            createStepsChart();
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag, "onCreate CargarOpciones", e);
        }
        try
        {
            FrameLayout adFrameView = findViewById(R.id.frameLayoutAdViewPantPrincipalDeportePasosOpciones);
            if (!adsDisabled)
            {
                try
                {
                    // adLoading starts false for each new activity instance, so this check only
                    // stops a repeat within the same instance.
                    if (!adLoading)
                    {
                        adLoading = true;
                        adFrameView.setVisibility(View.VISIBLE);
                        MobileAds.initialize(StepsOptionsActivity.this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener()
                        {
                            @Override
                            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus)
                            {
                            }
                        });
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        AdView mAdView = new AdView(StepsOptionsActivity.this);
                        bannerView = mAdView;
                        mAdView.setAdUnitId(getString(R.string.id_admob_banner));
                        adFrameView.addView(mAdView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        // Converts the pixel width to dp for the adaptive banner size, e.g. 1080
                        // px at density 2.625 gives 411 dp after truncation.
                        int adWith = (int) (displayMetrics.widthPixels / displayMetrics.density);
                        mAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(StepsOptionsActivity.this, adWith));
                        mAdView.loadAd(adRequest);
                        mAdView.setAdListener(new AdListener()
                        {
                            public void onAdClicked()
                            {
                            }

                            public void onAdFailedToLoad(int errorCode)
                            {
                                // Permite volver a intentar cargar el anuncio
                                try
                                {
                                    adLoading = false;
                                } catch (Exception e)
                                {
                                }
                            }

                            public void onAdLeftApplication()
                            {
                            }

                            public void onAdLoaded()
                            {
                            }

                            public void onAdOpened()
                            {
                            }

                            public void onAdClosed()
                            {
                            }

                        });
                    }
                } catch (Exception e)
                {
                    errorLogger.logError(logTag, "mAdView", e);
                }
            } //Anuncios *******
        } catch (Exception e)
        {
            errorLogger.logError(logTag, "onCreate CargarAds", e);
        }
        try
        {
            //******************Intentamos obtener el acceso al servicio principal
            Intent intent = new Intent(this, WDS.class);
            // BIND_AUTO_CREATE starts WDS if it is not running; the returned flag decides whether
            // onDestroy unbinds.
            serviceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            errorLogger.logError(logTag, "onCreate bindService", e);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the banner first and clears the field.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
        try
        {
            // Message 5011 goes out only while the messenger is live, and a failed send is ignored
            // so that unbinding still happens.
            if (serviceBound)
            {
                try
                {
                    if (serviceMessenger != null)
                    {
                        Message msg2 = Message.obtain(null, 5011, 0, 0);
                        serviceMessenger.send(msg2);
                    }
                } catch (Exception ex)
                {

                }

                unbindService(mConnection);

                serviceBound = false;
            }
            // Closes the options database after unbinding.
            optionsStore.closeDatabase();
        } catch (Exception x)
        {
            errorLogger.logError(logTag, "onDestroy", x);
        }
    }

    /**
     * Reopens the store with a fresh OpcionesStore and reloads only option 1351 into its checkbox
     * before redrawing. A goal-line value saved while this screen was stopped is therefore shown,
     * while the other checkboxes and stepGoal keep their current values.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        try
        {
            optionsStore.closeDatabase();
            optionsStore = new OpcionesStore(getApplicationContext());
            CheckBox checkBoxDibujarLimiteObjetivo = findViewById(R.id.checkBoxPantPrincipalDeportePasosOpcionesDibujarLimiteObjetivo);
            checkBoxDibujarLimiteObjetivo.setChecked(Boolean.parseBoolean(optionsStore.getOption(1351)));
            createStepsChart();
        } catch (Exception x)
        {
            errorLogger.logError(logTag, "onRestart", x);
        }
    }
}
