/*
 * Keeps the last seen state of the default network, a connected flag plus a transport name, and
 * reports changes to MyBroadcastReceiver. The constructor reads the initial state. The available,
 * capabilities-changed and lost callbacks re-read the default network through refreshState, which
 * broadcasts only when the new state differs from the stored one. When a lost network has the same
 * transport name as the previously stored state, NetworkMonitorWorker is scheduled.
 */
package com.norvefen.globalprotect.background;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.NonNull;

import com.norvefen.globalprotect.bg.workmanager.NetworkMonitorWorker;
import com.norvefen.globalprotect.util.Log;

@TargetApi(Build.VERSION_CODES.P)
public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    private Context context;
    private NetworkState currentState;
    private ConnectivityManager connectivityManager;

    public NetworkStateCallback(Context context){
        this.context = context;
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentState = readNetworkState();
    }

    /**
     * Checks Wi-Fi, then cellular, then Ethernet, so a network with both Wi-Fi and VPN transports
     * reports "WIFI"; any other transport on its own gives "".
     */
    public static String getNetworkTypeName(NetworkCapabilities nc){
        if(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
            return "WIFI";
        }else if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
            return "CELLULAR";
        }else if(nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
            return "ETHERNET";
        }
        return "";
    }
    private void broadcastState(String interfaceName){
        MyBroadcastReceiver.getInstance(context).onNetworkChanged(interfaceName);
    }

    /**
     * Reads the system's default network, not the one a callback is about. No network or no
     * capabilities gives a disconnected state with an empty name, and connected reflects only
     * NET_CAPABILITY_INTERNET, not validation.
     */
    public NetworkState readNetworkState(){
        Network network = connectivityManager.getActiveNetwork();
        if(network == null){
            Log.DEBUG("NetworkCallback: no active network");
            return new NetworkState(false, "");
        }
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
        if(nc == null){
            Log.DEBUG("NetworkCallback: no active capabilities");
            return new NetworkState(false, "");
        }

        boolean connected = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String interfaceName = getNetworkTypeName(nc);
        return new NetworkState(connected, interfaceName);
    }

    // broadcasts only when the active network state changed
    void refreshState(){
        NetworkState ns = readNetworkState();
        Log.DEBUG("NetworkCallback: status"+ns);
        // Equality is decided by NetworkState.equals; the stored state is replaced before the
        // broadcast.
        if(currentState.equals(ns)){
            return;
        }
        Log.DEBUG("NetworkCallback: changed to"+ns);
        currentState = ns;
        broadcastState(ns.getInterfaceName());
    }

    @Override
    protected void finalize(){
        context = null;
        connectivityManager = null;
    }

    @Override
    public void onAvailable (@NonNull Network network){
        super.onAvailable(network);
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        String interfaceName = network.toString();
        if(capabilities != null){
            interfaceName = getNetworkTypeName(capabilities);
        }
        Log.DEBUG("NetworkCallback: onAvailable: "+interfaceName);
        refreshState();

    }

    @Override
    public  void onCapabilitiesChanged(@NonNull  Network network,@NonNull NetworkCapabilities networkCapabilities){
        super.onCapabilitiesChanged(network, networkCapabilities);

        Log.DEBUG("NetworkCallback: onCapabilitiesChanged: "+getNetworkTypeName(networkCapabilities));
        // A change that drops internet doesn't trigger a refresh here.
        if( networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.DEBUG("NetworkCallback: has Internet:");
            refreshState();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
        // If the lost network's capabilities can't be read, the name stays Network.toString(), a
        // numeric network id that matches no transport name, so no monitoring is scheduled.
        String interfaceName = network.toString();
        if(nc != null)
        {
           interfaceName = getNetworkTypeName(nc);
        }
        Log.DEBUG("NetworkCallback: onLost: "+interfaceName);
        NetworkState lostState = currentState;
        refreshState();
        // Compared with the state from before refreshState, which describes the network that was
        // active until now.
        if(interfaceName.equals(lostState.getInterfaceName())) {
            NetworkMonitorWorker.scheduleNetworkMonitoring(context);
        }
    }

    @Override
    public void onUnavailable (){
        Log.INFO("NetworkCallback: Network is unavailable");
    }


}
