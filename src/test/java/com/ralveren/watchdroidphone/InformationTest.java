/*
 * Checks the information screen WDPIf against a watch set up through WatchLink. The intro line
 * names the app's version. The connected line fills in only after the watch reports its
 * versionName, so the tests wait for it with WatchHost.until. The update row is shown for a watch
 * older than the app and hidden for an equal one, and the update button starts WDPAEA. The
 * show-debug checkbox writes its state to the file WDMuesErr.ppg, and a long press on the logo
 * opens WDPDe.
 */
package com.ralveren.watchdroidphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import watch.WatchStandIn;

/** WDPIf: the app's and the watch's versions, the update request, the show-debug flag. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private WDPIf open() {
        return Robolectric.buildActivity(WDPIf.class, new Intent(app, WDPIf.class)).setup().get();
    }

    @Test
    public void showsBothVersionsAndUpdatesAnOlderWatch() throws Exception {
        // The watch's reported version is set before the screen opens and asks for it.
        WatchStandIn watch = new WatchLink(true).watch;
        watch.versionName = "1.4.0";
        WDPIf a = open();
        // The app's own version reads 1.5.0 with a ".15.15" suffix, the same suffix the watch's
        // 1.4.0 gets on the connected line.
        assertEquals(app.getString(R.string.txt_pant_info_desarrollada_para, "1.5.0.15.15"),
                ((TextView) a.findViewById(R.id.textViewPantInformacionTextoIntro)).getText().toString());
        TextView connected = a.findViewById(R.id.textViewPantInformacionVersionConectado);
        // Waits because the connected line changes only once the watch's answer has reached the
        // screen.
        WatchHost.until(() -> connected.getText().toString().contains("1.4.0"));
        assertEquals(app.getString(R.string.txt_pant_info_conectado_a, "Reloj", "1.4.0.15.15"), connected.getText().toString());
        // 1.4.0 is older than the app's 1.5.0, so the update row is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutPantInformacionActualizar).getVisibility());

        a.findViewById(R.id.textViewPantInformacionActualizar).performClick();
        // WDPAEA is started after the click's round trip rather than within it, so the test peeks
        // without popping until the start is queued.
        WatchHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent progress = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ralveren.watchdroidphone.WDPAEA", progress.getComponent().getClassName());
    }

    @Test
    public void sameVersionsNeedNoUpdate() throws Exception {
        WatchStandIn watch = new WatchLink(true).watch;
        watch.versionName = "1.5.0";
        WDPIf a = open();
        View connected = a.findViewById(R.id.textViewPantInformacionVersionConectado);
        // The line becoming visible means the watch's version has arrived; only then does the
        // INVISIBLE update row prove 1.5.0 needs no update.
        WatchHost.until(() -> connected.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.linearLayoutPantInformacionActualizar).getVisibility());
    }

    @Test
    public void showDebugCheckboxStoresItsStateAndLogoOpensDebug() throws Exception {
        // No watch in range; the debug flag and the logo need no link.
        new WatchLink(false);
        WDPIf a = open();
        a.findViewById(R.id.checkBoxPantInformacionMostrarDebug).performClick();
        // The click writes the flag as a serialized Boolean, which is read back with Java
        // serialization.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("WDMuesErr.ppg"))) {
            assertEquals(Boolean.TRUE, in.readObject());
        }
        a.findViewById(R.id.imageViewPantInformacion).performLongClick();
        assertEquals(WDPDe.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
