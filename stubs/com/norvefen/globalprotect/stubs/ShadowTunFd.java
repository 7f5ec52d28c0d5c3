package com.norvefen.globalprotect.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * STAND-IN for handing the tun device's descriptor to the native engine: under Robolectric,
 * ParcelFileDescriptor.detachFd reaches Android's libcore, which the JVM lacks. Here it gives the
 * descriptor's number (Robolectric's own shadow reads it), as Android does. Registered in
 * src/test/resources/robolectric.properties; needs --add-opens=java.base/java.io (see pom.xml).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunFd extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
