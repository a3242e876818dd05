package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Plays WDS's Messenger for the battery and file screens: keeps what they send, answers as WDS does. */
final class FakeWds extends Handler {
    final List<Message> received = new ArrayList<>();
    /** Registered screens, the one on top answered; a screen that unregisters (150/152/194/196) leaves. */
    private final Deque<Messenger> clients = new ArrayDeque<>();

    private FakeWds() {
        super(Looper.getMainLooper());
    }

    static FakeWds bind(Application app) {
        FakeWds wds = new FakeWds();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WDS.class), new Messenger(wds).getBinder());
        return wds;
    }

    @Override
    public void handleMessage(Message msg) {
        received.add(Message.obtain(msg));
        if (msg.replyTo != null) clients.push(msg.replyTo);
        if (msg.what == 150 || msg.what == 152 || msg.what == 194 || msg.what == 196) clients.pop();
    }

    /** The last message of this kind (and sub-code parametro_1, if given) the screen sent. */
    Message last(int what, int... parametro1) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Message m = received.get(i);
            if (m.what == what && (parametro1.length == 0 || m.getData().getInt("parametro_1") == parametro1[0])) return m;
        }
        return null;
    }

    /** Sends the client a reply; keys and values alternate, typed as WDS puts them. */
    void reply(int what, Object... keysAndValues) throws Exception {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String k = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Long) b.putLong(k, (Long) v);
            else if (v instanceof Float) b.putFloat(k, (Float) v);
            else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else b.putString(k, (String) v);
        }
        Message m = Message.obtain(null, what);
        m.setData(b);
        clients.peek().send(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connected() throws Exception {
        reply(2, "mUltimoEstadoConexion", 51);
    }
}
