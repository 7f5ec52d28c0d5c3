package com.norvefen.globalprotect.background;

/**
 * The active network as NetworkStateCallback last read it: whether it has internet and its
 * transport name ("WIFI", "CELLULAR", "ETHERNET" or ""). Two states are equal when both match.
 */
public class NetworkState {
    private final boolean connected;
    private final String interfaceName;

    public NetworkState(boolean connected, String interfaceName) {
        this.connected = connected;
        this.interfaceName = interfaceName != null ? interfaceName : "";
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NetworkState)) {
            return false;
        }
        NetworkState other = (NetworkState) o;
        return connected == other.connected && interfaceName.equals(other.interfaceName);
    }

    @Override
    public int hashCode() {
        return interfaceName.hashCode() * 31 + (connected ? 1 : 0);
    }

    @Override
    public String toString() {
        return " connected=" + connected + ", interface=" + interfaceName;
    }
}
