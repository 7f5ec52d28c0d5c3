/*
 * Holds what the client knows about one gateway and derives the name shown for it. The constructor
 * is private, so instances come only from three factories: createLocal and createInternal fill
 * fixed fields from the two names passed in, while fromXml reads values from a node's child
 * elements. The primary and secondary names never come from XML and only feed getDisplayName.
 * Apart from disableTunnel, nothing changes an instance after it is created.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.util.StringUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class GatewayInfo {
    private String gateway = "";
    private String primaryName;
    private String secondaryName;

    private String description = "";
    private String location = "";
    private boolean allowTunnel = false;
    private int passwdExpireDays = 0;
    private int priority = 0;

    private boolean local = false;
    private boolean manual = false;
    private boolean internal = false;
    private boolean tunnel = false;
    private boolean authenticated = false;
    private int lifetime = 0;
    private int loginTime = 0;
    private String lastHipSent = "";

    private GatewayInfo(String priName, String secName) {
        this.primaryName = priName;
        this.secondaryName = secName;
    }

    /**
     * Local gateway: gateway and description both take the primary name, and the manual and
     * internal flags are forced false.
     */
    public static GatewayInfo createLocal(String priName, String secName) {
        GatewayInfo info = new GatewayInfo(priName, secName);
        info.local = true;
        info.manual = false;
        info.internal = false;
        info.description = priName;
        info.gateway = priName;
        return info;
    }

    public static GatewayInfo fromXml(Node node, String priName, String secName) {
        GatewayInfo info = new GatewayInfo(priName, secName);
        info.parseXml(node);
        return info;
    }

    /**
     * Internal gateway: gateway and description take the secondary name; every other field keeps
     * its default.
     */
    public static GatewayInfo createInternal(String priName, String secName) {
        GatewayInfo info = new GatewayInfo(priName, secName);
        info.internal = true;
        info.gateway = secName;
        info.description = secName;
        return info;
    }

    /**
     * Returns the given node if it is an element, else the first element among its following
     * siblings, or null when none remain; this steps over text and comment nodes between tags.
     */
    private Node nextElement(Node node) {
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) return node;
            node = node.getNextSibling();
        }
        return null;
    }

    /**
     * Walks the element children once; each known tag overwrites its field, so a repeated tag
     * leaves its last value, and unknown tags are skipped. Missing text becomes an empty string,
     * numbers that fail to parse become 0, and yes/no flags go through yesNoToBoolean.
     */
    private void parseXml(Node node) {
        node = node.getFirstChild();
        Node childNode;
        childNode = nextElement(node);
        while (childNode != null) {
            String name = childNode.getNodeName();
            if (name == null || name.isEmpty()) { // invalid node, ignore it
                node = childNode.getNextSibling();
                childNode = nextElement(node);
                continue;
            }

            String value = childNode.getTextContent();
            if (value == null) value = "";
            switch (name) {
                case "gateway":
                    gateway = value;
                    break;
                case "tunnel":
                    tunnel = StringUtils.yesNoToBoolean(value);
                    break;
                case "manual":
                    manual = StringUtils.yesNoToBoolean(value);
                    break;
                case "description":
                    description = value;
                    break;
                case "location":
                    location = value;
                    break;
                case "passwd-expire-days":
                    passwdExpireDays = StringUtils.stringToInt(value, 0);
                    break;
                case "lifetime":
                    lifetime = StringUtils.stringToInt(value, 0);
                    break;
                case "login-time":
                    loginTime = StringUtils.stringToInt(value, 0);
                    break;
                case "priority":
                    priority = StringUtils.stringToInt(value, 0);
                    break;
                case "last_hip_sent":
                    lastHipSent = value;
                    break;
                case "internal":
                    internal = StringUtils.yesNoToBoolean(value);
                    break;
                case "authenticated":
                    authenticated = StringUtils.yesNoToBoolean(value);
                    break;
                case "allow-tunnel":
                    allowTunnel = StringUtils.yesNoToBoolean(value);
                    break;
                default:
                    // skip other tags
            }

            node = childNode.getNextSibling();
            childNode = nextElement(node);
        }

        // Without a description element, or with an empty one, the gateway address doubles as the
        // description.
        if (StringUtils.isNullOrEmpty(description)) {
            description = gateway;
        }
    }

    public String getGateway() {
        return gateway;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Precedence is internal, then manual, then everything else: a manual gateway with description
     * "" shows its gateway value, while one that is both internal and manual still shows the
     * secondary name.
     */
    public String getDisplayName() {
        if (isInternal()) return secondaryName;
        if (isManual()) {
            if (! StringUtils.isNullOrEmpty(description)) return description;
            else return gateway;
        }
        return primaryName;
    }

    public int getPasswdExpireDays() {
        return passwdExpireDays;
    }

    public String getLastHipSent() {
        return lastHipSent;
    }

    public String getLocation() {
        return location;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isManual() {
        return manual;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    /**
     * Lifetime minus the seconds elapsed since loginTime, which the code treats as epoch seconds.
     * With lifetime 3600 and a login 1000 seconds ago the result is 2600; it goes negative once
     * the lifetime has passed, and is 0 whenever tunnel is false.
     */
    public int getRemainingLifetime() { // return is in seconds
        if (!tunnel) return 0;
        long now = new Date().getTime() / 1000;
        return (int) (lifetime - (now - loginTime));
    }

    /**
     * After this call, getRemainingLifetime returns 0.
     */
    public void disableTunnel() {
        tunnel = false;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
