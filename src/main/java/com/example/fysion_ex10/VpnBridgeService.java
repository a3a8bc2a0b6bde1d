/*
 * A VpnService that builds the tunnel, hands a duplicate of its descriptor to native code, and
 * keeps a foreground notification that shows the title and traffic rates. onStartCommand branches
 * on the intent action. TITLE and RATE only refresh the notification, USER_STOP asks the backend
 * to stop and forces a stop after two seconds, STOP closes right away, and any other intent sets
 * up the tunnel unless one is already open. stopAndClose is the single teardown path, guarded by
 * the sessionOpen flag. It reports VPN_STOPPED over the control port the same way VPN_ACTIVE is
 * reported after startup, while static flags and a vpn_state file record whether the tunnel is up.
 */
package com.example.fysion_ex10;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VpnBridgeService extends VpnService {

    private static final String TAG = "VpnBridgeService";
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIF_ID = 1;
    private static final String ACTION_START = "START";
    private static final String ACTION_STOP = "STOP";
    private static final String ACTION_TITLE = "TITLE";
    private static final String ACTION_RATE = "RATE";

    // Latest title for notification (useful when Activity is killed and notification needs recreation)
    private static volatile String notifTitle = "fysion-ex10";
    /**
     * vpnActive becomes true once the foreground notification is posted, before the tunnel exists,
     * while tunReady becomes true only after establish succeeds, so isActive needs both.
     */
    private static volatile boolean vpnActive = false;
    private static volatile boolean tunReady = false;
    /**
     * These are the last reported rates in bytes per second, never negative; they are reused
     * whenever a title change or a new start rebuilds the notification.
     */
    private static volatile long lastDownBps = 0;
    private static volatile long lastUpBps = 0;

    /** True only if in tunnel mode and TUN FD is established. */
    public static boolean isActive() {
        return vpnActive && tunReady;
    }

    /**
     * Writes a single character, '1' or '0', to vpn_state in the app files directory, replacing
     * the old contents; failures are only logged so startup and teardown go on.
     */
    private void persistState(boolean active) {
        try {
            File f = new File(getFilesDir(), "vpn_state");
            try (FileOutputStream os = new FileOutputStream(f, false)) {
                os.write(active ? '1' : '0');
                os.flush();
            }
        } catch (Throwable t) {
            Log.w(TAG, "persistState failed", t);
        }
    }
    private ParcelFileDescriptor tun;
    /**
     * sessionId comes from the start intent's SESSION extra and is stamped into the notification's
     * stop action, which lets a stop tap from an older session be recognized.
     */
    private long sessionId = 0;
    private boolean vpnStoppedNotified = false;

    // Guard to prevent double close / double notify ("one session, one lifecycle")
    private final AtomicBoolean sessionOpen = new AtomicBoolean(false);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle title-only updates without touching Go/TUN
        if (intent != null) {
            String act = intent.getAction();
            if (ACTION_TITLE.equals(act)) {
                String t = intent.getStringExtra("TITLE");
                if (t != null && !t.trim().isEmpty()) {
                    // The title is stored even while the VPN is inactive, so the next
                    // ensureForeground uses it.
                    notifTitle = t.trim();
                    // Refresh notification text while the VPN is active.
                    if (vpnActive) {
                        try {
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nm != null) {
                                // Rebuilding the notification under the same NOTIF_ID replaces the
                                // posted one in place.
                                String speeds = fmtRate(lastDownBps) + " ↓ | " + fmtRate(lastUpBps) + " ↑";
                                nm.notify(NOTIF_ID, buildNotification(notifTitle, speeds));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return Service.START_NOT_STICKY;
            }

            if (ACTION_RATE.equals(act)) {
                long down = intent.getLongExtra("DOWN_BPS", 0);
                long up = intent.getLongExtra("UP_BPS", 0);
                // Negative rates are clamped to 0, which fmtRate shows as 0B/s.
                if (down < 0) down = 0;
                if (up < 0) up = 0;
                lastDownBps = down;
                lastUpBps = up;

                if (vpnActive) {
                    try {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            String speeds = fmtRate(down) + " ↓ | " + fmtRate(up) + " ↑";
                            nm.notify(NOTIF_ID, buildNotification(notifTitle, speeds));
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return Service.START_NOT_STICKY;
            }
            if ("USER_STOP".equals(act)) {
                Log.i(TAG, "USER_STOP requested from notification");

                // Ignore stale USER_STOP from an older session (prevents stopping the newly-started VPN)
                long sess = intent.getLongExtra("SESSION", 0);
                // The tap counts as stale only when both sessions are known (nonzero) and differ:
                // a tap from session 5 while session 6 runs is ignored, but session 0 on either
                // side goes on to a real stop.
                if (sess > 0 && sessionId > 0 && sess != sessionId) {
                    Log.i(TAG, "USER_STOP ignored (stale session) sess=" + sess + " current=" + sessionId);
                    // Make sure the stale notification is gone.
                    try {
                        NotificationManager nm = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        if (nm != null) nm.cancel(NOTIF_ID);
                        stopForeground(STOP_FOREGROUND_REMOVE);
                    } catch (Throwable ignored) {
                    }
                    return Service.START_NOT_STICKY;
                }

                // Request Backend to stop (polite), with fallback: if Backend not responsive, stop directly.
                sendEvt("USER_REQUEST_STOP", sessionId, 0, "");
                // If a STOP arrives within 2000 ms, stopAndClose has already cleared sessionOpen
                // and this check does nothing.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // If session still open, force stop.
                    if (sessionOpen.get()) {
                        Log.w(TAG, "USER_STOP fallback triggered: forcing stop");
                        stopAndClose();
                        stopSelf();
                    }
                }, 2000);
                return Service.START_NOT_STICKY;
            }

            if (ACTION_STOP.equals(act)) {
                Log.i(TAG, "STOP requested from backend");
                // STOP is handled even when no session is open; stopAndClose then only clears the
                // flags and the stored state.
                stopAndClose();
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        // 幂等：已经建链就不要重复建
        if (tun != null)
            return Service.START_STICKY;

        // This is reached by START or any other action, including a null intent after a sticky
        // restart; then IPv6 defaults to on and sessionId keeps its old value.
        boolean enableIpv6 = true;
        if (intent != null) {
            enableIpv6 = intent.getBooleanExtra("ENABLE_IPV6", true);
            sessionId = intent.getLongExtra("SESSION", 0);
            String title = intent.getStringExtra("TITLE");
            if (title != null && !title.trim().isEmpty()) {
                notifTitle = title.trim();
            }
        }

        // Prepare for new session lifecycle
        vpnStoppedNotified = false;
        // sessionOpen stays false until establish succeeds, so a stop during setup takes the
        // no-session path in stopAndClose.
        sessionOpen.set(false);

        // 1) 先静默前台（必须立刻 startForeground）
        ensureForeground();

        // 2) 配置 VPN（默认全隧道）
        Builder b = new Builder();
        b.setSession("fysion-ex10");
        b.setMtu(1500);

        // IPv4
        b.addAddress("198.18.0.1", 16);
        // Prefix length 0 makes this a default route, so every IPv4 destination goes into the
        // tunnel; the IPv6 default route is added only when enableIpv6 is set.
        b.addRoute("0.0.0.0", 0);
        if (enableIpv6) {
            b.addAddress("fdfe:dcba:9876::1", 64);
            b.addRoute("::", 0);
        }

        // DNS
        b.addDnsServer("8.8.8.8");
        b.addDnsServer("1.1.1.1");

        // Use a blocking TUN fd.
        if (Build.VERSION.SDK_INT >= 29) {
            b.setBlocking(true);
        }

        // Prevent routing loop: exclude our own package from VPN (ignore failures, don't abort).
        try {
            b.addDisallowedApplication(getPackageName());
            Log.i(TAG, "addDisallowedApplication ok: " + getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "addDisallowedApplication failed", e);
        }

        try {
            tun = b.establish();
            // establish returns null when the app is not prepared for VPN, for example after
            // consent was revoked; the service then stops without opening a session.
            if (tun == null) {
                Log.e(TAG, "establish() returned null");
                tunReady = false;
                sessionOpen.set(false);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // Mark readiness for UI: tun fd is established now.
            tunReady = true;
            // From here on stopAndClose takes its full teardown path, which includes the
            // VPN_STOPPED event.
            sessionOpen.set(true);

            int fd = tun.getFd();
            Log.i(TAG, "TUN established, fd=" + fd);

            // IMPORTANT: never hand the VpnService-owned fd directly to native code.
            // We dup() then detachFd() so that Go side owns a separate fd.
            int goFd = -1;
            try {
                ParcelFileDescriptor dup = ParcelFileDescriptor.dup(tun.getFileDescriptor());
                // detachFd returns the raw descriptor and leaves dup owning nothing, so closing
                // dup below does not close Go's copy; tun keeps its own descriptor, which
                // stopAndClose closes.
                goFd = dup.detachFd(); // transfer ownership to Go
                try {
                    dup.close();
                } catch (Throwable ignored) {
                }
            } catch (Throwable t) {
                // Do NOT fall back to sharing the VpnService-owned fd with native code.
                // A GC/double-close can cause fdsan abort (SIGABRT).
                Log.e(TAG, "dup/detach tun fd failed; abort start to avoid shared-fd crash", t);
                tunReady = false;
                sessionOpen.set(false);
                try {
                    tun.close();
                } catch (Throwable ignored) {
                }
                tun = null;
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            Log.i(TAG, "TUN fd for Go=" + goFd);

            // 3) 把 fd 给 Go
            try {
                // A failure here is only logged: the session stays open and VPN_ACTIVE is still
                // sent.
                VpnNative.onTunFd(sessionId, goFd);
                Log.i(TAG, "VpnNative.onTunFd(session=" + sessionId + ", fd=" + goFd + ") called successfully");
            } catch (Throwable t) {
                Log.e(TAG, "VpnNative.onTunFd failed", t);
            }

            // sendEvt adds the fd field only for values above 0.
            sendEvt("VPN_ACTIVE", sessionId, goFd, "");

            return Service.START_NOT_STICKY;
        } catch (Exception e) {
            Log.e(TAG, "Failed to establish VPN", e);
            tunReady = false;
            sessionOpen.set(false);
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Must run before the slow setup, since a service started with startForegroundService has to
     * call startForeground within the system time limit. It creates the low-importance channel
     * (creating an existing channel id again does not reset it) and posts the notification with
     * the last known rates. It then sets vpnActive and persists '1' even though the tunnel is not
     * yet established.
     */
    private void ensureForeground() {
        String speeds = fmtRate(lastDownBps) + " ↓ | " + fmtRate(lastUpBps) + " ↑";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "VPN",
                        NotificationManager.IMPORTANCE_LOW // ⭐ 低优先级
                );
                nm.createNotificationChannel(ch);
            }
            Notification n = buildNotification(notifTitle, speeds);
            startForeground(NOTIF_ID, n);
        } else {
            Notification n = buildNotification(notifTitle, speeds);
            startForeground(NOTIF_ID, n);
        }

        // Mark VPN active for UI and persist for future process starts.
        vpnActive = true;
        persistState(true);
    }

    /**
     * Builds the ongoing notification whose stop action sends USER_STOP, tagged with the current
     * sessionId, back to this service. Request code 100 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and replaces its extras on each rebuild, so the action carries the latest
     * session; FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing it.
     */
    private Notification buildNotification(String title, String speedText) {
        Intent stopIt = new Intent(this, VpnBridgeService.class);
        stopIt.setAction("USER_STOP");
        stopIt.putExtra("SESSION", sessionId);

        PendingIntent piStop;
        if (Build.VERSION.SDK_INT >= 26) {
            piStop = PendingIntent.getForegroundService(
                    this,
                    100,
                    stopIt,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            piStop = PendingIntent.getService(
                    this,
                    100,
                    stopIt,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Use the launcher icon as the large icon, if it can be decoded.
        Bitmap large = null;
        try {
            // decodeResource can return null, for instance when the launcher icon is an adaptive
            // or vector drawable, which is why large is checked before use.
            large = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        } catch (Throwable ignored) {
        }

        if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(speedText)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                            "停止",
                            piStop).build())
                    .setOngoing(true);

            if (large != null) {
                nb.setLargeIcon(large);
            }
            return nb.build();
        } else {
            Notification.Builder nb = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(speedText)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                            "停止",
                            piStop).build())
                    .setOngoing(true);
            if (large != null) {
                nb.setLargeIcon(large);
            }
            return nb.build();
        }
    }

    /**
     * Divides by 1024 at each step and uses the first unit whose value is below 1024: 1023 stays
     * 1023B/s, 1536 gives 1.5KB/s, and 5242880 gives 5120 KB, so 5.0MB/s. Locale.US keeps the
     * decimal separator a dot.
     */
    private static String fmtRate(long bytesPerSec) {
        // Simple human-readable formatting
        if (bytesPerSec < 1024) {
            return bytesPerSec + "B/s";
        }
        double kb = bytesPerSec / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB/s", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fMB/s", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.1fGB/s", gb);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved -> stop VPN");
        // stopAndClose runs first so the tun descriptor is closed and VPN_STOPPED is queued; the
        // kill below may end the process before the delayed notification removal or the event
        // thread runs.
        stopAndClose();
        stopSelf();
        // Ensure process dies immediately so VPN icon vanishes.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onRevoke() {
        // The system calls this when it takes away the VPN permission, for example when another
        // app starts its own VPN; the tunnel is torn down and the service ends.
        super.onRevoke();
        Log.i(TAG, "onRevoke -> stop VPN");
        stopAndClose();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the session was still open here, stopAndClose wasn't called before destruction.
        boolean wasOpen = sessionOpen.get();
        // stopAndClose sets sessionOpen to false, so the flag has to be read before this call.
        stopAndClose();

        if (wasOpen) {
            Log.e(TAG, "onDestroy called while VPN was still active! System killed the service. Forcing process kill.");
            // Exit the whole process so native code can't keep using the closed TUN fd.
            new Thread(() -> {
                // The 200 ms pause leaves a moment for the VPN_STOPPED event thread to run before
                // the process exits.
                try { Thread.sleep(200); } catch (Exception ignored) {}
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0); // Ensure VM terminates
            }).start();
        }
    }

    /**
     * Only the caller that changes sessionOpen from true to false runs the full teardown, so
     * repeated calls from onDestroy, onRevoke, STOP and the USER_STOP fallback close the tunnel
     * and send VPN_STOPPED once per open session. Every other call only clears vpnActive, writes
     * '0' and closes any tun left behind.
     */
    private void stopAndClose() {
        // Idempotent: if already not open, just ensure active and persisted state are false
        if (!sessionOpen.compareAndSet(true, false)) {
            vpnActive = false;
            persistState(false);
            // Extra safety: ensure tun is really released even if sessionOpen got out-of-sync.
            ParcelFileDescriptor oldTun = tun;
            tun = null;
            if (oldTun != null) {
                Log.w(TAG, "stopAndClose: sessionOpen was false but tun was not null, forcing close!");
                try {
                    oldTun.close();
                } catch (Throwable t) {
                    Log.w(TAG, "close tun failed", t);
                }
            }
            return;
        }

        Log.i(TAG, "stopAndClose begin");
        vpnActive = false;
        tunReady = false;
        persistState(false);
        ParcelFileDescriptor oldTun = tun;
        // Setting tun to null before closing lets the tun check in onStartCommand accept a new
        // session afterward.
        tun = null;

        if (oldTun != null) {
            Log.i(TAG, "stopAndClose closing tun...");
            try {
                oldTun.close();
            } catch (Throwable t) {
                Log.w(TAG, "close tun failed", t);
            }
            Log.i(TAG, "stopAndClose closing tun done");
        }

        // ⚠️ 关键：VPN 在彻底停止前，绝不能取消前台通知。
        // 必须先回传 VPN_STOPPED，再异步移除通知。
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIF_ID);
            } catch (Throwable ignored) {}
        }, 200);

        if (!vpnStoppedNotified) {
            vpnStoppedNotified = true;
            Log.i(TAG, "VPN stopped callback suppressed to avoid JNI abort");
        }

        // Notify backend that tunnel is stopped
        sendEvt("VPN_STOPPED", sessionId, 0, "");
        Log.i(TAG, "stopAndClose end");
    }

    /**
     * Each event opens a new loopback connection to the control port and writes one
     * newline-terminated JSON object with proto, type EVT, event and session, plus fd only when
     * above 0 and msg only when not empty. No reply is read, and the 800 ms timeout covers reads
     * only. Failures, such as nothing listening on the port, are logged and the event is dropped.
     */
    private void sendEvt(String event, long session, int fd, String msg) {
        // Never block the calling thread: perform the socket write on a background thread.
        new Thread(() -> {
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), VpnControlService.CONTROL_PORT)) {
                s.setSoTimeout(800);
                OutputStreamWriter ow = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);

                JSONObject o = new JSONObject();
                o.put("proto", VpnControlService.PROTO);
                o.put("type", "EVT");
                o.put("event", event);
                o.put("session", session);
                if (fd > 0)
                    o.put("fd", fd);
                if (msg != null && !msg.isEmpty())
                    o.put("msg", msg);

                ow.write(o.toString() + "\n");
                ow.flush();
            } catch (Throwable t) {
                Log.w(TAG, "sendEvt failed: " + event + " session=" + session, t);
            }
        }, "vpn-send-evt").start();
    }
}
