/*
 * Application subclass that adds nothing beyond the framework defaults.
 */
package com.example.fysion_ex10;

import android.app.Application;

public final class VpnApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
