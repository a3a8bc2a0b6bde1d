/*
 * Static entry points that turn VPN requests into intents for VpnBridgeService. start stores the
 * requested options in static fields and runs the system VPN consent check. If consent is needed
 * it opens the consent screen, and onActivityResult replays the stored options once the user
 * accepts. stop, setNotificationTitle and setTrafficRate send STOP, TITLE and RATE actions to the
 * same service, and stop reuses the last session number.
 */
package com.example.fysion_ex10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

public final class VpnBridge {
    public static final int REQUEST_VPN = 1001;

    /**
     * These keep the options from the latest start call so they survive the round trip through the
     * consent screen; volatile makes the latest write visible to reads on any thread.
     */
    private static volatile boolean lastEnableIpv6 = true;
    private static volatile long lastSession = 0;
    private static volatile String lastTitle = "";

    private VpnBridge() {}

    // Start VPN (legacy Activity with onActivityResult callback)
    public static void start(Activity activity, boolean enableIpv6, long session, String title) {
        lastEnableIpv6 = enableIpv6;
        lastSession = session;
        lastTitle = (title == null) ? "" : title;
        // VpnService.prepare returns null when this app already holds VPN consent, so the service
        // starts at once; otherwise the returned intent opens the system dialog.
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent != null) {
            activity.startActivityForResult(prepareIntent, REQUEST_VPN);
            return;
        }
        startService(activity.getApplicationContext(), enableIpv6, session, title);
    }

    // 在 Activity 的 onActivityResult 里再转发一次
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode != REQUEST_VPN) return;
        // A cancel or any result other than RESULT_OK starts nothing, and the stored options stay
        // in place for the next start.
        if (resultCode == Activity.RESULT_OK) {
            // Use Application context so service lifecycle isn't tied to the Activity.
            startService(activity.getApplicationContext(), lastEnableIpv6, lastSession, lastTitle);
        }
    }

    private static void startService(Context ctx, boolean enableIpv6, long session, String title) {
        Intent it = new Intent(ctx, VpnBridgeService.class);
        it.setAction("START");
        it.putExtra("ENABLE_IPV6", enableIpv6);
        it.putExtra("SESSION", session);
        // Only pass a non-blank, trimmed title.
        String t = (title == null) ? "" : title.trim();
        if (!t.isEmpty()) {
            it.putExtra("TITLE", t);
        }

        // From API 26 a background start must use startForegroundService, and VpnBridgeService
        // calls startForeground early in its start path.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.startForegroundService(it);
        } else {
            ctx.startService(it);
        }
    }

    public static void stop(Context ctx) {
        Intent it = new Intent(ctx, VpnBridgeService.class);
        it.setAction("STOP");
        // lastSession is 0 until a start call sets it; the service's STOP branch does not read
        // this value.
        it.putExtra("SESSION", lastSession);
        try {
            ctx.startService(it);
        } catch (Throwable ignored) {
        }
    }

    public static void setNotificationTitle(Context ctx, String title) {
        Intent it = new Intent(ctx, VpnBridgeService.class);
        it.setAction("TITLE");
        it.putExtra("TITLE", title);
        // Unlike stop, a failure of startService here propagates to the caller.
        ctx.startService(it);
    }

    public static void setTrafficRate(Context ctx, long downBps, long upBps) {
        Intent it = new Intent(ctx, VpnBridgeService.class);
        it.setAction("RATE");
        it.putExtra("DOWN_BPS", downBps);
        it.putExtra("UP_BPS", upBps);
        ctx.startService(it);
    }
}
