/*
 * Drives the per-app filter screen WDPOFN and the filtered-notification list WDPOPNF, then checks
 * their effect through the notification listener WDSN, using the helpers statically imported from
 * NotificationListenerTest. Every test starts from that class's setUp plus option 3 holding CHAT
 * followed by a colon. Filter words typed and saved on WDPOFN decide which notifications posted to
 * the listener end up broadcast. WDPOPNF lists the notifications logged by the listener and can
 * send one anyway, delete one, or delete all of them from its database.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Per-app filters (WDPOFN) and the list of filtered notifications (WDPOPNF). */
@RunWith(RobolectricTestRunner.class)
public class FilterScreensTest {
    @Before
    public void setUp() {
        // Runs first, so the option saved next is layered on top of the listener test's starting
        // state.
        new NotificationListenerTest().setUp();
        option(3, CHAT + ":");
    }

    private static Activity filtersOf(String pkg) {
        // The screen reads the package it filters from the extra parametro_1; setup() takes it
        // through create, start, postCreate, resume and visible, so its views exist when the test
        // reads them.
        Intent intent = new Intent().putExtra("parametro_1", pkg);
        return Robolectric.buildActivity(WDPOFN.class, intent).setup().get();
    }

    @Test
    public void titleWordAddedOnFilterScreenKeepsMatchingNotificationsOffTheWatch() {
        Activity screen = filtersOf(CHAT);
        ((EditText) screen.findViewById(R.id.editTextPantOpcionesFiltroNotifTituloContenga)).setText("Banco");
        // Clicking the title label saves the word typed just above as a title filter, and the
        // listener started afterwards sees it.
        screen.findViewById(R.id.textViewPantOpcionesFiltroNotifTitulo).performClick();

        WDSN listener = startListener();
        listener.onNotificationPosted(posted(CHAT, 1, message("Mi Banco", "Oferta").build()));
        listener.onNotificationPosted(posted(CHAT, 2, message("Ana", "Hola").build()));
        // Of the two posts, only the one whose title holds "Banco" is held back, so exactly one
        // broadcast remains: Ana's.
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").size());
    }

    @Test
    public void removedFilterWordNoLongerHoldsNotificationsBack() {
        Activity screen = filtersOf(CHAT);
        // Two body words are saved so that, after one is deleted, the other is still there and the
        // list shrinks by exactly one row.
        for (String word : new String[]{"Oferta", "Promo"}) {
            ((EditText) screen.findViewById(R.id.editTextPantOpcionesFiltroNotifTextoContenga)).setText(word);
            screen.findViewById(R.id.textViewPantOpcionesFiltroNotifCuerpo).performClick();
        }

        ListView list = screen.findViewById(R.id.listViewPantOpcionesFiltroNotif);
        int rows = list.getAdapter().getCount();
        View wordRow = null;
        // Rows are inflated straight from the adapter because the list was never laid out; the
        // loop stops at the first row whose delete icon is visible and whose text is "Oferta".
        for (int i = 0; i < rows && wordRow == null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.imageViewPantOpcionesFiltroNotificacionEliminar).getVisibility() == View.VISIBLE
                    && "Oferta".contentEquals(((android.widget.TextView) row.findViewById(R.id.textViewPantOpcionesFiltroNotificacionTexto)).getText())) {
                wordRow = row;
            }
        }
        // A null wordRow here ends the test with an exception, meaning no deletable "Oferta" row
        // was shown.
        wordRow.findViewById(R.id.imageViewPantOpcionesFiltroNotificacionEliminar).performClick();
        // Deleting through the row's icon updates the adapter at once, leaving one row fewer than
        // were counted before.
        assertEquals(rows - 1, list.getAdapter().getCount());

        // With "Oferta" gone and "Promo" not in the text, Ana's post passes, giving one broadcast.
        startListener().onNotificationPosted(posted(CHAT, 1, message("Ana", "Oferta").build()));
        assertEquals(1, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER").size());
    }

    /**
     * Posts two chat notifications, from Ana and then Luis, with option 85 set to true, and opens
     * the list screen for the filter type passed as mTipoFiltro; the test below finds both posts
     * listed.
     */
    private Activity filteredList(String type) {
        WDSN listener = startListener();
        option(85, "true");
        listener.onNotificationPosted(posted(CHAT, 1, message("Ana", "uno").build()));
        listener.onNotificationPosted(posted(CHAT, 2, message("Luis", "dos").build()));
        Intent intent = new Intent().putExtra("mTipoFiltro", type);
        return Robolectric.buildActivity(WDPOPNF.class, intent).setup().get();
    }

    /** The word a user reads on a row's button. */
    private static View label(View row, int word) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Matches views by the text of the string resource, so the test touches what the user
        // reads rather than a view id; get(0) throws when no view shows that text.
        row.findViewsWithText(found, row.getContext().getString(word), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void filteredListSendsAnywayDeletesOneAndDeletesAll() {
        option(85, "true");
        Activity screen = filteredList("500:");
        ListView list = screen.findViewById(R.id.listViewPantGenericaListaSinSep);
        assertEquals(2, list.getAdapter().getCount());

        // Measuring and laying out at 1080 by 1920 gives the list real child rows, so getChildAt
        // and the touch gestures have views to hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The first row holds the later post, Luis's, as the name decoded from the resent message
        // shows.
        QuickRepliesTest.finger(list, label(list.getChildAt(0), R.string.txt_enviar), 0);
        String resent = sent("com.ralveren.watchdroidphone.FILTER_DE_ENVIO_MENSAJE_BLUETOOTH").get(0).getStringExtra("mMensaje");
        // The resent message is colon-separated and starts with 500 and then 501; field 7 carries
        // the sender's name in Base64.
        assertTrue(resent.startsWith("500:501:"));
        assertEquals("Luis", fromBase64(resent.split(":")[7]));

        // Deleting through the first row's delete label leaves one row out of the two.
        QuickRepliesTest.finger(list, label(list.getChildAt(0), R.string.txt_pant_debug_borrar), 0);
        assertEquals(1, list.getAdapter().getCount());

        Toolbar toolbar = screen.findViewById(R.id.toolbarPantGenericaListaSinSep);
        // The toolbar's delete-all item asks first; only the dialog's positive button deletes.
        toolbar.getMenu().performIdentifierAction(R.id.menu_not_fil_eliminar_todas, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm button finishes before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idle();
        FilteredNotificationDb db = new FilteredNotificationDb(screen);
        // Reads the database directly; an empty result for the empty type shows the delete-all
        // removed the logged rows, not just the rows on screen.
        assertTrue(db.getFilteredNotifications("").isEmpty());
        db.closeDatabase();
    }

    @Test
    public void filteredListTellsWhenLoggingIsOff() {
        // With option 86 false, opening the screen for the empty type shows its text panel instead
        // of the list, holding the logging-off message.
        option(86, "false");
        Activity screen = Robolectric.buildActivity(WDPOPNF.class, new Intent().putExtra("mTipoFiltro", "")).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutPantGenericaListaTextoSinSep).getVisibility());
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.textViewPantGenericaListaTextoSinSep)).getText().toString()
                .contains(screen.getString(R.string.txt_log_notific_desact)));
    }
}
