package com.ralveren.watchdroidphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start command: runs the app under Robolectric as on a fresh install, doing only the host's part. It starts the
 * launcher WDPP through its lifecycle, lets time pass, creates WDS when the app starts it and hands its binder to the screens that
 * bind it, follows each screen the app starts (pausing the one below, destroying the ones that finish) and prints
 * what each screen shows. Optional -Dtap=viewId,viewId taps those views, in order, on the dialog or screen on top, as a
 * user would (a dialog's buttons are button1 = OK/positive, button2 = negative, button3 = neutral; an item of the screen's
 * toolbar menu, printed as "menu:", is picked by its id; "back" presses the phone's back button);
 * optional -Dwatch=MAC turns Bluetooth on with the watch stand-in paired (named "Reloj") and in range at that address.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ServiceController<WDS> service;
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        String mac = System.getProperty("watch", "");
        if (!mac.isEmpty()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            BluetoothDevice paired = adapter.getRemoteDevice(mac);
            shadowOf(paired).setName("Reloj");
            shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
            Host.watchInRange(mac);
        }
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WDPP.class));
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty() || screens.isEmpty()) continue;
            System.out.println("\n-- tap " + tap);
            int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(tap, "id", "android");
            Dialog d = dialog();
            View v = d != null ? d.findViewById(id) : top().findViewById(id);
            Toolbar bar = v == null ? toolbarWith(top().getWindow().getDecorView(), id) : null;
            if (tap.equals("back")) top().onBackPressed();
            else if (bar != null) bar.getMenu().performIdentifierAction(id, 0);
            else if (v == null) System.out.println("   (no such view on this screen)");
            else if (!v.isEnabled()) System.out.println("   (disabled: not tapped)");
            else if (v.getParent().getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent().getParent();
                int row = list.getPositionForView(v);
                list.performItemClick((View) v.getParent(), row, list.getItemIdAtPosition(row));
            } else v.performClick();
            settle();
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null && !below.get().isFinishing()) below.pause();
        System.out.println("\n== " + screen.getSimpleName() + " (" + screen.getSuperclass().getSimpleName() + ")");
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).create();
        startServices();
        c.start().postCreate(null).resume().visible();
        if (below != null && !below.get().isFinishing()) below.stop();
        screens.add(c);
        settle();
    }

    /** Creates WDS the first time the app starts or is about to bind it, and makes its binder what bindService gets. */
    private void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null && started.getComponent().getClassName().equals(WDS.class.getName())) {
                service = Host.startWds(started);
                System.out.println("   [host] WDS started");
            }
        }
    }

    /** Lets time pass as on a device: the screens' one-second refresh threads tick and delayed work (up to 4 s) runs. */
    private void settle() throws Exception {
        boolean finished = true;
        while (finished) {
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            startServices();
            finished = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
                if (c.get().isFinishing()) {
                    boolean wasOnTop = c.get() == top();
                    screens.remove(c);
                    c.pause().stop().destroy();
                    finished = true;
                    System.out.println("   [host] " + c.get().getClass().getSimpleName() + " finished");
                    if (wasOnTop && !screens.isEmpty()) screens.get(screens.size() - 1).restart().start().resume();
                }
            }
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null && !screens.isEmpty()) show();
        for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
            ComponentName to = next.getComponent();
            if (to != null && to.getPackageName().equals(app.getPackageName())) open(next);
            else System.out.println("   [host] outside the app: " + next);
        }
    }

    private void show() {
        Activity a = top();
        System.out.println("   [" + a.getClass().getSimpleName() + "]");
        print(a.getWindow().getDecorView(), "   ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("   dialog:");
            print(d.getWindow().getDecorView(), "     ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("   toast: " + toast);
        lastToast = toast;
    }

    /** The last dialog showing over the screen on top; a closed screen's dialogs went with its window. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top()) return shown.get(i);
        }
        return null;
    }

    /** The screen's toolbar whose menu holds the item: a tap on the item's id picks it from that menu. */
    private static Toolbar toolbarWith(View v, int item) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(item) != null) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar t = toolbarWith(((ViewGroup) v).getChildAt(i), item);
            if (t != null) return t;
        }
        return null;
    }

    /** "  <name>" for one of the app's ids, nothing for the framework's or none. */
    private String idOf(int id) {
        return id > 0 && id >>> 24 == 0x7f ? "  <" + app.getResources().getResourceEntryName(id) + ">" : "";
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Toolbar) {
            Menu menu = ((Toolbar) v).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) System.out.println(indent + "menu: " + menu.getItem(i).getTitle() + idOf(menu.getItem(i).getItemId()));
            }
        }
        String id = idOf(v.getId());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String mark = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + mark + ((TextView) v).getText().toString().replace("\n", " / ") + id);
        }
        if (v instanceof ImageView && v.isClickable()) {
            float dp = v.getResources().getDisplayMetrics().density;
            System.out.println(indent + "[imagen " + Math.round(v.getWidth() / dp) + "x" + Math.round(v.getHeight() / dp) + "dp] " + v.getContentDescription() + id);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
