/*
 * Drives the quick-replies screen WDPORR under Robolectric. Each test seeds option 4 with the
 * replies "Hola" and "Voy" joined by SEP, builds the activity, and lays out its list so that rows
 * exist as bound view holders. Tests then act on rows through simulated touches, direct
 * ItemTouchHelper callbacks, toolbar menu actions and the Snackbar undo action. Finally they
 * destroy the activity and read option 4 back from OpcionesStore to see what was saved. layout()
 * has to run after every change to the list, because row() only finds rows that have been bound
 * and placed.
 */
package com.ralveren.watchdroidphone;

import static com.ralveren.watchdroidphone.NotificationListenerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Quick replies (WDPORR): option 4, the replies the watch offers. */
@RunWith(RobolectricTestRunner.class)
public class QuickRepliesTest {
    /**
     * The saved option joins the replies with this separator, so every expected saved string is
     * built with it.
     */
    private static final String SEP = "////WatchDroidSeparadorRR////";
    private ActivityController<WDPORR> controller;
    private WDPORR screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The option is seeded before the activity is built, so the screen starts with exactly
        // these two replies in this order.
        option(4, "Hola" + SEP + "Voy");
        controller = Robolectric.buildActivity(WDPORR.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recyclerViewPantRespuestasRapidas);
        layout();
    }

    /** The Snackbar manager outlives the screen: the last bar times out and the rows' animations end before the next test. */
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    /**
     * Without an exact measure and layout pass, the RecyclerView binds no view holders and
     * findViewHolderForAdapterPosition returns null.
     */
    private void layout() {
        // Runs work posted to the main thread first, such as adapter updates, so the layout pass
        // that follows sees the current list.
        shadowOf(Looper.getMainLooper()).idle();
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private void type(String text) {
        ((EditText) screen.findViewById(R.id.editTextPantOpcionesRespuestasRapidasTextoAgregar)).setText(text);
    }

    private View row(int position) {
        // Throws NullPointerException when the position is not laid out, so callers run layout()
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.textViewItemRespuestaRapida)).getText().toString();
    }

    /** What ItemTouchHelper calls when the user drags or swipes a row. */
    private ItemTouchHelper.Callback touch() {
        // Reads a private field of the activity by reflection; the tests that swipe depend on that
        // field name.
        return ReflectionHelpers.getField(screen, "mItemTouchCallback");
    }

    /** A finger put on a view of a list's row, moved down by dy in steps and lifted, as the list receives it. */
    static void finger(ViewGroup list, View on, int dy) {
        // The start point is the view's centre, moved into the list's coordinates by adding each
        // ancestor's left and top offsets up to the list; `on` must lie inside `list`, or the walk
        // runs off the top of the view tree.
        float x = on.getWidth() / 2f, y = on.getHeight() / 2f;
        for (View at = on; at != list; at = (View) at.getParent()) {
            x += at.getLeft();
            y += at.getTop();
        }
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 20 ms apart each add a quarter of dy; with dy = 300 the finger passes y+75,
        // y+150, y+225 and y+300 before lifting there at t+100. With dy = 0 the whole gesture is a
        // tap.
        for (int i = 1; i <= 4; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets the list's posted callbacks, such as a drop or a click, run before the caller lays
        // out again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void undo() {
        // Time for a Snackbar still on from an earlier screen to slide out before this one shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // This is the action button inside the Material Snackbar, so the test finds it by the
        // library's id.
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        layout();
    }

    private String savedOnExit() {
        // Only the full pause, stop and destroy sequence is expected to write the list, so the
        // option is read after destroy.
        controller.pause().stop().destroy();
        return new OpcionesStore(RuntimeEnvironment.getApplication()).getOption(4);
    }

    @Test
    public void repliesAreAddedReorderedSwipedAwayAndSavedForTheWatch() {
        // Traced: the new reply is appended to give Hola, Voy, "Llego: tarde". Dragging row 0's
        // handle down 1.5 rows gives Voy, Hola, "Llego: tarde". The left swipe on row 0 then
        // removes Voy.
        type("Llego: tarde");
        screen.findViewById(R.id.textViewPantOpcionesRespuestasRapidasAgregar).performClick();
        layout();
        finger(list, row(0).findViewById(R.id.imageViewItemRespuestaRapidaMover), row(0).getHeight() * 3 / 2);
        layout();
        touch().onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        layout();

        // The colon typed in the reply is stored as "////WDDPWD////".
        assertEquals("Hola" + SEP + "Llego////WDDPWD//// tarde", savedOnExit());
        // Saving must also send the options broadcast carrying action code 301.
        assertEquals(301, sent("com.ralveren.watchdroidphone.NOTIFICATION_LISTENER_OPCIONES").get(0).getIntExtra("NOTIFICACIONES_ACCION", 0));
    }

    // ---- rules ----

    @Test
    public void addButtonStaysOffForEmptyOrRepeatedText() {
        View add = screen.findViewById(R.id.textViewPantOpcionesRespuestasRapidasAgregar);
        // Empty text keeps the button off.
        assertFalse(add.isEnabled());
        type("Hola");
        // "Hola" is already in the list, so the duplicate keeps the button off; one extra
        // character makes the text new and turns it on.
        assertFalse(add.isEnabled());
        type("Hola!");
        assertTrue(add.isEnabled());
    }

    @Test
    public void swipedReplyComesBackWithUndo() {
        // Swiping right removes the row just as swiping left does, and the undo must restore the
        // original order.
        touch().onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        undo();
        assertEquals("Hola" + SEP + "Voy", savedOnExit());
    }

    @Test
    public void deleteModeShowsDeleteButtonsThatRemoveAndCanBeUndone() {
        Toolbar toolbar = screen.findViewById(R.id.toolbarPantGenericaRecyclerView);
        // Delete mode hides menu item 0, shows item 1, and gives each row a delete icon that
        // removes the row when tapped.
        toolbar.getMenu().performIdentifierAction(R.id.menu_respuestas_rapidas_eliminar, 0);
        layout();
        assertFalse(toolbar.getMenu().getItem(0).isVisible());
        assertTrue(toolbar.getMenu().getItem(1).isVisible());
        // A finger with dy 0 taps the delete icon of row 1, which is Voy.
        finger(list, row(1).findViewById(R.id.imageViewItemRespuestaRapidaEliminar), 0);
        layout();
        assertEquals(1, list.getAdapter().getItemCount());
        undo();
        // After undo restores Voy, tapping row 0 deletes Hola, so only Voy is saved.
        finger(list, row(0).findViewById(R.id.imageViewItemRespuestaRapidaEliminar), 0);
        assertEquals("Voy", savedOnExit());
    }
}
