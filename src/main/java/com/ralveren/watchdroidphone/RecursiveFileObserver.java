/*
 * Builds one FileObserver per folder below the root, and routes every event to onFolderEvent
 * together with the path of the folder it came from. startWatching walks the tree once, and
 * onFolderEvent extends the tree as folders appear. Each file then goes to forwardFile, which
 * reads the options, picks at most one filter code, and either broadcasts the message for sending,
 * stores it as filtered, or drops it. The observers list is the shared state: it is non-empty
 * exactly while watching, and all access to it is synchronized on the list itself.
 */
package com.ralveren.watchdroidphone;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.os.PowerManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Watches a messaging app's media folder and every folder below it (a FileObserver sees one folder
 * only, so each folder gets its own) and forwards each new image, audio or video file to the watch
 * on the Bluetooth channel, as "1050:<kind>:<subject>:<thumbnailB64>:<pathB64>:<size>:<payloadB64>".
 * kind is 1051 image, 1052 audio, 1053 video; the payload is Base64 of
 * "name////WD_SEPARADOR_CADENAS////extension////WD_SEPARADOR_CADENAS////media type////WD_SEPARADOR_CADENAS////kind",
 * the layout FilteredNotificationDb reads back. Options: 350 on, 351 audios, 352 images, 353 videos,
 * 355 keep filtered files, 359 only with a matching notification (the listener's WDWhasappUlt*.ppg),
 * 360 only with the screen off, 361 only while locked; without premium (62) each kind spends its
 * free uses (370 audios, 371 images, 372 videos). Filter codes: 4 screen on, 5 unlocked, 6-8 kind
 * off, 9 empty file, 10 no matching notification.
 */
public class RecursiveFileObserver extends FileObserver {
    /**
     * Joins the fields of the payload, and also splits the string kept in the last-notification
     * files.
     */
    private static final String SEP = "////WD_SEPARADOR_CADENAS////";
    /** How long after a notification its media file still counts as matching it (option 359). */
    private static final long MATCH_WINDOW_MS = 60000;
    /**
     * Kept without a trailing slash by the constructor, so "/x/Media/" is stored as "/x/Media".
     */
    private final String rootPath;
    /**
     * The events that cause a file to be forwarded; the folder observers also receive CREATE on
     * top of these.
     */
    private final int mask;
    private final String sourcePackage;
    private final Context context;
    /**
     * One observer per watched folder. Observers are only added, never removed singly, until
     * stopWatching clears the list.
     */
    private final List<FileObserver> observers = new ArrayList<>();
    /**
     * Answers a status query with "ACTIVO_MULTIMEDIA" and this observer's package. It is
     * registered only while watching.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            Intent reply = new Intent("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO_RESPUESTA");
            reply.putExtra("parametro_1", "ACTIVO_MULTIMEDIA");
            reply.putExtra("parametro_2", sourcePackage);
            context.sendBroadcast(reply);
        }
    };

    public RecursiveFileObserver(String path, int mask, String sourcePackage, Context context) {
        super(path, mask);
        this.rootPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.mask = mask;
        this.sourcePackage = sourcePackage;
        this.context = context;
    }

    @Override
    public void startWatching() {
        // A second call while watching returns here, before the receiver is registered again.
        synchronized (observers) {
            if (!observers.isEmpty()) {
                return;
            }
            // Even a missing or unreadable root gets an observer, so the list is non-empty after
            // this call.
            watchTree(new File(rootPath));
        }
        context.registerReceiver(statusReceiver, new IntentFilter("com.ralveren.watchdroidphone.FILTER_DE_NOTIFICACION_ESTADO_SERVICIO"));
    }

    @Override
    public void stopWatching() {
        synchronized (observers) {
            if (observers.isEmpty()) {
                return;
            }
            for (FileObserver observer : observers) {
                observer.stopWatching();
            }
            observers.clear();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /** Events of the root folder; those of subfolders arrive through their own observers. */
    @Override
    public void onEvent(int event, String name) {
        onFolderEvent(rootPath, event, name);
    }

    private void watchTree(File folder) {
        final String folderPath = folder.getAbsolutePath();
        // CREATE is added so that folders created later are seen even when the caller's mask does
        // not include it.
        FileObserver observer = new FileObserver(folderPath, mask | CREATE) {
            @Override
            public void onEvent(int event, String name) {
                onFolderEvent(folderPath, event, name);
            }
        };
        observer.startWatching();
        observers.add(observer);
        // listFiles returns null for an unreadable path; only this folder is then watched.
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden folders are skipped here, just as names starting with "." are skipped for
            // events.
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                watchTree(child);
            }
        }
    }

    void onFolderEvent(String folderPath, int event, String name) {
        // Hidden entries such as ".nomedia" never reach forwarding.
        if (name == null || name.startsWith(".")) {
            return;
        }
        File file = new File(folderPath, name);
        if (file.isDirectory()) {
            // A folder that is created or moved in gets its whole subtree watched. The non-empty
            // check stops new observers from being added after stopWatching has cleared the list.
            if ((event & (CREATE | MOVED_TO)) != 0) {
                synchronized (observers) {
                    if (!observers.isEmpty()) {
                        watchTree(file);
                    }
                }
            }
            return;
        }
        // The CREATE bit added per folder does not forward a file unless the caller's mask also
        // contains it.
        if ((event & mask) != 0) {
            forwardFile(file);
        }
    }

    private static int kindOf(String extension) {
        switch (extension) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp":
                return 1051;
            case "opus": case "mp3": case "m4a": case "aac": case "ogg": case "amr": case "wav":
                return 1052;
            case "mp4": case "3gp": case "mkv": case "webm": case "avi":
                return 1053;
            default:
                return 0;
        }
    }

    private void forwardFile(File file) {
        String name = file.getName();
        // The text after the last dot, lowercased: "IMG.JPG" gives "jpg". A name with no dot gives
        // "", which is kind 0 and is ignored.
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        int kind = kindOf(extension);
        if (kind == 0) {
            return;
        }
        // The store is opened once per file and closed in finally, including on the early returns.
        OpcionesStore options = new OpcionesStore(context);
        try {
            // parseBoolean is false for null or any text other than "true", so a missing option
            // counts as off.
            if (!Boolean.parseBoolean(options.getOption(350))) {
                return;
            }
            String filter = "";
            String subject = sourcePackage;
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Only the first matching check sets the code. For example, a video with 353 off gets
            // "8", and the later checks are not made.
            if (!Boolean.parseBoolean(options.getOption(kind == 1051 ? 352 : kind == 1052 ? 351 : 353))) {
                filter = kind == 1052 ? "6" : kind == 1051 ? "7" : "8";
            } else if (file.length() == 0) {
                filter = "9";
            } else if (Boolean.parseBoolean(options.getOption(360)) && power != null && power.isInteractive()) {
                filter = "4";
            } else if (Boolean.parseBoolean(options.getOption(361)) && keyguard != null && !keyguard.isKeyguardLocked()) {
                filter = "5";
            } else if (Boolean.parseBoolean(options.getOption(359))) {
                String last = readLastNotification(kind == 1051 ? "WDWhasappUltImagen.ppg" : kind == 1052 ? "WDWhasappUltAudio.ppg" : "WDWhasappUltVideo.ppg");
                // The limit of 2 keeps a title that contains SEP whole. "T" + SEP + "Chat" gives
                // ["T", "Chat"]. A time that is not a number throws, and the outer catch then ends
                // the call without sending or logging.
                String[] parts = last == null ? new String[0] : last.split(SEP, 2);
                if (parts.length < 2 || System.currentTimeMillis() - Long.parseLong(parts[0]) > MATCH_WINDOW_MS) {
                    filter = "10";
                } else {
                    // A match within the window replaces the package name with the stored title as
                    // the subject.
                    subject = parts[1];
                }
            }
            int freeUsesOption = kind == 1052 ? 370 : kind == 1051 ? 371 : 372;
            boolean premium = Boolean.parseBoolean(options.getOption(62));
            // A missing or non-numeric count reads as 0.
            int freeUses = 0;
            try {
                freeUses = Integer.parseInt(options.getOption(freeUsesOption));
            } catch (NumberFormatException ignored) {
            }
            // A file that passed every filter but has no free uses left, without premium, is
            // dropped with no send, store or log. Filtered files continue past this point.
            if (filter.equals("") && !premium && freeUses <= 0) {
                return;
            }

            String mediaType = context.getString(kind == 1051 ? R.string.txt_not_multimedia_imagenes
                    : kind == 1052 ? R.string.txt_not_multimedia_audios : R.string.txt_not_multimedia_videos);
            String payload = name + SEP + extension + SEP + mediaType + SEP + kind;
            String thumbnail = kind == 1051 ? thumbnailOf(file) : "";
            // The path and payload are Base64 so that any ":" inside them cannot split the
            // colon-separated fields. Base64.DEFAULT wraps long output with newlines.
            String message = "1050:" + kind + ":" + subject + ":" + thumbnail + ":"
                    + Base64.encodeToString(file.getAbsolutePath().getBytes("UTF-8"), Base64.DEFAULT) + ":" + file.length() + ":"
                    + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.DEFAULT);

            if (filter.equals("")) {
                Intent send = new Intent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH");
                // setPackage limits the broadcast to this app's own receivers.
                send.setPackage(context.getPackageName());
                send.putExtra("mMensaje", message);
                context.sendBroadcast(send);
                if (!premium) {
                    // Only a sent file uses up a free use: a count of 3 is stored as "2".
                    options.saveOption(freeUsesOption, String.valueOf(freeUses - 1));
                }
            } else if (Boolean.parseBoolean(options.getOption(355))) {
                FilteredNotificationDb db = new FilteredNotificationDb(context);
                db.createNotification(filter, message);
                db.closeDatabase();
            }

            // Sent both for sent and for filtered files; mEnvioNot tells the two apart.
            Intent log = new Intent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_LOG");
            log.setPackage(context.getPackageName());
            log.putExtra("mPaqueteEnviado", sourcePackage);
            log.putExtra("mCategory", mediaType);
            log.putExtra("mClaveNotificacion", file.getAbsolutePath());
            log.putExtra("mIdNotificacion", kind);
            log.putExtra("mIdRespuestaNotificacion", "");
            log.putExtra("mExtraLargeIcon", thumbnail);
            log.putExtra("mDeEnviar", subject);
            log.putExtra("mTextoEnviar", name);
            log.putExtra("mConImagen", kind == 1051);
            log.putExtra("mEnvioNot", filter.equals(""));
            log.putExtra("mFiltroUtilizado", filter);
            log.putExtra("mOrigen", 3);
            context.sendBroadcast(log);
        } catch (Exception e) {
            // Any failure is logged, and finally still closes the store.
            new DebugLogger(context).logError("RecursiveFileObserver", "forwardFile", e);
        } finally {
            options.closeDatabase();
        }
    }

    /** The "time////WD_SEPARADOR_CADENAS////title" the listener stored for the last media message. */
    private String readLastNotification(String fileName) {
        // Both streams are closed on every path.
        try (FileInputStream fileIn = context.openFileInput(fileName); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            return (String) in.readObject();
        } catch (FileNotFoundException e) {
            // No media message seen yet.
            return null;
        } catch (Exception e) {
            new DebugLogger(context).logError("RecursiveFileObserver", "readLastNotification", e);
            return null;
        }
    }

    /** The picture scaled to at most 700 px, JPEG quality 30, in Base64, as the listener sends pictures. */
    private static String thumbnailOf(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile gives null for data it cannot decode; the message then carries an empty
        // thumbnail.
        if (bitmap == null) {
            return "";
        }
        // The longer side is scaled down to 700: 1400x700 gives a scale of 0.5 and 700x350, while
        // 500x300 keeps a scale of 1. Math.max(1, ...) keeps very thin images at least 1 px wide.
        float scale = Math.min(1f, 700f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 30, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
