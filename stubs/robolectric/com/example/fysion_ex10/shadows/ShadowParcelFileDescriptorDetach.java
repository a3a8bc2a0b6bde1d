// Stand-in for the VPN device's descriptors: Robolectric's ParcelFileDescriptor has no detachFd
// (the real one needs Android's FileDescriptor). Here it gives the descriptor's own fd, which
// close() then leaves open, as a detached fd is no longer the ParcelFileDescriptor's.
package com.example.fysion_ex10.shadows;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorDetach extends ShadowParcelFileDescriptor {
    private boolean detached;

    @Implementation
    protected int detachFd() {
        int fd = ReflectionHelpers.getField(getFileDescriptor(), "fd");
        detached = true;
        return fd;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (!detached) super.close();
    }
}
