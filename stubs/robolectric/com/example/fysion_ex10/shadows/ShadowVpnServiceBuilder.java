// Stand-in for the VPN device: Robolectric has none, so VpnService.Builder gets this shadow.
// It keeps what VpnBridgeService gives it, and establish() opens a plain file as the stand-in tunnel.
package com.example.fysion_ex10.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The set-up of the tunnel that was established last. */
    public static volatile ShadowVpnServiceBuilder established;

    @RealObject private VpnService.Builder realBuilder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    /**
     * No check is made here on the address or prefix, unlike Android, which throws
     * IllegalArgumentException for an invalid one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /**
     * Always opens a new temporary file, unlike Android, which returns the VPN interface, or null
     * when the app is not prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = this;
        Log.i("VpnDevice", "tunnel established: " + this);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public String toString() {
        return "session=" + session + " mtu=" + mtu + " addresses=" + addresses + " routes=" + routes
                + " dns=" + dnsServers + " disallowed=" + disallowedApplications;
    }
}
