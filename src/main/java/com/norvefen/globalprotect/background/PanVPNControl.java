/*
 * Opens and closes the VPN tunnel interface for the native layer, with a small state machine in
 * startVpn deciding whether a request opens, reopens or is ignored. Opening makes sure
 * PanVPNService is running, starting it as a foreground service and polling for up to two seconds,
 * then asks it for the tunnel descriptor and hands the raw fd to G.panJni.SetFD.
 * closeVirtualInterface closes any held descriptor, marks the state END_SUCCESS and stops the
 * service.
 */
package com.norvefen.globalprotect.background;

import android.os.ParcelFileDescriptor;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.VpnServiceController;

public class PanVPNControl {
    public static final int VPNSTATE_NOT_START = 0;
    public static final int VPNSTATE_STARTING = 1;
    public static final int VPNSTATE_START_SUCCESS = 2;
    public static final int VPNSTATE_START_FAILED = 3;
    public static final int VPNSTATE_ENDING = 4;
    public static final int VPNSTATE_END_SUCCESS = 5;
    public static final int VPNSTATE_END_FAILED = 6;


    /**
     * Changed only by startVpn and closeVirtualInterface.
     */
    private int vpnState = VPNSTATE_NOT_START;
    /**
     * Non-null means the most recent open produced a descriptor; openVpnInterface's result is
     * taken from it.
     */
    private ParcelFileDescriptor vpnFd = null;

    //call startVPN() from the java code
    public boolean startVpn(String vnicConfig) {

        // From NOT_START, END_SUCCESS or START_FAILED the state passes through STARTING, and from
        // START_SUCCESS the interface is reopened. Any other state returns true without doing
        // anything until closeVirtualInterface sets END_SUCCESS.
        if(VPNSTATE_NOT_START == vpnState  ||
           VPNSTATE_END_SUCCESS == vpnState ||
           VPNSTATE_START_FAILED == vpnState){

            vpnState = VPNSTATE_STARTING;
            boolean result = openVpnInterface(vnicConfig);
            vpnState = result ? VPNSTATE_START_SUCCESS : VPNSTATE_START_FAILED;
            return result;
        }
        if(VPNSTATE_START_SUCCESS == vpnState){
            Log.DEBUG("VPN: old state is VPNSTATE_START_SUCCESS, start Android_action_set_VNIC_CONFIG");

            boolean result = openVpnInterface(vnicConfig);
            vpnState = result ? VPNSTATE_START_SUCCESS : VPNSTATE_START_FAILED;
            return result;
        }

        return true;
    }

    private boolean openVpnInterface(String vnicConfig)
    {
        Log.LOG_INFO("VPN", "StartVPN..");
        // An earlier descriptor was handed to native code and must not count for this attempt.
        vpnFd = null;
        try {
            if(PanVPNService.getService() == null){
                Log.LOG_INFO("VPN","VPN service not running , create it before startVPN..");
                VpnServiceController.getInstance().startForegroundVpnService();
            }

            //wait until PanVPNService is created
            int waitCount=20;   //wait for 2 Seconds
            while (waitCount-- > 0 && PanVPNService.getService() == null)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.LOG_ERROR("VPN","failed to start VPN Service:"+android.util.Log.getStackTraceString(e));
                    break;
                }
            }

            // If the service still did not appear, vpnFd stays null and the attempt reports
            // failure.
            if(PanVPNService.getService() == null){
                Log.LOG_ERROR("VPN", "unable to to start VPN Service");
            }else {
                vpnFd = PanVPNService.getService().startVpn(vnicConfig); //return file descriptor

                if (null != vpnFd) {
                    // After detachFd the ParcelFileDescriptor no longer owns the fd and native
                    // code takes charge of it; vpnFd stays non-null so the attempt still counts as
                    // a success.
                    int vpnFdInt = vpnFd.detachFd();
                    Log.DEBUG("VPN: detach the fd and send it to native code, fd="+vpnFdInt);

                    //pass the fd to native code
                    G.panJni.SetFD(vpnFdInt);
                }
            }

        }catch (Exception e){
            // Exceptions are logged and not rethrown; the result still comes from vpnFd.
            Log.LOG_ERROR("VPN", "failed to start VPN...exception:"+android.util.Log.getStackTraceString(e));

        }
        return null != vpnFd;
    }


    public int closeVirtualInterface()
    {
        Log.INFO("VPN: StopVirtualInterface, m_fd=" + vpnFd);
        if (vpnFd != null)
        {
            try {
                vpnFd.close();
                // If close throws, vpnFd keeps its old value, but the state below is still set.
                vpnFd = null;
            }catch (Exception e){
                Log.ERROR("VPN: error to close VPN");
            }
            Log.INFO("VPN: virtual interface is closed");
        }
        // END_SUCCESS is set whether or not closing worked, which lets the next startVpn open
        // again; the return value is 0 on every path.
        vpnState = VPNSTATE_END_SUCCESS;
        try {
            VpnServiceController.getInstance().killVpnService();
        }catch (Exception e){
            // ignored
        }
        return 0;
    }



}
