/*
 * Stand-in for the watch (a device, not a library): the other end of the phone's RFCOMM link. It
 * speaks the frames that WatchDroidService's top comment lists, as Java-serialized Strings over
 * the two streams of the Bluetooth socket (under Robolectric, ShadowBluetoothSocket's
 * getOutputStreamSink() and getInputStreamFeeder()), and answers from its own state: version and
 * battery, an event log (SQLite, with a "sincronizado" column) that it syncs row by row, a
 * folder tree with free space that receives uploads in parts, and its sensors. When the phone ends a
 * link, the watch waits for the next one on the socket the host's Radio gives it.
 * A piped stream reports "Write end dead" / "Pipe broken" when the thread that last wrote to it has
 * ended (the phone's upload thread, say); a radio link knows no such thing, so the watch reads on.
 */
package watch;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class WatchStandIn {
    private static final String SEP = "////WD_SEP_AR_DI////", SEP_ENTRADAS = "////WD_SEP_AR_DI_TIPO////";

    public String versionName = "15.10", brand = "Marca", model = "Modelo", technology = "Li-ion";
    public int versionCode = 15, apk = 15, api = 30, batteryLevel = 80, batteryScale = 100, plugged = 10, health = 2,
            temperature = 310, voltage = 3900, steps, pulse = 72;
    public boolean overOtherApps = true, bodySensorsGranted = true, stepSensor = true, pulseSensor = true, ringing;
    public long freeBytes = 8000000L;
    public String options = "";
    public final Map<String, byte[]> files = new TreeMap<>();
    public final TreeSet<String> folders = new TreeSet<>(java.util.Arrays.asList("/", "/Download/", "/Music/"));

    private InputStream fromPhone;
    private OutputStream toPhone;
    private volatile boolean left;
    /** The host's side of the radio; null: the watch serves one link only. */
    public Radio radio;
    private ObjectOutputStream out;
    private final List<String> received = new ArrayList<>();
    private final SQLiteDatabase events = SQLiteDatabase.create(null);
    private String uploadPath;
    private int uploadParts;
    private final Map<Integer, byte[]> uploadData = new TreeMap<>();
    private long session;

    public WatchStandIn(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        events.execSQL("CREATE TABLE RegistrosDeEventos (_id INTEGER PRIMARY KEY AUTOINCREMENT, fecha_hora INTEGER, tipo_evento INTEGER,"
                + " valor INTEGER, extras TEXT, sincronizado INTEGER DEFAULT 0)");
    }

    /** What the host does with the phone's sockets as the watch's links start and end. */
    public interface Radio {
        /** A link started: the phone's next connect is to get a new socket. */
        void linked();

        /** The link ended (left: the watch went out of range): link the watch again (link) on the socket the phone's next connect gets, or close it. */
        void ended(boolean left) throws Exception;
    }

    /** Answers on the streams of the phone's next socket. */
    public void link(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        start();
    }

    /** Opens the object streams (each side writes its header first) and answers frames until the link ends. */
    public void start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (WatchStandIn.this) {
                        out = new ObjectOutputStream(toPhone);
                        out.flush();
                    }
                    ObjectInputStream in = new ObjectInputStream(fromPhone);
                    if (radio != null) radio.linked();
                    while (true) {
                        String frame;
                        try {
                            frame = (String) in.readObject();
                        } catch (java.io.IOException e) {
                            if ("Write end dead".equals(e.getMessage()) || "Pipe broken".equals(e.getMessage())) continue;
                            throw e;
                        }
                        synchronized (received) {
                            received.add(frame);
                        }
                        answer(frame);
                    }
                } catch (Exception linkEnded) {
                    // the phone closed the link or the watch left: the watch hangs up its end too
                }
                hangUp();
                try {
                    if (radio != null) radio.ended(left);
                } catch (Exception ignored) {
                }
            }
        }, "watch");
        t.setDaemon(true);
        t.start();
    }

    /** A frame the watch sends on its own (a button on the watch, a reply typed on it, ...). */
    public synchronized void send(String frame) {
        try {
            out.writeObject(frame);
            out.flush();
            out.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The watch goes out of range: both directions of the link end. */
    public void leave() {
        left = true;
        hangUp();
    }

    private void hangUp() {
        try {
            toPhone.close();
            fromPhone.close();
        } catch (Exception ignored) {
        }
    }

    /** Frames received from the phone that start with the prefix, in order. */
    public List<String> received(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (received) {
            for (String f : received) if (f.startsWith(prefix)) found.add(f);
        }
        return found;
    }

    /** The watch records an event (battery, steps, pulse, ...) to be synced later. */
    public long record(long time, int type, int value, String extras) {
        ContentValues v = new ContentValues();
        v.put("fecha_hora", time);
        v.put("tipo_evento", type);
        v.put("valor", value);
        v.put("extras", extras);
        return events.insert("RegistrosDeEventos", null, v);
    }

    public int unsynced() {
        return count("");
    }

    private void answer(String frame) {
        String[] p = frame.split(":", -1);
        switch (p[0] + ":" + p[1]) {
            case "20:25":
                send("20:25:" + b64(versionName) + ":" + versionCode + ":" + apk + ":" + api + ":" + overOtherApps + ":" + b64(brand) + ":" + b64(model) + ":" + System.currentTimeMillis());
                send("400:401:" + batteryLevel + ":" + batteryScale + ":" + plugged + ":" + health + ":" + b64(technology) + ":" + temperature + ":" + voltage + ":0:0");
                break;
            case "20:26": send("20:26:" + api + ":" + overOtherApps); break;
            case "300:301": options = frame.substring(8); break;
            case "700:701": ringing = true; break;
            case "1150:1151": sync(text(p[2]), text(p[3])); break;
            case "1150:1154": events.execSQL("UPDATE RegistrosDeEventos SET sincronizado = 1 WHERE _id = ?", new Object[]{Long.parseLong(p[2])}); break;
            case "1150:1158": events.execSQL("UPDATE RegistrosDeEventos SET sincronizado = 0"); send("1150:1159"); break;
            case "1150:1161": send("1150:1162:" + count(text(p[2]))); break;
            case "1500:1510":
            case "1500:1512": send(frame + ":" + bodySensorsGranted); break;
            case "1500:1520": send(frame + ":" + stepSensor); break;
            case "1500:1530": send(frame + ":" + pulseSensor); break;
            case "1500:1521": send("1500:610:" + steps); break;
            case "1500:1540": measure(Integer.parseInt(p[3])); break;
            case "1500:1545": send("1500:1550"); break;
            case "1500:1551": send("1500:1551:0:" + session); break;
            case "370:371": send("370:372:" + b64("/Download/") + ":" + freeBytes + ":" + b64("/")); break;
            case "370:373": send("370:374:" + b64(listing(text(p[2])))); break;
            case "370:375": {
                String path = text(p[2]), up = path.length() > 1 ? path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) : path;
                send("370:376:" + b64(up) + ":" + b64(listing(up)));
                break;
            }
            case "350:351":
                uploadPath = text(p[2]);
                uploadParts = Integer.parseInt(p[4]);
                uploadData.clear();
                break;
            case "350:353": uploadData.put(Integer.parseInt(p[2]), Base64.decode(p[3], Base64.DEFAULT)); break;
            case "350:352": uploadPath = null; break;
            case "350:355": endUpload(); break;
        }
    }

    private void sync(String condition, String initial) {
        List<String> rows = new ArrayList<>();
        String where = "sincronizado = 0" + condition + ("S/C".equals(initial) ? "" : " OR (sincronizado = 0 AND " + initial + ")");
        Cursor c;
        try {
            c = events.rawQuery("SELECT _id, fecha_hora, tipo_evento, valor, extras FROM RegistrosDeEventos WHERE " + where + " ORDER BY fecha_hora", null);
        } catch (SQLException e) {
            send("1150:1157");
            return;
        }
        while (c.moveToNext()) {
            rows.add("1150:1153:" + c.getLong(0) + ":" + c.getLong(1) + ":" + c.getInt(2) + ":" + c.getInt(3) + ":" + b64(c.getString(4)));
        }
        c.close();
        int remaining = rows.size();
        for (String row : rows) {
            send(row);
            send("1150:1152:" + rows.size() + ":" + --remaining);
        }
        send("1150:1156");
    }

    private int count(String condition) {
        Cursor c = events.rawQuery("SELECT COUNT(*) FROM RegistrosDeEventos WHERE sincronizado = 0" + condition, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** A pulse session of n readings from now on: rows 505 (start), 510 (each reading, also sent with its time) and 515 (end), extras = session id (its start). */
    private void measure(int readings) {
        long start = System.currentTimeMillis();
        session = start;
        record(start, 505, 0, String.valueOf(session));
        for (int i = 0; i < readings; i++) {
            long time = start + (i + 1) * 1000L;
            record(time, 510, pulse, String.valueOf(session));
            send("1500:510:" + pulse + ":" + time);
        }
        record(start + (readings + 1) * 1000L, 515, 0, String.valueOf(session));
        send("1500:1550");
    }

    private String listing(String folder) {
        TreeSet<String> entries = new TreeSet<>();
        List<String> names = new ArrayList<>(folders);
        names.addAll(files.keySet());
        for (String name : names) {
            if (!name.startsWith(folder) || name.equals(folder)) continue;
            String rest = name.substring(folder.length());
            int slash = rest.indexOf('/');
            entries.add(slash >= 0 ? rest.substring(0, slash) + SEP + 1 : rest + SEP + 2);
        }
        return entries.isEmpty() ? SEP + 99 : String.join(SEP_ENTRADAS, entries);
    }

    private void endUpload() {
        if (uploadPath == null) return;
        int missing = uploadParts - uploadData.size();
        if (missing > 0) {
            send("350:358:" + missing);
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] part : uploadData.values()) file.write(part, 0, part.length);
        if (file.size() > freeBytes) {
            send("350:357");
            return;
        }
        freeBytes -= file.size();
        files.put(uploadPath, file.toByteArray());
        send("350:356");
    }

    private static String b64(String s) {
        return Base64.encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String text(String b64) {
        return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
