/*
 * Listens to posted and removed system notifications, reduces each one to text, icons, an optional
 * picture and reply or action handles, and forwards the result as colon-joined broadcast messages
 * to other parts of this app. onNotificationPosted runs three independent pipelines in turn:
 * processPostedNotification, which asks evaluateNotification whether to send and why not, then
 * processCallNotification and processNavigationNotification. Reply handles and action objects are
 * kept in maps keyed by notification key, so commands arriving later on CommandReceiver can fire
 * them, dismiss notifications or resend navigation state. Options are loaded by reloadOptions in
 * onCreate and again on request. Per-app filter maps, the last-sent texts and filter counts live
 * in private serialized files.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * API-level checks are done by hand with Build.VERSION.SDK_INT throughout, for example getKey only
 * from 20 and category only from 21.
 */
@SuppressLint("NewApi")
public class WatchDroidNotificationService extends NotificationListenerService {

    /**
     * Prefix of every error text passed to sendError, followed by a step name and the exception
     * message, e.g. logTag + "-mPaquete-" + message.
     */
    private String logTag = "WatchDroidServiceNotification";
    private PowerManager powerManager;
    /**
     * Maps a package name to an enabled flag and is replaced wholesale by reloadOptions. A package
     * missing from the map counts as disabled, so its notifications are dropped at the start of
     * processPostedNotification; this app's own package is the one exception.
     */
    private Map<String, Boolean> enabledPackages = new HashMap<String, Boolean>();
    /**
     * Reply handles keyed by notification key. They are filled for non-ongoing notifications that
     * carry a reply action and are read by replyToNotification when command 503 arrives; this
     * class only ever adds entries.
     */
    private Map<String, NotificationActionHolder> pendingReplies = new HashMap<String, NotificationActionHolder>();
    /**
     * Last text sent for each id + package + sender key, which evaluateNotification uses to skip
     * repeats. saveSentMap writes it to WDNotEnv.ppg on every change and restoreSentMap reloads it
     * in onCreate, so repeats are still caught after a restart.
     */
    private Map<String, String> lastSentNotifications = new HashMap<String, String>();
    /**
     * Last picture, as Base64, under the same key as lastSentNotifications. It is kept in memory
     * only; onNotificationRemoved drops every entry whose key starts with the removed
     * notification's id + package.
     */
    private Map<String, String> lastIconByKey = new HashMap<String, String>();
    /**
     * Content keys made of title plus the first 50 characters of the text, used for
     * com.google.android.gm. Once a key is present it blocks every later notification with the
     * same key for as long as the service lives.
     */
    private Map<String, Boolean> gmailSentKeys = new HashMap<String, Boolean>();
    /**
     * Actions recorded by findSpecialAction under notification key + separator + action title.
     * Command 518 looks them up by that string after Base64 decoding.
     */
    private Map<String, Notification.Action> markReadActions = new HashMap<String, Notification.Action>();
    /**
     * Non-reply actions of call notifications, stored under the same key form and fired by command
     * 1002.
     */
    private Map<String, Notification.Action> callActions = new HashMap<String, Notification.Action>();
    /**
     * Non-reply actions of navigation notifications, stored under the same key form and fired by
     * command 1110.
     */
    private Map<String, Notification.Action> specialActions = new HashMap<String, Notification.Action>();
    /**
     * Side of scaled icons as a percentage of the source height, read from option 68. With 20, a
     * 192-pixel-high icon becomes 38x38, since 192 * 20 / 100 = 38.
     */
    private int iconPercent = 20;
    /**
     * When true, evaluateNotification blocks every notification while the screen is interactive
     * and records filter code 4.
     */
    private boolean filterScreenOn = false;
    /**
     * When true, notifications are blocked while the keyguard is not locked, with filter code 5.
     */
    private boolean filterLocked = false;
    /**
     * Enables onVerificarMejoroMultimediaWhatsapp for com.whatsapp notifications.
     */
    private boolean whatsappMediaImprove = false;
    /**
     * reloadOptions starts mediaObserver only when this switch and mediaWatchSend are both true
     * and storage permission is granted.
     */
    private boolean mediaWatchEnabled = false;
    private boolean mediaWatchSend = false;
    /**
     * When true, blocked notifications and unchanged navigation updates are still stored in
     * FilteredNotificationDb. When false they are discarded.
     */
    private boolean sendToWatch = true;
    /**
     * Gates processNavigationNotification as a whole.
     */
    private boolean navigationEnabled = false;
    /**
     * Turns on the extra navigation checks: the navigation category on API 28+, and the
     * numbered-title test below API 28.
     */
    private boolean navigationFilterOld = false;
    /**
     * Gates processCallNotification as a whole.
     */
    private boolean categoryEnabled = false;
    /**
     * Package whose notifications are treated as calls even without the call category, read from
     * option 54.
     */
    private String callPackage = "";
    /**
     * Key of the last notification handled as a call. Its removal sends 1000:1003 and clears this
     * field.
     */
    private String callKey = "";
    /**
     * True from the first navigation message (1100:1101) until the notification whose key is
     * navKey is removed.
     */
    private boolean navigationActive = false;
    /**
     * The last navigation values sent: package, label, title and text in Base64, the icon as
     * Base64 image data, and the action list. The next update is compared against them, and
     * command 1113 resends them.
     */
    private String navPackageB64 = "";
    private String navLabelB64 = "";
    private String navKey = "";
    private String navIcon = "";
    private String navTitle = "";
    private String navText = "";
    private String navActions = "";
    /**
     * Non-null only while the media folder is being watched. While it is set,
     * processPostedNotification attaches no picture to com.whatsapp notifications.
     */
    private RecursiveFileObserver mediaObserver;
    private CommandReceiver commandReceiver;

    /**
     * Answers the service-status query action with a RESPUESTA broadcast whose parametro_1 is
     * ACTIVO_NOTIFICACIONES, so a sender of the query gets a reply while this receiver is
     * registered.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO")) {
                    Intent localIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA");
                    localIntent.putExtra("parametro_1", "ACTIVO_NOTIFICACIONES");
                    sendBroadcast(localIntent);
                }
            } catch (Exception e) {
                sendError(logTag + "-mNotificacionesGenerales-" + e.getMessage());
            }
        }
    };

    /**
     * Reloads the options when NOTIFICACIONES_ACCION is 301. Any other value, including a missing
     * extra read as 0, is ignored; CommandReceiver handles 302 the same way.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int mensaje = intent.getIntExtra("NOTIFICACIONES_ACCION", 0);
                if (mensaje == 301) {
                    reloadOptions();
                }
            } catch (Exception e) {
                sendError(logTag + "-BroadcastReceiver mNotificacionesOpciones-" + e.getMessage());
            }
        }
    };

    /**
     * Hands a colon-joined message to this app's own package under the send-message action, in the
     * mMensaje extra. Failures are dropped without a sendError call, unlike most steps in this
     * class.
     */
    private void sendBluetoothMessage(String payload) {
        try {
            Intent bluetoothIntent = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
            bluetoothIntent.setPackage(getPackageName());
            bluetoothIntent.putExtra("mMensaje", payload);
            getApplicationContext().sendBroadcast(bluetoothIntent);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Collects every field of one notification, each in its own try, so a failure leaves that
     * field at its blank default and is logged. evaluateNotification then decides between a
     * NOTIFICATION_LISTENER broadcast and storage in FilteredNotificationDb. Most text defaults
     * are a single space rather than empty, and later checks use trim(), so both count as blank.
     */
    private void processPostedNotification(StatusBarNotification statusBarNotification) {
        String paquete;
        try {
            paquete = statusBarNotification.getPackageName();
        } catch (Exception e) {
            sendError(logTag + "-mPaquete-" + e.getMessage());
            return;
        }
        try {
            Boolean mMapFiltroAplicacion = enabledPackages.get(paquete);
            // Only packages that enabledPackages maps to true go on; null or false returns at
            // once. This app's own package always passes, so its test notifications can reach
            // evaluateNotification.
            if (!(mMapFiltroAplicacion == null ? false : mMapFiltroAplicacion) && !paquete.equals("com.ralveren.watchdroidphone")) {
                return;
            }

            String claveNotificacion = " ";
            try {
                if (Build.VERSION.SDK_INT >= 20) {
                    // getKey needs API 20; below that the key stays a single space.
                    claveNotificacion = statusBarNotification.getKey();
                } else {
                    claveNotificacion = " ";
                }
            } catch (Exception e) {
                sendError(logTag + "-mClaveNotificacion-" + e.getMessage());
            }
            int idNotificacion = 0;
            try {
                idNotificacion = statusBarNotification.getId();
            } catch (Exception e) {
                sendError(logTag + "-mIdNotificacion-" + e.getMessage());
            }
            String categoria = "N/D";
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    // Category exists from API 21. A null or blank category becomes N/D, which is
                    // not "call", so the com.whatsapp call check in evaluateNotification cannot
                    // fire.
                    if (statusBarNotification.getNotification().category != null) {
                        categoria = statusBarNotification.getNotification().category;
                    } else {
                        categoria = "N/D";
                    }
                    if (categoria.trim().equals("")) {
                        categoria = "N/D";
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-mCategoria-" + e.getMessage());
            }
            String tickerText = " ";
            try {
                if (statusBarNotification.getNotification().tickerText != null) {
                    tickerText = statusBarNotification.getNotification().tickerText.toString();
                } else {
                    tickerText = " ";
                }
            } catch (Exception e) {
                sendError(logTag + "-tickerText-" + e.getMessage());
            }

            String mExtraTitle = " ", mExtraText = " ", mExtraTitleBig = " ", mExtraBigText = " ", textLines = " ", extraLargeIcon = " ";
            // Extras are read only from API 19. Below that all six stay a single space, and
            // evaluateNotification falls back to the app label and the ticker text.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    if (statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                        mExtraTitle = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
                    } else {
                        mExtraTitle = " ";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_TITLE-" + e.getMessage());
                }
                try {
                    if (statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        mExtraText = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                    } else {
                        mExtraText = " ";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_TEXT-" + e.getMessage());
                }
                try {
                    if (statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG) != null) {
                        mExtraTitleBig = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString();
                    } else {
                        mExtraTitleBig = " ";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_TITLE_BIG-" + e.getMessage());
                }
                try {
                    if (statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
                        mExtraBigText = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
                    } else {
                        mExtraBigText = " ";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_BIG_TEXT-" + e.getMessage());
                }
                try {
                    CharSequence[] mExtraTextoLineas = statusBarNotification.getNotification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                    if (mExtraTextoLineas != null) {
                        textLines = " ";
                        for (CharSequence lines : mExtraTextoLineas) {
                            if (lines != null) {
                                String linea = lines.toString();
                                if (linea != null)
                                    textLines = textLines + linea + "////:EXTRA_TEXT_LINES:////";
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_TEXT_LINES-" + e.getMessage());
                }
                try {
                    extraLargeIcon = getLargeIconBase64(statusBarNotification);
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_LARGE_ICON-" + e.getMessage());
                    extraLargeIcon = " ";
                }
            }

            String idRespuesta = " ";
            try {
                // A reply handle is looked up only for notifications that are not ongoing, on API
                // 20+. When one is found, the notification key becomes both the reply id sent out
                // and the pendingReplies key, so a later 503 command can find it after Base64
                // decoding.
                if (Build.VERSION.SDK_INT >= 20 && !statusBarNotification.isOngoing()) {
                    NotificationActionHolder accionRespuesta = findReplyAction(statusBarNotification);
                    if (accionRespuesta != null) {
                        idRespuesta = statusBarNotification.getKey();
                        pendingReplies.put(idRespuesta, accionRespuesta);
                    } else {
                        idRespuesta = " ";
                    }
                } else {
                    idRespuesta = " ";
                }
            } catch (Exception e) {
                sendError(logTag + "-RespuestaNotificacion-" + e.getMessage());
            }

            // mIcono is the main icon sent; when there is a large icon it takes its place and the application icon goes apart
            String mIcono = " ", mIconoAplicacion = " ";
            try {
                PackageManager packageManager = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInformation = null;
                try {
                    applicationInformation = packageManager.getApplicationInfo(paquete, 0);
                } catch (Exception ignored) {
                }
                // The app icon is used directly when it is a BitmapDrawable; otherwise it is drawn
                // at its intrinsic size onto a new ARGB canvas.
                Drawable icon = packageManager.getApplicationIcon(applicationInformation);
                if (icon == null) {
                    mIcono = "";
                } else {
                    Bitmap iconBitmap;

                    if (icon instanceof BitmapDrawable) {
                        iconBitmap = ((BitmapDrawable) icon).getBitmap();
                    } else {
                        iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(iconBitmap);
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                    }

                    try {
                        // The icon is scaled to a square of iconPercent percent of its height, or
                        // half that when a large icon exists, since it then becomes the secondary
                        // icon. With 20 and a 144-pixel icon this gives 28x28, or 14x14. A failed
                        // scale keeps the original bitmap.
                        int kiloBytes = (iconPercent * iconBitmap.getHeight()) / 100;
                        if (extraLargeIcon.trim().equals("")) {
                            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, kiloBytes, kiloBytes, false);
                        } else {
                            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, kiloBytes / 2, kiloBytes / 2, false);
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-comprimir icono-" + e.getMessage());
                    }

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    mIcono = Base64.encodeToString(byteArray, 0);
                    // PNG output longer than 50000 Base64 characters is re-encoded as JPEG at
                    // quality 5000000 / length, which is 50000 * 100 / length. For example, 80000
                    // characters give quality 62, and a quotient of 0 is raised to 1.
                    if (mIcono.length() > 50000) {
                        Integer mCalidadIcono = 5000000 / mIcono.length();
                        if (mCalidadIcono == 0) mCalidadIcono = 1;
                        byteArrayOutputStream.reset();
                        iconBitmap.compress(Bitmap.CompressFormat.JPEG, mCalidadIcono, byteArrayOutputStream);
                        mIcono = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    }
                }
                if (extraLargeIcon.trim().equals("")) {
                    mIconoAplicacion = "";
                } else {
                    mIconoAplicacion = mIcono;
                    mIcono = extraLargeIcon;
                }
            } catch (Exception e) {
                // Any failure in the icon step sends both icon fields as a single space; the
                // notification itself is not dropped.
                sendError(logTag + "-mExtraLargeIcon-" + e.getMessage());
                mIcono = " ";
                mIconoAplicacion = " ";
            }

            boolean mConImagen = false;
            try {
                // Pictures are attached unless the media observer is running and the package is
                // com.whatsapp.
                if (mediaObserver == null || !paquete.equals("com.whatsapp")) {
                    mConImagen = true;
                }
            } catch (Exception e) {
                sendError(logTag + "-verificar mWatchDroidRecursiveFileObserverWhatsapp-" + e.getMessage());
                mConImagen = true;
            }
            String retExtraPicture = "";
            if (mConImagen) {
                try {
                    // The android.picture bitmap is scaled so its longer side is 700 pixels, with
                    // the ratio kept in whole percent. 1000x2000 gives 50 percent and 350x700;
                    // 1600x900 gives 56 percent and 700x392.
                    if (statusBarNotification.getNotification().extras.containsKey("android.picture")) {
                        Bitmap mPictureBitmap = (Bitmap) statusBarNotification.getNotification().extras.get("android.picture");
                        if (mPictureBitmap.getHeight() > mPictureBitmap.getWidth()) {
                            Integer mTamanoImagen = mPictureBitmap.getWidth() * 100 / mPictureBitmap.getHeight();
                            Integer mAnchoImagen = 700;
                            mAnchoImagen = (mTamanoImagen * mAnchoImagen) / 100;
                            mPictureBitmap = Bitmap.createScaledBitmap(mPictureBitmap, mAnchoImagen, 700, false);
                        } else {
                            Integer mTamanoImagen = mPictureBitmap.getHeight() * 100 / mPictureBitmap.getWidth();
                            Integer mAltoImagen = 700;
                            mAltoImagen = (mTamanoImagen * mAltoImagen) / 100;
                            mPictureBitmap = Bitmap.createScaledBitmap(mPictureBitmap, 700, mAltoImagen, false);
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The first encoding is JPEG at quality 30. Above 50000 Base64 characters
                        // it is redone at quality 1500000 / length, so 60000 characters give 25. A
                        // quotient below 1, which happens only above 1500000 characters, becomes
                        // 1.
                        mPictureBitmap.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        retExtraPicture = Base64.encodeToString(byteArray, 0);
                        if (retExtraPicture.length() > 50000) {
                            Integer mCalidadImagen = 1500000 / retExtraPicture.length();
                            if (mCalidadImagen < 1) mCalidadImagen = mCalidadImagen + 1;
                            byteArrayOutputStream.reset();
                            mPictureBitmap.compress(Bitmap.CompressFormat.JPEG, mCalidadImagen, byteArrayOutputStream);
                            retExtraPicture = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                        }
                    } else {
                        retExtraPicture = "";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_PICTURE-" + e.getMessage());
                }
                try {
                    // Only when android.picture gave nothing, and only on API 24+, are the bundles
                    // in android.messages checked for a uri with an image MIME type. The loop does
                    // not stop at the first hit, so the last decodable image in the array is the
                    // one kept, and a failing message is logged while the loop goes on.
                    if (retExtraPicture.trim().equals("") && Build.VERSION.SDK_INT >= 24) {
                        if (statusBarNotification.getNotification().extras.containsKey("android.messages")) {
                            Parcelable[] messages = (Parcelable[]) statusBarNotification.getNotification().extras.get("android.messages");
                            if (messages != null) {
                                for (Parcelable message : messages) {
                                    try {
                                        Bundle bundle = (Bundle) message;
                                        Uri sourceUri = (Uri) bundle.get("uri");
                                        String msgMimeType = (String) bundle.get("type");
                                        if (sourceUri != null && msgMimeType != null) {
                                            if (msgMimeType.contains("image")) {
                                                // The image is read through the content resolver
                                                // from the message's uri. A stream that does not
                                                // decode to a bitmap leaves the picture unchanged.
                                                InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                                                Bitmap mPictureBitmap = BitmapFactory.decodeStream(inputStream);
                                                inputStream.close();
                                                if (mPictureBitmap != null) {
                                                    if (mPictureBitmap.getHeight() > mPictureBitmap.getWidth()) {
                                                        Integer mTamanoImagen = mPictureBitmap.getWidth() * 100 / mPictureBitmap.getHeight();
                                                        Integer mAnchoImagen = 700;
                                                        mAnchoImagen = (mTamanoImagen * mAnchoImagen) / 100;
                                                        mPictureBitmap = Bitmap.createScaledBitmap(mPictureBitmap, mAnchoImagen, 700, false);
                                                    } else {
                                                        Integer mTamanoImagen = mPictureBitmap.getHeight() * 100 / mPictureBitmap.getWidth();
                                                        Integer mAltoImagen = 700;
                                                        mAltoImagen = (mTamanoImagen * mAltoImagen) / 100;
                                                        mPictureBitmap = Bitmap.createScaledBitmap(mPictureBitmap, 700, mAltoImagen, false);
                                                    }
                                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                    mPictureBitmap.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
                                                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                                                    retExtraPicture = Base64.encodeToString(byteArray, 0);
                                                    if (retExtraPicture.length() > 50000) {
                                                        Integer mCalidadImagen = 1500000 / retExtraPicture.length();
                                                        if (mCalidadImagen < 1) mCalidadImagen = mCalidadImagen + 1;
                                                        byteArrayOutputStream.reset();
                                                        mPictureBitmap.compress(Bitmap.CompressFormat.JPEG, mCalidadImagen, byteArrayOutputStream);
                                                        retExtraPicture = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        sendError(logTag + "-EXTRA_MESSAGES Parcelable-" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(logTag + "-EXTRA_MESSAGES-" + e.getMessage());
                }
            }

            String[] retExtra;
            try {
                // The result is SI or NO, then sender, text and reply id in Base64, then SI or NO
                // for the picture, then the filter code, all joined by colons. Base64 output
                // contains no colon, so splitting on ':' yields these six fields; any field that
                // cannot be read below keeps its single-space default.
                retExtra = evaluateNotification(paquete, claveNotificacion, idNotificacion, categoria, tickerText,
                        mExtraTitle, mExtraText, mExtraTitleBig, mExtraBigText, textLines, idRespuesta, retExtraPicture, extraLargeIcon).split(":");
            } catch (Exception e) {
                sendError(logTag + "-verificar si envio-" + e.getMessage());
                return;
            }
            String mDeEnviarB64 = " ", mTextoEnviarB64 = " ", mIdRespuestaB64 = " ", mFiltroUtilizado = " ";

            try {
                mDeEnviarB64 = retExtra[1];
            } catch (Exception e) {
            }
            try {
                mTextoEnviarB64 = retExtra[2];
            } catch (Exception e) {
            }
            try {
                mIdRespuestaB64 = retExtra[3];
            } catch (Exception e) {
            }
            try {
                // NO in this field means the picture equals the one last sent under the same key,
                // so it is left out of the message.
                if (retExtra[4].equals("NO")) {
                    retExtraPicture = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mFiltroUtilizado = retExtra[5];
            } catch (Exception e) {
            }
            String claveNotificacionB64 = " ";
            try {
                claveNotificacionB64 = Base64.encodeToString(claveNotificacion.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception ignored) {
            }

            String mAccionesEspecialesB64 = "";

            try {
                // findSpecialAction returns notification key + separator + action title, or an
                // empty string when nothing matches. It is Base64-encoded so it fits in one
                // colon-separated field and can come back as the id of command 518.
                mAccionesEspecialesB64 = findSpecialAction(statusBarNotification, paquete);
                mAccionesEspecialesB64 = Base64.encodeToString(mAccionesEspecialesB64.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception e) {
                sendError(logTag + "-mAccionesEspeciales-" + e.getMessage());
                mAccionesEspecialesB64 = "";
            }

            try {
                // Eleven colon-separated fields: the codes 500 and 501, the key in Base64, the raw
                // package name, the reply id, the main icon, the app icon, sender, text, picture
                // and special action. Every other field is Base64 text or Base64 image data.
                String mNotificacionEnviar = String.valueOf(500) + ":" + String.valueOf(501) + ":" + claveNotificacionB64 + ":" + paquete + ":"
                        + mIdRespuestaB64 + ":" + mIcono + ":" + mIconoAplicacion + ":" + mDeEnviarB64 + ":" + mTextoEnviarB64 + ":"
                        + retExtraPicture + ":" + mAccionesEspecialesB64;
                // SI broadcasts the message to this app's own package. Otherwise, when sendToWatch
                // is true, the message is stored with its filter code in FilteredNotificationDb;
                // when it is false, the message is discarded.
                if (retExtra[0].equals("SI")) {
                    Intent intent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER");
                    intent.setPackage(getPackageName());
                    intent.putExtra("NOTIFICACIONES_NOTIFICACION_A_ENVIAR", mNotificacionEnviar);
                    sendBroadcast(intent);
                } else {
                    if (sendToWatch) {
                        FilteredNotificationDb pdb = new FilteredNotificationDb(getApplicationContext());
                        pdb.createNotification(mFiltroUtilizado, mNotificacionEnviar);
                        pdb.closeDatabase();
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-verificar si envio-" + e.getMessage());
            }
        } catch (Exception e) {
            sendError(logTag + "-enviar notificacion proceso-" + e.getMessage());
        }
    }

    /**
     * Decides whether one notification is sent, and with which sender and text. Sender is the
     * title, else the app label; text is the big text, else the text, else the ticker. Per-package
     * rules and repeat detection apply unless the package's filter map sets key 3 to false. Then
     * come that map's word and reply filters, then the screen and lock filters. Every decision is
     * logged through a NOTIFICATION_LISTENER_LOG broadcast before the colon-joined result is
     * returned.
     */
    private String evaluateNotification(String paquete, String claveNotificacion, int idNotificacion, String categoria, String tickerText,
                                        String extraTitle, String extraText, String extraTitleBig, String extraBigText, String extraTextLines,
                                        String idRespuesta, String extraPicture, String extraLargeIcon) {
        try {
            String mDeEnviar, mTextEnviar, mFiltroUtilizado = " ";
            // Starts as the notification key and is replaced by a content key only on the
            // com.google.android.gm path.
            String mClaveGmail = claveNotificacion;
            boolean mEnviar = true, mEnviarImagen = true, mFiltroTituloImagen;

            if (!extraTitle.trim().equals("")) {
                mDeEnviar = extraTitle;
            } else {
                try {
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInformation = null;
                    try {
                        applicationInformation = packageManager.getApplicationInfo(paquete, 0);
                    } catch (Exception ignored) {
                    }
                    // With a blank title the app label becomes the sender. An unknown package
                    // gives an empty sender.
                    mDeEnviar = String.valueOf(applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "");
                } catch (Exception e) {
                    mDeEnviar = " ";
                }
            }
            if (!extraBigText.trim().equals("")) {
                mTextEnviar = extraBigText;
            } else {
                mTextEnviar = extraText;
            }
            if (mTextEnviar.trim().equals("")) {
                mTextEnviar = tickerText;
            }

            Map<String, Boolean> mFiltro = new HashMap<String, Boolean>();
            try {
                // loadFilterMap returns null when the package has no filter file. mFiltro.get then
                // throws, the inner catch turns the special rules on, and the word-filter loop
                // below is skipped because mFiltro is null. A map without key 3 also turns the
                // special rules on.
                mFiltro = loadFilterMap(paquete);
                try {
                    if (mFiltro.get("3") != null) {
                        mFiltroTituloImagen = mFiltro.get("3");
                    } else {
                        mFiltroTituloImagen = true;
                    }
                } catch (Exception e) {
                    mFiltroTituloImagen = true;
                }
            } catch (Exception e) {
                sendError(logTag + "-mMapFiltros- " + e.getMessage());
                mFiltroTituloImagen = true;
            }

            // With key 3 set to false, none of the per-package rules, the repeat check or filter
            // code 3 apply. The notification goes on unchanged to the word and device-state
            // filters.
            if (!mFiltroTituloImagen) {
                mEnviar = true;
                mEnviarImagen = true;
            } else {
                if (paquete.equals("com.google.android.gm")) {
                    // A com.google.android.gm notification without a reply action is dropped. With
                    // one, the text is chosen again from big text or text, without the ticker
                    // fallback, and the sender becomes the title.
                    if (idRespuesta.trim().equals("")) {
                        mEnviar = false;
                    } else {
                        if (!extraBigText.trim().equals("")) {
                            mTextEnviar = extraBigText;
                        } else {
                            mTextEnviar = extraText;
                        }
                        // the same mail is only sent once: key is the title plus the start of the text
                        try {
                            int longitud = mTextEnviar.trim().length();
                            if (longitud > 50) {
                                mClaveGmail = extraTitle + mTextEnviar.trim().substring(0, 50);
                            } else {
                                mClaveGmail = extraTitle + mTextEnviar.trim();
                            }
                        } catch (Exception e) {
                            sendError(logTag + "-mMapFiltros mClaveGmail-" + e.getMessage());
                        }
                        Boolean mGmailEnviado = false;
                        try {
                            mGmailEnviado = gmailSentKeys.get(mClaveGmail);
                        } catch (Exception e) {
                            sendError(logTag + "-mMapFiltros mGmailEnviado-" + e.getMessage());
                        }
                        // A key already in gmailSentKeys blocks the notification. A new key is
                        // recorded before the later filters run, so a notification blocked
                        // afterwards still counts as sent.
                        if (mGmailEnviado == null) mGmailEnviado = false;
                        if (mGmailEnviado) {
                            mEnviar = false;
                        } else {
                            gmailSentKeys.put(mClaveGmail, true);
                            mEnviar = true;
                        }
                        mDeEnviar = extraTitle;
                    }
                }
                if (mEnviar && paquete.equals("com.whatsapp")) {
                    // For com.whatsapp, notifications in the call category and those whose key
                    // contains |null| are dropped. Sender and text are the plain title and text,
                    // without the big-text or label fallbacks.
                    if (categoria.trim().equals("call")) {
                        mEnviar = false;
                    }
                    mDeEnviar = extraTitle;
                    mTextEnviar = extraText;
                    if (claveNotificacion.contains("|null|")) {
                        mEnviar = false;
                    }
                }
                if (mEnviar && paquete.equals("com.facebook.orca")) {
                    mDeEnviar = extraTitle;
                    mTextEnviar = extraText;
                    // For com.facebook.orca, ids of 20000 and above are dropped.
                    if (idNotificacion >= 20000) {
                        mEnviar = false;
                    }
                }
                if (mEnviar && paquete.equals("jp.naver.line.android")) {
                    mDeEnviar = extraTitle;
                    mTextEnviar = extraText;
                    // For jp.naver.line.android, ids of 0 or less are dropped.
                    if (idNotificacion <= 0) {
                        mEnviar = false;
                    }
                }
                if (mEnviar && paquete.equals("org.telegram.messenger")) {
                    // For org.telegram.messenger, id 1 is dropped. Text that is empty or made only
                    // of blank-line separators splits into no parts and is kept whole.
                    if (idNotificacion == 1) {
                        mEnviar = false;
                    } else {
                        try {
                            // several messages come separated by a blank line, the last one is sent
                            String[] mBuscarEspacio = extraText.split("\n\n");
                            if (mBuscarEspacio.length >= 1) {
                                mTextEnviar = mBuscarEspacio[mBuscarEspacio.length - 1];
                            } else {
                                mTextEnviar = extraText;
                            }
                            mDeEnviar = extraTitle;
                            // A negative id splits the text into author and message at the first
                            // colon. Title Group with text "Sender: hi" gives sender "Group @
                            // Sender" and text " hi", keeping the space after the colon. Text
                            // without a colon is left whole.
                            if (idNotificacion < 0) {
                                String[] mTextEnviarArray = mTextEnviar.split(":");
                                if (mTextEnviarArray.length >= 2) {
                                    mDeEnviar = extraTitle + " @ " + mTextEnviarArray[0];
                                    if (mTextEnviar.length() > mTextEnviarArray[0].length() + 1) {
                                        mTextEnviar = mTextEnviar.substring(mTextEnviarArray[0].length() + 1);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            mDeEnviar = extraTitle;
                            mTextEnviar = extraText;
                            sendError(logTag + "-Telegram-" + e.getMessage());
                        }
                    }
                }
                if (mEnviar && paquete.equals("com.skype.raider")) {
                    mDeEnviar = extraTitle;
                    mTextEnviar = extraText;
                }
                if (mEnviar && paquete.equals("com.google.android.talk")) {
                    mDeEnviar = extraTitle;
                    mTextEnviar = extraText;
                }
                if (mEnviar && paquete.equals("com.textra") && !extraTextLines.trim().equals("")) {
                    try {
                        // com.textra sends only the last text line, and only when there are at
                        // least two. " a" + marker + "b" + marker splits into " a" and "b",
                        // because split drops the trailing empty entry, so "b" is sent. A single
                        // line leaves the text unchanged.
                        String[] extraTextLinesArray = extraTextLines.split("////:EXTRA_TEXT_LINES:////");
                        if (extraTextLinesArray.length > 1) {
                            mTextEnviar = extraTextLinesArray[extraTextLinesArray.length - 1];
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-APK_TEXTRA-" + e.getMessage());
                    }
                }
                if (mEnviar) {
                    if (paquete.equals("com.viber.voip")) {
                        mDeEnviar = extraTitle;
                        mTextEnviar = extraText;
                    }

                    // com.viber.voip notifications whose text contains the localized call string
                    // are dropped.
                    if (paquete.equals("com.viber.voip") && mTextEnviar.contains(getString(R.string.txt_viber_llamada))) {
                        mEnviar = false;
                    }
                }
                if (mEnviar && paquete.equals("com.ralveren.watchdroidphone")) {
                    // This app's own notifications pass only with an id below 1000 and a text
                    // containing the literal test string.
                    if (idNotificacion >= 1000 || !mTextEnviar.contains("Test Watch Droid")) {
                        mEnviar = false;
                    }
                }
                // A notification whose sender and text are both blank is not sent.
                if (mDeEnviar.trim().equals("") && mTextEnviar.trim().equals("")) mEnviar = false;
                if (mEnviar) {
                    // skip a notification whose text and picture are the same as the last one sent
                    try {
                        // The repeat key is id + package + sender; id 7, package com.example and
                        // sender Bob give 7com.exampleBob. onNotificationRemoved clears pictures
                        // by the id + package prefix of this key.
                        String clave = idNotificacion + paquete + mDeEnviar;
                        String ultimaNotificacionEnviada = lastSentNotifications.get(clave);
                        String ultimoIcono = lastIconByKey.get(clave);
                        boolean mExisteIgual, mImagenIgual;
                        // With a picture, an unchanged one sets mEnviarImagen to false, so the
                        // picture is dropped from the message; a new picture is stored. Without a
                        // picture, the picture side counts as equal, so the text alone decides.
                        if (!extraPicture.trim().equals("")) {
                            if (ultimoIcono == null) {
                                lastIconByKey.put(clave, extraPicture);
                                mEnviarImagen = true;
                                mImagenIgual = false;
                            } else {
                                if (ultimoIcono.equals(extraPicture)) {
                                    mEnviarImagen = false;
                                    mImagenIgual = true;
                                } else {
                                    lastIconByKey.put(clave, extraPicture);
                                    mEnviarImagen = true;
                                    mImagenIgual = false;
                                }
                            }
                        } else {
                            mEnviarImagen = true;
                            mImagenIgual = true;
                        }

                        try {
                            // Every new or changed text is stored and the map is written to file
                            // at once. An equal text together with an equal picture blocks the
                            // notification. The same id, package, sender and text posted again
                            // with a new picture is still sent, with the picture.
                            if (ultimaNotificacionEnviada == null) {
                                lastSentNotifications.put(clave, mTextEnviar);
                                saveSentMap();
                                mExisteIgual = false;
                            } else {
                                if (ultimaNotificacionEnviada.equals(mTextEnviar)) {
                                    mExisteIgual = true;
                                } else {
                                    lastSentNotifications.put(clave, mTextEnviar);
                                    saveSentMap();
                                    mExisteIgual = false;
                                }
                            }
                        } catch (Exception e) {
                            mExisteIgual = false;
                            sendError(logTag + "-mMapUltimasNotificacionesEnviadas-" + e.getMessage());
                        }

                        if (mImagenIgual && mExisteIgual) {
                            mEnviar = false;
                        }
                    } catch (Exception e) {
                        mEnviarImagen = true;
                        sendError(logTag + "-mMapUltimasNotificacionesEnviadas-" + e.getMessage());
                    }
                }
                // Filter code 3 marks a block by any per-package rule or by the repeat check.
                // countFilteredNotification is not called for it.
                if (!mEnviar) mFiltroUtilizado = "3";
            }

            // filter keys: "0" without reply, "1" + word in the title, "2" + word in the text
            if (mEnviar && mFiltro != null) {
                // Only the first character of each key and the rest of the key are used; the map's
                // Boolean values are ignored. The loop ends at the first entry that blocks, and
                // key 3 matches none of the branches. Key 2promo blocks any text containing promo,
                // with code 2//FILTRO_NOTIFICACIONES_SEPARADOR//promo. An empty key throws, and
                // only that entry is skipped.
                for (Iterator<Map.Entry<String, Boolean>> it = mFiltro.entrySet().iterator(); mEnviar && it.hasNext(); ) {
                    Map.Entry<String, Boolean> item = it.next();
                    try {
                        if (item.getKey().substring(0, 1).equals("0") && idRespuesta.trim().equals("")) {
                            countFilteredNotification(paquete);
                            mFiltroUtilizado = "0";
                            mEnviar = false;
                        }
                        if (item.getKey().substring(0, 1).equals("1") && mDeEnviar.contains(item.getKey().substring(1))) {
                            countFilteredNotification(paquete);
                            mFiltroUtilizado = "1//FILTRO_NOTIFICACIONES_SEPARADOR//" + item.getKey().substring(1);
                            mEnviar = false;
                        }
                        if (item.getKey().substring(0, 1).equals("2") && mTextEnviar.contains(item.getKey().substring(1))) {
                            countFilteredNotification(paquete);
                            mFiltroUtilizado = "2//FILTRO_NOTIFICACIONES_SEPARADOR//" + item.getKey().substring(1);
                            mEnviar = false;
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-mMapFiltros- " + e.getMessage());
                    }
                }
            }
            // Screen on filter
            try {
                // The screen and lock filters run even when an earlier step already blocked the
                // notification. In that case they replace the filter code with 4 or 5 and add to
                // the count. Any failure here, such as a null powerManager, is logged and leaves
                // the notification unfiltered by this step.
                if (filterScreenOn) {
                    if (powerManager.isInteractive()) {
                        mEnviar = false;
                        countFilteredNotification("com.ralveren.watchdroidphone.WD_PANTALLA_ENCENDIDA");
                        mFiltroUtilizado = "4";
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-mNotificacionEnPantallaApagada-" + e.getMessage());
            }
            // Unlocked device filter
            try {
                if (filterLocked) {
                    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (!keyguardManager.isKeyguardLocked()) {
                        mEnviar = false;
                        // Both device-state filters count under one shared key instead of the
                        // package name.
                        countFilteredNotification("com.ralveren.watchdroidphone.WD_PANTALLA_ENCENDIDA");
                        mFiltroUtilizado = "5";
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-mNotificacionEnPantallaBloqueada-" + e.getMessage());
            }

            String mDeEnviarB64 = "", mTextEnviarB64 = "", mIdRespuestaB64 = "";
            try {
                // Fields are Base64-encoded with DEFAULT flags, which insert line breaks, before
                // they are joined. A colon inside a title or text therefore cannot shift the
                // fields.
                mDeEnviarB64 = Base64.encodeToString(mDeEnviar.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception ignored) {
            }
            try {
                mTextEnviarB64 = Base64.encodeToString(mTextEnviar.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception ignored) {
            }
            try {
                mIdRespuestaB64 = Base64.encodeToString(idRespuesta.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception ignored) {
            }

            // With nothing blocking, the result reads SI:sender:text:replyId:SI: followed by the
            // single-space default filter code.
            String codigoRetorno = mDeEnviarB64 + ":" + mTextEnviarB64 + ":" + mIdRespuestaB64 + ":" + (mEnviarImagen ? "SI" : "NO") + ":" + mFiltroUtilizado;
            if (mEnviar) {
                codigoRetorno = "SI:" + codigoRetorno;
            } else {
                codigoRetorno = "NO:" + codigoRetorno;
            }

            try {
                boolean mConImagen = !extraPicture.trim().equals("");
                // Every evaluated notification is logged, sent or not, with the decoded sender and
                // text, the filter code and origin 1. processCallNotification logs with origin 2
                // and processNavigationNotification with origin 4.
                Intent nuevo = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG");
                nuevo.setPackage(getPackageName());
                nuevo.putExtra("mPaqueteEnviado", paquete);
                nuevo.putExtra("mCategory", categoria);
                nuevo.putExtra("mClaveNotificacion", claveNotificacion);
                nuevo.putExtra("mIdNotificacion", idNotificacion);
                nuevo.putExtra("mIdRespuestaNotificacion", idRespuesta);
                nuevo.putExtra("mExtraLargeIcon", extraLargeIcon);
                nuevo.putExtra("mDeEnviar", mDeEnviar);
                nuevo.putExtra("mTextoEnviar", mTextEnviar);
                nuevo.putExtra("mConImagen", mConImagen);
                nuevo.putExtra("mEnvioNot", mEnviar);
                nuevo.putExtra("mFiltroUtilizado", mFiltroUtilizado);
                nuevo.putExtra("mOrigen", 1);
                sendBroadcast(nuevo);
            } catch (Exception e) {
                sendError(logTag + "-FILTER_DE_NOTIFICACION_LOG-" + e.getMessage());
            }
            try {
                // Runs after the decision, for sent and blocked com.whatsapp notifications alike.
                if (whatsappMediaImprove && paquete.equals("com.whatsapp")) {
                    onVerificarMejoroMultimediaWhatsapp(extraTitle, extraTextLines, extraText, extraBigText);
                }
            } catch (Exception e) {
                sendError(logTag + "-onVerificarMejoroMultimediaWhatsapp-LL-" + e.getMessage());
            }

            return codigoRetorno;
        } catch (Exception e) {
            sendError(logTag + "-onEvaluarAplicacion-" + e.getMessage());
            // On an unexpected failure the result is NO with single-space fields. It still splits
            // into six entries, so the caller treats the notification as blocked with a blank
            // filter code and keeps any picture.
            return "NO: : : : : ";
        }
    }

    /**
     * Reads the texts set on a RemoteViews without inflating it. The private mActions list is read
     * by reflection, and each action is written to a Parcel and read back field by field. Only
     * actions whose first int is 2 and whose method name is setText are used; for those, the type
     * int is skipped and the CharSequence is read. Texts come back trimmed, in action order. Any
     * failure ends the scan and returns what was collected so far.
     */
    private List<String> extractRemoteViewTexts(RemoteViews views) {
        List<String> texts = new ArrayList<String>();
        try {
            Field field = views.getClass().getDeclaredField("mActions");
            field.setAccessible(true);
            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);
            for (Parcelable action : actions) {
                // Each Parcel is recycled on both the skip path and after reading.
                Parcel parcel = Parcel.obtain();
                action.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                int tag = parcel.readInt();
                if (tag != 2) {
                    parcel.recycle();
                    continue;
                }
                int viewId = parcel.readInt();
                String methodName = parcel.readString();
                if (methodName != null && methodName.equals("setText")) {
                    int type = parcel.readInt();
                    CharSequence text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
                    texts.add(text.toString().trim());
                }
                parcel.recycle();
            }
        } catch (final Exception e) {
            sendError(logTag + "-onExtraerTextoNotReflection-" + e.getMessage());
        }
        return texts;
    }

    /**
     * Returns the large icon as Base64 image data within 50000 characters, or an empty string. The
     * extra is first cast to Bitmap. When that cast fails, as it does for an Icon, on API 29+ the
     * Icon is loaded as a drawable and rasterized at its intrinsic size. Other object types are
     * only logged.
     */
    private String getLargeIconBase64(StatusBarNotification statusBarNotification) {

        String mExtraLargeIcon = "";
        try {
            if (statusBarNotification.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON) != null) {
                Bitmap mIconBitmap = null;
                try {
                    mIconBitmap = (Bitmap) statusBarNotification.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON);
                } catch (Exception e) {
                    try {
                        if (Build.VERSION.SDK_INT >= 29) {
                            Parcelable obj = statusBarNotification.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON);
                            if (obj != null) {
                                if (obj instanceof Icon) {
                                    Icon icon = (Icon) obj;
                                    Drawable mDrawable = icon.loadDrawable(getApplicationContext());
                                    if (mDrawable != null) {
                                        if (mDrawable instanceof BitmapDrawable) {
                                            mIconBitmap = ((BitmapDrawable) mDrawable).getBitmap();
                                        } else {
                                            Bitmap mDrawableBitmap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(mDrawableBitmap);
                                            mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                            mDrawable.draw(canvas);
                                            mIconBitmap = mDrawableBitmap;
                                        }
                                    }
                                } else {
                                    sendError(logTag + "-onGetExtraLargeIcon-mDrawable-" + obj.getClass().getName());
                                }
                            }
                        }
                    } catch (Exception e1) {
                        sendError(logTag + "-onGetExtraLargeIcon>29-" + e.getMessage());
                    }
                }

                if (mIconBitmap != null) {
                    // compressBitmap also scales by iconPercent and returns an empty string if it
                    // cannot get under the cap.
                    mExtraLargeIcon = compressBitmap(mIconBitmap, 50000);
                }
            }
        } catch (Exception e) {
            sendError(logTag + "-onGetExtraLargeIcon-" + e.getMessage());
        }
        return mExtraLargeIcon;
    }

    /**
     * Serializes the whole lastSentNotifications map into the private file WDNotEnv.ppg and
     * rewrites it in full on each call.
     */
    private void saveSentMap() {
        try (FileOutputStream fileOut = openFileOutput("WDNotEnv.ppg", MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(lastSentNotifications);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            sendError(logTag + "-onGuardarMapUltimasNotificacionesEnviadas-" + e.getMessage());
        }
    }

    /**
     * Writes one serialized String to a private file, replacing its contents. The media-kind and
     * navigation-start files hold a millisecond timestamp, in the media files followed by the
     * separator and a title.
     */
    private void saveString(String filename, String value) {
        try (FileOutputStream fileOut = openFileOutput(filename, MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(value);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            sendError(logTag + "-onGuardarString-" + e.getMessage());
        }
    }

    /**
     * A BitmapDrawable gives its own bitmap; other drawables are drawn at their intrinsic size. A
     * drawable without intrinsic size (-1) makes createBitmap throw, and null is returned.
     * compressBitmap then turns that null into an empty string through its own catch.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap mIconBitmap;
        try {
            if (drawable instanceof BitmapDrawable) {
                mIconBitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                mIconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mIconBitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        } catch (Exception e) {
            sendError(logTag + "-onPasoDrawToBitmap-" + e.getMessage());
            mIconBitmap = null;
        }

        return mIconBitmap;
    }

    /**
     * Reads the map serialized in <package>.ppg. A missing or unreadable file, or a null map,
     * returns null, which evaluateNotification treats as no word filters with the special rules
     * on.
     */
    private Map<String, Boolean> loadFilterMap(String paquete) {
        try (FileInputStream fileIn = openFileInput(paquete + ".ppg");
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            Map<String, Boolean> mapRecuperado = (Map<String, Boolean>) in.readObject();
            in.close();
            fileIn.close();
            if (mapRecuperado != null) {
                return mapRecuperado;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * A missing WDNotEnv.ppg makes openFileInput throw to the outer catch, and the method returns
     * quietly. A file that cannot be deserialized is logged by the inner catch. Only a non-null
     * map replaces the empty one created with the field.
     */
    private void restoreSentMap() {
        try (FileInputStream fileIn = openFileInput("WDNotEnv.ppg")) {
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                Map<String, String> mapRecuperado = (Map<String, String>) in.readObject();
                in.close();
                fileIn.close();
                if (mapRecuperado != null) {
                    lastSentNotifications = mapRecuperado;
                }
            } catch (Exception e) {
                sendError(logTag + "-onRecuperarMapUltimasNotificacionesEnviadas-" + e.getMessage());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Looks up the handle stored for the notification key, and NotificationResponder sends the
     * text through it. Any failure is reported to the requester as response 505, with the
     * localized error text plus the exception message.
     */
    private void replyToNotification(String id, String text) {
        try {
            NotificationResponder responder = new NotificationResponder(getApplicationContext(), pendingReplies.get(id));
            responder.sendReply(text);
        } catch (Exception e) {
            sendResponse(505, getApplicationContext().getString(R.string.txt_msg_notificacion_error) + e.getMessage());
        }
    }

    /**
     * Records when a com.whatsapp notification announces a photo, GIF, voice note, audio or video,
     * by saving the current time in milliseconds plus a title to one file per media kind. Without
     * text lines, title and text are used only while at most two com.whatsapp notifications are
     * active; with three or more, nothing is saved. With text lines, the last line serves as both
     * title and text.
     */
    private void onVerificarMejoroMultimediaWhatsapp(String extraTitle, String extraTextoLineas, String extraText, String extraBigText) {
        try {
            String mTitulo, mExtraTexto;
            if (extraTextoLineas.trim().equals("")) {
                int con = 0;
                // Counting stops at 3, since only the at-most-two case matters.
                for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
                    try {
                        String mPaquete = statusBarNotification.getPackageName();
                        if (mPaquete != null) {
                            if (mPaquete.equals("com.whatsapp")) {
                                con++;
                                if (con > 2) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-onVerificarMejoroMultimediaWhatsapp-mPaquete-" + e.getMessage());
                    }
                }
                if (con <= 2) {
                    if (!extraText.trim().equals("")) {
                        mExtraTexto = extraText.trim();
                    } else {
                        mExtraTexto = extraBigText.trim();
                    }
                    mTitulo = extraTitle;
                } else {
                    mTitulo = "";
                    mExtraTexto = "";
                }
            } else {
                // The last line also becomes the title, so the saved title is the whole line
                // rather than the sender.
                String[] mFiltroExt = extraTextoLineas.split("////:EXTRA_TEXT_LINES:////");
                if (mFiltroExt.length >= 1) {
                    mTitulo = mFiltroExt[mFiltroExt.length - 1];
                } else {
                    mTitulo = "";
                }
                mExtraTexto = mTitulo;
            }
            if (!mExtraTexto.trim().equals("")) {
                // camera
                if (mExtraTexto.contains(new String(Character.toChars(0x01F4F7)) + " " + getString(R.string.txt_whatsapp_mensaje_imagen))) {
                    // One text can match several kinds. Voice and audio share one file, and GIF
                    // and video share another, so a later match in the same text overwrites the
                    // earlier one.
                    saveString("WDWhasappUltImagen.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()) + "////WD_SEPARADOR_CADENAS////" + mTitulo);
                }
                // alien monster (GIF)
                if (mExtraTexto.contains(new String(Character.toChars(0x01F47E)) + " " + getString(R.string.txt_whatsapp_mensaje_gif))) {
                    saveString("WDWhasappUltVideo.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()) + "////WD_SEPARADOR_CADENAS////" + mTitulo);
                }
                // microphone (voice note)
                if (mExtraTexto.contains(new String(Character.toChars(0x01F3A4)) + " " + getString(R.string.txt_whatsapp_mensaje_voz))) {
                    saveString("WDWhasappUltAudio.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()) + "////WD_SEPARADOR_CADENAS////" + mTitulo);
                }
                // musical note (audio)
                if (mExtraTexto.contains(new String(Character.toChars(0x01F3B5)) + " " + getString(R.string.txt_whatsapp_mensaje_audio))) {
                    saveString("WDWhasappUltAudio.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()) + "////WD_SEPARADOR_CADENAS////" + mTitulo);
                }
                // movie camera (video)
                if (mExtraTexto.contains(new String(Character.toChars(0x01F3A5)) + " " + getString(R.string.txt_whatsapp_mensaje_video))) {
                    saveString("WDWhasappUltVideo.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()) + "////WD_SEPARADOR_CADENAS////" + mTitulo);
                }
            }
        } catch (Exception e) {
            sendError(logTag + "-onVerificarEmojiMultimedia-" + e.getMessage());
        }
    }

    /**
     * Turns a navigation notification from com.google.android.apps.maps or
     * com.google.android.apps.navlite into 1100-prefixed messages. It gathers title, text, an icon
     * (large icon, else the rendered content view, else the small icon resource) and the non-reply
     * actions, then applies the optional old-style filters. Based on the nav fields kept from the
     * previous call, it sends a start message, a full update or a short text update, or stores the
     * update as unchanged. The nav fields are then overwritten and the step is logged with origin
     * 4.
     */
    private void processNavigationNotification(StatusBarNotification statusBarNotification) {
        int version = Build.VERSION.SDK_INT;
        try {
            String nPaquete = "", nClave = "", mTitle = "", mText = "", mIcon = "", mActions = "", mAction = "";
            try {
                nPaquete = statusBarNotification.getPackageName();
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-getPackageName-" + e.getMessage());
            }

            // Disabled navigation, or any package other than the two navigation packages, stops
            // here.
            if (!navigationEnabled) return;

            if (!(nPaquete.equals("com.google.android.apps.maps") || nPaquete.equals("com.google.android.apps.navlite"))) return;

            Notification notification = statusBarNotification.getNotification();

            try {
                nClave = statusBarNotification.getKey();
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-mClaveNotificacion-" + e.getMessage());
            }

            boolean bNotificacion = true;
            try {
                // With the old filter on API 28+, a com.google.android.apps.maps notification
                // passes only when its category is navigation; navlite always passes. A failure
                // reading the category lets the notification pass.
                if (navigationFilterOld && version >= 28) {
                    if (!nPaquete.equals("com.google.android.apps.navlite")) {
                        bNotificacion = false;
                        String mCategoria = notification.category;
                        if (mCategoria != null) {
                            if (mCategoria.equals("navigation")) {
                                bNotificacion = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-mCategoria-" + e.getMessage());
                bNotificacion = true;
            }

            if (!bNotificacion) return;

            try {
                mTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE) != null ? notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() : "";
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-EXTRA_TITLE-" + e.getMessage());
            }
            try {
                mText = notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : "";
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-EXTRA_TEXT-" + e.getMessage());
            }

            try {
                mIcon = getLargeIconBase64(statusBarNotification);
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-EXTRA_LARGE_ICON-" + e.getMessage());
            }

            boolean bMarcaEstadoNavegacion = false;

            try {
                // Below API 28, bMarcaEstadoNavegacion records that the extras already had a title
                // or text. The old filter further down rejects such notifications.
                if (version < 28) {
                    if (!mTitle.trim().equals("") || !mText.trim().equals("")) bMarcaEstadoNavegacion = true;
                }
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-Build.VERSION-" + e.getMessage());
            }

            try {
                if (mTitle.trim().equals("") || mText.trim().equals("") || mIcon.trim().equals("")) {
                    RemoteViews remoteViews = notification.contentView;
                    if (remoteViews != null) {
                        try {
                            // Below API 28, a missing title or text is filled from the view's
                            // setText texts. The first text fills the title if it is blank, else
                            // the text; the second to fourth are appended to the text with no
                            // separator. Texts "200 m", "Main St" and "towards centre" with both
                            // fields blank give title "200 m" and text "Main Sttowards centre".
                            if ((mTitle.trim().equals("") || mText.trim().equals("")) && version < 28) {
                                List<String> mListRetTexto = extractRemoteViewTexts(remoteViews);
                                if (mListRetTexto != null) {
                                    if (mListRetTexto.size() > 0) {
                                        if (mTitle.trim().equals("")) {
                                            mTitle = mListRetTexto.get(0);
                                        } else {
                                            mText = mListRetTexto.get(0);
                                        }
                                    }
                                    if (mListRetTexto.size() > 1) {
                                        mText = mText + mListRetTexto.get(1);
                                    }
                                    if (mListRetTexto.size() > 2) {
                                        mText = mText + mListRetTexto.get(2);
                                    }
                                    if (mListRetTexto.size() > 3) {
                                        mText = mText + mListRetTexto.get(3);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            sendError(logTag + "-onVerificarNotificacionNavegacion-mListRetTexto-" + e.getMessage());
                        }

                        // without an icon, the notification view is rendered into a bitmap
                        try {
                            // The content view is applied inside the layout_navi group of
                            // R.layout.maps_layout. Only the first child of the applied view is
                            // measured unconstrained, laid out and drawn. A root that is not a
                            // ViewGroup, or a zero measured size, throws and is logged, which
                            // leaves the icon empty.
                            if (mIcon.trim().equals("")) {
                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = layoutInflater.inflate(R.layout.maps_layout, null);
                                ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.layout_navi);
                                viewGroup.removeAllViews();
                                View added = remoteViews.apply(getApplicationContext(), viewGroup);
                                viewGroup.addView(added);
                                View servesImages = ((ViewGroup) added).getChildAt(0);
                                servesImages.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                                Bitmap mIconBitmap = Bitmap.createBitmap(servesImages.getMeasuredWidth(), servesImages.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(mIconBitmap);
                                servesImages.layout(0, 0, servesImages.getMeasuredWidth(), servesImages.getMeasuredHeight());
                                servesImages.draw(canvas);
                                mIcon = compressBitmap(mIconBitmap, 50000);
                            }
                        } catch (Exception e) {
                            sendError(logTag + "-onVerificarNotificacionNavegacion-mIconDireccion-RemoteViews-" + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-RemoteViews-" + e.getMessage());
            }

            try {
                // Last fallback: the EXTRA_SMALL_ICON resource id, resolved in the posting
                // package's resources. A missing resource leaves the icon empty.
                if (mIcon.trim().equals("")) {
                    int id = notification.extras.getInt(Notification.EXTRA_SMALL_ICON);
                    Drawable icon = null;
                    Resources resources = getPackageManager().getResourcesForApplication(nPaquete);
                    try {
                        icon = resources.getDrawable(id);
                    } catch (Exception e) {
                    }

                    if (icon != null) {
                        Bitmap iconBitmap = drawableToBitmap(icon);
                        mIcon = compressBitmap(iconBitmap, 50000);
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-IconoRecurso-" + e.getMessage());
            }

            try {
                if (Build.VERSION.SDK_INT >= 20) {
                    if ((notification.actions != null)) {
                        // Each action without RemoteInputs whose icon resolves in the posting
                        // package is stored in specialActions under notification key + separator +
                        // title. It is appended to mActions as the Base64 key, the separator, the
                        // icon capped at 50x50, and the action separator; command 1110 sends that
                        // Base64 key back. Without any actions the list becomes S/D.
                        for (Notification.Action action : notification.actions) {
                            RemoteInput[] remoteInputs = action.getRemoteInputs();
                            if (remoteInputs != null) continue;
                            try {
                                Context context = getApplicationContext().createPackageContext(nPaquete, 0);
                                Drawable drawable = context.getResources().getDrawable(action.icon);
                                if (drawable != null) {
                                    Bitmap iconBitmap = drawableToBitmap(drawable);
                                    String mIconoAccion = compressActionIcon(iconBitmap);
                                    String claveMap = nClave + "////WD_SEPARADOR_CADENAS////" + action.title;
                                    specialActions.put(claveMap, action);

                                    mActions = mActions + Base64.encodeToString(claveMap.getBytes("UTF-8"), Base64.DEFAULT) + "////WD_SEPARADOR_CADENAS////" + mIconoAccion + "////WD_SEPARADOR_ACCIONES////";
                                }
                            } catch (Exception e) {
                                sendError(logTag + "-onVerificarNotificacionNavegacion-mAction-" + e.getMessage());
                            }
                        }
                    }
                }
                if (mActions.trim().equals("")) mActions = "S/D";
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-actions-" + e.getMessage());
            }

            // below API 28 only titles starting with a number before a "-" pass
            boolean filtrarNavegacion = false;
            // Below API 28, only a notification whose extras had neither title nor text can pass,
            // and only when the part of its title before the first '-' holds digits that fit an
            // int. "250 m - Main St" keeps 250 and passes. "Main St" has no '-' and is dropped.
            // Eleven digits overflow parseInt and are dropped.
            if (navigationFilterOld && version < 28) {
                filtrarNavegacion = true;
                try {
                    if (!bMarcaEstadoNavegacion) {
                        String[] filtroTitulo = mTitle.split("-");
                        if (filtroTitulo.length >= 2) {
                            String filtroInt = filtroTitulo[0].replaceAll("\\D+", "");
                            try {
                                if (!filtroInt.trim().equals("")) {
                                    Integer.parseInt(filtroInt.trim());
                                    filtrarNavegacion = false;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(logTag + "-mFiltroMen28-" + e.getMessage());
                }
            }

            if (filtrarNavegacion) return;

            String nPaqueteB64, mTitleB64, mTextB64;

            // Any encoding failure drops the whole update.
            try {
                nPaqueteB64 = Base64.encodeToString(nPaquete.getBytes("UTF-8"), Base64.DEFAULT);
                mTitleB64 = Base64.encodeToString(mTitle.getBytes("UTF-8"), Base64.DEFAULT);
                mTextB64 = Base64.encodeToString(mText.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-" + e.getMessage());
                return;
            }

            String mApplicationLabel;

            // When the package's info cannot be read, the fixed label Maps is used.
            try {
                PackageManager packageManager = getApplicationContext().getPackageManager();
                ApplicationInfo applicationInformation = packageManager.getApplicationInfo(nPaquete, 0);
                mApplicationLabel = String.valueOf(applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "Maps");
            } catch (Exception e) {
                mApplicationLabel = "Maps";
            }

            try {
                mApplicationLabel = Base64.encodeToString(mApplicationLabel.getBytes("UTF-8"), Base64.DEFAULT);
            } catch (Exception e) {
                sendError(logTag + "-onVerificarNotificacionNavegacion-" + e.getMessage());
                return;
            }

            String mFiltroUtilizado;

            // The first update, while navigationActive is false, sends 1100:1101 with everything
            // and saves the start time to WDNavegacUltimInicio.ppg. After that, a changed icon
            // sends the full 1100:1106 form. Same icon with a changed title or text sends only
            // 1100:1107 with package, title and text. When nothing changed, nothing is sent, and
            // the full 1106 form is stored with code 3 if sendToWatch is set.
            if (navigationActive) {
                if (navIcon.equals(mIcon)) {
                    // Title and text are compared in Base64 form, which is how navTitle and
                    // navText hold them.
                    if (mTitleB64.equals(navTitle) && mTextB64.equals(navText)) {
                        mFiltroUtilizado = "3";
                        if (sendToWatch) {
                            mAction = String.valueOf(1100) + ":" + String.valueOf(1106) + ":" + nPaqueteB64 + ":" + mApplicationLabel + ":" + mIcon + ":" + mTitleB64 + ":" + mTextB64 + ":" + mActions;
                            FilteredNotificationDb pdb = new FilteredNotificationDb(getApplicationContext());
                            pdb.createNotification("3", mAction);
                            pdb.closeDatabase();
                        }
                    } else {
                        mAction = String.valueOf(1100) + ":" + String.valueOf(1107) + ":" + nPaqueteB64 + ":" + mTitleB64 + ":" + mTextB64;
                        sendBluetoothMessage(mAction);
                        mFiltroUtilizado = "";
                    }
                } else {
                    mAction = String.valueOf(1100) + ":" + String.valueOf(1106) + ":" + nPaqueteB64 + ":" + mApplicationLabel + ":" + mIcon + ":" + mTitleB64 + ":" + mTextB64 + ":" + mActions;
                    sendBluetoothMessage(mAction);
                    mFiltroUtilizado = "";
                }
            } else {
                navigationActive = true;
                mAction = String.valueOf(1100) + ":" + String.valueOf(1101) + ":" + nPaqueteB64 + ":" + mApplicationLabel + ":" + mIcon + ":" + mTitleB64 + ":" + mTextB64 + ":" + mActions;
                sendBluetoothMessage(mAction);
                saveString("WDNavegacUltimInicio.ppg", String.valueOf(Calendar.getInstance().getTime().getTime()));
                mFiltroUtilizado = "";
            }
            // The stored state is overwritten on every path that reaches here, including the
            // unchanged one, so command 1113 resends the latest values.
            navPackageB64 = nPaqueteB64;
            navLabelB64 = mApplicationLabel;
            navKey = nClave;
            navIcon = mIcon;
            navTitle = mTitleB64;
            navText = mTextB64;
            navActions = mActions;

            // The log carries no category and id 0. Its filter code is 3 for an unchanged update
            // and empty when a message was sent.
            Intent nuevo = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG");
            nuevo.setPackage(getPackageName());
            nuevo.putExtra("mPaqueteEnviado", nPaquete);
            nuevo.putExtra("mCategory", "");
            nuevo.putExtra("mClaveNotificacion", navKey);
            nuevo.putExtra("mIdNotificacion", 0);
            nuevo.putExtra("mIdRespuestaNotificacion", "");
            nuevo.putExtra("mExtraLargeIcon", mIcon);
            nuevo.putExtra("mDeEnviar", mTitle);
            nuevo.putExtra("mTextoEnviar", mText);
            nuevo.putExtra("mConImagen", false);
            nuevo.putExtra("mEnvioNot", true);
            nuevo.putExtra("mFiltroUtilizado", mFiltroUtilizado);
            nuevo.putExtra("mOrigen", 4);
            sendBroadcast(nuevo);

        } catch (Exception e) {
            sendError(logTag + "-onVerificarNotificacionNavegacion-" + e.getMessage());
        }
    }

    /**
     * On API 21+ and only with categoryEnabled, handles notifications in the call category or from
     * callPackage. It records the key in callKey, stores each non-reply action in callActions,
     * builds icons and text, logs with origin 2 and sends a 1000:1001 message. A matching
     * notification is sent again each time it is posted or updated, since no repeat check applies
     * here.
     */
    private void processCallNotification(StatusBarNotification statusBarNotification) {
        int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            try {
                if (!categoryEnabled) {
                    return;
                }
                Notification notification = statusBarNotification.getNotification();
                String mCategoria = "";
                try {
                    mCategoria = notification.category;
                    mCategoria = mCategoria != null ? mCategoria : "";
                    mCategoria = !mCategoria.trim().equals("") ? mCategoria : "N/D";
                } catch (Exception e) {
                    sendError(logTag + "-mCategoria-" + e.getMessage());
                }
                String paquete = "";
                try {
                    paquete = statusBarNotification.getPackageName();
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-getPackageName-" + e.getMessage());
                }
                if (version < 20) {
                    return;
                }
                // only call notifications or those of the application chosen in the options
                if (!mCategoria.equals(Notification.CATEGORY_CALL) && !callPackage.equals(paquete)) {
                    return;
                }

                String mClaveNotificacion = "";
                try {
                    mClaveNotificacion = statusBarNotification.getKey();
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-mClaveNotificacion-" + e.getMessage());
                }

                // Each matching notification overwrites callKey, so only the removal of the latest
                // call notification triggers 1000:1003.
                callKey = mClaveNotificacion;

                int mNotificacionId = 0;
                try {
                    mNotificacionId = statusBarNotification.getId();
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-getId-" + e.getMessage());
                }

                String tickerText = "";
                try {
                    tickerText = notification.tickerText != null ? notification.tickerText.toString() : "";
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-tickerText-" + e.getMessage());
                }

                String mExtraTitle = "";
                try {
                    mExtraTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE) != null ? notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() : "";
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-EXTRA_TITLE-" + e.getMessage());
                }

                String mExtraText = "";
                try {
                    mExtraText = notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : "";
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-EXTRA_TEXT-" + e.getMessage());
                }

                String mActions = "", mTitulosAcciones = "";
                try {
                    if (notification.actions != null) {
                        // Each action's icon is resolved in the posting package's resources, and
                        // an action whose icon cannot be loaded is skipped entirely. Titles are
                        // joined with trailing dashes, such as Answer-Decline-, and logged as the
                        // sender field.
                        for (Notification.Action act : notification.actions) {
                            // actions with RemoteInputs are replies, they are not offered here
                            if (act.getRemoteInputs() != null) continue;
                            try {
                                Context packageContext = getApplicationContext().createPackageContext(paquete, 0);
                                Resources res = packageContext.getResources();
                                Drawable icon = res.getDrawable(act.icon);
                                if (icon != null) {
                                    Bitmap iconBitmap = drawableToBitmap(icon);
                                    String picture = compressActionIcon(iconBitmap);
                                    String claveMap = mClaveNotificacion + "////WD_SEPARADOR_CADENAS////" + act.title;
                                    callActions.put(claveMap, act);
                                    mActions = mActions + Base64.encodeToString(claveMap.getBytes("UTF-8"), Base64.DEFAULT) + "////WD_SEPARADOR_CADENAS////" + picture + "////WD_SEPARADOR_ACCIONES////";
                                    mTitulosAcciones = mTitulosAcciones + act.title + "-";
                                }
                            } catch (Exception e) {
                                sendError(logTag + "-onVerificarPorLlamada-mAction-" + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-actions-" + e.getMessage());
                }

                String mExtraLargeIcon = "";
                try {
                    mExtraLargeIcon = getLargeIconBase64(statusBarNotification);
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-EXTRA_LARGE_ICON-" + e.getMessage());
                    mExtraLargeIcon = "";
                }

                // Unlike processPostedNotification, the app icon is not halved here when a large
                // icon exists. Both icons go through compressBitmap with the same iconPercent
                // scaling and the 50000 cap.
                String mIconoAplicacion = "";
                try {
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInformation = null;
                    try {
                        applicationInformation = packageManager.getApplicationInfo(paquete, 0);
                    } catch (Exception ignored) {
                    }
                    if (applicationInformation != null) {
                        Drawable icon = packageManager.getApplicationIcon(applicationInformation);
                        if (icon != null) {
                            mIconoAplicacion = compressBitmap(drawableToBitmap(icon), 50000);
                        }
                    }

                    // without a large icon the application icon takes its place
                    if (mExtraLargeIcon.trim().equals("")) {
                        mExtraLargeIcon = mIconoAplicacion;
                        mIconoAplicacion = "";
                    }
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-getApplicationIcon-" + e.getMessage());
                    mExtraLargeIcon = "";
                    mIconoAplicacion = "";
                }

                try {
                    // Texts are taken from the content view only when the extras give neither
                    // title nor text, and only below API 28. The rule is the same as for
                    // navigation: the first text goes to the title and the next three are appended
                    // to the text.
                    if (mExtraTitle.trim().equals("") && mExtraText.trim().equals("") && version < 28) {
                        RemoteViews remoteViews = notification.contentView;
                        if (remoteViews != null) {
                            try {
                                List<String> mListRetTexto = extractRemoteViewTexts(remoteViews);
                                if (mListRetTexto != null) {
                                    if (mListRetTexto.size() > 0) {
                                        if (mExtraTitle.trim().equals("")) {
                                            mExtraTitle = mListRetTexto.get(0);
                                        } else {
                                            mExtraText = mListRetTexto.get(0);
                                        }
                                    }
                                    if (mListRetTexto.size() > 1) {
                                        mExtraText = mExtraText + mListRetTexto.get(1);
                                    }
                                    if (mListRetTexto.size() > 2) {
                                        mExtraText = mExtraText + mListRetTexto.get(2);
                                    }
                                    if (mListRetTexto.size() > 3) {
                                        mExtraText = mExtraText + mListRetTexto.get(3);
                                    }
                                }
                            } catch (Exception e) {
                                sendError(logTag + "-onVerificarPorLlamada-mListRetTexto-" + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-RemoteViews-" + e.getMessage());
                }

                // Ticker, title and text are joined by line breaks. An empty ticker with title
                // Caller and text Incoming gives a leading line break, then Caller and Incoming on
                // their own lines.
                String mTextoEnviar = tickerText + "\n" + mExtraTitle + "\n" + mExtraText;

                try {
                    Intent nuevo = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG");
                    nuevo.setPackage(getPackageName());
                    nuevo.putExtra("mPaqueteEnviado", paquete);
                    nuevo.putExtra("mCategory", mCategoria);
                    nuevo.putExtra("mClaveNotificacion", mClaveNotificacion);
                    nuevo.putExtra("mIdNotificacion", mNotificacionId);
                    nuevo.putExtra("mIdRespuestaNotificacion", "");
                    nuevo.putExtra("mExtraLargeIcon", mExtraLargeIcon);
                    nuevo.putExtra("mDeEnviar", mTitulosAcciones);
                    nuevo.putExtra("mTextoEnviar", mTextoEnviar);
                    nuevo.putExtra("mConImagen", false);
                    nuevo.putExtra("mEnvioNot", true);
                    nuevo.putExtra("mFiltroUtilizado", "No valid action");
                    nuevo.putExtra("mOrigen", 2);
                    sendBroadcast(nuevo);
                } catch (Exception e) {
                    sendError(logTag + "-onVerificarPorLlamada-FILTER_DE_NOTIFICACION_LOG-" + e.getMessage());
                }

                // call message: icon, application icon, text and the actions with their icons
                if (mActions.trim().equals("")) mActions = "S/D";
                // Only the text is Base64-encoded here. The icons are already Base64 image data,
                // and mActions is a list of Base64 keys and icons, or S/D.
                String mEnviarB64 = Base64.encodeToString(mTextoEnviar.getBytes("UTF-8"), Base64.DEFAULT);
                sendBluetoothMessage(String.valueOf(1000) + ":" + String.valueOf(1001) + ":" + mExtraLargeIcon + ":" + mIconoAplicacion + ":" + mEnviarB64 + ":" + mActions);
            } catch (Exception e) {
                sendError(logTag + "-onVerificarPorLlamada-" + e.getMessage());
            }
        }
    }

    /**
     * Increments a per-key counter kept in the serialized map WDCuentaNotFilt.ppg. The map is
     * read, and a missing or unreadable file starts from an empty map. The count goes up by one,
     * so an absent key becomes 1. The whole map is written back, and a
     * NOTIFICATION_LISTENER_FILTRADA broadcast announces the change. Keys are package names, or
     * the one shared key used by filters 4 and 5.
     */
    private void countFilteredNotification(String paquete) {
        Map<String, Integer> mMapCuentaNotificacionesFiltradas = new HashMap<String, Integer>();
        try (FileInputStream fileIn = openFileInput("WDCuentaNotFilt.ppg");
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            Map<String, Integer> mapRecuperado = (Map<String, Integer>) in.readObject();
            in.close();
            fileIn.close();
            if (mapRecuperado != null) {
                mMapCuentaNotificacionesFiltradas = mapRecuperado;
            }
        } catch (Exception e) {
        }

        try {
            Integer cuentaActual = 0;
            if (mMapCuentaNotificacionesFiltradas != null) {
                if (mMapCuentaNotificacionesFiltradas.get(paquete) != null) {
                    cuentaActual = (int) mMapCuentaNotificacionesFiltradas.get(paquete);
                }
            }
            // si no existe ningun valor guardado previamente, empezar a contar...
            cuentaActual++;
            mMapCuentaNotificacionesFiltradas.put(paquete, cuentaActual);
            try (FileOutputStream fileOut = openFileOutput("WDCuentaNotFilt.ppg", MODE_PRIVATE);
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
                out.writeObject(mMapCuentaNotificacionesFiltradas);
            }

            Intent bleIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_FILTRADA");
            sendBroadcast(bleIntent);

        } catch (Exception e) {
            sendError(logTag + "-onAgregarNotificacionFiltrada-" + e.getMessage());
        }
    }

    /**
     * Finds one action that a remote command may trigger and records it in markReadActions under
     * notification key + separator + action title, returning that same string, or an empty string
     * when none is found. For com.whatsapp this is the first notification action whose title
     * contains the localized mark-read string. For com.google.android.gm it is the first action in
     * the wearable extension list whose title contains the localized delete string. Both cases
     * need API 20.
     */
    private String findSpecialAction(StatusBarNotification statusBarNotification, String paquete) {
        int version = Build.VERSION.SDK_INT;
        String representation = "";
        try {
            if (paquete.equals("com.whatsapp")) {
                if (version >= 20) {
                    Notification notification = statusBarNotification.getNotification();
                    if ((notification.actions != null)) {
                        for (Notification.Action action : notification.actions) {
                            if (action.title.toString().contains(getString(R.string.txt_whatsapp_marcar_leido))) {
                                representation = statusBarNotification.getKey() + "////WD_SEPARADOR_CADENAS////" + action.title;
                                markReadActions.put(representation, action);
                                break;
                            }
                        }
                    }
                }
            }
            if (paquete.equals("com.google.android.gm")) {
                if (version >= 20) {
                    Notification notification = statusBarNotification.getNotification();
                    Bundle wearableBundle = notification.extras;
                    if ((wearableBundle != null)) {
                        if (wearableBundle.containsKey("android.wearable.EXTENSIONS")) {
                            Bundle wearableExtenders = wearableBundle.getBundle("android.wearable.EXTENSIONS");
                            if (wearableExtenders != null) {
                                if (wearableExtenders.containsKey("actions")) {
                                    Object obj = wearableExtenders.get("actions");
                                    if (obj != null) {
                                        if (obj instanceof ArrayList) {
                                            List<Notification.Action> list = new ArrayList<Notification.Action>();
                                            list.addAll((ArrayList<Notification.Action>) obj);
                                            for (Notification.Action action : list) {
                                                if (action.title.toString() != null) {
                                                    if (action.title.toString().contains(getString(R.string.txt_gmail_eliminar))) {
                                                        representation = statusBarNotification.getKey() + "////WD_SEPARADOR_CADENAS////" + action.title;
                                                        markReadActions.put(representation, action);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            sendError(logTag + "-onBuscarAccionesEspeciales-" + e.getMessage());
            return "";
        }

        return representation;
    }

    /**
     * Looks for a way to reply in three places and returns the first hit. First come actions with
     * RemoteInputs in the wearable extension bundle (API 20+), then the remote_input and on_reply
     * pair in the car extension's car_conversation bundle (API 21+), then the notification's own
     * actions with RemoteInputs (API 20+). The holder keeps the notification extras, the
     * PendingIntent and the inputs. Null means no reply is possible, and the reply id stays blank.
     */
    private NotificationActionHolder findReplyAction(StatusBarNotification statusBarNotification) {
        int version = Build.VERSION.SDK_INT;
        if (version >= 20) {
            try {
                NotificationActionHolder holder = new NotificationActionHolder();
                Notification notification = statusBarNotification.getNotification();
                Bundle wearableBundle = notification.extras;
                // The key loop acts only on android.wearable.EXTENSIONS. An extension without an
                // actions list, or with no action carrying inputs, falls through to the next
                // source.
                for (String string : wearableBundle.keySet()) {
                    Object item = wearableBundle.get(string);
                    if (string.equals("android.wearable.EXTENSIONS")) {
                        Bundle itemBundle = (Bundle) item;
                        for (String stringItem : itemBundle.keySet()) {
                            Object objItem = itemBundle.get(stringItem);
                            if ((stringItem != null) && (objItem != null)) {
                                if ("actions".equals(stringItem)) {
                                    if (objItem instanceof ArrayList) {
                                        List<Notification.Action> list = new ArrayList<Notification.Action>();
                                        list.addAll((ArrayList<Notification.Action>) objItem);
                                        for (Notification.Action action : list) {
                                            if (action.getRemoteInputs() != null) {
                                                holder.extras = wearableBundle;
                                                holder.pendingIntent = action.actionIntent;
                                                holder.remoteInputs = action.getRemoteInputs();
                                                return holder;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-onBuscarRespuestaNotificacion-" + e.getMessage());
            }
        }
        if (version >= 21) {
            try {
                NotificationActionHolder accionRespuesta = new NotificationActionHolder();
                Notification notification = statusBarNotification.getNotification();
                Bundle wearableBundle = notification.extras;
                if ((wearableBundle != null)) {
                    if (wearableBundle.containsKey("android.car.EXTENSIONS")) {
                        Bundle carExtenders = wearableBundle.getBundle("android.car.EXTENSIONS");
                        if (carExtenders != null) {
                            if (carExtenders.containsKey("car_conversation")) {
                                Bundle car = carExtenders.getBundle("car_conversation");
                                // A car conversation without remote_input, or with a null one,
                                // falls through to the plain actions.
                                if (car.containsKey("remote_input")) {
                                    RemoteInput remoteInput = (RemoteInput) car.getParcelable("remote_input");
                                    if (remoteInput != null) {
                                        accionRespuesta.extras = wearableBundle;
                                        accionRespuesta.pendingIntent = (PendingIntent) car.getParcelable("on_reply");
                                        accionRespuesta.remoteInputs = new RemoteInput[]{remoteInput};
                                        return accionRespuesta;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-onBuscarRespuestaNotificacion Ext-" + e.getMessage());
            }
        }
        try {
            if (version >= 20) {
                Notification notification = statusBarNotification.getNotification();
                if ((notification.actions != null)) {
                    for (Notification.Action act : notification.actions) {
                        if (act.getRemoteInputs() != null) {
                            NotificationActionHolder holder = new NotificationActionHolder();
                            Notification notificacionAux = statusBarNotification.getNotification();
                            Bundle wearableBundle = notificacionAux.extras;
                            holder.extras = wearableBundle;
                            holder.pendingIntent = act.actionIntent;
                            holder.remoteInputs = act.getRemoteInputs();
                            return holder;
                        }
                    }
                }
            }
        } catch (Exception e) {
            sendError(logTag + "-onBuscarRespuestaNotificacion Bar-" + e.getMessage());
        }
        return null;
    }

    /**
     * Scales the bitmap to a square of iconPercent percent of its height and encodes it as PNG in
     * Base64. If that exceeds tamanoMaximo characters, it re-encodes as JPEG at quality
     * tamanoMaximo * 100 / length, at least 1; with 50000, a 70000-character PNG is redone at
     * quality 71. If the JPEG is still too long, an empty string is returned and callers treat it
     * as no icon. A failed scale keeps the original size.
     */
    private String compressBitmap(Bitmap iconBitmap, int tamanoMaximo) {
        String picture = "";
        try {
            try {
                int kiloBytes = (iconPercent * iconBitmap.getHeight()) / 100;
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, kiloBytes, kiloBytes, false);
            } catch (Exception e) {
                sendError(logTag + "-onComprimoIcono-" + e.getMessage());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            picture = Base64.encodeToString(byteArray, 0);
            if (picture.length() > tamanoMaximo) {
                Integer mCalidadIcono = (int) (tamanoMaximo * 100 / picture.length());
                if (mCalidadIcono == 0) mCalidadIcono = 1;
                byteArrayOutputStream.reset();
                iconBitmap.compress(Bitmap.CompressFormat.JPEG, mCalidadIcono, byteArrayOutputStream);
                byte[] byteArray2 = byteArrayOutputStream.toByteArray();
                picture = Base64.encodeToString(byteArray2, 0);
            }
            if (picture.length() > tamanoMaximo) picture = "";
        } catch (Exception e) {
            sendError(logTag + "-onComprimoIcono-" + e.getMessage());
        }
        return picture;
    }

    private String compressActionIcon(Bitmap iconBitmap) {
        String picture = "";
        try {
            try {
                // Action icons taller than 50 pixels are squeezed to 50x50 whatever their width;
                // smaller ones keep their size. The PNG result has no size cap, and an empty
                // result means encoding failed.
                if (iconBitmap.getHeight() > 50) {
                    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 50, 50, false);
                }
            } catch (Exception e) {
                sendError(logTag + "-onComprimoIconoAccion-comprimir icono-" + e.getMessage());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            picture = Base64.encodeToString(byteArray, 0);
        } catch (Exception e) {
            sendError(logTag + "-onComprimoIconoAccion-" + e.getMessage());
        }
        return picture;
    }

    private void cancelPackageNotifications(String paquete) {
        try {
            String paqueteAux;
            for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
                paqueteAux = statusBarNotification.getPackageName();
                // Cancels every active notification of the given package by key. Command 510 uses
                // this for the three packages it lists.
                if (paqueteAux.equals(paquete)) {
                    String id = statusBarNotification.getKey();
                    cancelNotification(id);
                }
            }
        } catch (Exception e) {
            sendResponse(505, "Error en onDescartarTodasNotificacionesDelPaquete" + e.getMessage());
        }
    }

    /**
     * Every logged failure in this class ends here, as a NOTIFICATION_LISTENER_ERROR broadcast
     * with code 506 and the text. If that send fails there is nowhere left to report it, so it is
     * dropped.
     */
    private void sendError(String error) {
        try {
            Intent bleIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_ERROR");
            bleIntent.putExtra("NOTIFICACIONES_ACCION", 506);
            bleIntent.putExtra("NOTIFICACIONES_TEXTO_ERROR", error);
            sendBroadcast(bleIntent);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replies to command senders on NOTIFICATION_LISTENER_RESPUESTA. The codes this class uses are
     * 505, 512, 513, 514, 519 and 520, with a text or a Base64 id in parametro_1.
     */
    private void sendResponse(int mensaje, String extra) {
        try {
            Intent bleIntent = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_RESPUESTA");
            bleIntent.putExtra("NOTIFICACIONES_ACCION", mensaje);
            bleIntent.putExtra("parametro_1", extra);
            sendBroadcast(bleIntent);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Copies options from OpcionesStore into the fields by number: 47 filterScreenOn, 85
     * filterLocked, 359 whatsappMediaImprove, 50 categoryEnabled, 54 callPackage, 86 sendToWatch,
     * 350 and 400 the media switches, 500 and 510 navigation, and 68 iconPercent.
     * Boolean.parseBoolean gives false for null or any text other than true. A failure stops the
     * reads there and leaves the remaining fields unchanged; iconPercent is read last, so a
     * non-numeric option 68 keeps only the old percentage.
     */
    public void reloadOptions() {
        try {
            OpcionesStore options = new OpcionesStore(this.getApplicationContext());
            enabledPackages = options.getPackageFilters();
            filterScreenOn = Boolean.parseBoolean(options.getOption(47));
            filterLocked = Boolean.parseBoolean(options.getOption(85));
            whatsappMediaImprove = Boolean.parseBoolean(options.getOption(359));
            categoryEnabled = Boolean.parseBoolean(options.getOption(50));
            callPackage = options.getOption(54);
            sendToWatch = Boolean.parseBoolean(options.getOption(86));
            mediaWatchEnabled = Boolean.parseBoolean(options.getOption(350));
            mediaWatchSend = Boolean.parseBoolean(options.getOption(400));
            navigationEnabled = Boolean.parseBoolean(options.getOption(500));
            navigationFilterOld = Boolean.parseBoolean(options.getOption(510));
            iconPercent = Integer.parseInt(options.getOption(68));
            options.closeDatabase();
        } catch (Exception e) {
            sendError(logTag + "-onRecuperarOpciones-" + e.getMessage());
        }
        try {
            boolean ready = true;
            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23+, the observer starts only once WRITE_EXTERNAL_STORAGE is granted.
                // Commands 301 and 302 run reloadOptions again, which retries the start.
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                    ready = false;
                }
            }
            if (mediaWatchEnabled) {
                if (mediaWatchSend) {
                    // With both media switches on, watching of the media folder starts for CREATE
                    // and MOVED_TO events if no observer exists yet. With either switch off, the
                    // observer is stopped and dropped. The early returns only end reloadOptions,
                    // which has nothing after this block.
                    if (mediaObserver == null && ready) {
                        mediaObserver = new RecursiveFileObserver(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/", android.os.FileObserver.CREATE | android.os.FileObserver.MOVED_TO, "com.whatsapp", getApplicationContext());
                        mediaObserver.startWatching();
                    }
                } else {
                    if (mediaObserver == null) return;
                    mediaObserver.stopWatching();
                    mediaObserver = null;
                }
            } else {
                if (mediaObserver == null) return;
                mediaObserver.stopWatching();
                mediaObserver = null;
            }
        } catch (Exception e) {
            sendError(logTag + "-mArchivosMultimedia-" + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        // Registers the receivers, restores the sent-text map before loading the options, and
        // fetches the PowerManager last. A failure at any step skips the rest. That leaves
        // powerManager null, so the screen filter falls into its catch.
        try {
            super.onCreate();
            commandReceiver = new CommandReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE");
            // commandReceiver is not exported on API 33+, and on older versions it requires the
            // app's internal-broadcast permission. The options and status receivers are registered
            // with plain filters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(commandReceiver, intentFilter, "com.ralveren.watchdroidphone.permission.INTERNAL_BROADCASTS", null);
            }
            registerReceiver(broadcastReceiver, new IntentFilter("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES"));

            IntentFilter statusFilter = new IntentFilter();
            statusFilter.addAction("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO");
            registerReceiver(statusReceiver, statusFilter);
            restoreSentMap();
            reloadOptions();
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        } catch (Exception e) {
            sendError(logTag + "-onCreate-" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters all three receivers, then stops the media observer in a separate try, so the
        // observer is stopped even if unregistering fails.
        try {
            super.onDestroy();
            unregisterReceiver(commandReceiver);
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            sendError(logTag + "-onDestroy-" + e.getMessage());
        }
        try {
            if (mediaObserver != null) {
                mediaObserver.stopWatching();
                mediaObserver = null;
            }
        } catch (Exception e) {
            sendError(logTag + "-onDestroy RecWhatsapp-" + e.getMessage());
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        try {
            // Each posted or updated notification goes through all three pipelines in order. Each
            // pipeline catches its own failures, so one failing does not keep the others from
            // running.
            processPostedNotification(statusBarNotification);
            processCallNotification(statusBarNotification);
            processNavigationNotification(statusBarNotification);
        } catch (Exception e) {
            sendError(logTag + "-onNotificationPosted-" + e.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        try {
            // Pictures are keyed by id + package + sender, so the id + package prefix removes them
            // for every sender, and the next post with that id sends its picture again. Texts in
            // lastSentNotifications are kept, so a re-posted text without a picture is still
            // treated as a repeat.
            String prefijoIcono = statusBarNotification.getId() + statusBarNotification.getPackageName();
            for (Iterator<String> it = lastIconByKey.keySet().iterator(); it.hasNext(); ) {
                if (it.next().startsWith(prefijoIcono)) it.remove();
            }
            if (Build.VERSION.SDK_INT >= 20) {
                String clave = statusBarNotification.getKey(), mRespuestaClaveNotificacionB64 = "";
                try {
                    // Response 514 carries the removed key in Base64, the same encoding as the key
                    // field of sent notifications, so the receiver can match the two.
                    mRespuestaClaveNotificacionB64 = Base64.encodeToString(clave.getBytes("UTF-8"), Base64.DEFAULT);
                    if (!mRespuestaClaveNotificacionB64.trim().equals("")) {
                        sendResponse(514, mRespuestaClaveNotificacionB64);
                    }
                } catch (Exception e) {
                }
                if (statusBarNotification.getPackageName().equals("com.google.android.apps.maps") || statusBarNotification.getPackageName().equals("com.google.android.apps.navlite")) {
                    // Only removal of the notification stored as navKey ends navigation. All nav
                    // fields are cleared, navigationActive turns false so the next update sends
                    // the 1101 start form again, and 1100:1102 is sent.
                    if (navKey.equals(clave)) {
                        navigationActive = false;
                        navPackageB64 = "";
                        navLabelB64 = "";
                        navKey = "";
                        navIcon = "";
                        navTitle = "";
                        navText = "";
                        navActions = "";

                        String mAction = String.valueOf(1100) + ":" + String.valueOf(1102);
                        sendBluetoothMessage(mAction);
                    }
                }
                if (callKey.equals(clave)) {
                    // the call notification is gone
                    callKey = "";
                    String mAction = String.valueOf(1000) + ":" + String.valueOf(1003);
                    sendBluetoothMessage(mAction);
                }
            }
        } catch (Exception e) {
            sendError(logTag + "-onNotificationRemoved-" + e.getMessage());
        }
    }

    /**
     * Dispatches commands by the NOTIFICACIONES_ACCION extra. 302 reloads options, 501 re-runs all
     * pipelines over every active notification, 503 sends a reply and 510 dismisses. 518, 1110 and
     * 1002 fire a stored action from markReadActions, specialActions or callActions, and 1113
     * resends navigation state. Unknown codes, including a missing extra read as 0, do nothing.
     */
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int version = Build.VERSION.SDK_INT;
            try {
                int mensaje = intent.getIntExtra("NOTIFICACIONES_ACCION", 0);
                if (mensaje == 302) {
                    reloadOptions();
                } else if (mensaje == 501) {
                    // Re-processing passes every active notification through the same pipelines as
                    // a new post, so the repeat checks in evaluateNotification may suppress those
                    // already sent.
                    StatusBarNotification[] statusBarNotifications = getActiveNotifications();
                    for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                        processPostedNotification(statusBarNotification);
                        processCallNotification(statusBarNotification);
                        processNavigationNotification(statusBarNotification);
                    }
                } else if (mensaje == 503) {
                    try {
                        if (version >= 20) {
                            // The reply id arrives in Base64, the form sent in the reply-id field,
                            // and is decoded back to the notification key used in pendingReplies.
                            // Below API 20 the reply is refused with 505.
                            String mRespuestaIdB64 = intent.getStringExtra("NOTIFICACIONES_ID_RESPUESTA");
                            String mIdRespuesta = new String(Base64.decode(mRespuestaIdB64, Base64.DEFAULT));
                            String mTextoRespuesta = intent.getStringExtra("NOTIFICACIONES_TEXTO_RESPUESTA");
                            replyToNotification(mIdRespuesta, mTextoRespuesta);
                        } else {
                            sendResponse(505, context.getString(R.string.txt_msg_notificacion_version_and));
                        }
                    } catch (Exception e) {
                        sendResponse(505, context.getString(R.string.txt_msg_notificacion_error));
                    }
                } else if (mensaje == 510) {
                    // Descartar notificación desde WatchDroid
                    try {
                        if (version >= 21) {
                            String mIdEliminar = intent.getStringExtra("NOTIFICACIONES_ID_DESCARTAR");

                            try {
                                String[] keys = new String[1];
                                keys[0] = mIdEliminar;

                                StatusBarNotification[] statusBarNotifications = getActiveNotifications(keys);
                                for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                                    String paquete = statusBarNotification.getPackageName();
                                    // For keys owned by org.telegram.messenger, com.skype.raider
                                    // or com.whatsapp, all of that package's active notifications
                                    // are cancelled, not just this one. The key itself is then
                                    // cancelled and 512 is reported. This id is used as given,
                                    // without Base64 decoding. A failed lookup is ignored, so the
                                    // single cancel still runs.
                                    if (paquete.equals("org.telegram.messenger") ||
                                            paquete.equals("com.skype.raider") ||
                                            paquete.equals("com.whatsapp")
                                            ) {
                                        cancelPackageNotifications(paquete);
                                    }

                                }
                            } catch (Exception e) {

                            }
                            cancelNotification(mIdEliminar);
                            sendResponse(512, "");
                        } else {
                            sendResponse(513, context.getString(R.string.txt_msg_notificacion_version_and));
                        }
                    } catch (Exception e) {
                        try {
                            sendResponse(513, context.getString(R.string.txt_msg_notificacion_descartar_error) + e.getMessage());
                        } catch (Exception e1) {
                        }
                    }
                } else if (mensaje == 518) {
                    try {
                        String mIdAccion = intent.getStringExtra("NOTIFICACIONES_ID");
                        mIdAccion = new String(Base64.decode(mIdAccion, Base64.DEFAULT));
                        Intent alias = new Intent();
                        alias.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The decoded id must equal the key + separator + title string stored by
                        // findSpecialAction. The action's PendingIntent is sent with an empty
                        // fill-in intent carrying FLAG_ACTIVITY_NEW_TASK. 519 echoes the id still
                        // encoded; a missing entry or a failed send gives 520.
                        Notification.Action actionIntent = markReadActions.get(mIdAccion);
                        if (actionIntent != null) {
                            try {
                                actionIntent.actionIntent.send(getApplicationContext(), 0, alias);
                                sendResponse(519, intent.getStringExtra("NOTIFICACIONES_ID"));
                            } catch (Exception e) {
                                sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                            }
                        } else {
                            sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-BroadcastReceiver COMANDO_NOTIFICACIONES_EJECUTAR_ACCION_ESPECIAL-" + e.getMessage());
                    }
                } else if (mensaje == 1110) {
                    try {
                        String mIdAccion = intent.getStringExtra("NOTIFICACIONES_ID");
                        mIdAccion = new String(Base64.decode(mIdAccion, Base64.DEFAULT));
                        Intent alias = new Intent();
                        alias.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Same as 518, but the lookup is in specialActions, which
                        // processNavigationNotification fills.
                        Notification.Action actionIntent = specialActions.get(mIdAccion);
                        if (actionIntent != null) {
                            try {
                                actionIntent.actionIntent.send(getApplicationContext(), 0, alias);
                                sendResponse(519, intent.getStringExtra("NOTIFICACIONES_ID"));
                            } catch (Exception e) {
                                sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                            }
                        } else {
                            sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-BroadcastReceiver COMANDO_NOTIFICACIONES_EJECUTAR_ACCION_ESPECIAL-" + e.getMessage());
                    }
                } else if (mensaje == 1002) {
                    try {
                        String mIdAccion = intent.getStringExtra("NOTIFICACIONES_ID");
                        mIdAccion = new String(Base64.decode(mIdAccion, Base64.DEFAULT));
                        Intent alias = new Intent();
                        alias.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Same again, for callActions, which processCallNotification fills.
                        Notification.Action actionIntent = callActions.get(mIdAccion);
                        if (actionIntent != null) {
                            try {
                                actionIntent.actionIntent.send(getApplicationContext(), 0, alias);
                                sendResponse(519, intent.getStringExtra("NOTIFICACIONES_ID"));
                            } catch (Exception e) {
                                sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                            }
                        } else {
                            sendResponse(520, context.getString(R.string.txt_accion_especial_error));
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-BroadcastReceiver COMANDO_NOTIFICACIONES_EJECUTAR_ACCION_ESPECIAL-" + e.getMessage());
                    }
                } else if (mensaje == 1113) {
                    try {
                        // A non-blank navTitle means a navigation state is stored, and it is
                        // resent in full as 1100:1113. Otherwise 1100:1114 is sent.
                        if (!navTitle.trim().equals("")) {
                            String mAction = String.valueOf(1100) + ":" + String.valueOf(1113) + ":" + navPackageB64 + ":" + navLabelB64 + ":" + navIcon + ":" + navTitle + ":" + navText + ":" + navActions;
                            sendBluetoothMessage(mAction);
                        } else {
                            String mAction = String.valueOf(1100) + ":" + String.valueOf(1114);
                            sendBluetoothMessage(mAction);
                        }
                    } catch (Exception e) {
                        sendError(logTag + "-BroadcastReceiver COMANDO_NOTIF_NAVEGACION_REINICIO_NAVEGACION-" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                sendError(logTag + "-BroadcastReceiver RespuestaNotificacion-" + e.getMessage());
            }
        }
    }
}
