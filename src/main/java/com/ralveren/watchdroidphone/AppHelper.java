package com.ralveren.watchdroidphone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

//Clase que alberga herramientas utiles para usar en los diferentes activties y evitar repetir el mismo metodo en varias clases.
public class AppHelper {

    private String tag = "Herramientas";

    private Context context;
    private DebugLogger logger;

    /**
     * All helpers share one private preferences file named after the package, so every instance
     * sees the same keys.
     */
    public AppHelper (Context pContext) {
        context = pContext;
        try {
            logger = new DebugLogger(context);
        } catch (Exception ex) {
            showToast("Error al crear Errores." + ex.getMessage());
        }
    }

    //Metodo con el que guardamos el tiempo de una opcion
    public void saveFreemiumTime (String pTipoTarea, long pTiempo) {

        try {
            // The key is the option name itself, the same key checkFreemiumOption reads. apply()
            // writes asynchronously, but the in-memory preferences change at once.
            SharedPreferences.Editor mEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            mEditor.putLong(pTipoTarea, pTiempo);
            mEditor.apply();
        } catch (Exception ex) {
            logger.logError(tag, "onActualizoTiempoOpcionFreemium", ex);
        }

    }

    //Metodo con el que guardamos el tiempo del ultimo anuncio visto.
    public void saveAdsTime () {

        try {
            SharedPreferences.Editor mEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            mEditor.putLong("TUID", Calendar.getInstance().getTime().getTime());
            mEditor.apply();
        }catch (Exception ex) {
            logger.logError(tag, "onActualizoTimePublicidad", ex);
        }

    }

    //Metodo con el que guardamos la version conectada
    public void saveConnectedVersion (String pVersionNameConectado) {

        try {
            SharedPreferences.Editor mEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            mEditor.putString("mVersionNameConectado", pVersionNameConectado);
            mEditor.apply();
        } catch (Exception ex) {
            logger.logError(tag, "onActualizoVersionConectado", ex);
        }

    }

    //Metodo con el que validamos si la version de la app es kompatible con la version usada en el wearable
    public boolean isCompatibleVersion (String pVersionNameApp) {

        // Starts false, so any exception reports the versions as incompatible. This includes a
        // null argument or a part with no digits.
        boolean lEsCompatible = false;

        try {

            SharedPreferences mPreferencias = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String nVersionAppConectadoEnWear = mPreferencias.getString("mVersionNameConectado", "");

            //Si por aky kiere decir que las versiones son diferentes porke sino kiere decir que es la misma version de app., asi ke vamos a verificar.
            if (!nVersionAppConectadoEnWear.trim().equals(pVersionNameApp.trim())) {

                //Parto las versiones con puntos para hacer una verificacion
                String[] nVersionPropia = nVersionAppConectadoEnWear.split("\\.");
                // The dot is escaped because split takes a regex. An empty stored value splits
                // into one part, fails the length check below and leaves the result false.
                String[] nVersionGuardada = pVersionNameApp.split("\\.");

                //Si el tamaño es mayor a 1 aky si kuiere decir que tiene XX.YY.ZZ
                if (nVersionPropia.length > 1 && nVersionGuardada.length > 1) {

                    //Limpio si tiene "alpha" o si tiene varios puntos
                    nVersionPropia[0] = nVersionPropia[0].replaceAll("[^\\d.]", "");
                    // Only the first two parts are compared; anything after the minor number is
                    // ignored. Non-digit characters are stripped, so "2-beta" becomes "2". A part
                    // left empty makes parseInt throw, and the result stays false.
                    nVersionGuardada[0] = nVersionGuardada[0].replaceAll("[^\\d.]", "");

                    nVersionPropia[1] = nVersionPropia[1].replaceAll("[^\\d.]", "");
                    nVersionGuardada[1] = nVersionGuardada[1].replaceAll("[^\\d.]", "");

                    //Los convierto a enteros
                    int nVersionPropiaValIntMajor = Integer.parseInt(nVersionPropia[0]);

                    // nVersionPropia holds the stored connected version and nVersionGuardada the
                    // argument. The result is compatible when the stored major is greater, or the
                    // majors are equal and the stored minor is at least the argument's minor. For
                    // example, stored "3.1" against "3.0" is true, and stored "2.9" against "3.0"
                    // is false.
                    int nVersionGuardadaValIntMajor = Integer.parseInt(nVersionGuardada[0]);

                    //Si la version que tengo vinculada en la app es menor a la version propia repudiamos la operacion
                    //La version menor solo se compara si la version mayor es igual.
                    if (nVersionPropiaValIntMajor > nVersionGuardadaValIntMajor
                            || (nVersionPropiaValIntMajor == nVersionGuardadaValIntMajor
                            && Integer.parseInt(nVersionPropia[1]) >= Integer.parseInt(nVersionGuardada[1]))) {
                        lEsCompatible = true;
                    }

                }

                //Si es la misma version es compatible
            } else {
                // Strings that are equal after trimming are compatible even without dots, so "N/N"
                // against "N/N" is true.
                lEsCompatible = true;
            }

        } catch (Exception ex) {
            logger.logError(tag, "onAnalizoVersionConectado", ex);
        }

        return lEsCompatible;

    }

    //Metodo con el que obtenemos la dimension
    public float dpToPx(float valueInDp) {
        // If reading the display metrics throws, the dp value is returned unconverted. At density
        // 2.0, 16 dp gives 32 px.
        float valor = valueInDp;
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            valor =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, displayMetrics);
        } catch (Exception ex) {
            logger.logError(tag, "onBuscarDimencion", ex);
        }
        return valor;
    }

    //Metodo que se usa para colapsar una vista
    public void collapseView(final View pVistaExpandida) {

        try {

            // The measured height drives both the frames and the duration set below, one
            // millisecond per dp: 300 px at density 2.0 collapses in 150 ms. A view not yet
            // measured gives 0 and collapses at once.
            final int initialHeight = pVistaExpandida.getMeasuredHeight();

            Animation nAnimacionLocal = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {

                    try {
                        // The last frame hides the view with GONE instead of setting height 0. The
                        // layout height keeps the last interpolated value, which expandView
                        // overwrites.
                        if (interpolatedTime == 1) {
                            pVistaExpandida.setVisibility(View.GONE);
                        }
                        else {
                            // Example: with an initial height of 200, interpolatedTime 0.25 gives
                            // 200 - 50 = 150.
                            pVistaExpandida.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                            pVistaExpandida.requestLayout();
                        }
                    } catch (Exception ex) {
                        logger.logError(tag, "applyTransformation", ex);
                    }

                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Velocidad de la animacion para colapsar el elemento.
            nAnimacionLocal.setDuration((int) (initialHeight / pVistaExpandida.getContext().getResources().getDisplayMetrics().density));

            pVistaExpandida.startAnimation(nAnimacionLocal);

        } catch (Exception ex) {
            logger.logError(tag, "onColapsarVista", ex);
        }

    }

    //Metodo con el que verificamos si ha conectado algun dispositivo alguna vez
    public boolean hasConnectedBefore () {

        boolean hasConnectedBefore = false;

        try {

            // An empty value or "N/N" after trimming means no app version has connected.
            String nVersionConectado = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("mVersionNameConectado", "");

            //Si la version esta vacia ninguna vez se conecto UNA VERSION DE APP
            if (!nVersionConectado.trim().equals("") && !nVersionConectado.trim().equals("N/N")) {
                hasConnectedBefore = true;
            }

        } catch (Exception ex) {
            logger.logError(tag, "onConectoAlgunaVez", ex);
        }

        return hasConnectedBefore;

    }

    //Metodo con el que enviamos un correo por default
    public void sendEmail (String[] pDestinatario, String pAsunto) {

        try {

            // ACTION_SENDTO with a bare mailto: URI restricts handlers to mail apps. NEW_TASK is
            // needed because the context may not be an Activity. If no app resolves, nothing
            // happens.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, pDestinatario);
            intent.putExtra(Intent.EXTRA_SUBJECT, pAsunto);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }

        } catch (Exception ex) {
            logger.logError(tag, "onEnviarCorreo", ex);
        }

    }

    //Metodo con el que enviamos un mensaje bluetooth
    public void sendBluetoothMessage (String pMensaje) {

        try {

            // Only receivers in this app registered for this exact action string get the text,
            // under the extra "mMensaje".
            Intent i = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
            i.setPackage(context.getPackageName());
            i.putExtra("mMensaje", pMensaje);
            context.sendBroadcast(i);
        } catch (Exception ex) {
            logger.logError(tag, "onEnvioMensajeBT", ex);
        }

    }

    //Metodo que se usa para expandir una vista
    public void expandView(final View pVistaExpandida) {

        try {
            // The width is fixed to the parent's and the height is unbounded, so the measure
            // yields the full wrapped height. The parent must already be laid out, or the width is
            // 0.
            pVistaExpandida.measure(View.MeasureSpec.makeMeasureSpec(((View) pVistaExpandida.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targtetHeight = pVistaExpandida.getMeasuredHeight();

            // The view starts 1 px tall and visible, so the first frames grow it from almost
            // nothing.
            pVistaExpandida.getLayoutParams().height = 1;
            pVistaExpandida.setVisibility(View.VISIBLE);
            Animation nAnimacionLocal = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {

                    try {
                        // The last frame returns to WRAP_CONTENT, so later content changes resize
                        // the view instead of keeping a fixed pixel height.
                        pVistaExpandida.getLayoutParams().height = interpolatedTime == 1
                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                : (int) (targtetHeight * interpolatedTime);
                        pVistaExpandida.requestLayout();
                    } catch (Exception ex) {
                        logger.logError(tag, "applyTransformation", ex);
                    }

                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Velocidad de la animacion para expandir el elemento.
            nAnimacionLocal.setDuration((int) (targtetHeight / pVistaExpandida.getContext().getResources().getDisplayMetrics().density));

            // The duration follows the same one millisecond per dp rule as collapseView.
            pVistaExpandida.startAnimation(nAnimacionLocal);
        } catch (Exception ex) {
            logger.logError(tag, "onExpandirVista", ex);
        }

    }

    //Metodo con el que se formatea el expacio desde bytes a un formato x bytes
    public String formatFileSize(long size) {
        String hrSize = "";

        try {
            String m[] = { "B", "KB", "MB", "GB", "TB" };

            double fileSize = size;

            int i = 0;

            //Divido entre 1024 mientras sea mayor y haya una unidad superior
            while (fileSize > 1024 && i < 4) {
                fileSize /= 1024;
                i++;
            }

            hrSize = String.valueOf(String.format("%.2f", fileSize) + " " + m[i]);

        } catch (Exception ex) {
            logger.logError(tag, "onFormateoEspacio", ex);
        }

        return hrSize;
    }

    //Metodo con el que muestro un alert ingresando un mensaje, un boolean con el que se orresponde sierre el activity y el activity correspondiente.
    public void showAlert (String pMensaje, boolean lCerrarActivity, final Activity activity) {

        // The builder takes the activity because a dialog needs an activity window; the stored
        // context supplies only the OK label.
        try {

            // Creamos la instancia del AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Le colocamos el mensaje que nos llegó por paramatro
            builder.setMessage(pMensaje);

            // Evitamos que pueda cancelar
            builder.setCancelable(false);

            // Creamos el botón con la etiqueta ok
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    try {
                        // La variable en true me indica que al cerrar esta ventana se cierre
                        // el activity
                        if (lCerrarActivity) {
                            activity.finish();
                        }
                    } catch (Exception ex) {
                        logger.logError(tag, "onMuestroAlert-cerrar", ex);
                    }
                }
            });

            // Creamos y mostramos la instancia de AlertDialog
            builder.show();
        } catch (Exception ex) {
            logger.logError(tag, "onMuestroAlert", ex);
        }

    }

    //Metodo con el que muestro un toast
    public void showToast (String pMensaje) {

        try {

            Toast.makeText(context, pMensaje, Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            logger.logError(tag, "onMuestroToast", ex);
        }

    }

    //Metodo con el que muestro un toast de menos tiempo
    public void showShortToast (String pMensaje) {

        try {

            Toast.makeText(context, pMensaje, Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            logger.logError(tag, "onMuestroToastCorto", ex);
        }

    }

    //Metodo con el que obtenemos la version conectada obtenida
    public String getConnectedVersion () {

        String nVersionConectado = "";

        try {

            nVersionConectado = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("mVersionNameConectado", "");

        } catch (Exception ex) {
            logger.logError(tag, "onRecuperoVersionConectado", ex);
        }

        return nVersionConectado;

    }

    //Metodo con el que registramos un evento en firebase
    public void logContentSelected (String pContenido, String pIdContenido) {

        try {

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, pContenido);
            params.putString(FirebaseAnalytics.Param.ITEM_ID, pIdContenido);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        } catch (Exception ex) {
            logger.logError(tag, "onRegistroFireBase", ex);
        }

    }

    //Metodo con el que me verifico si tengo prendida la publicidad
    public boolean checkAdsActive () {

        boolean nPublicidadActiva = false;

        try {

            SharedPreferences mPreferencias = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            //Le sumo 150 segundos a la fecha guardada de la ultima verificacion.
            long mFechaAntiguaEnMiliSegundos = mPreferencias.getLong("TUIB", 0) + 150000L;
            Date nFechaActual = Calendar.getInstance().getTime();

            //Si en la fecha actual ha pasado ya mas tods eso, kiere decir que se pone en true la publicidad.
            if (mFechaAntiguaEnMiliSegundos < nFechaActual.getTime()) {
                nPublicidadActiva = true;

                SharedPreferences.Editor mEditor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                mEditor.putLong("TUIB", Calendar.getInstance().getTime().getTime());
                mEditor.apply();

                nPublicidadActiva = true;
            }
        } catch (Exception ex) {
            logger.logError(tag, "onVerificarActivoPublicidad", ex);
        }

        return nPublicidadActiva;
    }

    //Metodo con el que me verifico si tengo prendida la publicidad
    public boolean checkAdsRefresh () {

        boolean nPublicidadActiva = false;

        try {

            SharedPreferences mPreferencias = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            //Le sumo 5 minutos a la fecha guardada del ultimo anuncio.
            long mFechaAntiguaEnMiliSegundos = mPreferencias.getLong("TUID", 0) + 300000L;
            Date nFechaActual = Calendar.getInstance().getTime();

            //Si en la fecha actual ha pasado ya mas tods eso, kiere decir que se pone en true la publicidad.
            if (mFechaAntiguaEnMiliSegundos < nFechaActual.getTime()) {
                nPublicidadActiva = true;

                //Actualizo el anuncio
                saveAdsTime();
            }
        } catch (Exception ex) {
            logger.logError(tag, "onVerificarActivoPublicidad", ex);
        }

        return nPublicidadActiva;
    }

    //Metodo con el que se verifica si tiene disponible la opcion Freemium, si tiene tiempo o si puede agregarle el tiempo (si acaba de usarla, recibe 2 dias mas de tiempo para puedan verla)
    public boolean checkFreemiumOption (String pOpcion) {
        // The stored value is a deadline in epoch milliseconds, not a start time. A missing key
        // reads 0 and starts a trial of now + 172800000 ms (48 h × 3600000) and returns true. Once
        // the deadline passes, this method keeps returning false, because it only writes the key
        // when it reads 0.
        boolean lHaEntrado = false;

        try {

            SharedPreferences mPreferencias = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            //Obtengo en milisegundos la fecha limite de la opcion
            long mFechaAntiguaEnMiliSegundos = mPreferencias.getLong(pOpcion, 0);

            if (mFechaAntiguaEnMiliSegundos != 0) {

                Date nFechaActual = Calendar.getInstance().getTime();

                //Si la fecha limite aun no llega, la opcion sigue disponible.
                if (mFechaAntiguaEnMiliSegundos > nFechaActual.getTime()) {
                    lHaEntrado = true;
                }

            } else {

                //Le agrego dos dias de pruebas
                saveFreemiumTime(pOpcion, Calendar.getInstance().getTime().getTime() + 172800000);
                lHaEntrado = true;

            }



        } catch (Exception ex) {
            logger.logError(tag, "onVerificoTiempoOpcionFreemium", ex);
        }

        return lHaEntrado;
    }

    //Metodo con pon el que se abre un video de youtube
    public void openYoutubeVideo (String pIdVideo) {

        try {
            // When no app handles vnd.youtube:, startActivity throws ActivityNotFoundException,
            // and the catch opens the web page instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + pIdVideo));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {

            //En caso de no tener el youtube app, busco el video en los servidores de youtube
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + pIdVideo));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }catch (Exception ex2) {
                logger.logError(tag, "onYoutubeVideo", ex2);
            }

        }

    }

}
