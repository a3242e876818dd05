/*
 * Drives the app picker screens against three fake installed apps and checks the list order, the
 * option each screen stores and the broadcasts and screens a choice triggers. install() registers
 * each package together with a launcher entry. loaded() waits for the background load to fill the
 * list, labels() reads the row texts in adapter order, tap() clicks a row by its label, and
 * stored() reads an option back through a fresh OpcionesStore. Some tests first call option() from
 * NotificationListenerTest so the picker opens with an app already chosen.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The app pickers: call app (WDPOAL), forwarded apps (WDPOAS, WDPOAST), their filters (WDPOASF), music app (WDPOAM). */
@RunWith(RobolectricTestRunner.class)
public class AppPickersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The three labels are what the assertions look for, and the phone-named package is the
        // one the call app picker must put first.
        install("org.example.chat", "Chat");
        install("org.example.phone", "Mi Teléfono");
        install("org.example.music", "Música");
    }

    /**
     * Registers the package and also a launcher entry for MAIN/LAUNCHER, because the pickers can
     * find apps either way. The label goes in nonLocalizedLabel so it comes back as given, without
     * needing a string resource.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The pickers load the installed apps in the background; waits for the list to be filled. */
    private static ListView loaded(Activity screen) {
        // Polls at most 500 times with a real 20 ms sleep, about 10 seconds, because the loading
        // runs on another thread that idling the looper alone does not finish. The loop stops as
        // soon as the list exists and has an adapter.
        ListView list = screen.findViewById(R.id.listViewPantOpcionesAplicSelecLista);
        for (int tries = 0; (list == null || list.getAdapter() == null) && tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            // WDPOASF uses a different list id, so the filter list id is tried while the main one
            // is not found.
            if (list == null) list = screen.findViewById(R.id.listViewPantOpcionesAplicSelecFiltroLista);
        }
        // One last idle lets the adapter's posted updates reach the list. After all tries run out,
        // the result may still be null or have no adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built through getView with no view to reuse. A row without the label view
        // adds an empty string, so indexes in the result stay equal to adapter positions, which is
        // what tap() relies on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.textViewPantOpcionesAplicSelecLista);
            out.add(label == null ? "" : label.getText().toString());
        }
        return out;
    }

    private static void tap(ListView list, String label) {
        int position = labels(list).indexOf(label);
        assertTrue(label + " listed", position >= 0);
        // The position doubles as the item id, and the clicked view is null, so the screen's
        // listener must not depend on the view.
        list.performItemClick(null, position, position);
    }

    private static String stored(int id) {
        return new OpcionesStore(RuntimeEnvironment.getApplication()).getOption(id);
    }

    @Test
    public void callAppPickerListsPhoneAppsFirstAndStoresTheChoice() {
        Activity screen = Robolectric.buildActivity(WDPOAL.class).setup().get();
        ListView list = loaded(screen);
        // The first row is the no-app entry and the phone app comes right after it, ahead of Chat,
        // which would sort first by name.
        assertEquals(List.of(app.getString(R.string.txt_sin_aplicacion_seleccionada), "Mi Teléfono"), labels(list).subList(0, 2));
        tap(list, "Mi Teléfono");
        assertEquals("org.example.phone", stored(54));
        // Besides storing the package in option 54, choosing an app sends exactly one broadcast of
        // this action before the screen finishes.
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES_NOTIFICACIONES").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chosenAppsPickerSavesTheTickedAppsForTheListener() {
        ActivityController<WDPOAS> controller = Robolectric.buildActivity(WDPOAS.class).setup();
        tap(loaded(controller.get()), "Chat");
        // The ticks are only checked after pause, stop and destroy, which is where this screen
        // saves them.
        controller.pause().stop().destroy();
        // Each chosen package is stored followed by a colon, so one chosen app gives
        // "org.example.chat:".
        assertEquals("org.example.chat:", stored(3));
        assertEquals(302, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_SERVICE").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    @Test
    public void moreSavesTheChoicesBeforeTheFullListOpens() {
        Activity screen = Robolectric.buildActivity(WDPOAS.class).setup().get();
        tap(loaded(screen), "Chat");
        // The "more" link opens WDPOAST while this screen is still alive, and option 3 already
        // holds the tick at that point, so the save happens before the new screen starts.
        screen.findViewById(R.id.textViewPantOpcionesAplicSelecListaMas).performClick();
        assertEquals(WDPOAST.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("org.example.chat:", stored(3));
    }

    @Test
    public void fullListPickerTicksEveryInstalledAppWithAll() {
        option(3, "org.example.chat:");
        ActivityController<WDPOAST> controller = Robolectric.buildActivity(WDPOAST.class).setup();
        ListView list = loaded(controller.get());
        // Clicking the "none" view clears the preset chat tick, so after tapping Música the saved
        // list holds music alone.
        controller.get().findViewById(R.id.textViewPantOpcionesAplicSelecListaNinguno).performClick();
        tap(list, "Música");
        controller.pause().stop().destroy();
        assertEquals("org.example.music:", stored(3));
    }

    @Test
    public void filtersListShowsEachChosenAppWithItsCountsAndOpensItsFilters() {
        option(3, "org.example.chat:");
        Activity screen = Robolectric.buildActivity(WDPOASF.class).setup().get();
        ListView list = loaded(screen);
        // Forces a 1080 by 1920 layout, because getChildAt only returns rows that have been laid
        // out and would otherwise give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.textViewPantOpcionesAplicSelecFiltroLista)).getText().toString());
        // The detail line is the filter-details string filled with "1" and "0" for the chosen chat
        // app.
        assertEquals(app.getString(R.string.txt_pant_opciones_filtro_detalles, "1", "0"),
                ((TextView) row.findViewById(R.id.textViewPantOpcionesAplicSelecFiltroListaDetalle)).getText().toString());
        // QuickRepliesTest.finger is applied to the row's label at position 0. The next started
        // screen must be WDPOFN, carrying the chat package in parametro_1.
        QuickRepliesTest.finger(list, row.findViewById(R.id.textViewPantOpcionesAplicSelecFiltroLista), 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WDPOFN.class.getName(), next.getComponent().getClassName());
        assertEquals("org.example.chat", next.getStringExtra("parametro_1"));
    }

    @Test
    public void musicAppPickerStoresTheDefaultPlayer() {
        Activity screen = Robolectric.buildActivity(WDPOAM.class).setup().get();
        tap(loaded(screen), "Música");
        // The music player goes in option 453 as a bare package name, without the trailing colon
        // the forwarded-apps list uses.
        assertEquals("org.example.music", stored(453));
        assertTrue(screen.isFinishing());
    }
}
