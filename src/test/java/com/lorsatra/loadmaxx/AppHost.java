/*
 * Drives the app in tests. start opens the launcher screen, and every action (tap, tapRow, menu,
 * back, wait) ends with settle. settle runs the main looper and hands each started service intent
 * to LoadMaxxCore and each started activity to a new front screen, until nothing is pending.
 * screens is a stack whose last controller is the front screen. core is created on the first
 * service intent and stays for the whole test. rows, texts and tap's search read the front
 * screen's views.
 */
package com.lorsatra.loadmaxx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: starts the launcher activity with
 * location permission granted, brings each activity the app starts to the front (pausing the one
 * it covers, resuming that one again when the front one finishes), and hands each service intent
 * to the one LoadMaxxCore, as the system would. Intents for other apps (mail) are kept in sentOut.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final List<Intent> sentOut = new ArrayList<>();
    public ServiceController<LoadMaxxCore> core;
    /**
     * Counts up from 1 across all commands, so each onStartCommand gets a new startId.
     */
    private int startId;

    public static AppHost start() {
        AppHost host = new AppHost();
        // Granted before the first screen exists, so currentDataAsJson takes its location branch.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
        host.open(main.setClassName(host.app, launcher.activityInfo.name));
        host.settle();
        return host;
    }

    public Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    public LoadMaxxCore core() {
        return core.get();
    }

    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!screens.isEmpty()) {
            // The covered screen is paused and stopped but kept, so settle can restart and resume
            // it when the new one finishes.
            screens.get(screens.size() - 1).pause().stop();
        }
        // setup takes the new screen through create, start and resume, so its onResume
        // registrations are in place before settle returns.
        screens.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs what is due on the main thread and hands on what the app started, until nothing is left. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            // Runs only what is due at the current clock time, so the core's tick, posted TICK_MS
            // ahead, waits for wait.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (service != null) {
                if (core == null) {
                    // Created with the first intent only; later intents reach the same instance,
                    // as the system keeps one running service.
                    core = Robolectric.buildService(LoadMaxxCore.class, service).create();
                }
                core.withIntent(service).startCommand(0, ++startId);
                // Each pass takes at most one service and one activity; busy keeps the loop going
                // until a pass finds neither and no finishing screen.
                busy = true;
            }
            if (activity != null) {
                if (activity.getComponent() != null && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(activity);
                } else {
                    sentOut.add(activity);
                }
                busy = true;
            }
            // size > 1 means the launcher screen is never removed, even when it finishes.
            if (screens.size() > 1 && screen().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                screens.get(screens.size() - 1).restart().resume();
                busy = true;
            }
        }
    }

    /** Lets the time pass, as the service's steady broadcast and Bluetooth time-outs need. */
    public void wait(int ms) {
        // For example, wait(TICK_MS) lets one tick run: it sends a request if connected and a
        // state broadcast that the registered screens then receive.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    public void back() {
        screen().onBackPressed();
        settle();
    }

    /** Taps the view of the front screen that shows this text. */
    public void tap(String text) {
        View view = find(screen().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + screen().getClass().getSimpleName() + ": " + texts());
        }
        view.performClick();
        settle();
    }

    /** The texts of each row of a list on the front screen. */
    public List<String> rows(int listId) {
        ListView list = screen().findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Each row's view is built fresh from the adapter, so it shows the adapter's current data
        // even when the list has not laid it out; with no adapter the result is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    public void tapRow(int listId, int position) {
        ListView list = screen().findViewById(listId);
        // The row's position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    public void menu(int itemId) {
        shadowOf(screen()).clickMenuItem(itemId);
        settle();
    }

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen().findViewById(android.R.id.content), texts);
        return texts;
    }

    private static View find(View view, String text) {
        // isShown requires every ancestor to be visible too; the first match in depth-first order
        // wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // Skips a hidden view together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
