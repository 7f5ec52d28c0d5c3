/*
 * Assembles the host information profile report as XML text on the inherited builder. The
 * constructor only names the request; buildReport writes everything: generation time and time
 * zone, then a categories block holding the host-info entry, the jailbroken flag and the
 * mobile-device entry from buildMdmReport. Values come from device build data, the app registry,
 * configuration singletons and network state read at call time. The newline and tab appends
 * between elements only shape the text layout.
 */
package com.norvefen.globalprotect.bean;

import android.os.Build;
import android.util.Log;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.background.GPRegistry;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.background.MyBroadcastReceiver;
import com.norvefen.globalprotect.util.DelimitedTokenizer;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.StringUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Builds the HIP report request.
 */
public final class HipReportRequest extends XmlRequest {
    public HipReportRequest() {
        super("hip");
    }

    private void appendHostInfo() {
        builder.append("\t\t");
        openTagWithName("entry", "host-info");
        builder.append("\n");
        addElement("client-version", G.app.getVersion());
        builder.append("\n");
        addElement("host-name", getHostName());
        builder.append("\n");
        addElement("host-id", getHostId());
        builder.append("\n");
        // The os value puts the registry's os-type, when set, in front with a space: os-type "X"
        // on Android gives "X Google Android " plus the release; Chrome OS reports the version
        // obtained from native code instead.
        String osType = G.reg.getString("os-type");
        String osP;
        if (StringUtils.isNullOrEmpty(osType)) {
            osP = "";
        } else {
            osP = osType + " ";
        }
        if (G.app.isChromeOs()) {
            addElement("os", osP + "Google Chrome " + PanJni.getChromeOSVersion());
        } else {
            addElement("os", osP + "Google Android " + Build.VERSION.RELEASE);
        }
        builder.append("\n");
        addElement("os-vendor", "Google");
        builder.append("\n");
        // The domain element is written on every report, and always empty.
        addElement("domain", "");
        builder.append("\n");

        // Both network sections sit inside the host-info entry, before it closes.
        appendNetworkInterfaces();
        builder.append("\n");

        appendNetworkInfo();
        builder.append("\n");

        closeTag("entry");
        builder.append("\n");
    }

    private void appendJailbroken() {
        addBooleanElement("jailbroken", RootDetector.isDeviceRooted());
        builder.append("\n");
    }

    private String getCurrentTimestamp() {
        // Month first with a 24-hour clock in the device's default time zone; buildReport writes
        // the matching zone ID separately.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return sdf.format(new Date());
    }
    private String getHostName() {
        // building host name using model + "-" + device serial number
        String hostName = Build.MODEL + "-" + GPRegistry.getDeviceSerialNumber();
        // Work-profile instances append "_work", so they report a different name from the personal
        // profile on the same device.
        if (G.app.isWorkProfile()) {
            return hostName + "_work";
        }
        return hostName;
    }

    /**
     * Prefers the identifier from LogonCommands and falls back to Build.DEVICE only when it is
     * null; an empty identifier is still returned. Static, so it works without a report instance.
     */
    public static String getHostId() {
        String id = LogonCommands.getDeviceIdentifier();
        if (id != null) {
            return id;
        }
        return Build.DEVICE;
    }

    /**
     * Each byte becomes two uppercase hex digits joined by colons, with the last byte written
     * after the loop so no colon trails; bytes 0x0A and 0xFF give "0A:FF", since Formatter prints
     * a negative byte as its unsigned value. A null address yields an empty string.
     */
    private String formatMacAddress(byte[] macBytes) {
        StringBuilder sb = new StringBuilder();
        if (macBytes != null) {
            int i = 0;
            for (; i < macBytes.length - 1; i++) {
                sb.append(String.format("%02X%s", macBytes[i], ":"));
            }
            sb.append(String.format("%02X", macBytes[i]));
        }
        return sb.toString();
    }

    private void appendNetworkInfo() {
        // The same escaped string fills ssid when Wi-Fi is connected and carrier otherwise.
        Boolean isWifiConnected = MyBroadcastReceiver.isWifiConnected();
        String carrierName = StringUtils.getXMLStringFriendly2(MyBroadcastReceiver.getSsid());

        openTag("network-info");
        if (isWifiConnected) {
            openTag("wifi");
            addElement("ssid", carrierName);
            closeTag("wifi");
        } else {
            openTag("mobile");
            addElement("carrier", carrierName);
            closeTag("mobile");
        }
        closeTag("network-info");
    }

    /**
     * The try wraps the whole loop, so a SocketException from one interface ends the listing there
     * and is only logged; closeTag still runs, keeping the element balanced.
     */
    private void appendNetworkInterfaces() {
        openTag("network-interface");
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    String name = networkInterface.getName();
                    if (name == null || name.isEmpty() || name.contains("dummy")) {
                        continue;
                    }
                    appendNetworkInterface(networkInterface);
                }
            }
        } catch (SocketException se) {
            Log.e("HIP", "Failed to getNetworkInterfaces, error:" + se.getMessage());
        }
        closeTag("network-interface");
    }

    /**
     * Gathers an interface's addresses, then writes one entry with its name, display name, MAC and
     * separate IPv4 and IPv6 lists.
     */
    private void appendNetworkInterface(NetworkInterface networkInterface) throws SocketException {
        String ipAddress;
        List<String> ipv4Addrs = new LinkedList<String>();
        List<String> ipv6Addrs = new LinkedList<String>();

        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        if (inetAddresses != null) {
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                ipAddress = inetAddress.getHostAddress();
                if (ipAddress != null && !ipAddress.isEmpty()) {
                    if (ipAddress.equals("127.0.0.1") || ipAddress.equals("::1")) {
                        continue;
                    }
                    // The scope suffix after "%" is cut, so "fe80::1%wlan0" becomes "fe80::1"; its
                    // colons then file it as IPv6.
                    if (ipAddress.contains("%")) {
                        // remove the scope id
                        DelimitedTokenizer st = new DelimitedTokenizer(ipAddress, "%");
                        ipAddress = st.nextToken();
                    }
                    if (ipAddress.contains(":")) {
                        ipv6Addrs.add(ipAddress);
                    } else {
                        ipv4Addrs.add(ipAddress);
                    }
                }
            }
        }

        // An interface with no addresses, or only loopback ones, is left out of the report
        // entirely.
        if (ipv4Addrs.isEmpty() && ipv6Addrs.isEmpty()) {
            return;
        }

        openTagWithName("entry", networkInterface.getName());
        addElement("description", networkInterface.getDisplayName());
        addElement("mac-address", formatMacAddress(networkInterface.getHardwareAddress()));

        if (!ipv4Addrs.isEmpty()) {
            openTag("ip-address");
            for (String ip : ipv4Addrs) {
                addEntry(ip);
            }
            closeTag("ip-address");
        }

        if (!ipv6Addrs.isEmpty()) {
            openTag("ipv6-address");
            for (String ip : ipv6Addrs) {
                addEntry(ip);
            }
            closeTag("ipv6-address");
        }

        closeTag("entry");
    }

    public void buildReport() {
        beginRequest(1024);
        openTag("hip-report");
        builder.append("\n");
        addElement("generate-time", getCurrentTimestamp());
        builder.append("\n");
        TimeZone timeZone = TimeZone.getDefault();
        // Slashes in the zone ID become dashes, so "Europe/Paris" is sent as "Europe-Paris".
        String tz = timeZone.getID().replace('/', '-');
        addElement("time-zone", tz);
        builder.append("\n");
        openTag("categories");
        appendHostInfo();
        appendJailbroken();

        // append mobile device info for mdm
        buildMdmReport();
        closeTag("categories");

        closeTag("hip-report");
        endRequest();
    }

    /**
     * Writes the mobile-device entry straight into the builder and also returns it, so every call
     * adds another copy. Configured tags are split on commas, then ownership and compliance are
     * always added, each escaped: tags "a,b" give four member elements.
     */
    public String buildMdmReport() {
        String member_str = "";
        String tag_list = G.confAgent.getTag();
        if (!StringUtils.isNullOrEmpty(tag_list)) {
            StringTokenizer token = new StringTokenizer(tag_list,",");
            while (token.hasMoreTokens()) {
                member_str += "\n\t\t<member>" + getXMLStringFriendly(token.nextToken()) + "</member>";
            }
        }
        // add default tag
        member_str += "\n\t\t<member>" + getXMLStringFriendly(G.confAgent.getMdmOwnership()) + "</member>";

        // add compliance status
        member_str += "\n\t\t<member>" + getXMLStringFriendly(G.confAgent.getMdmCompliance()) + "</member>";

        String mdm_str = String.format("\t<entry name=\"mobile-device\">\n\t<udid>%s</udid>\n\t<managed-by-mdm>%s</managed-by-mdm>\n\t<jailbroken>%s</jailbroken>\n\t<tag>%s\n\t</tag>\n\t</entry>\n",
                G.confAgent.getMdmMobileId(),
                G.confAgent.isMdmManaged()?"yes":"no",
                RootDetector.isDeviceRooted()?"yes":"no",
                member_str);
        Log.v("GPCmdHpi","mdm str="+mdm_str);
        builder.append(mdm_str);
        return mdm_str;
    }
}
