/*
 * Runs an Android service through which one partner app at a time registers, connects,
 * disconnects, queries status and sets or removes VPN configuration. register checks the caller
 * against the partner list and an encrypted XML blob, then hands out a random six-digit handle.
 * Every later call except setConfig must pass that handle back. Commands go out through
 * LogonCommands and G. Status events come back through setCurrentStatus, which maps them to codes,
 * clears statusPending and notifies the listener, while getCurrentStatus polls that flag to wait
 * for a reply.
 */
package com.norvefen.globalprotect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.bean.MdmRegisterEvent;
import com.norvefen.globalprotect.bean.PartnerApps;
import com.norvefen.globalprotect.bean.RequestFactory;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.background.RemoteSvcDispatcher;
import com.norvefen.globalprotect.util.GaDataParser;
import com.norvefen.globalprotect.util.Log;

import java.security.SecureRandom;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Registration state is held in instance fields for a single client, and clientId stays 1 for
 * every dispatcher register and unregister call.
 */
public class PanGPRemoteSvcBase extends Service {

    protected RemoteSvcDispatcher serviceManager;
    protected int clientId = 1;
    protected String serviceName = "RemoteService";
    protected String logTag = "RemoteService: ";
    /**
     * getCurrentStatus sets this to true and setCurrentStatus clears it, and the polling loop ends
     * as soon as it reads false.
     */
    protected boolean statusPending = false;
    /**
     * Starts at GP_ERR_BASE (-1000) and keeps its value whenever mapStatusCode finds no matching
     * rule for an event.
     */
    protected int currentStatus = GP_ERR_BASE;
    protected String lastError = "";
    protected String appUri = "";
    protected IGlobalProtectRemoteListener listener = null;
    /**
     * Zero means nobody is registered, and every handle check rejects 0 even though this field may
     * itself be 0.
     */
    protected int handle = 0;
    /**
     * Value of the XML time tag, compared against registeredAt in register.
     */
    protected long encryptedTime = 0;
    protected long registeredAt = 0;
    protected boolean connected = false;

    /**
     * The maximum loop count to wait for a status update.
     */
    public static final int MAX_T_INTERVAL = 10;

    // Error codes are based on base.
    // GP_ERR_BASE
    public static final int GP_ERR_BASE                     = -1000;
    /**
     * Each error code steps down from the base by one, for example GP_ERR_APP_FORMAT is -1000 - 8
     * = -1008.
     */
    public static final int GP_ERR_AUTHENTICATION           = GP_ERR_BASE - 1;
    public static final int GP_ERR_BAD_CLIENT_CERT          = GP_ERR_BASE - 2;
    public static final int GP_ERR_GATEWAY_AUTHENTICATION   = GP_ERR_BASE - 3;
    public static final int GP_ERR_PORTAL_INVALID           = GP_ERR_BASE - 4;
    public static final int GP_ERR_PROXY_AUTHENTICATION     = GP_ERR_BASE - 5;
    public static final int GP_ERR_BAD_SERVER_CERT          = GP_ERR_BASE - 6;
    public static final int GP_ERR_CHALLENGE                = GP_ERR_BASE - 7;
    public static final int GP_ERR_APP_FORMAT               = GP_ERR_BASE - 8;
    
    // GP_IF_ERR_BASE
    public static final int GP_IF_ERR_SUCCESS                   = 0;
    /**
     * Interface result codes are 0 for success and negative for failures, so GP_IF_SUCCESS and
     * GP_IF_ERR_SUCCESS are the same value.
     */
    public static final int GP_IF_ERR_FAILED                    = -1;
    public static final int GP_IF_ERR_INVALID_HANDLE            = -2;
    public static final int GP_IF_ERR_PORTAL_MISSING            = -3;
    public static final int GP_IF_ERR_INVALID_XML               = -4;
    public static final int GP_IF_ERR_REGISTRATION_EXISTS       = -5;
    public static final int GP_IF_ERR_INVALID_CMETHOD           = -6;
    
    // GP_STATUS_BASE 
    public static final int GP_STATUS_BASE                      = 0;
    /**
     * Status codes run from 0 to 3, and getConnectionStatus clamps any other value to
     * GP_STATUS_BASE.
     */
    public static final int GP_STATUS_CONNECTED                 = 1;
    public static final int GP_STATUS_DISCONNECTED              = 2;
    public static final int GP_STATUS_INTERNAL                  = 3;
    
    // GP_IF_SUCCESS_BASE 
    public static final int GP_IF_SUCCESS                   	= 0;


    /**
     * Sends a status request and, when needPending is true, waits up to MAX_T_INTERVAL x 500 ms =
     * 5 s for setCurrentStatus to clear the flag. With false it returns at once, often before the
     * reply arrives. On a timeout it returns whatever status was stored last.
     */
    protected int getCurrentStatus(boolean needPending) {
        LogonCommands.sendStatusRequest();

        statusPending = needPending;
        int limit = 0;
        while (statusPending && limit < MAX_T_INTERVAL) {
                try {
                        // Sleep for 500ms.
                        Thread.sleep(500);
                } catch (final Exception e) {
                        // A failed sleep is only logged, and the loop still counts that pass
                        // toward the limit.
                        Log.ERROR("PanGPRemoteSvc.getCurrentStatus - try sleep failed. "
                                        + e.getMessage());
                }
                limit++;
        }
        return currentStatus;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.i(logTag, "onStartCommand");

        // START_STICKY asks Android to recreate the service after it is killed, and the fields
        // then start again from their initial values.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.INFO(logTag + "onCreate");

        // The dispatcher singleton is kept for register and unregister, while onUnbind and
        // onDestroy fetch it again with getInstance.
        serviceManager = RemoteSvcDispatcher.getInstance();

        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.INFO(logTag + "onUnbind");

        // Only the dispatcher entry is dropped here, and handle, appUri and listener keep their
        // values, unlike in onDestroy.
        RemoteSvcDispatcher.getInstance().unregisterService(clientId);

        // Return true if subsequent onBind should work - default is false
        return false;
    }

    @Override
    public void onDestroy() {
        Log.INFO(logTag + "onDestroy.");
        RemoteSvcDispatcher.getInstance().unregisterService(clientId);
        // Clearing handle and registeredAt lets a later register succeed, because register refuses
        // while either one is set.
        registeredAt = 0;
        handle = 0;
        appUri = "";
        listener = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding interface is offered.
        return null;
    }

    // region Start a connection through a portal request for a registered handle.
    
    protected int connect(int handle, boolean needPending, int[] status) {
        // Fails unless the handle matches the registered one and is nonzero, so passing 0 before
        // any registration is rejected too.
        if (this.handle != handle || handle == 0) {
            Log.ERROR(logTag + "connect Invalid handle.");
            return GP_IF_ERR_INVALID_HANDLE;
        }
        Log.INFO(this.logTag + "connect begin...");
        // Host info is turned off while connecting, and disconnect turns it back on.
        G.confAgent.setHostInfoEnabled(false);
        LogonCommands.sendPortalRequestFromConfig();
        // Set once the portal request is sent, before any status confirms a connection, and only
        // unregister clears it.
        this.connected = true;
        Log.INFO(this.logTag + "connect end");
        // The status goes into the caller's one-element array, and the return value is success
        // even if that status is an error code or a stale value after a timeout.
        status[0] = this.getCurrentStatus(needPending);
        return GP_IF_ERR_SUCCESS;
    }
    
    // endregion Start a connection through a portal request for a registered handle.
    
    /**
     * Function disconnect
     * 
     * Disconnect the current VPN connection. Fails if the handle is not the registered one.
     * 
     * @param handle
     * 
     * @return GP_IF_ERR_SUCCESS if the command is initiated, GP_IF_ERR_INVALID_HANDLE if the handle is invalid.
     */

    protected int disconnect(int handle) {
        if (this.handle != handle || handle == 0) {
            Log.ERROR(logTag + "disconnect Invalid handle.");
            return GP_IF_ERR_INVALID_HANDLE;
        }
        Log.INFO(logTag + "disconnect start.");
        G.confAgent.setHostInfoEnabled(true);
        // Returns without waiting for a status reply and leaves the connected field unchanged.
        G.gpControl.sendCommand(RequestFactory.disconnect());
        return GP_IF_ERR_SUCCESS;
    }

    // region Get the connection status of an open handle.
    
    protected int getConnectionStatus(int handle, int[] status) {
        if (this.handle != handle || handle == 0) {
            Log.ERROR(this.logTag + "getConnectionStatus Invalid handle.");
            return GP_IF_ERR_INVALID_HANDLE;
        }
        // Always waits for a fresh reply, up to about 5 s.
        status[0] = this.getCurrentStatus(true);

        // Error codes such as -1001, or the initial -1000, are reported as GP_STATUS_BASE (0), so
        // the caller sees only status codes and must use getLastError for the detail.
        if (status[0] < GP_STATUS_BASE || status[0] > GP_STATUS_INTERNAL) {
            status[0] = GP_STATUS_BASE;
        }

        return GP_IF_ERR_SUCCESS;
    }
    
    // endregion Get the connection status of an open handle.
    
    // region Get the most recent error text associated with a call that returned an error return code.
    
    protected String getLastError(int handle) {
        // An invalid handle yields an empty string rather than an error code.
        if (this.handle != handle || handle == 0) {
            Log.ERROR(this.logTag + "getLastError Invalid handle.");
            return "";
        }
        // Holds the errorMessage of the latest status event, with null already turned into "".
        return this.lastError;
    }
    
    // endregion Get the most recent error text associated with a call that returned an error return code.
    
    // region Register the calling partner app and hand out a handle.
    
    protected int register(String appName, String appData, IGlobalProtectRemoteListener _listener, int[] handleResult) {
        if (_listener != null) {
            Log.INFO(this.logTag + "register request from " + appName + " with listener");
        } else {
            Log.INFO(this.logTag + "register request from " + appName);
        }

        // Only one registration may exist at a time, so a second register returns
        // GP_IF_ERR_REGISTRATION_EXISTS until unregister or onDestroy resets the state.
        if (this.handle != 0 || this.registeredAt > 0) {
            Log.ERROR(this.logTag + "register handle found. cannot setMainActivity another one.");
            return GP_IF_ERR_REGISTRATION_EXISTS;
        }
        if (appData == null) {
            Log.ERROR(this.logTag + "register encrypted buffer is empty.");
            return GP_IF_ERR_FAILED;
        }
        if (appName == null) {
            Log.ERROR(this.logTag + "register package name not found.");
            return GP_IF_ERR_FAILED;
        }
        // The caller's package name has to appear in the partner app list before any decryption is
        // attempted.
        if (!PartnerApps.getInstance().containsUri(appName)) {
            Log.ERROR(this.logTag + "register this app is not found in partner app list.");
            return GP_IF_ERR_FAILED;
        }

        GaDataParser _parser = new GaDataParser();

        // The package name is passed to the decryption call, and a null result is treated as
        // failure.
        final String decryptedData = _parser.decryptPassword(appData, null, appName);
        if (decryptedData == null) {
                Log.ERROR(this.logTag + "register decrypted data is empty.");	
                return GP_IF_ERR_FAILED;
        }

        final Document doc = _parser.parseXml(decryptedData);
        if (doc == null) {
                Log.ERROR(this.logTag + "register data string is not XML compliant");	
                return GP_IF_ERR_INVALID_XML;
        }

        final NodeList nodes = doc.getElementsByTagName("appuri");
        if (nodes == null || nodes.getLength() == 0 || nodes.item(0) == null) {
                Log.ERROR(this.logTag + "register apiuri tag is missing.");	
                return GP_IF_ERR_INVALID_XML;
        }
        // appUri is assigned here before the name comparison below, and if the tag's text is null
        // the field keeps its previous value.
        if (nodes.item(0).getTextContent() != null) {
                this.appUri = nodes.item(0).getTextContent();
        }

        // The comparison ignores case, so "Com.App" matches "com.app".
        if (!appName.equalsIgnoreCase(this.appUri)) {
                Log.ERROR(this.logTag + "register supplied package name is different from encrypted uri.");
                return GP_IF_ERR_FAILED;
        }

        final NodeList timeNodes = doc.getElementsByTagName("time");
        if (timeNodes == null || timeNodes.getLength() == 0 || timeNodes.item(0) == null) {
                Log.ERROR(this.logTag + "register time tag is missing.");	
                return GP_IF_ERR_INVALID_XML;
        }

        if (timeNodes.item(0).getTextContent() != null) {
                // Long.parseLong throws NumberFormatException on non-numeric text, and nothing
                // here catches it, so it reaches the caller of register.
                this.encryptedTime = Long.parseLong(timeNodes.item(0).getTextContent());
        }

        // This is always true at this point, because the check above returns early when
        // registeredAt is set, so it takes the current time in milliseconds.
        if (this.registeredAt == 0) {
                this.registeredAt = System.currentTimeMillis();
        }

        // The time tag is treated as epoch milliseconds. For example, registeredAt 1,000,015,000
        // minus time 1,000,000,000 gives 15000, which exceeds 10000 and fails. A time in the
        // future gives a negative gap and passes.
        if ((this.registeredAt - this.encryptedTime) > 10000) {
                Log.ERROR(this.logTag + "register registration gap is longer than 10 seconds, invalid registration.");
                this.encryptedTime = 0;
                this.registeredAt = 0;
                return GP_IF_ERR_FAILED;
        }

        final SecureRandom rand = new SecureRandom();
        // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so the
        // handle is always six digits and never the unregistered value 0.
        this.handle = rand.nextInt(900000) + 100000;

        handleResult[0] = this.handle;
        this.listener = _listener;
        // The dispatcher registration happens only after every check has passed, so failed
        // attempts leave no dispatcher entry.
        this.serviceManager.registerService(this, this.clientId);

        // Report the successful registration.
        G.gpControl.postMdmRegisterEvent(new MdmRegisterEvent(appUri, true));

        Log.INFO(this.logTag + "register for " + appName + " is successful. The handle is "
                        + this.handle);

        return GP_IF_SUCCESS;
    }
    
    // endregion Register the calling partner app and hand out a handle.

    // region Queue removal of the configuration.
    
    protected int removeConfig(int handle) {
        if (this.handle != handle || handle == 0) {
                Log.ERROR(this.logTag + "removeConfig: Invalid handle.");
                return GP_IF_ERR_INVALID_HANDLE;
        }

        Log.DEBUG(this.logTag + "removeConfig: received and added to event queue");
        MdmConfigEvent _event = new MdmConfigEvent();
        // The result of initRemoval is returned unchanged, and the event is posted only when it
        // reports success.
        int result = _event.initRemoval(serviceName,clientId);

        if (GP_IF_SUCCESS == result) {
                G.gpControl.postMdmConfigEvent(_event);
        }

        return result;
    }
    
    // endregion Queue removal of the configuration.

    // region Set up VPN configuration information in environment from encrypted XML.
    
    protected int setConfig(String xmlStr) {

        Log.DEBUG(logTag + "SetConfig received");

        MdmConfigEvent _event = new MdmConfigEvent();

        // No handle check is made here, and the stored appUri is used, which is "" when no app is
        // registered.
        int result = _event.decryptConfig(serviceName, xmlStr, this.appUri, false);

        if (GP_IF_SUCCESS == result) {
                G.gpControl.postMdmConfigEvent(_event);
        }

        return result;
    }

    // endregion Set up VPN configuration information in environment from encrypted XML.

    // region Unregister the current process from the environment.
    
    protected int unregister(int handle) {
        if (this.handle != handle || handle == 0) {
            Log.WARNING(this.logTag + "unregister failed, invalid handle. expected = " + this.handle
                            + ", handle = " + handle);
            return GP_IF_ERR_INVALID_HANDLE;
        }

        // Report the unregistration through the same event type, flagged false, for the app
        // being unregistered.
        MdmRegisterEvent _event = new MdmRegisterEvent(appUri, false);

        // The same fields are reset as in onDestroy, and encryptedTime and connected are reset as
        // well.
        this.listener = null;
        this.registeredAt = 0;
        this.handle = 0;
        this.appUri = "";
        this.encryptedTime = 0;
        this.connected = false;

        this.serviceManager.unregisterService(this.clientId);

        G.gpControl.postMdmRegisterEvent(_event);

        Log.INFO(this.logTag + "unregister succeed, handle = " + handle);

        return GP_IF_ERR_SUCCESS;
    }
    
    // endregion Unregister the current process from the environment.

    protected int validateArgs(String appName, String appData) {
        // Returns success only when both strings are non-empty. For example, ("pkg", "") fails,
        // and so does a null in either argument.
        if (appName == null || appData == null) {
            return GP_IF_ERR_FAILED;
        }

        if ("".compareToIgnoreCase(appName) != 0 && "".compareTo(appData) != 0) {
            return GP_IF_SUCCESS;
        }

        return GP_IF_ERR_FAILED;
    }

    protected int isValidHandle(int handle) {
        // Same handle rule as the other methods, but reported as GP_IF_ERR_FAILED instead of
        // GP_IF_ERR_INVALID_HANDLE.
        if (handle != this.handle || handle == 0)
            return GP_IF_ERR_FAILED;
        return GP_IF_SUCCESS;
    }

    //
    // This function translates status event messages into the
    // state codes that are returned to the partner app.
    //
    protected int mapStatusCode(final String type, final GatewayInfo gateway, final String state, final String errorMessage, int curStatus) {
        // Status and hip events update connection states, while other typed events map to error
        // codes. An event matching no rule returns curStatus unchanged.
        if (type != null && (type.equalsIgnoreCase("status") || type.equalsIgnoreCase("hip"))) {
                // This branch dereferences state without a null check, so status and hip events
                // must carry a non-null state.
                if (gateway != null && !gateway.isInternal()) {
                    // On an external gateway, in-progress states count as disconnected, as does
                    // "Disconnected" paired with an error text of "Connected" or "Disconnected".
                    if (state.equalsIgnoreCase("Discovery complete") || state.contains("Retrieving configuration") || state.contains("Connecting") || state.contains("Discovering network") || (state.equalsIgnoreCase("Disconnected") && (errorMessage.equalsIgnoreCase("Connected") || errorMessage.equalsIgnoreCase("Disconnected")))) {
                        curStatus = GP_STATUS_DISCONNECTED;
                    } else if (state.equalsIgnoreCase("Connected")) {
                        curStatus = GP_STATUS_CONNECTED;
                    }
                } else if (gateway != null && gateway.isInternal()) {
                    if (state.equalsIgnoreCase("Connected")) {
                        curStatus = GP_STATUS_CONNECTED;
                    } else if (state.equalsIgnoreCase("Discovery complete")) {
                        // On an internal gateway, "Discovery complete" reports GP_STATUS_INTERNAL
                        // (3) instead of disconnected.
                        curStatus = GP_STATUS_INTERNAL;
                    } else if (state.contains("Retrieving configuration") || state.contains("Connecting") || state.contains("Discovering network")) {
                        curStatus = GP_STATUS_DISCONNECTED;
                    }
                } else if (state.equalsIgnoreCase("Disconnected") && (errorMessage.equalsIgnoreCase("Connected") || errorMessage.equalsIgnoreCase("Disconnected"))) {
                    curStatus = GP_STATUS_DISCONNECTED;
                }
        } else if ("applist".equalsIgnoreCase(type)) {
                curStatus = GP_ERR_APP_FORMAT;
        } else if (type != null && state != null) {
            if (type.equalsIgnoreCase("portal")) {
                // An empty or unrecognised portal message maps to GP_ERR_PORTAL_INVALID, and both
                // client-certificate messages map to GP_ERR_BAD_CLIENT_CERT.
                if (!errorMessage.equals("")) {
                    if (errorMessage.equalsIgnoreCase("Proxy Authentication Required")) {
                        curStatus = GP_ERR_PROXY_AUTHENTICATION;
                    } else if (errorMessage.equalsIgnoreCase("Client Cert Required")) {
                        curStatus = GP_ERR_BAD_CLIENT_CERT;
                    } else if (errorMessage.equalsIgnoreCase("Gateway Client Cert Required")) {
                        curStatus = GP_ERR_BAD_CLIENT_CERT;
                    } else {
                        curStatus = GP_ERR_PORTAL_INVALID;
                    }
                } else {
                    curStatus = GP_ERR_PORTAL_INVALID;
                }
            } else if (type.equalsIgnoreCase("user_credential") && errorMessage.equalsIgnoreCase("User authentication failed")) {
                curStatus = GP_ERR_AUTHENTICATION;
            } else if (type.equalsIgnoreCase("invalid-gateway-credential")) {
                curStatus = GP_ERR_GATEWAY_AUTHENTICATION;
            } else if (type.equalsIgnoreCase("challenge")) {
                curStatus = GP_ERR_CHALLENGE;
            } else if (type.equalsIgnoreCase("portal-certificate-verification")) {
                curStatus = GP_ERR_BAD_SERVER_CERT;
            } else if (type.equalsIgnoreCase("disconnect") && errorMessage.equalsIgnoreCase("Connected")) {
                curStatus = GP_STATUS_DISCONNECTED;
            }
        }

        return curStatus;
    }

    /**
     * This is the entry point for status events. A null errorMessage becomes "" so that
     * mapStatusCode can call equals on it and lastError never holds null.
     */
    public void setCurrentStatus(final String type, final GatewayInfo gateway, final String state, String errorMessage) {

        if (errorMessage == null) {
                errorMessage = "";
        }

        Log.DEBUG(String.format("%s setCurrentStatus message type: %s; state: %s; error: %s", logTag, type, state, errorMessage));

        currentStatus = mapStatusCode(type, gateway, state, errorMessage, currentStatus);
        lastError = errorMessage;
        // Clearing the flag releases any getCurrentStatus loop that is waiting.
        statusPending = false;

        if (listener != null) {
            // Exceptions from the listener are caught, so the stored status and lastError stay
            // updated even when notification fails.
            try {
                listener.notifyStatus(currentStatus);
                Log.INFO(logTag + "setCurrentStatus mListener.onStatus on " + currentStatus
                                + " called.");
            } catch (Exception e) {
                Log.ERROR(logTag + "setCurrentStatus exception calling mListener.onStatus on "
                                + currentStatus + ".");
            }
        }
    }
}
