/*
 * Hosts the Go native activity and connects it to the VPN service layer. Each create and start
 * re-launches the control-only service, intents carrying the VPN_START extra are forwarded to
 * VpnBridge.start, and VpnBridge also receives the VPN consent result from onActivityResult. On
 * Android 13 and above it asks for notification permission so the foreground VPN notification can
 * be shown. When the activity really finishes, it asks the bridge service to stop, stops the
 * control service and then ends the whole process from a short background thread.
 */
package com.example.fysion_ex10;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.golang.app.GoNativeActivity;

public final class MainActivity extends GoNativeActivity {
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Bring up control listener as early as possible (before the Go activity initializes).
        VpnControlService.startControlOnly(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Android 13+ requires runtime permission for notifications (including foreground service notification).
        if (Build.VERSION.SDK_INT >= 33) {
            String perm = "android.permission.POST_NOTIFICATIONS";
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // No permission callback is overridden in this class, so the outcome is not acted
                // on here; the request code only labels the request.
                requestPermissions(new String[] { perm }, 1001);
            }
        }
        // The launching intent is handled here because onNewIntent only covers intents delivered
        // to an instance that is already running.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also try again on start.
        VpnControlService.startControlOnly(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded; VpnBridge ignores any request code other than its REQUEST_VPN
        // consent request.
        VpnBridge.onActivityResult(this, requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        // Stop the bridge service if the Activity is actually finishing.
        try {
            // isChangingConfigurations rules out rotation and similar recreations, where the
            // activity is destroyed and rebuilt at once; stopping there would tear down the VPN on
            // every rotation.
            if (isFinishing() && !isChangingConfigurations()) {
                Log.i(TAG, "onDestroy (finishing) -> stop VPN and exit process");
                Context appCtx = getApplicationContext();

                // Politely request stop + stop services, then kill process.
                VpnBridge.stop(appCtx);
                try { appCtx.stopService(new Intent(appCtx, VpnControlService.class)); } catch (Throwable ignored) {}

                // The 300 ms delay gives the STOP intent and stopService time to reach the
                // services before the process is killed; System.exit only runs if killProcess has
                // not already ended the process.
                new Thread(() -> {
                    try { Thread.sleep(300); } catch (Throwable ignored) {}
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Throwable ignored) {}
                    try {
                        System.exit(0);
                    } catch (Throwable ignored) {}
                }, "exit-on-destroy").start();
            }
        } catch (Throwable t) {
            Log.w(TAG, "onDestroy cleanup failed", t);
        }
        // This still runs when cleanup throws, because the catch above swallows any Throwable.
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // Start VPN when the intent asks for it
        if (intent.getBooleanExtra("VPN_START", false)) {
            // Missing extras default to IPv6 on and session 0; a null title is turned into an
            // empty string by VpnBridge.
            boolean enableIpv6 = intent.getBooleanExtra("ENABLE_IPV6", true);
            long session = intent.getLongExtra("SESSION", 0);
            String title = intent.getStringExtra("TITLE");
            Log.i(TAG, "Intent VPN_START enableIpv6=" + enableIpv6 + " session=" + session);
            VpnBridge.start(this, enableIpv6, session, title);
        }
    }
}
