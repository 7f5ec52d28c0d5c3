/*
 * Forwards selected connection events and free-form messages to up to two remote status services,
 * one registered as gateway (type 1) and one as portal (type 2). notifyEvent filters by event code
 * and notifyMessage does not; both do nothing while no service is registered. Each dispatch copies
 * the current service references into a DispatchTask run through AsyncTask.execute. A service
 * unregistered later still receives tasks already queued.
 */
package com.norvefen.globalprotect.background;

import android.os.AsyncTask;

import com.norvefen.globalprotect.PanGPRemoteSvcBase;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.util.Log;

public class RemoteSvcDispatcher {
    private final static int DISPATCHER_TYPE_GATEWAY = 1;
    private final static int DISPATCHER_TYPE_PORTAL = 2;
    private static RemoteSvcDispatcher instance;
    private PanGPRemoteSvcBase gatewayService = null;
    private PanGPRemoteSvcBase portalService = null;

    /**
     * Creates the shared instance on first use.
     */
    public static RemoteSvcDispatcher getInstance() {
        if (instance == null) {
            instance = new RemoteSvcDispatcher();
        }
        return instance;
    }

    // event codes forwarded to the registered services
    private boolean isDispatchableEvent(int eventCode) {
        switch (eventCode) {
            case GPEvent.EVT_CHALLENGE:
            case GPEvent.EVT_HIP:
            case GPEvent.EVT_INVALID_GATEWAY_CREDENTIAL:
            case GPEvent.EVT_PORTAL:
            case GPEvent.EVT_PORTAL_CERTIFICATE_VERIFICATION:
            case GPEvent.EVT_STATUS:
            case GPEvent.EVT_USER_CREDENTIAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * AsyncTask.execute(Runnable) runs on AsyncTask's default serial executor, so services get
     * dispatches off the caller's thread, one at a time in call order.
     */
    private void dispatchToServices(String event, GatewayInfo gateway, String state, String errorMessage) {
        Runnable run = new DispatchTask(this.gatewayService,
                this.portalService,
                event, gateway, state, errorMessage);
        AsyncTask.execute(run);
    }

    public boolean hasService() {
        return (this.gatewayService != null || this.portalService != null);
    }

    public void notifyEvent(GPEvent event, GatewayInfo gateway) {
        if (hasService() && isDispatchableEvent(event.getId())) {
            dispatchToServices(event.getType(), gateway, event.getState(), event.getError());
        }
    }

    public void notifyMessage(String eventType, String message) {
        if (this.hasService()) {
            // The message travels in the errorMessage slot, with an empty state and no gateway
            // info.
            dispatchToServices(eventType, null, "", message);
        }
    }

    /**
     * A later registration of the same type replaces the earlier service; any other type value is
     * ignored.
     */
    public void registerService(PanGPRemoteSvcBase svc, int svcType) {
        if (svcType == DISPATCHER_TYPE_GATEWAY)
            gatewayService = svc;
        else if (svcType == DISPATCHER_TYPE_PORTAL)
            portalService = svc;
    }

    public void unregisterService(int svcType) {
        if (svcType == DISPATCHER_TYPE_GATEWAY)
            gatewayService = null;
        else if (svcType == DISPATCHER_TYPE_PORTAL)
            portalService = null;
    }

    private final class DispatchTask implements Runnable {
        public String eventName;
        public String state;
        public String errorMessage;
        public GatewayInfo eventData;
        private PanGPRemoteSvcBase gatewayService;
        private PanGPRemoteSvcBase portalService;

        public DispatchTask(PanGPRemoteSvcBase gatewayService, PanGPRemoteSvcBase portalService,
                            String event, GatewayInfo gateway, String state, String errorMessage) {
            this.gatewayService = gatewayService;
            this.portalService = portalService;
            this.eventName = event;
            this.state = state;
            this.errorMessage = errorMessage;
            this.eventData = gateway;
        }

        @Override
        public void run() {
            try {
                // Both calls share one try, so an exception from the gateway service skips the
                // portal service for that event and is only logged.
                if (this.gatewayService != null)
                    this.gatewayService.setCurrentStatus(eventName, eventData, state, errorMessage);
                if (this.portalService != null)
                    this.portalService.setCurrentStatus(eventName, eventData, state, errorMessage);
                // Releases the GatewayInfo reference once both services have been called.
                eventData = null;
            } catch (Exception e) {
                Log.ERROR("GPRemoteSvcWorker: Exception: " + e.toString());
            }
        }
    }
}
