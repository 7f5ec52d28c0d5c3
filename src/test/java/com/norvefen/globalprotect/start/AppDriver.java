package com.norvefen.globalprotect.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.ProminentDisclosureFragment;
import com.norvefen.globalprotect.view.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android would under Robolectric (the application object from the manifest,
 * which starts the GPControl thread; SplashActivity; then the activity it starts) and reads what
 * is on screen.
 */
public final class AppDriver {
    private ActivityController<MainActivity> main;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs the main looper for about ms milliseconds of real time, letting other threads work, and
     * starts and stops the app's services as Android would (Robolectric only records the intents).
     */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            startService(started);
        }
        Intent stopped;
        while ((stopped = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs until the condition holds or ms pass; returns whether it held. */
    public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            runFor(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Splash until it hands over, then MainActivity from the intent the splash started. */
    public MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            runFor(200);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the splash screen never handed over (view state "
                    + (G.gpControl == null ? "none" : G.gpControl.getViewState()) + ")");
        }
        splash.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        runFor(3000);
        return main.get();
    }

    public MainActivity activity() {
        return main.get();
    }

    /**
     * A link opened elsewhere (a browser) that MainActivity's manifest entry takes: as for its
     * singleTask launch mode, the activity, behind the browser until then, gets the intent and
     * comes back to the front.
     */
    public void deliver(Intent link) {
        main.pause().stop();
        main.newIntent(link).restart().resume();
        step();
    }

    /** The user leaves for another app's screen (Settings, say) and comes back to the activity. */
    public void leaveAndReturn() {
        main.pause().stop().restart().resume();
        step();
    }

    /** Whether a notification with this text has been posted. */
    public static boolean notified(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Android's VPN consent screen (the intent VpnService.prepare gives, started for a result):
     * the user answers it. Returns whether one was showing.
     */
    public static boolean answerVpnConsent(MainActivity activity, boolean allow) {
        org.robolectric.shadows.ShadowActivity sa = shadowOf(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = sa.getNextStartedActivityForResult();
        if (consent == null) {
            return false;
        }
        sa.receiveResult(consent.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        step();
        return true;
    }

    /** Presses "I Understand" on the prominent disclosure, when it is shown. */
    public static boolean acceptDisclosure(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProminentDisclosureFragment && f.getView() != null) {
                f.getView().findViewById(com.norvefen.globalprotect.R.id.btnSubmit).performClick();
                step();
                return true;
            }
        }
        return false;
    }

    /** The dialog on top (MainActivity shows one at most), or null. */
    public static DialogFragment dialog(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The window the user sees on top: the dialog's, else the activity's. */
    public static View topWindow(MainActivity activity) {
        DialogFragment d = dialog(activity);
        return d != null ? d.getDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static void type(MainActivity activity, int id, String text) {
        EditText field = topWindow(activity).findViewById(id);
        field.setText(text);
        step();
    }

    /** Clicks the view, given up to 5 s (the controller's thread and a slow machine) to come on screen. */
    public static void click(MainActivity activity, int id) {
        if (topWindow(activity).findViewById(id) == null) {
            runUntil(5000, () -> topWindow(activity).findViewById(id) != null);
        }
        View v = topWindow(activity).findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on screen");
        }
        v.performClick();
        step();
    }

    public static boolean shows(MainActivity activity, int id) {
        View v = topWindow(activity).findViewById(id);
        return v != null && v.isShown();
    }

    /** The texts of the TextViews (buttons and fields included) that are shown. */
    public static List<String> visibleTexts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        DialogFragment d = dialog(activity);
        if (d != null) {
            out.add("-- dialog --");
            collect(d.getDialog().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText();
            if (t == null || t.length() == 0) {
                t = tv.getHint();
                if (t != null && t.length() > 0) {
                    t = "[" + t + "]";
                }
            }
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the window, and the dialog over it, into a PNG. */
    public static File screenshot(MainActivity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        DialogFragment d = dialog(activity);
        if (d != null) {
            View dv = d.getDialog().getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }
}
