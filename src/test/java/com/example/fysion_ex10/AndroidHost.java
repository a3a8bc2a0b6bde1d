/*
 * Runs the app's Android side under Robolectric for the tests and the console host. The
 * constructor makes VpnService.prepare ask for consent, launches MainActivity through setup() and
 * takes a first step. step() advances the main looper by the wall-clock time since the last step.
 * It then repeats passes until a pass starts neither a service nor an activity: it starts queued
 * services, destroys stopped ones, hands started activities on and idles the looper. Started
 * services are held one per class in a map that service(), removeTask and the destroy helpers
 * share, and the notification with id 1 is printed whenever its text changes.
 */
package com.example.fysion_ex10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.PrintStream;
import java.net.Socket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Android's part for the app in the Robolectric host: launches MainActivity, runs the services the app
 * starts, hands activity starts and the VPN consent on, and keeps the main looper in step with real time.
 * Call step() from the main (test) thread.
 */
final class AndroidHost {
    /**
     * The action of this intent is what answerForResult matches, and prepare keeps returning this
     * intent until the consent is accepted.
     */
    static final Intent CONSENT = new Intent("android.net.VpnService.CONSENT");

    final ActivityController<MainActivity> activity;
    /**
     * Keyed by class name, so each service class has at most one instance, and it is kept in start
     * order; an entry exists from the first start until destroy removes it.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final PrintStream out;
    private final ShadowApplication app;
    /**
     * Set at construction, so the first step idles the looper for the time spent building the
     * host.
     */
    private long lastStep = System.nanoTime();
    private String lastShown;
    /**
     * Shared by every service and pre-incremented, so the first onStartCommand of the run gets 1,
     * the next 2, and so on.
     */
    private int startId;

    AndroidHost(PrintStream out) {
        this.out = out;
        // Sends android.util.Log output of the app to the same stream as the host's own lines.
        ShadowLog.stream = out;
        // Until the user accepts, VpnService.prepare asks for consent.
        ShadowVpnService.setPrepareResult(CONSENT);
        app = shadowOf(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() drives MainActivity through create, start, post-create, resume and visible
        // before the first step.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        step();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Null when that class was never started or has been destroyed since.
        return (T) services.get(cls.getName());
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with id 1 is posted; shown() and the callers that tap the stop
        // action rely on that.
        return shadowOf(nm).getNotification(1);
    }

    /** Does what Android would have done since the last step. */
    void step() {
        long now = System.nanoTime();
        // Runs the main-looper tasks that fell due in the elapsed time, so posts delayed by, for
        // example, 300 ms run only after 300 ms of real time have passed between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep));
        lastStep = now;
        Intent it;
        boolean more = true;
        while (more) {
            more = false;
            // A service that calls stopSelf inside onStartCommand is destroyed before the next
            // queued intent. Setting more forces another pass, because the start may have posted
            // work or further starts.
            while ((it = app.getNextStartedService()) != null) {
                startService(it);
                destroySelfStopped();
                more = true;
            }
            // Services stopped through stopService are destroyed here; these stops alone do not
            // cause another pass.
            while ((it = app.getNextStoppedService()) != null) {
                destroy(it.getComponent());
            }
            destroySelfStopped();
            while ((it = app.getNextStartedActivity()) != null) {
                more = true;
                ComponentName c = it.getComponent();
                // Intents for MainActivity reach the live activity through onNewIntent; any other
                // start, such as the consent dialog, goes to answerForResult.
                if (c != null && c.getClassName().equals(MainActivity.class.getName())) {
                    activity.newIntent(it);
                } else {
                    answerForResult();
                }
            }
            // Runs tasks that are due now; anything they queue is picked up by the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        printNotification();
    }

    /** The user accepts the VPN consent dialog; other requests for a result get no answer. */
    private void answerForResult() {
        ShadowActivity sa = shadowOf(activity.get());
        // Drains every pending for-result start; requests that are not for consent are dropped
        // unanswered.
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
            if (!CONSENT.getAction().equals(r.intent.getAction())) continue;
            out.println("VPN consent: the user accepts");
            // From now on prepare reports the consent as given, so later starts ask for no dialog.
            ShadowVpnService.setPrepareResult(null);
            // Delivers RESULT_OK with the request's own intent and request code to the activity's
            // onActivityResult.
            sa.receiveResult(r.intent, Activity.RESULT_OK, null);
        }
    }

    private void startService(Intent it) {
        String name = it.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            try {
                // Built with the first start intent; create() runs onCreate once, before the first
                // onStartCommand.
                s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), it).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, s);
        }
        // Flags 0; the value onStartCommand returns is not looked at.
        s.onStartCommand(it, 0, ++startId);
    }

    private void destroySelfStopped() {
        // The copy lets destroy remove entries from the map while the loop runs.
        for (Service s : services.values().toArray(new Service[0])) {
            if (shadowOf(s).isStoppedBySelf()) destroy(new ComponentName(s, s.getClass()));
        }
    }

    private void destroy(ComponentName c) {
        Service s = services.remove(c.getClassName());
        // Names with no live service, such as a second stop, are ignored.
        if (s != null) s.onDestroy();
    }

    /** The user closes the app: MainActivity finishes and is destroyed. */
    void finish() {
        // Makes a second call do nothing, for example the test teardown after a test has already
        // closed the app.
        if (activity.get().isDestroyed()) return;
        activity.get().finish();
        activity.pause().stop().destroy();
        step();
    }

    /** The user removes the app's task. */
    void removeTask() {
        // Each live service gets onTaskRemoved with a null intent; the step after it carries out
        // the stops and starts this causes.
        for (Service s : services.values().toArray(new Service[0])) s.onTaskRemoved(null);
        step();
    }

    /** Taps the notification's stop action. */
    void tapStop() throws Exception {
        // The first action's PendingIntent queues a service start, which only the following step
        // delivers; without a notification this throws.
        notification().actions[0].actionIntent.send();
        step();
    }

    /** The notification as "title | text", or null when none is shown. */
    String shown() {
        Notification n = notification();
        // For example, title "Home" and text "0B/s ↓ | 0B/s ↑" give "Home | 0B/s ↓ | 0B/s ↑".
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private void printNotification() {
        String now = shown();
        // Prints only changes, including the change to none.
        if (!Objects.equals(now, lastShown)) out.println("notification: " + (now == null ? "none" : now));
        lastShown = now;
    }

    static boolean listening() {
        // Only tests that a TCP connect succeeds; any exception counts as not listening.
        try (Socket ignored = new Socket("127.0.0.1", VpnControlService.CONTROL_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
