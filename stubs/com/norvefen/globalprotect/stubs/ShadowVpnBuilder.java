package com.norvefen.globalprotect.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Android's VPN interface under Robolectric (which has none): a shadow of
 * VpnService.Builder. The address, route and DNS methods taking text go through
 * java.net.InetAddress (Android's own parser is not in the JVM) into the real Builder, which keeps
 * the configuration; the allowed and disallowed apps are looked up in the package manager (an
 * unknown one is refused, as Android does) and kept in the configuration; establish() gives a file standing for the tun device instead of asking the
 * system. Registered in src/test/resources/robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    @RealObject
    private VpnService.Builder real;

    /** Only numeric addresses reach these, as with Android's parser. */
    private static InetAddress numeric(String address) {
        if (address == null || address.isEmpty() || Character.digit(address.charAt(0), 16) < 0 && address.charAt(0) != ':') {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApp("allowedApplications", "disallowedApplications", packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApp("disallowedApplications", "allowedApplications", packageName);
    }

    /** As Android's Builder: one kind of list only, of installed packages. */
    private VpnService.Builder addApp(String list, String other, String packageName) throws PackageManager.NameNotFoundException {
        Object config = ReflectionHelpers.getField(real, "mConfig");
        if (ReflectionHelpers.getField(config, other) != null) {
            throw new UnsupportedOperationException("allowed and disallowed applications together");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        List<String> apps = ReflectionHelpers.getField(config, list);
        if (apps == null) {
            apps = new ArrayList<>();
            ReflectionHelpers.setField(config, list, apps);
        }
        apps.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            return null;
        }
    }
}
