/*
 * Runs a loopback TCP control server that reads one newline-terminated JSON request per connection
 * and turns it into actions on the app. Those actions are launching MainActivity to start the VPN,
 * sending a STOP intent to VpnBridgeService, killing a process, updating the traffic rate or
 * notification title, reporting state, copying an asset, or rebroadcasting events. onStartCommand
 * starts a single background thread that binds the socket, spawns a watchdog and loops over
 * accept; onDestroy sets the stop flag and closes the socket to end that loop. Clients that send
 * SUBSCRIBE stay connected and receive the EVT lines that publishEvt writes, whether they come
 * from another client or from the watchdog. The shared state is the highest session number seen,
 * the last reported main pid, and the vpn_state file whose first byte is '1' or '0'.
 */
package com.example.fysion_ex10;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VpnControlService extends Service {
    private static final String TAG = "VpnControlService";
    /**
     * Port on the loopback address that clients connect to; if another socket already holds it,
     * bind fails and the server thread takes its retry path.
     */
    static final int CONTROL_PORT = 27149;
    /**
     * Protocol version placed in every reply and event; requests whose proto field differs, or is
     * missing and so reads as 0, get an ERR with code "proto".
     */
    static final int PROTO = 1;
    /**
     * Static, so it guards across service instances in the process: startServerIfNeeded sets it
     * before creating the thread, and it is cleared when that thread ends or onDestroy runs.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * The currently bound socket; the watchdog keeps running only while this still points at the
     * socket it was started for, and it is cleared in the server thread's finally block and in
     * onDestroy.
     */
    private volatile ServerSocket server;
    /**
     * Set by onDestroy to end the accept loop and the watchdog; the server thread resets it to
     * false on exit so a later start can run.
     */
    private volatile boolean stop = false;
    /**
     * Guards subs, which the accept thread adds to and publishEvt, called from both the accept
     * thread and the watchdog, writes to and prunes.
     */
    private final Object subLock = new Object();
    /**
     * Keeps a subscriber connection together with the writer created for it, so events go through
     * the same UTF-8 writer that carried the OK reply.
     */
    private static final class Sub {
        final Socket socket;
        final OutputStreamWriter writer;
        Sub(Socket s, OutputStreamWriter w){ this.socket = s; this.writer = w; }
    }
    private final List<Sub> subs = new ArrayList<>();
    /**
     * Highest session number seen in START, STOP or EVT requests; it only grows, and it is echoed
     * in replies so clients can compare sessions.
     */
    private volatile long currentSession = 0L;
    private volatile int mainPid = 0; // main app process id for watchdog
    /**
     * Main-thread handler used to run startActivity, startService and VpnBridge calls outside the
     * socket thread.
     */
    private Handler mainHandler;

    /**
     * Starts only the control service via startService; the server thread itself is created later
     * from onStartCommand.
     */
    public static void startControlOnly(Context ctx) {
        Intent it = new Intent(ctx, VpnControlService.class);
        ctx.startService(it);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // Conservative initialization: reset vpn_state to 0 on startup so a
        // stale ACTIVE state is not reported.
        try {
            // The file is truncated and given the single byte '0' on each creation, so
            // readActiveState reports inactive until something writes '1' again; failures are
            // logged and creation continues.
            File f = new File(getFilesDir(), "vpn_state");
            try (FileOutputStream os = new FileOutputStream(f, false)) {
                os.write('0');
                os.flush();
            }
        } catch (Throwable t) {
            Log.w(TAG, "failed to reset vpn_state on create", t);
        }
    }

    // Helper: read current VPN active state.
    // Must be conservative and only return true when VpnBridgeService indicates active AND
    // the on-disk marker confirms it (defensive double-check).
    private boolean readActiveState(Context ctx) {
        // in-memory first check
        if (!VpnBridgeService.isActive()) return false;
        // The file is only checked once VpnBridgeService.isActive() is true; a missing file, an
        // empty file (read returns -1), any first byte other than '1', or a read error all give
        // false.
        try {
            File f = new File(ctx.getFilesDir(), "vpn_state");
            if (!f.exists()) return false;
            try (FileInputStream is = new FileInputStream(f)) {
                int b = is.read();
                return b == '1';
            }
        } catch (Throwable t) {
            Log.w(TAG, "readActiveState failed", t);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls this, but the compareAndSet inside makes repeat calls no-ops
        // while a server thread is running; START_NOT_STICKY means the system does not recreate
        // the service after killing it.
        startServerIfNeeded();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Runs when the user removes the app task: stopSelf leads to onDestroy, and the helper
        // thread waits 200 ms before killing the whole process, which also ends any other
        // components running in it.
        Log.i(TAG, "onTaskRemoved -> stop control service and kill process");
        // Ensure our service stops and the control server loop exits
        stopSelf();
        // Force-kill this process
        new Thread(() -> {
            try { Thread.sleep(200); } catch (Exception ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }).start();
    }

    @Override
    public void onDestroy() {
        // Setting stop before closing the socket matters: close makes the blocked accept throw,
        // the inner catch logs it, and the loop then sees stop and exits.
        stop = true;
        try { if (server != null) server.close(); } catch (Throwable ignored) {}
        server = null;
        started.set(false);
        closeAllSubs();
        super.onDestroy();
    }

    private void closeAllSubs() {
        synchronized (subLock) {
            // Closing each subscriber socket ends that client's stream; the list is then emptied
            // so publishEvt has no one left to write to.
            for (Sub s : subs) { try { s.socket.close(); } catch (Throwable ignored) {} }
            subs.clear();
        }
    }

    /**
     * Builds one EVT line and writes it to each subscriber under subLock. fd is included only when
     * positive and msg only when non-empty, so event "X", session 4, fd 0, msg "" yields an object
     * with just proto, type, event and session.
     */
    private void publishEvt(String event, long session, int fd, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("proto", PROTO);
            o.put("type", "EVT");
            o.put("event", event);
            o.put("session", session);
            if (fd > 0) o.put("fd", fd);
            if (msg != null && !msg.isEmpty()) o.put("msg", msg);
            final String line = o.toString() + "\n";
            synchronized (subLock) {
                // Walking backward lets subs.remove(i) drop a subscriber whose write failed
                // without shifting the entries still to be visited.
                for (int i = subs.size() - 1; i >= 0; --i) {
                    Sub s = subs.get(i);
                    try { s.writer.write(line); s.writer.flush(); }
                    catch (Throwable t) { try { s.socket.close(); } catch (Throwable ignored) {} subs.remove(i); }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Writes one OK line; the session field is left out when sess is 0 or negative.
     */
    private void replyOK(OutputStreamWriter w, String rid, long sess) throws Exception {
        JSONObject o = new JSONObject();
        o.put("proto", PROTO);
        o.put("type", "OK");
        if (rid != null) o.put("rid", rid);
        if (sess > 0) o.put("session", sess);
        w.write(o.toString() + "\n");
        w.flush();
    }

    /**
     * Writes one ERR line, leaving out any of rid, code or msg that is null.
     */
    private void replyERR(OutputStreamWriter w, String rid, String code, String msg) throws Exception {
        JSONObject o = new JSONObject();
        o.put("proto", PROTO);
        o.put("type", "ERR");
        if (rid != null) o.put("rid", rid);
        if (code != null) o.put("code", code);
        if (msg != null) o.put("msg", msg);
        w.write(o.toString() + "\n");
        w.flush();
    }

    /**
     * Signal 0 checks the pid without delivering a signal: success means it exists, ESRCH means it
     * does not, and any other errno such as EPERM counts as existing. If the call fails some other
     * way, it falls back to checking /proc/<pid>. If that also throws, it reports the process as
     * alive, so the watchdog takes no action.
     */
    private boolean procExists(int pid) {
        if (pid <= 0) return false;
        try {
            Os.kill(pid, 0);
            return true;
        } catch (ErrnoException e) {
            return e.errno != OsConstants.ESRCH;
        } catch (Throwable t) {
            try { return new File("/proc/" + pid).exists(); } catch (Throwable ignored) {}
            return true;
        }
    }

    private void startServerIfNeeded() {
        // Only the caller that flips started from false to true creates the thread.
        if (!started.compareAndSet(false, true)) return;
        final Context appCtx = this.getApplicationContext();
        Thread th = new Thread(() -> {
            // Up to five failures of bind or of the server body are tolerated, each followed by a
            // one-second pause; a normal exit through stop leaves via the break instead.
            int retries = 5;
            while (retries > 0 && !stop) {
                try {
                    try (ServerSocket s = new ServerSocket()) {
                        s.setReuseAddress(true);
                        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), CONTROL_PORT), 1);
                        server = s;
                        Log.i(TAG, "control server listening on 127.0.0.1:" + CONTROL_PORT);
                        // start watchdog once the server is bound
                        Thread wd = new Thread(() -> {
                            // The watchdog ends once stop is set or server no longer refers to
                            // this socket, which the finally block ensures when the server exits.
                            while (!stop && server == s) {
                                try { Thread.sleep(1000); } catch (Throwable ignored) {}
                                int pid = mainPid;
                                // It acts only after START or PING reported a pid, the VPN reads
                                // as active and that pid is gone. Writing '0' then makes
                                // readActiveState false, so one disappearance yields a single
                                // VPN_STOPPED event rather than one per second.
                                if (pid > 0 && readActiveState(appCtx) && !procExists(pid)) {
                                    Log.w(TAG, "watchdog: main pid " + pid + " is gone; stopping VPN");
                                    // reset the on-disk state and notify subscribers
                                    try {
                                        File f = new File(appCtx.getFilesDir(), "vpn_state");
                                        try (FileOutputStream os = new FileOutputStream(f, false)) { os.write('0'); os.flush(); }
                                    } catch (Throwable ex) {
                                        Log.w(TAG, "watchdog reset state failed", ex);
                                    }
                                    publishEvt("VPN_STOPPED", currentSession, 0, "watchdog");
                                }
                            }
                        }, "vpn-control-watchdog");
                        wd.start();
                        // Each connection carries one request line; after replying, the socket is
                        // closed, except for SUBSCRIBE, whose socket is kept in subs.
                        while (!stop) {
                            Socket client = null;
                            try {
                                client = s.accept();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                                OutputStreamWriter writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);

                                // A connection that closes without sending a line gets null here
                                // and is just closed; a blank line gets an ERR with code "empty".
                                String line = reader.readLine();
                                if (line != null) {
                                    line = line.trim();
                                    if (line.isEmpty()) {
                                        replyERR(writer, null, "empty", "empty");
                                    } else if (line.startsWith("{")) {
                                        // Malformed JSON throws here and lands in the catch below,
                                        // which logs it and closes the connection without a reply.
                                        JSONObject req = new JSONObject(line);
                                        int proto = req.optInt("proto", 0);
                                        String type = req.optString("type", "");
                                        // A missing rid stays null so every reply omits the field.
                                        String rid = req.optString("rid", null);
                                        long sess = req.optLong("session", 0);
                                        if (proto != PROTO) {
                                            replyERR(writer, rid, "proto", "bad proto");
                                        } else {
                                            if ("START".equals(type)) {
                                                boolean enableV6 = req.optBoolean("ipv6", true);
                                                int pid = req.optInt("pid", 0);
                                                String title = req.optString("title", "");
                                                // currentSession only moves up: with currentSession
                                                // 5, a START carrying session 3 leaves it at 5 and
                                                // the activity is launched with SESSION 5.
                                                if (sess > currentSession) currentSession = sess;
                                                // Update main pid for watchdog
                                                if (pid > 0) mainPid = pid;
                                                Intent it = new Intent(appCtx, MainActivity.class);
                                                // Started from a non-UI context (service), so a new task is required.
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                it.putExtra("VPN_START", true);
                                                it.putExtra("ENABLE_IPV6", enableV6);
                                                it.putExtra("SESSION", currentSession);
                                                if (title != null && !title.trim().isEmpty()) {
                                                    it.putExtra("TITLE", title.trim());
                                                }
                                                Handler h = mainHandler;
                                                // The OK reply follows immediately after posting, so
                                                // it confirms the request was accepted, not that the
                                                // VPN started; without a handler the activity is
                                                // started on this socket thread.
                                                if (h != null) h.post(() -> appCtx.startActivity(it));
                                                else appCtx.startActivity(it);
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("STOP".equals(type)) {
                                                // If a newer session was already seen, ignore stale STOP
                                                if (sess > 0 && sess < currentSession) {
                                                    // Example: with currentSession 5, STOP session 3
                                                    // replies OK with session 5 and sends nothing;
                                                    // session 0 is never treated as stale, and session 7
                                                    // raises currentSession to 7 before the STOP intent
                                                    // carries it.
                                                    replyOK(writer, rid, currentSession);
                                                } else {
                                                    if (sess > currentSession) currentSession = sess;
                                                    Intent it = new Intent(appCtx, VpnBridgeService.class);
                                                    it.setAction("STOP");
                                                    it.putExtra("SESSION", currentSession);
                                                    Handler h = mainHandler;
                                                    // startService failures are caught inside the posted
                                                    // task, so a refusal is only logged and the client
                                                    // has already received OK.
                                                    if (h != null) h.post(() -> { try { appCtx.startService(it); } catch (Throwable t) { Log.w(TAG, "STOP failed", t);} });
                                                    else { try { appCtx.startService(it); } catch (Throwable t) { Log.w(TAG, "STOP failed", t);} }
                                                    replyOK(writer, rid, currentSession);
                                                }
                                                client.close();
                                                continue;
                                            } else if ("KILL".equals(type)) {
                                                int pid = req.optInt("pid", 0);
                                                // A missing or non-positive pid falls back to the
                                                // last pid reported by START or PING; if neither is
                                                // known, nothing is killed, but OK is still
                                                // returned.
                                                if (pid <= 0) pid = mainPid;
                                                if (pid > 0) {
                                                    try { android.os.Process.killProcess(pid); } catch (Throwable ignored) {}
                                                }
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("RATE".equals(type)) {
                                                long down = 0, up = 0;
                                                try { down = req.optLong("downBps", 0); up = req.optLong("upBps", 0); } catch (Throwable ignored) {}
                                                // Negative rates are clamped to 0 before reaching
                                                // VpnBridge.setTrafficRate; the fDown and fUp copies
                                                // exist because the lambda needs effectively final
                                                // values.
                                                if (down < 0) down = 0; if (up < 0) up = 0;
                                                final long fDown = down, fUp = up;
                                                Handler h = mainHandler;
                                                if (h != null) h.post(() -> VpnBridge.setTrafficRate(appCtx, fDown, fUp));
                                                else VpnBridge.setTrafficRate(appCtx, fDown, fUp);
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("TITLE".equals(type)) {
                                                String title = req.optString("title", "");
                                                // A blank title is ignored and the request still
                                                // gets OK.
                                                if (title != null && !title.trim().isEmpty()) {
                                                    Handler h = mainHandler;
                                                    if (h != null) h.post(() -> VpnBridge.setNotificationTitle(appCtx, title.trim()));
                                                    else VpnBridge.setNotificationTitle(appCtx, title.trim());
                                                }
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("EVT".equals(type)) {
                                                String ev = req.optString("event", "");
                                                int fd = req.optInt("fd", 0);
                                                String msg = req.optString("msg", "");
                                                // An EVT without a session uses the current one; a
                                                // larger session raises currentSession, and
                                                // subscribers receive the sender's own session
                                                // value.
                                                long evSess = req.optLong("session", currentSession);
                                                if (evSess > currentSession) currentSession = evSess;
                                                publishEvt(ev, evSess, fd, msg);
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("STATE".equals(type)) {
                                                // The reply is OK plus a state field that is ACTIVE
                                                // only when both the bridge and the vpn_state file
                                                // agree.
                                                boolean active = readActiveState(appCtx);
                                                JSONObject st = new JSONObject();
                                                st.put("proto", PROTO);
                                                st.put("type", "OK");
                                                if (rid != null) st.put("rid", rid);
                                                st.put("state", active ? "ACTIVE" : "INACTIVE");
                                                st.put("session", currentSession);
                                                writer.write(st.toString() + "\n");
                                                writer.flush();
                                                client.close();
                                                continue;
                                            } else if ("PING".equals(type)) {
                                                // Update main pid for watchdog
                                                int pid = req.optInt("pid", 0);
                                                if (pid > 0) mainPid = pid;
                                                replyOK(writer, rid, currentSession);
                                                client.close();
                                                continue;
                                            } else if ("SUBSCRIBE".equals(type)) {
                                                // Keep the connection open to receive EVT lines
                                                replyOK(writer, rid, currentSession);
                                                // A zero timeout means reads on this socket block
                                                // without limit; it stays open in subs until a write
                                                // to it fails or closeAllSubs runs.
                                                client.setSoTimeout(0);
                                                synchronized (subLock) { subs.add(new Sub(client, writer)); }
                                                continue;
                                            } else if ("EXTRACT_ASSET".equals(type)) {
                                                try {
                                                    // Copies the packaged asset cfg_init.dat into
                                                    // files/fyne/cfg_init.tar.gz in 8 KB chunks,
                                                    // overwriting any existing file, and replies with
                                                    // its absolute path in msg; any failure gives ERR
                                                    // "extract_error". This branch and the unknown
                                                    // branch have no continue, so they reach the
                                                    // client.close() after the if.
                                                    File fyneDir = new File(appCtx.getFilesDir(), "fyne");
                                                    fyneDir.mkdirs();
                                                    File outFile = new File(fyneDir, "cfg_init.tar.gz");
                                                    try (InputStream is = appCtx.getAssets().open("cfg_init.dat");
                                                         FileOutputStream fos = new FileOutputStream(outFile)) {
                                                        byte[] buf = new byte[8192];
                                                        int n;
                                                        while ((n = is.read(buf)) != -1) {
                                                            fos.write(buf, 0, n);
                                                        }
                                                        fos.flush();
                                                    }
                                                    JSONObject ok = new JSONObject();
                                                    ok.put("proto", PROTO);
                                                    ok.put("type", "OK");
                                                    if (rid != null) ok.put("rid", rid);
                                                    ok.put("msg", outFile.getAbsolutePath());
                                                    writer.write(ok.toString() + "\n");
                                                    writer.flush();
                                                } catch (Exception e) {
                                                    replyERR(writer, rid, "extract_error", e.getMessage());
                                                }
                                            } else {
                                                // The type is echoed in msg, e.g. type "FOO" gives
                                                // "unknown type=FOO".
                                                replyERR(writer, rid, "unknown", "unknown type=" + type);
                                            }
                                        }
                                    } else {
                                        // legacy plain STATE support
                                        String upper = line.toUpperCase();
                                        // Matching is case-insensitive, so "state" works too; the
                                        // reply is a bare ACTIVE or INACTIVE line rather than
                                        // JSON, while any other text gets a JSON ERR.
                                        if ("STATE".equals(upper)) {
                                            boolean active = readActiveState(appCtx);
                                            writer.write(active ? "ACTIVE\n" : "INACTIVE\n");
                                        } else {
                                            replyERR(writer, null, "legacy", "unsupported legacy command");
                                        }
                                        writer.flush();
                                        client.close();
                                        continue;
                                    }
                                }
                                client.close();
                            } catch (Throwable t) {
                                // Per-connection errors, including parse errors and the exception
                                // from accept after onDestroy closes the socket, are logged here,
                                // and the loop goes on to check stop.
                                Log.w(TAG, "control socket error", t);
                                try { if (client != null) client.close(); } catch (Throwable ignored) {}
                                // continue accepting
                            }
                        }
                        // Reached only when stop ended the loop; the break skips the retry logic.
                        s.close();
                        break;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "control server failed", t);
                    retries--;
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                } finally {
                    // On both normal and failed exits, clearing server ends the watchdog and
                    // dropping subscribers closes their sockets, before any retry binds a new
                    // socket.
                    server = null;
                    closeAllSubs();
                }
            }
            // After the loop ends, whether through stop or after five failures, both flags are
            // reset so a later onStartCommand can start a fresh server thread.
            stop = false;
            started.set(false);
        });
        th.setName("vpn-control-server");
        th.start();
    }
}
