/*
 * Creates an android.net.IpPrefix from an address and a prefix length with one constructor call.
 */
package com.norvefen.globalprotect.background;

import android.net.IpPrefix;

import java.net.InetAddress;

public final class IpPrefixFactory {
    public static IpPrefix createIpPrefix(InetAddress address, int prefixLen) {
        return new IpPrefix(address, prefixLen);
    }
}
