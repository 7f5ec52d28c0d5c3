package com.norvefen.globalprotect;

import android.os.RemoteException;

/**
 * The partner app's callback, registered through PanGPRemoteSvcBase.register. It is told each new
 * status code (GP_STATUS_* or GP_ERR_*).
 */
public interface IGlobalProtectRemoteListener {
    void notifyStatus(int status) throws RemoteException;
}
