/*
 * Declares native methods; onTunFd receives the session and tunnel descriptor.
 */
package com.example.fysion_ex10;

public final class VpnNative {
    private VpnNative() {}

    public static native void onTunFd(long session, int fd);
    public static native void onVpnStopped();
}
