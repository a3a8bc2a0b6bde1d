/*
 * Tests each job of the app by acting as the program on the other end of the loopback control
 * port. Each test gets a fresh AndroidHost, waits for the port and opens a SUBSCRIBE connection
 * whose lines a daemon thread queues. Requests go out as one line per connection through askLine
 * and ask. await steps the host every 10 ms for at most 5 s, because the app's work only runs when
 * the host advances the looper and services. The session counter rises with each start, so a STOP
 * or a notification intent can name the current or an older session.
 */
package com.example.fysion_ex10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.example.fysion_ex10.shadows.ShadowVpnServiceBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/** One test a job of the app, over the real control port, with the host doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private AndroidHost host;
    /**
     * Filled in arrival order by the subscriber thread; event() takes from the head, so a test
     * must read events in the order the app sends them.
     */
    private BlockingQueue<String> events;
    /**
     * The helpers pre-increment this, so the first start of a test uses 101 and session - 1 names
     * an older session.
     */
    private long session = 100;

    @AfterClass
    public static void letJvmExit() {
        // Restores the JVM's default so the run can exit once the class is done.
        System.setSecurityManager(null);
    }

    @BeforeClass
    public static void keepJvm() {
        // Leaving the app ends the process with System.exit: here that must not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Everything but exit is allowed, so the test run itself is not held back by this
            // manager.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            // The app's System.exit then ends in this exception instead of ending the JVM.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
    }

    @Before
    public void launch() throws Exception {
        // With the system property hostlog set, the host's log goes to stdout; otherwise it is
        // discarded.
        host = new AndroidHost(System.getProperty("hostlog") != null ? System.out : new PrintStream(OutputStream.nullOutputStream()));
        // await gives up silently after 5 s; the assertion that follows turns a timeout into a
        // failure, and the tests keep this pattern throughout.
        await(AndroidHost::listening);
        assertTrue(AndroidHost.listening());
        // Subscribed before any job runs, so no event of the test is missed.
        events = subscribe();
    }

    @After
    public void leave() {
        // After a test that already left the app, this returns at once and the wait below only
        // checks that the port is closed.
        host.finish();
        await(() -> !AndroidHost.listening());
    }

    @Test
    public void appStart_listensOnControlPortAndAsksForNotifications() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VpnApp);
        assertEquals("INACTIVE", state());
        // Launching the activity must have requested exactly POST_NOTIFICATIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
    }

    @Test
    public void start_opensTunnelShowsNotificationAndReportsActive() throws Exception {
        // With ipv6 false only the IPv4 address and default route are set; the restart at 344 with
        // ipv6 true adds the IPv6 pair.
        JSONObject ok = ask(start(session, "Home", ",\"ipv6\":false"));
        assertEquals("OK", ok.getString("type"));
        assertEquals(session, ok.getLong("session"));
        JSONObject active = event("VPN_ACTIVE");
        assertEquals(session, active.getLong("session"));
        assertTrue(active.getInt("fd") > 0);
        // established is the builder that called establish last, so it reflects this start.
        assertEquals(Arrays.asList("198.18.0.1/16"), ShadowVpnServiceBuilder.established.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowVpnServiceBuilder.established.routes);
        assertEquals("Home | 0B/s ↓ | 0B/s ↑", host.shown());
        Notification n = host.notification();
        assertTrue(n.getLargeIcon() != null);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        JSONObject state = ask("{\"proto\":1,\"type\":\"STATE\"}");
        assertEquals("ACTIVE", state.getString("state"));
        assertEquals(session, state.getLong("session"));

        // The first session is stopped before a session with the next number starts.
        stopVpn();
        ask(start(++session, "Home", ",\"ipv6\":true"));
        event("VPN_ACTIVE");
        assertEquals(Arrays.asList("198.18.0.1/16", "fdfe:dcba:9876::1/64"), ShadowVpnServiceBuilder.established.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.established.routes);
    }

    @Test
    public void consent_okStartsRememberedSessionAndCancelStartsNothing() throws Exception {
        // A cancelled consent must start no bridge service.
        answerConsent(Activity.RESULT_CANCELED);
        assertNull(host.service(VpnBridgeService.class));

        // Uses a fresh session number; the OK result must start exactly the session and title
        // carried by that intent.
        answerConsent(Activity.RESULT_OK);
        assertEquals(session, event("VPN_ACTIVE").getLong("session"));
        assertEquals("Cafe | 0B/s ↓ | 0B/s ↑", host.shown());
    }

    @Test
    public void stop_closesTunnelButNotForAnOlderSession() throws Exception {
        startVpn("Home");
        // A STOP naming session - 1 is ignored, and the step lets any wrongly started stop run
        // before STATE is checked.
        ask("{\"proto\":1,\"type\":\"STOP\",\"session\":" + (session - 1) + "}");
        host.step();
        assertEquals("ACTIVE", state());

        ask("{\"proto\":1,\"type\":\"STOP\",\"session\":" + session + "}");
        assertVpnStopped();
    }

    @Test
    public void rate_showsEachUnitAndNegativeAsZero() throws Exception {
        startVpn("Home");
        // The expected strings show the units: -5 shows as 0B/s; 1536 / 1024 = 1.5KB/s; 2097152 =
        // 2 × 1024² gives 2.0MB/s; 3221225472 = 3 × 1024³ gives 3.0GB/s; below 1024 the plain byte
        // count is shown.
        assertRate("Home | 512B/s ↓ | 0B/s ↑", 512, -5);
        assertRate("Home | 1.5KB/s ↓ | 2.0MB/s ↑", 1536, 2097152);
        assertRate("Home | 3.0GB/s ↓ | 0B/s ↑", 3221225472L, 0);
        assertRate("Home | 0B/s ↓ | 0B/s ↑", 0, 0);
    }

    @Test
    public void title_changesWhileUpAndBlankIsIgnored() throws Exception {
        startVpn("Home");
        // " Work " must show trimmed as "Work", and the blank title that follows must leave it
        // unchanged.
        ask("{\"proto\":1,\"type\":\"TITLE\",\"title\":\" Work \"}");
        await(() -> host.shown().startsWith("Work |"));
        assertEquals("Work | 0B/s ↓ | 0B/s ↑", host.shown());
        ask("{\"proto\":1,\"type\":\"TITLE\",\"title\":\"  \"}");
        host.step();
        assertTrue(host.shown().startsWith("Work |"));
    }

    @Test
    public void events_areRelayedToSubscribers() throws Exception {
        // The relayed line must keep the event name, session and msg as sent.
        ask("{\"proto\":1,\"type\":\"EVT\",\"event\":\"HELLO\",\"session\":7,\"msg\":\"hi\"}");
        JSONObject evt = event("HELLO");
        assertEquals(7, evt.getLong("session"));
        assertEquals("hi", evt.getString("msg"));
    }

    @Test
    public void plainState_answersActiveOrInactive() throws Exception {
        // A bare word, not JSON, is answered, in either letter case.
        assertEquals("INACTIVE", askLine("state"));
        startVpn("Home");
        assertEquals("ACTIVE", askLine("STATE"));
    }

    @Test
    public void watchdog_stopsWhenPingedProcessIsGone() throws Exception {
        startVpn("Home");
        // A real process whose pid is pinged, then destroyed and reaped so that pid is gone; the
        // watchdog must then stop the session with msg "watchdog".
        Process main = new ProcessBuilder("sleep", "60").start();
        ask("{\"proto\":1,\"type\":\"PING\",\"pid\":" + main.pid() + "}");
        main.destroy();
        main.waitFor();
        JSONObject stopped = event("VPN_STOPPED");
        assertEquals("watchdog", stopped.getString("msg"));
        assertEquals(session, stopped.getLong("session"));
    }

    @Test
    public void kill_killsGivenOrLastPingedPid() throws Exception {
        // KILL with a pid kills that pid; KILL without one must kill the pid of the last PING,
        // here this JVM's pid.
        ask("{\"proto\":1,\"type\":\"KILL\",\"pid\":4242}");
        assertTrue(ShadowProcess.wasKilled(4242));
        int self = (int) ProcessHandle.current().pid();
        ask("{\"proto\":1,\"type\":\"PING\",\"pid\":" + self + "}");
        ask("{\"proto\":1,\"type\":\"KILL\"}");
        assertTrue(ShadowProcess.wasKilled(self));
    }

    @Test
    public void extractAsset_copiesFirstConfig() throws Exception {
        JSONObject ok = ask("{\"proto\":1,\"type\":\"EXTRACT_ASSET\"}");
        assertEquals("OK", ok.getString("type"));
        String path = ok.getString("msg");
        // The reply's msg is the path of the copy under files/fyne, which must equal the asset
        // cfg_init.dat byte for byte.
        assertTrue(path.endsWith("/files/fyne/cfg_init.tar.gz"));
        try (InputStream asset = host.context().getAssets().open("cfg_init.dat")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(Paths.get(path)));
        }
    }

    @Test
    public void refusals_answerErrWithCode() throws Exception {
        // Each refusal is an ERR with a code: an empty line, an unsupported proto, an unknown type
        // and a non-JSON line other than state.
        assertEquals("empty", ask("").getString("code"));
        assertEquals("proto", ask("{\"proto\":2,\"type\":\"STATE\"}").getString("code"));
        assertEquals("unknown", ask("{\"proto\":1,\"type\":\"NOPE\"}").getString("code"));
        assertEquals("legacy", ask("HELLO").getString("code"));
    }

    @Test
    public void notificationStop_asksBackendThenStopsItself() throws Exception {
        startVpn("Home");
        host.tapStop();
        // The backend is told first, with the session, and the service then stops by itself.
        assertEquals(session, event("USER_REQUEST_STOP").getLong("session"));
        assertVpnStopped();
    }

    @Test
    public void notificationStopFromOlderSession_onlyRemovesNotification() throws Exception {
        startVpn("Home");
        // A USER_STOP naming session - 1, sent as if from an older notification.
        Intent stale = new Intent(host.context(), VpnBridgeService.class).setAction("USER_STOP").putExtra("SESSION", session - 1);
        host.context().startForegroundService(stale);
        await(() -> host.notification() == null);
        assertNull(host.notification());
        // The 300 ms pause and the step give a wrongly handled stop time to show, in STATE or as
        // an event, before both are checked.
        Thread.sleep(300);
        host.step();
        assertEquals("ACTIVE", state());
        assertTrue(events.isEmpty());
        stopVpn();
    }

    @Test
    public void revoke_stopsVpn() throws Exception {
        startVpn("Home");
        // A revocation reaches the running service directly through onRevoke.
        host.service(VpnBridgeService.class).onRevoke();
        assertVpnStopped();
    }

    @Test
    public void leaving_stopsVpnAndServicesAndEndsProcess() throws Exception {
        startVpn("Home");
        host.finish();
        assertAppEnded();
    }

    @Test
    public void taskRemoved_stopsVpnAndServicesAndEndsProcess() throws Exception {
        startVpn("Home");
        host.removeTask();
        assertAppEnded();
    }

    // --- helpers: the Go program's side of the control port, and waiting in step with the host

    private static String start(long session, String title, String more) {
        // more is appended as it stands and must be empty or start with a comma, and the title is
        // inserted unescaped. For example, start(101, "Home", "") gives
        // {"proto":1,"type":"START","session":101,"title":"Home"}.
        return "{\"proto\":1,\"type\":\"START\",\"session\":" + session + ",\"title\":\"" + title + "\"" + more + "}";
    }

    private void startVpn(String title) throws Exception {
        ask(start(++session, title, ""));
        event("VPN_ACTIVE");
    }

    private void stopVpn() throws Exception {
        ask("{\"proto\":1,\"type\":\"STOP\",\"session\":" + session + "}");
        event("VPN_STOPPED");
    }

    /** A stop's outcome: VPN_STOPPED, the notification gone, STATE INACTIVE. */
    private void assertVpnStopped() throws Exception {
        event("VPN_STOPPED");
        await(() -> host.notification() == null);
        assertNull(host.notification());
        assertEquals("INACTIVE", state());
    }

    /** The outcome of leaving the app or removing its task: VPN down, control service gone, the process killed. */
    private void assertAppEnded() {
        // The pid the app sees for itself, which leaving must pass to the kill.
        int pid = android.os.Process.myPid();
        await(() -> !AndroidHost.listening() && ShadowProcess.wasKilled(pid));
        assertFalse(AndroidHost.listening());
        assertFalse(VpnBridgeService.isActive());
        // The host drops a service from its map only after destroying it, so null here means the
        // control service was destroyed.
        assertNull(host.service(VpnControlService.class));
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    private void answerConsent(int result) {
        // The same extras that make MainActivity start a session; prepare still returns the
        // consent intent, so the activity asks for a result.
        Intent it = new Intent(host.context(), MainActivity.class).putExtra("VPN_START", true)
                .putExtra("SESSION", ++session).putExtra("TITLE", "Cafe");
        host.activity.newIntent(it);
        ShadowActivity sa = shadowOf(host.activity.get());
        // Taken here before any step, so the host's answerForResult cannot accept it first and the
        // test chooses the result.
        ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
        assertEquals(VpnBridge.REQUEST_VPN, asked.requestCode);
        sa.receiveResult(asked.intent, result, null);
        host.step();
    }

    private void assertRate(String expected, long down, long up) throws Exception {
        ask("{\"proto\":1,\"type\":\"RATE\",\"downBps\":" + down + ",\"upBps\":" + up + "}");
        await(() -> expected.equals(host.shown()));
        assertEquals(expected, host.shown());
    }

    private static String askLine(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", VpnControlService.CONTROL_PORT)) {
            // A silent app then fails the read after 5 s instead of hanging the test.
            s.setSoTimeout(5000);
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Only the first reply line is read; closing the socket ends the connection.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    private static String state() throws Exception {
        return ask("{\"proto\":1,\"type\":\"STATE\"}").getString("state");
    }

    private static JSONObject ask(String line) throws Exception {
        return new JSONObject(askLine(line));
    }

    private static BlockingQueue<String> subscribe() throws Exception {
        // This socket stays open for the whole test and is closed by the reader thread when the
        // stream ends.
        Socket s = new Socket("127.0.0.1", VpnControlService.CONTROL_PORT);
        s.getOutputStream().write("{\"proto\":1,\"type\":\"SUBSCRIBE\"}\n".getBytes(StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        // The first line must acknowledge the subscription; every later line is an event.
        assertEquals("OK", new JSONObject(in.readLine()).getString("type"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (Socket closing = s) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** The next EVT line that the subscriber gets; it must be the given event. */
    private JSONObject event(String name) throws Exception {
        String[] line = new String[1];
        // The array lets the lambda keep the line it polled; between polls await steps the host.
        await(() -> (line[0] = events.poll()) != null);
        assertTrue("no " + name, line[0] != null);
        JSONObject evt = new JSONObject(line[0]);
        // On a mismatch the message shows the whole line that arrived.
        assertEquals(line[0], name, evt.getString("event"));
        return evt;
    }

    /** Steps the host until done, for 5 s at most: the caller asserts. */
    private void await(Supplier<Boolean> done) {
        // Deadline of 5 s; when it passes the loop just returns.
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            host.step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
