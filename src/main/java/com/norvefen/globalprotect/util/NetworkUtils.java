/*
 * Static helpers for host names and IP addresses: resolving a host name, turning dotted IPv4
 * strings into numbers and netmasks into prefix lengths, recognising and normalising IPv6
 * literals, and listing interface addresses as text. listInterfaceAddresses is the only method
 * that walks the device's network interfaces, and ipToPrefixLength builds on ipToLong. Errors are
 * logged and replaced by fallback values rather than thrown, except malformed input to ipToLong.
 */
package com.norvefen.globalprotect.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {

    public static String resolveHostName(String host) {
        try {
            InetAddress addr;
            addr = InetAddress.getByName(host);
            // getHostName may do a reverse lookup when a literal address was given; an
            // unresolvable name ends at the "none-exist" fallback.
            String name = addr.getHostName();
            Log.DEBUG("return host name for " + host + " is" + name);

            return name;

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return "none-exist";
    }

    public static int ipToPrefixLength(String maskStr) {
        long mask = ipToLong(maskStr);
        int prefixLength = 32;
        for (int i = 0; i < 32; i++) {
            if (!BigInteger.valueOf(mask).testBit(i))
                prefixLength--;
            else
                break;
        }
        return prefixLength;
    }

    /**
     * For each interface except loopback, keeps the first address of the requested family and
     * appends "address,prefix" plus a newline. The prefix comes from the getInterfaceAddresses
     * entry at the same position as the chosen address in getInetAddresses, so the two lists are
     * taken to share an order.
     */
    public static String listInterfaceAddresses(boolean ipv6) {
        String v4_network_config = "";
        String v6_network_config = "";
        String netmask_temp = "";

        try {
            android.util.Log.d("PanService", "Full list of Network Interfaces:");
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Log.DEBUG("    " + intf.getName() + " " + intf.getDisplayName());
                if (intf.getName().equals("lo")) {
                    continue;

                }
                int ipIndex = 0, netmaskIndex = 0;
                // Stays -1 when the interface has no address of the requested family, so no
                // netmask index matches and nothing is appended.
                int matchedIndex = -1;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    android.util.Log.d("PanService", "        ip" + ipIndex + ":" + inetAddress.toString());

                    if (ipv6 && inetAddress.toString().contains(":")) {
                        if (-1 == matchedIndex) {
                            // strip ip per regex "/%"
                            String tempIp = inetAddress.toString();

                            // InetAddress.toString may put a host name before a slash and a zone
                            // after a percent sign, so only the tokenizer's first token with those
                            // delimiters is kept.
                            DelimitedTokenizer tokenizer = new DelimitedTokenizer(tempIp, "/%");
                            String strippedIp = tokenizer.nextToken();

                            v6_network_config += strippedIp;
                            matchedIndex = ipIndex;
                        }

                    } else if (!ipv6 && inetAddress.toString().contains(".")) {
                        if (-1 == matchedIndex) {
                            // strip first char /
                            v4_network_config += inetAddress.toString().substring(1);
                            matchedIndex = ipIndex;

                        }

                    }
                    ipIndex++;
                }

                List<InterfaceAddress> list = intf.getInterfaceAddresses();
                for (InterfaceAddress ia : list) {

                    netmask_temp = "" + ia.getNetworkPrefixLength();
                    Log.DEBUG("net mask" + netmaskIndex + ":" + netmask_temp);
                    if (matchedIndex == netmaskIndex) {
                        if (ipv6) {
                            v6_network_config = v6_network_config + "," + netmask_temp + "\n";

                        } else {
                            v4_network_config = v4_network_config + "," + netmask_temp + "\n";
                        }
                    }
                    netmaskIndex++;
                }
            }
        } catch (SocketException e) {
            // The string built up to the failure is still returned, possibly empty.
            Log.DEBUG(" (error retrieving network interface list)");
        }

        if (ipv6)
            return v6_network_config;

        return v4_network_config;
    }

    public static Long ipToLong(String ipAddress) {

        String[] ipAddressInArray = ipAddress.split("\\.");

        long result = 0;
        for (int i = 0; i < ipAddressInArray.length; i++) {

            int power = 3 - i;
            int ip = Integer.parseInt(ipAddressInArray[i]);
            result += (ip % 256 * Math.pow(256, power));
        }

        return result;
    }

    public static boolean isIpv6Address(String ipv6) {
        if (null == ipv6) {
            Log.DEBUG("Invalid parameter for isIpv6Address()\n");
            return false;
        }

        boolean ret = false;

        int idx = ipv6.indexOf(':');
        // Two colons or any '[' mark the string as IPv6, so "host:443" with one colon is not,
        // while "fe80::1" and "[::1]" are.
        if (-1 != idx && -1 != ipv6.indexOf(':', idx + 1) ||
                -1 != ipv6.indexOf('[')) {
            ret = true;
        }

        Log.DEBUG(ipv6 + " is " + (ret ? "" : "not ") + " ipv6 address");
        return ret;
    }

    public static String normalizeIpv6(String ip) {
        // remove [...]
        if (ip == null) return null;
        // "[::1]" becomes "::1"; getHostAddress then gives the library's canonical text form, a
        // non-literal may be resolved by DNS, and on failure the bracket-free input is returned.
        String trimmed = ip.replaceAll("\\[|\\]", "");
        try {
            InetAddress addr = InetAddress.getByName(trimmed);
            return addr.getHostAddress();
        } catch (Exception e) {
            Log.DEBUG("failed to normalize ipv6 address:" + e.getMessage());
            return trimmed;
        }
    }
}
