// Stand-in for the device's process table: under Robolectric the native Os.kill does nothing, so
// kill(pid, 0), the check that a process exists, asks this machine's process table instead.
package com.example.fysion_ex10.shadows;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxKill extends ShadowLinux {
    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        if (ProcessHandle.of(pid).isEmpty()) throw new ErrnoException("kill", OsConstants.ESRCH);
    }
}
