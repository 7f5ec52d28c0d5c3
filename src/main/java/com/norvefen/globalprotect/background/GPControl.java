/*
 * Runs the client's control thread, which keeps the connection and view state and handles its work
 * one message at a time from a bounded queue. The post and send methods only enqueue. run polls
 * the queue and passes events to handleEvent, which updates gpState, status, portalStatus and
 * viewState, and passes commands to handleCommand, which adjusts viewState and forwards them to
 * the JniProxy. User-facing requests wait in a priority-ordered list that the activity reads with
 * peekViewRequest and removeViewRequest, and showViewRequest delivers them through a main-thread
 * Handler, notifications or the public API dispatcher. run must complete initSharedObjects and
 * bootup before its main loop starts.
 */
package com.norvefen.globalprotect.background;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.PanJni;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.ClientCertAliasEvent;
import com.norvefen.globalprotect.bean.MdmRegisterEvent;
import com.norvefen.globalprotect.bean.DiagnosticRequest;
import com.norvefen.globalprotect.bean.DisableMessage;
import com.norvefen.globalprotect.bean.ErrorMessages;
import com.norvefen.globalprotect.bean.FedMandateAcceptRequest;
import com.norvefen.globalprotect.bean.FipsInitStatusEvent;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPCmdPortal;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPEvtReportIssue;
import com.norvefen.globalprotect.bean.GPEvtSamlPrelogin;
import com.norvefen.globalprotect.bean.GPMessage;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.HipEvent;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.bean.PortalSignInEvent;
import com.norvefen.globalprotect.bean.RequestFactory;
import com.norvefen.globalprotect.bean.SamlAuthResultEvent;
import com.norvefen.globalprotect.bean.SessionStatusEvent;
import com.norvefen.globalprotect.bean.UserCredentialEvent;
import com.norvefen.globalprotect.bean.XmlRequest;
import com.norvefen.globalprotect.certificate.CertificateUtil;
import com.norvefen.globalprotect.util.ApplicationUtil;
import com.norvefen.globalprotect.util.GPUncaughtExceptionHandler;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.NetworkUtils;
import com.norvefen.globalprotect.util.RootDetector;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.view.AbstractEventFragment;
import com.norvefen.globalprotect.view.MainActivity;
import com.norvefen.globalprotect.view.NotificationHelper;
import com.norvefen.globalprotect.view.SamlWebFragment;
import com.norvefen.globalprotect.view.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This is the background thread which controls the entire Client.
 */
public class GPControl extends Thread {

    private static final String TAG = "GPControl";
    /**
     * Single shared instance, created when the class loads; getInstance returns it.
     */
    private static final GPControl INSTANCE = new GPControl();

    /**
     * Holds at most 32 pending events and commands. enqueue uses offer, which returns false
     * without waiting when the queue is full, and that result is not checked, so a message posted
     * while 32 are waiting is not kept.
     */
    private BlockingQueue<GPMessage> messageQueue = new ArrayBlockingQueue<GPMessage>(32);

    /**
     * Engine connection state taken from the latest non-GPA event; previousGpState keeps the value
     * it had before the last change.
     */
    private int gpState = GPState.STATE_Unknown;


    /**
     * Engine session status, overwritten by every non-GPA event in updateStateFromEvent and by the
     * disable and fed-mandate commands.
     */
    private int status = GPState.STATUS_Disconnected;

    /**
     * What the app shows. It is assigned only inside setViewState, which refuses any change once
     * VIEW_FIPS_INIT_STATUS_FAILED is reached.
     */
    private int viewState = GPState.VIEW_INIT;

    // Allow multiple ViewRequests in the queue, ordered by priority.
    private final LinkedList<GPEvent> viewRequests = new LinkedList<GPEvent>();

    private PanVPNControl vpnControl;

    /**
     * The activity registered through setMainActivity. Null is treated as the app being in the
     * background, and in that case several requests become system notifications instead.
     */
    private MainActivity mainActivity;

    /**
     * Error code of the notification last queued by showLastError, kept so the same error is not
     * queued twice in a row; an empty code clears it.
     */
    private String lastError;

    private GPRegistry registry;
    private PanJni jni;
    private JniProxy jniProxy;
    private GatewayManager gatewaySelector;
    private RemoteSvcDispatcher eventDispatcher;
    private AppRateManager stateListener;
    private GpCron pollScheduler;
    /**
     * When true, the next high-flag portal event is not queued as a view request, and the flag is
     * cleared at that moment.
     */
    private boolean ignorePortalRequest = false;
    /**
     * Set when the user declines the fed mandate or cancels gateway credentials, and cleared by a
     * portal command; while it is set, handleConnectingEvent shows no 'no gateway reached' error.
     */
    private boolean userCancelLogon = false;
    private int portalStatus = GPState.PORTAL_Unknown;
    /**
     * State before the most recent gpState change, set in updateStateFromEvent and by the disable
     * and fed-mandate commands; events that repeat the same state do not overwrite it.
     */
    private int previousGpState = GPState.STATE_Unknown;

    /**
     * Runs on the main looper, so listener callbacks reach the activity on the UI thread.
     * showViewRequest attaches the activity as listener before posting, and the listener is
     * cleared after the call so the event no longer refers to the activity.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            GPEvent e = ((GPEvent) msg.obj);
            e.getListener().handleEvent(e);
            e.setListener(null);
        }
    };

    private void handleMdmEvent(GPEvent evt) {
        if (evt.getId() == GPEvent.EVT_MDM_CONFIG) {
            applyMdmConfig((MdmConfigEvent) evt);
        } else if (evt.getId() == GPEvent.EVT_MDM_REGISTER) {
            handleMdmUnregister((MdmRegisterEvent) evt);
        }
    }

    /**
     * After the configuration agent records the register event, an unregistered device has its
     * portal rediscovered. In on-demand mode the current connection is disconnected first; in
     * always-on mode only the portal refresh is sent.
     */
    private void handleMdmUnregister(MdmRegisterEvent request) {
        G.confAgent.handleRegisterEvent(request);
        if (request.isUnregistered()) {
            if (G.confAgent.isOnDemandEnabled()) {
                Log.DEBUG("GPC: rediscover after MdmUnregister, OnDemand");
                LogonCommands.sendDisconnectCommand();

            } else {
                Log.DEBUG("GPC: rediscover after MdmUnregister, AlwaysOn");
            }
            LogonCommands.refreshPortal(true);
        }
    }

    /**
     * Three cases. A log collection request from the service zips the support info and sends its
     * path back as a command. A report from the app, or any report while the activity is attached,
     * becomes a view request and is shown at once. Otherwise nothing is shown.
     */
    private void handleReportIssue(GPEvent evt) {
        GPEvtReportIssue report = (GPEvtReportIssue) evt;
        if (report.isCollectLog()) {
            // This is request from GPS. So we collect the log, then send the path to GPS.
            Log.DEBUG("GPC: collect logs and send path to gps");
            SupportInfoCollector collector = new SupportInfoCollector();
            collector.initPaths();
            collector.collectSupportInfo();
            // sendCommand puts the diagnostic request on this thread's queue, so handleCommand
            // forwards it to the engine on a later loop pass.
            sendCommand(DiagnosticRequest.collectDebugLog(collector.getZipFilePath()));
        } else if (report.isReportIssue() || mainActivity != null) {
            // Issues reported from the app itself show progress even if the app is in background

            // Set the initial status
            evt.setViewState(viewState);
            addViewRequest(evt, false);
            showViewRequest(evt, false);
        } else {
            Log.DEBUG("GPC: skip report issue progress because gp is not in foreground");
        }
    }

    /**
     * Headless mode skips all UI delivery but still passes the event to public API clients. With
     * an activity attached, the event goes to it through uiHandler. Without one, only high-flag
     * events and heads-up status events while connected produce visible output.
     */
    private void showViewRequest(GPEvent evtToUser, boolean uiChanged) {
        if (!G.confAgent.isHeadless()) {
            MainActivity activity = mainActivity;
            if (activity != null) {
                evtToUser.setListener(activity);
                uiHandler.obtainMessage(evtToUser.getId(), evtToUser).sendToTarget();
            } else {
                if (evtToUser.hasHighFlag()) {
                    if (evtToUser.getId() == GPEvent.EVT_SAML_PRE_LOGIN_CHROME) {
                        // Bring the main activity to front for this request.
                        Context context = PanApplication.getContext();
                        Intent i = new Intent(context, MainActivity.class);
                        // The new-task flag is added only when MainActivity is not visible.
                        // setActivityStarted records on the event that an activity start was
                        // issued for it.
                        if (!MainActivity.isActivityVisible()) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(i);
                        evtToUser.setActivityStarted(true);
                    } else if (evtToUser.getId() != GPEvent.EVT_USER_SESSION_EXTENSION) {
                        NotificationHelper.showEventNotification(evtToUser,
                                G.appContext);
                    }
                } else if (evtToUser.getId() == GPEvent.EVT_STATUS &&
                        ((SessionStatusEvent) evtToUser).isHeadUp() &&
                        viewState == GPState.VIEW_CONNECTED) {
                    // The app is connected but in background: queue the gateway request here.
                    queueGatewayRequest();
                    NotificationHelper.showEventNotification(evtToUser,
                            G.app);
                }
            }
        }
        // Pass status events to registered public API clients - if the event was initiated by the
        // private API, it should not be passed to the public API clients.
        if (!evtToUser.isGpaEvent()) {
            eventDispatcher.notifyEvent(evtToUser, gatewaySelector.getCurrentGateway());
        }
    }

    /**
     * Returns the first queued request with the given id, scanning from the head, or null if none
     * matches. The scan holds the viewRequests lock.
     */
    private GPEvent findRequestByType(int evtType) {
        synchronized (viewRequests) {
            for (GPEvent evt : viewRequests) {
                if (evt.getId() == evtType) {
                    return evt;
                }
            }
        }
        return null;
    }

    /**
     * Runs during bootup before the main loop, so every message it takes off the queue is consumed
     * without being handled. It first waits up to one second and discards at most one message,
     * then asks the engine for status and polls up to ten times at 500 ms each. After the first
     * status event it returns on the next empty poll, which lets the burst of answers drain. If
     * status never arrives, or messages keep arriving, it gives up after about five seconds and
     * logs an error.
     */
    private void waitForFirstStatus() {
        Log.DEBUG("GPC: bootup: ping GPS");
        pollMessage(1000, TimeUnit.MILLISECONDS);
        jniProxy.enqueue(RequestFactory.status());
        boolean received = false;
        final int MAX_LOOP = 10;
        for (int i = 0; i < MAX_LOOP; i++) {
            GPMessage msg = pollMessage(500, TimeUnit.MILLISECONDS);
            if (Thread.interrupted()) {
                Log.ERROR("GPC: bootup was interrupted. This should not happen.");
                return;
            }
            if (received && msg == null) {
                return;
            }
            if (!received && msg != null && msg.getId() == GPEvent.EVT_STATUS) {
                Log.DEBUG("GPC: bootup: First status received!");
                received = true;
            }
        }
        Log.ERROR("GPC: bootup: Something wrong. No status from GPS!");
    }

    /**
     * An empty code clears the queued error notifications, but only if an error was recorded. A
     * new code always queues a notification. A repeat of lastError queues one only when the head
     * of the view queue is not already an error notification. Example: code E arrives twice while
     * its notification is still at the head, so the second call queues nothing; once the UI
     * removes it, E again is queued anew. Calling peekViewRequest here can also drop an expired
     * SAML request.
     */
    private void showLastError(String errorCode) {
        if (!StringUtils.isNullOrEmpty(errorCode)) {
            boolean alreadyQueued = false;
            if (!errorCode.equals(lastError)) {
                lastError = errorCode;
            } else {
                GPMessage req = peekViewRequest("GPC: ");
                //Do not display the same error notification unless the pending view request is consumed.
                alreadyQueued = req != null && (req.getId() == GPEvent.EVT_GPA_ERROR_NOTIFICATION);
            }
            if (!alreadyQueued) {
                String smallError = ErrorMessages.getErrorMessage(errorCode, G.appContext);
                GPEvent evt = new GPAEvents.ErrorNotificationEvent(smallError, true);
                addViewRequest(evt, false);
            }
            // The rating logic counts an error only while connecting, once per call, whether or
            // not a new notification was queued.
            if (stateListener.isRatingActive() && GPState.VIEW_CONNECTING == viewState) {
                stateListener.onConnectionError();
            }
        } else if (!StringUtils.isNullOrEmpty(lastError)) {
            consumeViewRequests(GPEvent.EVT_GPA_ERROR_NOTIFICATION, "no error now");
            lastError = null;
        }
    }

    /**
     * Adjusts a few event types in place before the state update. Pull requests get the four
     * current states written into them, and credential events are checked against bio-auth.
     */
    private void handleSpecialEvent(GPEvent evt) {
        switch (evt.getId()) {
            case GPEvent.EVT_GPA_PULL_VIEW_REQUEST:
                ((GPAEvents.PullViewRequestEvent) evt).updateState(viewState, gpState, status, portalStatus);
                break;

            case GPEvent.EVT_USER_CREDENTIAL:
                checkBioAuth((UserCredentialEvent) evt);
                break;

            default:
                break;
        }
    }

    /**
     * Only credential prompts with saving enabled are checked. When the fingerprint status is 'ok'
     * the event is marked submitted; any other status leaves it untouched.
     */
    private void checkBioAuth(UserCredentialEvent evt) {
        if (evt.isCredentialPrompt() && G.confAgent.isSaveEnabledFlag()) {
            // check save
            String err = GPBioAuth.getFingerprintStatus();
            Log.DEBUG("GPC: Check bio-auth, result = " + err);
            if (err.equals("ok")) {
                Log.DEBUG("GPC: Set view request as bio-auth-read");
                evt.setSubmitted();
            }
        }
    }

    /**
     * Callers on any thread use this for both events and commands; only pollMessage, on the loop
     * thread, takes messages back out.
     */
    private void enqueue(GPMessage msg) {
        messageQueue.offer(msg);
    }

    /**
     * Called at the start of bootup, before the engine is started. For two seconds it handles any
     * events already posted and takes commands off the queue without running them. An interrupt
     * ends the wait early, and the loop condition then clears the interrupt flag.
     */
    private void processPendingMessages() {
        long timeout = System.currentTimeMillis() + 2000L;
        while (!Thread.interrupted() && timeout > System.currentTimeMillis()) {
            GPMessage msg = pollMessage(500, TimeUnit.MILLISECONDS);
            if (msg != null && msg.isEvent()) {
                // We only care about events.
                handleEvent((GPEvent) msg);
            }
        }
    }

    /**
     * Returns null both on timeout and on interrupt; an interrupt stays set for the caller's loop.
     */
    private GPMessage pollMessage(long duration, TimeUnit timeUnit) {
        try {
            return messageQueue.poll(duration, timeUnit);
        } catch (InterruptedException e) {
            Log.ERROR("AppRestriction: waitForMessage exception");
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Acts only when the gateway manager has status. It adds a HIP notification request if none is
     * queued; otherwise it posts a refresh event, so the queued request is updated instead of
     * duplicated.
     */
    private void queueGatewayRequest() {
        if (G.gatewayMan.hasStatus()) {
            if (findRequestByType(GPEvent.EVT_GPA_HIP_NOTIFICATION) == null) {
                addViewRequest(new GPAEvents.HipNotificationsEvent(), false);
            } else {
                enqueue(new GPAEvents.RefreshHipNotificationsEvent());
            }
        }
    }

    /**
     * Order matters. Notification channels come first, and pending events are handled before the
     * engine exists. Then the engine is initialized and the JniProxy started. Only after the first
     * status is the device policy profile applied and a start path chosen from the configuration:
     * no portal, disabled, on-demand or always-on.
     */
    private void bootup() {
        NotificationHelper.createChannels(G.appContext, G.appName);

        processPendingMessages();
        // Read before the engine starts, but applied only after the first status has been
        // received.
        MdmConfigEvent config = ApplicationUtil.retrieveDevicePolicyProfile();

        // Start JNI and the event/message loop
        jni.init(G.app);
        jniProxy = new JniProxy();
        jniProxy.start();
        waitForFirstStatus();

        if (config != null) {
            Log.ERROR("GPC: device policy profile found. Apply it...");
            G.confAgent.setMdmConfig(config);
        }
        Log.DEBUG("GPC: userCancelLogon = " + userCancelLogon);
        Log.DEBUG(String.format("GPC: %s Disabled = %s", G.appName, G.reg.isDisabled() ? "yes" : "no"));
        // With no portal configured, the app shows connecting and waits for one. Outside
        // always-on, the sign-in request is queued and a pull event is posted, so the UI gets it
        // without waiting for another event.
        if (G.confAgent.getEffectivePortal().isEmpty()) {
            setViewState(GPState.VIEW_CONNECTING);
            // An always-on start that came before this thread was up could not ask for the portal:
            // its sign-in request comes from the engine's answer, as when it comes later.
            if (PanVPNService.isAlwaysOnVpn()) {
                LogonCommands.refreshPortal(true);
            } else {
                addViewRequest(PortalSignInEvent.createPortalEvent(), true);
            }
        } else if (G.reg.isDisabled()) {
            setViewState(GPState.VIEW_DISABLED);
        } else if (G.confAgent.isOnDemandEnabled()) {
            setViewState(GPState.VIEW_DISCONNECTED);
            LogonCommands.sendPortalRequest();
        } else {
            setViewState(GPState.VIEW_CONNECTING);
            LogonCommands.sendPortalRequestFromConfig();

            // In headless mode a separate thread retries the portal request after 15, 30, 60, 120,
            // 300 and 600 seconds, stopping as soon as portalStatus reads connected. The index
            // counts down from 6, so intervals[6 - i] walks the table forward, and the six waits
            // add up to 1125 seconds. Interrupts during the sleep are ignored.
            if (G.confAgent.isHeadless() ) {
                new Thread() {
                    public void run() {
                        int intervals[] = {15, 30, 60, 120, 300, 600};
                        int i = intervals.length;
                        for (; i > 0; i--) {
                            int second = intervals[intervals.length - i];
                            Log.DEBUG("headless mode, will retry portal connection after " + second
                                    + " seconds if portal not connected.");
                            second = second * 1000;
                            try {
                                Thread.sleep(second);
                            } catch (Exception e) {
                                // do nothing
                            }
                            if (portalStatus == GPState.PORTAL_Connected)
                                break;
                            LogonCommands.sendPortalRequestFromConfig();
                        }

                    }
                }.start();
            }
        }

        // When the splash screen exists, it is asked to run its check, and this thread then waits
        // up to ten times 300 ms, three seconds in all, for MainActivity to register through
        // setMainActivity.
        if (SplashActivity.getInstance() != null) {
            SplashActivity.postCheckMessage();
            int i = 0;
            while (this.mainActivity == null && (i++) < 10) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
            Log.DEBUG("GPC: MainActivity is " + ((mainActivity != null) ? "visible" : "not visible"));
        }
    }

    /**
     * Logs interface addresses and a root check for the engine's user id to the Android log.
     */
    private void logNetworkInfo() {
        boolean isDeviceRooted = RootDetector.scanPathForSu(jni.getUserId());
        android.util.Log.d(TAG, "ip = " + NetworkUtils.listInterfaceAddresses(false) +
                ",is_device_rooted = " + isDeviceRooted);
        android.util.Log.d(TAG, "ipv6 = " + NetworkUtils.listInterfaceAddresses(true));
    }

    /**
     * Creates the shared objects in dependency order. The registry, engine wrapper, VPN control
     * and gateway manager are built first and handed to G in one call. The rating manager that
     * setViewState and showLastError use is created last. The two gateway labels come from string
     * resources.
     */
    private void initSharedObjects() {
        G.app.printAboutString();

        RootDetector.markRemountDone();

        CertificateUtil.logSslInfo();

        // Do a load of all shared objects
        registry = new GPRegistry();
        registry.init(G.app);

        vpnControl = new PanVPNControl();

        jni = new PanJni();

        String bestAvailable = G.app.getResources().getString(R.string.best_available);
        String internal = G.app.getResources().getString(R.string.internal_network);
        gatewaySelector = new GatewayManager(bestAvailable, internal);

        eventDispatcher = RemoteSvcDispatcher.getInstance();

        G.setSharedObjects(this, registry, vpnControl, jni, gatewaySelector);

        stateListener = new AppRateManager();
        stateListener.initRatingEpoch();
    }

    public static GPControl getInstance() {
        return INSTANCE;
    }

    /**
     * Runs only while a password waits to be protected. With a setting present, a 313 write request is added
     * only if none is queued and the sensor reports "ok". Without a setting, the enabling
     * notification is offered once at most. The shown flag is set before the fingerprint check, so
     * a device whose fingerprint is not ready is not asked again.
     */
    private void checkBioAuthRequest() {
        PanConfAgent confAgent = G.confAgent;
        // a password from the last sign-in waits to be protected with the fingerprint
        if(confAgent.isPasswordBioPending()) {
            if (confAgent.hasBioAuthSetting()) {
                if(null != findRequestByType(GPEvent.EVT_GPA_BIO_AUTH_WRITE)) {
                    Log.DEBUG("GPC: BIO auth write view request is already sent");
                    return;
                }

                if(confAgent.isBioAuthEnabled()) {
                    String reason = GPBioAuth.isFingerprintSensorAvailable();
                    if("ok".equals(reason)) {
                        Log.DEBUG("GPC: add BIO auth write view request");
                        addViewRequest(new GPAEvents.BioAuthWriteEvent(false), false);
                    } else {
                        Log.WARNING("GPC: User enabled bio auth, but " + reason);
                    }
                }
            } else {
                if(confAgent.isBioAuthNotified()) {
                    Log.DEBUG("GPC: BIO auth notification was shown before. But user ignore it.");
                    return;
                }

                confAgent.setBioAuthNotified(true);

                String fingerprintStatus = GPBioAuth.isFingerprintAvailable();
                Log.DEBUG("GPC: fingerprint state: " + fingerprintStatus);
                if("ok".equals(fingerprintStatus)) {
                    Log.DEBUG("GPC: Fingerprint is ready. Show enabling notification");
                    // The argument is true whenever this line runs, because the branch is entered
                    // only when the status is 'ok'.
                    GPEvent notification = new GPAEvents.BioAuthNotificationEvent(
                            "ok".equals(fingerprintStatus));
                    addViewRequest(notification, false);
                }
            }
        }
    }

    /**
     * A failed apply ends the method with nothing else changed. A successful apply clears all view
     * requests. A configuration from the remote service then waits for the user, while one from
     * app restrictions refreshes the portal unless its connect method is on-demand. When a removal
     * runs on this thread, the method re-runs itself on a new thread named RemoveMdmConfig and
     * returns; that second run passes the check because it is on a different thread.
     */
    private void applyMdmConfig(MdmConfigEvent config) {
        if (config.isVpnConfigRemoved() && Thread.currentThread() == this) {
            // The removal waits for the sign-out to end the connection, which this thread's own
            // loop carries out: it waits on a thread of its own.
            new Thread(() -> applyMdmConfig(config), "RemoveMdmConfig").start();
            return;
        }
        Log.DEBUG(config.isVpnConfigRemoved() ? "GPC: RemoveMdmConfig" : "GPC: SetMdmConfig");
        boolean applySucceed = G.confAgent.setMdmConfig(config);
        if (!applySucceed) {
            return;
        }

        // Pending view requests are dropped once a new MDM config is applied.
        consumeAllViewRequests("cancel all the pending view requests after apply MDM config.");

        if (!config.isAppRestrictionType()) {
            Log.INFO("GPC: MDM config is from GPRemoteSVC. Wait for user to reconnect.");
        } else {
            if ("on-demand".equals(config.getConnectMethod())) {
                Log.INFO("GPC: connect method is on-demand in MDM config, Not to connect automatically");
                return;
            }
            Log.INFO("GPC: MDM config is from AppRestriction. Reconnect now.");
            Log.DEBUG(config.isVpnConfigRemoved() ? "GPC: rediscover after RemoveMdmConfig" : "GPC: rediscover after SetMdmConfig");

            LogonCommands.refreshPortal(true);
        }
    }

    /**
     * True when both state and status say connected, or when network discovery is complete and
     * either the status is connected or the current gateway is the automatic one. Example:
     * Discovery_complete with status Disconnected counts as ready only with an automatic gateway.
     */
    public boolean isPortalReady() {
        return ((gpState == GPState.STATE_Connected && status == GPState.STATUS_Connected) ||
                (gpState == GPState.STATE_Discovery_complete && (status == GPState.STATUS_Connected ||
                        gatewaySelector.isCurrentGatewayAutomatic())));
    }

    public boolean isDisabled() {
        return (GPState.VIEW_DISABLED == viewState);
    }

    public boolean isConnected() {
        return (GPState.VIEW_CONNECTED == viewState);
    }

    public boolean isPortalConnected() {
        return (portalStatus == GPState.PORTAL_Connected || portalStatus == GPState.PORTAL_Using_cached_portal_config);
    }

    /**
     * Runs for each command on the loop thread. It picks the new view state and side effects by
     * command type, then always forwards the command to the engine. For disable, an effective
     * disconnect, a fed-mandate decline, a non-bootup portal command and manual gateway, the last
     * error is cleared and a pull event is posted.
     */
    public void handleCommand(XmlRequest request) {
        Log.DEBUG("GPC: onCommand: " + request.toString());
        boolean sendToVpnService = false;
        int newViewState = viewState;
        switch (request.getType()) {
            case "disable":
                // With an automatic gateway the view goes straight to disabled and all three
                // states are forced to disconnected. Otherwise the view waits in disabling until
                // updateStateFromEvent sees status Disconnected. In both cases a timer is
                // scheduled to enable the client again.
                if (gatewaySelector.isCurrentGatewayAutomatic()) {
                    // In internal gateway mode, mark GP as disconnected and move to disabled state.
                    newViewState = GPState.VIEW_DISABLED;
                    if (gpState != GPState.STATE_Disconnected) {
                        Log.DEBUG("GPC: GPState Changed: " + GPState.getStateName(previousGpState) +
                                " => " + "Disconnected because disconnect is received in internal gateway mode");
                    }
                    previousGpState = gpState;
                    gpState = GPState.STATE_Disconnected;
                    status = GPState.STATUS_Disconnected;
                    portalStatus = GPState.PORTAL_Disconnected;
                } else {
                    newViewState = GPState.VIEW_DISABLING;
                }
                Log.DEBUG("GPC: transit to disabled state. stop service if running.");

                if (G.confAgent.getMaxOverrides() > 0) {
                    Log.DEBUG(String.format("GPC: increase Overrides times to %d", G.reg.getUserOverrideTimes()));
                }
                pollScheduler.scheduleEnableGp();
                sendToVpnService = true;
                break;
            case "disconnect":
                // A disconnect while already disconnected changes nothing locally, but it is still
                // forwarded to the engine.
                if (viewState != GPState.VIEW_DISCONNECTED) {
                    consumeAllViewRequests("disconnect command received.");
                    newViewState = GPState.VIEW_DISCONNECTING;
                    sendToVpnService = true;
                }
                break;
            case "fed-mandate-accept":
                // Only a decline has effects. On-demand mode lands in disconnected and always-on
                // mode in disabled, and userCancelLogon keeps the next disconnect from raising a
                // no-gateway error.
                if (!((FedMandateAcceptRequest) request).isAccept()) {
                    userCancelLogon = true;
                    if (G.confAgent.isOnDemandEnabled()) {
                        Log.DEBUG("GPC: user decline fed mandate, set disconnected");
                        newViewState = GPState.VIEW_DISCONNECTED;
                    } else {
                        Log.DEBUG("GPC: user decline fed mandate, set disabled");
                        newViewState = GPState.VIEW_DISABLED;
                    }

                    previousGpState = gpState;
                    gpState = GPState.STATE_Disconnected;
                    status = GPState.STATUS_Disconnected;
                    sendToVpnService = true;
                }
                break;
            case "portal":
                userCancelLogon = false;
                Log.DEBUG("GPC: set userCancelLogon = " + userCancelLogon);
                // A portal command marked as bootup leaves the view state and the error untouched;
                // the engine still receives it.
                if (!((GPCmdPortal) request).isBootup()) {
                    if (previousGpState == GPState.STATE_Discovering_network) {
                        // Set to disconnected. Otherwise it cannot recover from discovering_network
                        Log.DEBUG("GPC: set previousGpState from "
                                + "discovering_network to disconnected when portal command was received.");
                        previousGpState = GPState.STATE_Disconnected;
                    }
                    newViewState = GPState.VIEW_CONNECTING;
                    sendToVpnService = true;
                }
                break;
            case "gateway-credential-cancel":
                Log.DEBUG("GPC: set userCancelLogon = true");
                userCancelLogon = true;
                break;
            case "manual-gateway":
                if (previousGpState == GPState.STATE_Discovering_network) {
                    Log.DEBUG("GPC: set previousGpState from discovering_network to disconnected when manual gateway was selected.");
                    previousGpState = GPState.STATE_Disconnected;
                }
                newViewState = GPState.VIEW_CONNECTING;
                sendToVpnService = true;
                break;
            default:
                // No impact on app state.
                break;
        }
        // Called for every command; it does nothing when the state is unchanged or FIPS init has
        // failed.
        setViewState(newViewState);
        if (sendToVpnService) {
            showLastError(null);
            enqueue(new GPAEvents.PullViewRequestEvent());
        }
        // Forwarded after viewState is set, so the engine's answers to this command are handled in
        // the new view state.
        jniProxy.enqueue(request);
    }

    /**
     * Takes each event through a fixed sequence. MDM, report-issue and portal events are handled
     * alone and return early, and a challenge while the tunnel is up is dropped. Otherwise the
     * special cases run, non-GPA events update the state and get the view state stamped in,
     * high-flag events become view requests, and showViewRequest delivers the event.
     */
    public void handleEvent(GPEvent event) {
        // Kept so the end of the method can tell whether this event moved the view.
        int oldViewState = viewState;
        Log.DEBUG(String.format("GPC: onEvent: ViewState=%s, %s",
                GPState.getViewStateName(oldViewState), event.toString()));
        if (event.isMdmEvent()) {
            handleMdmEvent(event);
            return;
        }
        if (event.isReportIssueEvent()) {
            handleReportIssue(event);
            return;
        }

        if (event.getId() == GPEvent.EVT_CHALLENGE &&
                event.getStatusId() == GPState.STATUS_Connected &&
                event.getStateId() == GPState.STATE_Connected) {
            Log.DEBUG("GPC: Ignore this event since tunnel is established.");
            return;
        }

        // Portal events only reset the gateway selection; they are neither shown nor used for
        // state.
        if (event instanceof GPAEvents.PortalEvent) {
            GPAEvents.PortalEvent portalEvent = (GPAEvents.PortalEvent) event;
            portalEvent.resetGateway();
            return;
        }

        if (event.getId() == GPEvent.EVT_GPA_ERROR_NOTIFICATION) {
            addViewRequest(event, false);
        }

        // SAML results go to the activity's Chrome fragment if it has one, otherwise to the
        // current fragment when it is a SamlWebFragment; any other fragment receives nothing.
        if (event.getId() == GPEvent.EVT_SAML_AUTH_RESULT) {
            Log.DEBUG("onEvent = " + event.toString());
            if (null != G.gpControl.getMainActivity().getSamlChromeFragment()) {
                G.gpControl.getMainActivity().getSamlChromeFragment().processHtmlPage(((SamlAuthResultEvent) event).getAuthResult());
            } else {
                AbstractEventFragment fragment = G.gpControl.getMainActivity().getCurrentFragment();
                if (fragment instanceof SamlWebFragment) {
                    ((SamlWebFragment)fragment).processSamlAuth(((SamlAuthResultEvent) event).getAuthResult());
                }
            }
        }

        // After the status is applied, a view state of VIEW_FIPS_INIT_STATUS_FAILED queues the
        // event for display and sends a session command with an empty reason. From then on
        // setViewState refuses every change.
        if (event.getId() == GPEvent.EVT_FIPS_INIT_STATUS) {
            Log.DEBUG("onEvent = " + event.toString());
            ((FipsInitStatusEvent) event).applyFipsInitStatus();
            if (getViewState() == GPState.VIEW_FIPS_INIT_STATUS_FAILED) {
                addViewRequest(event, false);
                sendSessionCommand("");
            }
        }

        // Runs before the state update, so a pull request carries the states left by earlier
        // events.
        handleSpecialEvent(event);

        if (!event.isGpaEvent()) {
            // Get the appliance warnings, status, etc. up to date.
            updateStateFromEvent(event);
            // Set the initial status
            event.setViewState(viewState);
        }


        // High-flag events become view requests. The exceptions are a portal event arriving while
        // ignorePortalRequest is set, which is dropped once, and an intelligent portal change,
        // which only records the new portal name for display.
        if (event.hasHighFlag()) {
            if (event.getId() == GPEvent.EVT_PORTAL && ignorePortalRequest) {
                ignorePortalRequest = false;
                Log.DEBUG("GPC: ignore portal request");
            } else if (event.getId() == GPEvent.EVT_PORTAL &&
                    event.getPortalStatusId() == GPState.PORTAL_Intelligent_Change) {
                Log.DEBUG("GPC: suppress portal view for intelligent portal change");
                String intelligentPortal = event.getIntelligentPortal();
                if (!StringUtils.isNullOrEmpty(intelligentPortal)) {
                    Log.DEBUG("GPC: intelligent portal changed to: " + intelligentPortal);
                    G.confAgent.setIntelligentPortalDisplay(intelligentPortal);
                }
            } else {
                addViewRequest(event, false);
            }
        }
        boolean userEvent = (viewState != oldViewState);

        showViewRequest(event, userEvent);
    }

    /**
     * Handles events while the view shows connected. A heads-up status or a failed gateway queues
     * a HIP request, and gpState is mapped back to retrying, connecting or disconnected. Any move
     * away from connected drops all pending view requests. Example: gpState
     * Restoring_VPN_Connection gives VIEW_RETRYING and clears the queue.
     */
    public void handleConnectedEvent(GPEvent event) {
        if (event.getId() == GPEvent.EVT_STATUS) {
            if (((SessionStatusEvent) event).isHeadUp()) {
                queueGatewayRequest();
            }
        } else if (event.getId() == GPEvent.EVT_GATEWAY_FAILED) {
            queueGatewayRequest();
        }
        if (gpState == GPState.STATE_Restoring_VPN_Connection) {
            setViewState(GPState.VIEW_RETRYING);
        } else if (gpState == GPState.STATE_Discovering_network) {
            setViewState(GPState.VIEW_CONNECTING);
        } else if (gpState == GPState.STATE_Connecting) {
            setViewState(GPState.VIEW_CONNECTING);
        } else if (gpState == GPState.STATE_Retrieving_configuration) {
            setViewState(GPState.VIEW_CONNECTING);
        } else if (!isPortalReady()) {
            setViewState(GPState.VIEW_DISCONNECTED);
        }

        if (viewState != GPState.VIEW_CONNECTED) {
            Log.INFO("GPC: view state is not connected now. Clean view requests");
            consumeAllViewRequests("not connected now.");
        }
    }

    /**
     * Handles events while connecting. A ready portal moves the view to connected and queues the
     * welcome page if it is configured, not yet shown and not suppressed, and then a HIP request.
     * A failed gateway queues the HIP request and tells the rating logic. Otherwise gpState
     * decides whether to fall back to disconnected and which error to show.
     */
    public void handleConnectingEvent(GPEvent event) {
        if (isPortalReady()) {
            setViewState(GPState.VIEW_CONNECTED);
            if (G.confAgent.isOnDemandEnabled()) {
                checkBioAuthRequest();
            }

            // Connected, so the password in use has not expired.
            G.reg.setPasswordExpired(false);

            if (!G.confAgent.isWelcomePageActive() ||
                    G.reg.isWelcomePageShown() ||
                    G.reg.isWelcomeNotShowAgain()) {
                // No welcome page to show.
            } else {
                GPAEvents.WelcomeEvent welcome = new GPAEvents.WelcomeEvent(
                        G.confAgent.getWelcomePageText(), false);
                addViewRequest(welcome, false);
            }
            queueGatewayRequest();
        } else if (event.getId() == GPEvent.EVT_GATEWAY_FAILED) {
            queueGatewayRequest();
            stateListener.onConnectionError();
        } else {
            if (gpState == GPState.STATE_Connection_failed) {
                // Error-must-show events are skipped here because updateStateFromEvent shows that
                // content itself after this handler returns.
                if (!event.isErrorMustShow()) {
                    showLastError(event.getError());
                }
                setViewState(GPState.VIEW_DISCONNECTED);
            } else if (gpState == GPState.STATE_Disconnected) {
                // With no error text the cause is inferred from the states. Example: on-demand,
                // previousGpState Discovering_network, user did not cancel:
                // err_select_gateway_to_connect_manually is shown and the view goes to
                // disconnected. The same case in always-on mode shows err_no_gateway_reached. In
                // on-demand mode with neither cached config nor prior discovery, the view stays
                // connecting.
                if (event.getError().isEmpty()) {
                    if (G.confAgent.isOnDemandEnabled()) {
                        if (portalStatus == GPState.PORTAL_Using_cached_portal_config) {
                            Log.INFO("GPC: mark as disconnected after cached portal config was retrieved.");
                            setViewState(GPState.VIEW_DISCONNECTED);
                        } else if (previousGpState == GPState.STATE_Discovering_network) {
                            Log.INFO("GPC: mark gpState as disconnected..");
                            if (!userCancelLogon) {
                                if (!event.isErrorMustShow()) {
                                    Log.INFO("GPC: set last error as no gateway reached when user did not cancel logon.");
                                    showLastError(G.appContext.getString(
                                            R.string.err_select_gateway_to_connect_manually));
                                }
                            }
                            setViewState(GPState.VIEW_DISCONNECTED);
                        }
                    } else if (previousGpState == GPState.STATE_Discovering_network) {
                        Log.INFO("GPC: mark gpState as disconnected..");
                        if (!userCancelLogon) {
                            Log.INFO("GPC: set last error as no gateway reached when user did not cancel logon.");
                            showLastError(G.appContext.getString(
                                    R.string.err_no_gateway_reached));
                        }
                        setViewState(GPState.VIEW_DISCONNECTED);
                    }
                } else {
                    if (!event.isErrorMustShow()) {
                        showLastError(event.getError());
                    }
                    setViewState(GPState.VIEW_DISCONNECTED);
                }
            } else if (gpState == GPState.STATE_Discovery_complete) {
                // Discovery completed with the portal reached but no gateway connected and a
                // gateway that is not the automatic one: this counts as no gateway reached.
                if (portalStatus == GPState.PORTAL_Connected &&
                        !gatewaySelector.isCurrentGatewayAutomatic()) {
                    Log.INFO("GPC: Mark as disconnected and set last error as no gateway when gpState" +
                            " is discovery_complete AND portal is connected AND not internal gateway");
                    showLastError(G.appContext.getString(
                            R.string.err_no_gateway_reached));
                    setViewState(GPState.VIEW_DISCONNECTED);
                }
            } else if (gpState == GPState.STATE_OnDemand_mode) {
                Log.INFO("GPC: State is on demand ready to connect. nothing to do.");
            }
        }

        // If the rating is still active and the session has an error
        if (stateListener.isRatingActive() && GPEvent.EVT_STATUS == event.getId()) {
            if (!event.getError().isEmpty() || event.isErrorMustShow()) {
                stateListener.onConnectionError();
            }
        }
    }

    /**
     * Handles events while disconnected. An engine move to Connecting brings the view back to
     * connecting. An invalid-portal event while previousGpState is still Unknown, and any invalid
     * gateway credential request, are marked consumed so they are not shown. Completed discovery
     * with the portal ready returns to connected. Status events with an error always refresh the
     * last error, and they raise a notification when no activity is attached.
     */
    public void handleDisconnectedEvent(GPEvent event) {
        if (gpState == GPState.STATE_Connecting) {
            setViewState(GPState.VIEW_CONNECTING);
        } else if (previousGpState == GPState.STATE_Unknown &&
                gpState == GPState.STATE_Disconnected &&
                portalStatus == GPState.PORTAL_Invalid_portal) {
            Log.DEBUG("GPC: suppress view request for this portal event.");
            event.setConsumed(true);
        } else if (event.getId() == GPEvent.EVT_INVALID_GATEWAY_CREDENTIAL) {
            Log.DEBUG("GPC: suppress Gateway Credential request in disconnected state.");
            event.setConsumed(true);
        } else if (gpState == GPState.STATE_Discovery_complete) {
            if (isPortalReady()) {
                Log.DEBUG("GPC: network discovery completed and GP in connected state already. Set view state to connected.");
                setViewState(GPState.VIEW_CONNECTED);
            } else {
                Log.DEBUG("GPC: network discovery completed and GP not in connected state yet.");
            }

        }
        if (event.getId() == GPEvent.EVT_STATUS) {
            SessionStatusEvent sessionEvent = (SessionStatusEvent) event;
            if (sessionEvent.hasError()) {
                showLastError(sessionEvent.getError());
                if (null == mainActivity) {
                    NotificationHelper.showEventNotification(event, G.app);
                }
            }
        }
    }

    /**
     * Serves the retrying view. A ready portal goes back to connected, an engine in Disconnected
     * goes to disconnected, and anything else keeps retrying.
     */
    public void handleDisabledEvent(GPEvent event) {
        if (isPortalReady()) {
            setViewState(GPState.VIEW_CONNECTED);
        } else if (gpState == GPState.STATE_Disconnected) {
            setViewState(GPState.VIEW_DISCONNECTED);
        }
    }

    /**
     * Reads the head without removing it. An expired SAML pre-login request at the head clears the
     * whole queue, asks for the portal again and yields null, so no caller receives an expired
     * SAML request. The prefix only marks the log line.
     */
    public GPEvent peekViewRequest(String prefix) {
        GPEvent result;
        synchronized (viewRequests) {
            result = viewRequests.peek();
        }
        if (result != null && result.getId() == GPEvent.EVT_SAML_PRE_LOGIN) {
            if (((GPEvtSamlPrelogin) result).isExpired()) {
                Log.DEBUG("GPC: Peek ViewRequest: " + result.toString() + ", ViewState = " +
                        GPState.getViewStateName(viewState));
                Log.DEBUG("GPC: this SAML request is expired. Skip it and send portal command.");
                consumeAllViewRequests("SAML request is expired");
                LogonCommands.sendPortalRequestFromConfig();
                result = null;
            }
        }

        if (result != null) {
            Log.DEBUG(prefix + "Peek ViewRequest: " + result.toString() + ", ViewState = " +
                    GPState.getViewStateName(viewState));
        }
        return result;
    }

    /**
     * A pull event is posted only when something is queued. handleEvent later passes that event to
     * showViewRequest on the loop thread.
     */
    public void requestViewPull() {
        // If the queue is empty, don't send the pull view request.
        boolean isNotEmpty;
        synchronized (viewRequests) {
            isNotEmpty = !viewRequests.isEmpty();
        }
        if (isNotEmpty) {
            enqueue(new GPAEvents.PullViewRequestEvent());
        }
    }

    /**
     * Removes req only when it is the very same object that sits at the head. A null request, an
     * empty queue or a different head is only logged, and the return value is true in every case.
     */
    public boolean removeViewRequest(GPEvent req) {
        synchronized (viewRequests) {
            GPEvent top = viewRequests.peek();
            if (req == null) {
                Log.ERROR("GPC: Try to remove an empty ViewRequest. This never happen!!!");
            } else if (top == null) {
                Log.ERROR("GPC: Try to remove ViewRequest from empty queue. req: " + req.getType());
            } else if (top != req) {
                Log.ERROR("GPC: ViewRequest head and req is different. " +
                        "Header=" + top.getType() +
                        ", Req=" + req.getType());
            } else {
                Log.DEBUG("GPC: Remove ViewRequest: " + top.toString());
                req.setConsumed(true);
                viewRequests.remove();
            }
        }
        return true;
    }

    /**
     * Null commands are ignored. Others are run by handleCommand on the loop thread, in queue
     * order with the events.
     */
    public void sendCommand(XmlRequest msg) {
        if (msg != null) {
            enqueue(msg);
        }
    }

    /**
     * The DisableMessage carries the user name and this process's pid.
     */
    public void sendSessionCommand(String reason) {
        String user = G.confAgent.getUsername();
        int pid = Process.myPid();
        sendCommand(new DisableMessage(user, reason, pid));
    }

    /**
     * The user re-enables GP before the timer does: the timer is stopped and pending requests are
     * dropped, as GpCron.enableGp does before the portal is refreshed.
     */
    public void enable() {
        pollScheduler.cancelEnableGp();
        consumeAllViewRequests("cancel all the pending view request before enable.");
    }

    public Context getContext() {
        return G.appContext;
    }

    /**
     * Skipped before bootup creates jniProxy. Otherwise it waits 1 s first, leaving the queue to
     * the main loop.
     */
    public void sendStatusCommand() {
        Log.DEBUG("GPC: sendStatusCommand");
        if (null == jniProxy) {
            Log.DEBUG("GPC: sendStatusCommand - jniProxy not ready, skip");
            return;
        }
        SystemClock.sleep(1000);
        jniProxy.enqueue(RequestFactory.status());
    }

    /**
     * Synchronized on this instance, the same lock setViewState uses. A null argument marks the
     * app as background for showViewRequest and the other foreground checks.
     */
    public synchronized void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The rating logic is told of the change before viewState is overwritten, so it receives both
     * the old and the new state. Equal states produce no log and no callback.
     */
    public synchronized void setViewState(int newState) {
        if (viewState == GPState.VIEW_FIPS_INIT_STATUS_FAILED) {
            Log.DEBUG("GPC: ViewState is in VIEW_FIPS_INIT_STATUS_FAILED, return");
            return;
        }

        if (viewState != newState) {
            Log.DEBUG("GPC: ViewState Changed: "
                    + GPState.getViewStateName(viewState)
                    + " => " + GPState.getViewStateName(newState));

            // Let the rating logic know about the state change.
            if (stateListener.isRatingActive()) {
                stateListener.onStateChanged(viewState, newState);
            }

            viewState = newState;
        }
    }

    public void resetMonitor() {
        pollScheduler.resetMonitor();
    }

    /**
     * Parses the engine's message text into an event; text that createGPEvent cannot turn into an
     * event is dropped. Like the other post methods it only enqueues, and handling happens on the
     * loop thread in arrival order.
     */
    public void postEventFromString(String message) {
        GPEvent msg = GPEvent.createGPEvent(message);
        if (msg != null) {
            enqueue(msg);
        }
    }

    public void postStatusEvent(PortalSignInEvent msg) {
        enqueue(msg);
    }

    public void postMdmConfigEvent(MdmConfigEvent msg) {
        enqueue(msg);
    }

    public void postMdmRegisterEvent(MdmRegisterEvent msg) {
        enqueue(msg);
    }

    public void postDialogEvent(SamlAuthResultEvent msg) {
        enqueue(msg);
    }

    /**
     * Adds the view request on the loop thread, after the commands sent before it are handled (a
     * disconnect command consumes the view requests queued before it).
     */
    public void postViewRequest(GPEvent req) {
        enqueue(req);
    }

    /**
     * Inserts by priority under the viewRequests lock. Priority 9 goes to the head, and priority 8
     * goes to second place, or to the end when fewer than two are queued. Any other priority first
     * removes and consumes queued requests of strictly lower priority from the tail, then appends.
     * With bypassPull a pull event is posted, so the UI is offered the queue without waiting for
     * the next event.
     */
    public void addViewRequest(GPEvent req, boolean bypassPull) {
        Log.DEBUG(String.format("GPC: Add ViewRequest: %s, ViewState = %s, pri = %d",
                req.toString(),
                GPState.getViewStateName(viewState),
                req.getPriorityBits()
        ));

        synchronized (viewRequests) {
            if (req.getPriorityBits() == 9) {
                viewRequests.addFirst(req);
            } else if (req.getPriorityBits() == 8) {
                // Example: with priorities 9, 5, 3 queued, a priority 8 request lands at index 1,
                // giving 9, 8, 5, 3; with only 5 queued it is appended, giving 5, 8.
                if (viewRequests.size() < 2) {
                    viewRequests.add(req);
                } else {
                    viewRequests.add(1, req);
                }
            } else {
                // Example: with priorities 5, 3, 2 queued and a new request of 4, the 2 and then
                // the 3 are consumed, the scan stops at 5, and the queue becomes 5, 4. A request
                // of equal priority stays, and the new one goes behind it. Priorities 9 and 8
                // never remove anything.
                while (!viewRequests.isEmpty()) {
                    GPEvent old = viewRequests.getLast();
                    if (old.getPriorityBits() < req.getPriorityBits()) {
                        // old request with lower priority, remove it
                        Log.DEBUG("GPC: ViewRequest override " + old.toString());
                        old.setConsumed(true);
                        viewRequests.removeLast();
                    } else {
                        // only override lower priority request
                        break;
                    }
                }
                viewRequests.add(req);
            }
        }

        if (bypassPull) {
            enqueue(new GPAEvents.PullViewRequestEvent());
        }
    }

    /**
     * Blocks the calling thread in waitResult until the request is answered or given up by
     * consumeAllViewRequests. With an activity attached, the request is queued with a pull. In
     * multiple-user mode the activity is started first. Otherwise a notification is shown.
     */
    public String askUserForClientCert(Principal[] issuers, String keyType) {
        Log.DEBUG("askUserForClientCertAias...");
        ClientCertAliasEvent event = new ClientCertAliasEvent(issuers, keyType);

        if (mainActivity != null) {
            addViewRequest(event, true);
        } else if (PanApplication.isMultipleUserMode()) {
            Log.DEBUG("askUserForClientCertAias...main activity is null, start it...");
            Context context = G.app.getApplicationContext();
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            addViewRequest(event, true);
        } else {
            addViewRequest(event, false);
            NotificationHelper.showEventNotification(event, G.appContext);
        }
        return event.waitResult();
    }

    /**
     * Central state update for non-GPA events. previousGpState changes only when gpState does, so
     * it keeps the state before the last real transition. Example: Discovering_network followed by
     * two Disconnected events leaves previousGpState at Discovering_network. status and
     * portalStatus are overwritten every time, and a move to Disconnected resets the gateway
     * selection. The view state then selects the handler, followed by error-must-show, session
     * extension and HIP handling.
     */
    public void updateStateFromEvent(GPEvent evt) {
        if (gpState != evt.getStateId()) {
            previousGpState = gpState;
            gpState = evt.getStateId();
            Log.DEBUG("GPC: GPState Changed: " + GPState.getStateName(previousGpState) +
                    " => " + evt.getState());
            if (gpState == GPState.STATE_Disconnected) {
                gatewaySelector.reset();
            }
        }

        // Always update our status info so we know what is going on.
        status = evt.getStatusId();

        portalStatus = evt.getPortalStatusId();
        // Password expiration days, if reported.
        String pswExpDays = evt.getPasswordExpireDays();
        if (!StringUtils.isNullOrEmpty(pswExpDays)) {
            gatewaySelector.setPasswordExpireDays(pswExpDays);
        }
        // Runs on every event in this state, not only on entering it, so failure messages are
        // cleared each time.
        if (gpState == GPState.STATE_Retrieving_configuration) {
            gatewaySelector.clearFailedMsgs();
        }

        switch (viewState) {
            case GPState.VIEW_CONNECTING:
                handleConnectingEvent(evt);
                break;
            case GPState.VIEW_CONNECTED:
                handleConnectedEvent(evt);
                break;
            case GPState.VIEW_DISCONNECTING:
                if (status == GPState.STATUS_Disconnected) {
                    setViewState(GPState.VIEW_DISCONNECTED);
                }
                break;
            case GPState.VIEW_DISCONNECTED:
                handleDisconnectedEvent(evt);
                break;
            // Disabling completes when the engine reports status Disconnected. The view then moves
            // to disabled and a warning notification is queued.
            case GPState.VIEW_DISABLING:
                if (status == GPState.STATUS_Disconnected) {
                    setViewState(GPState.VIEW_DISABLED);

                    String notification = G.appContext.getString(R.string.warn_gp_is_disabled);
                    GPEvent error = new GPAEvents.ErrorNotificationEvent(notification, true);
                    addViewRequest(error, false);
                }
                break;
            // The retrying view is handled by handleDisabledEvent. The disabled view and any other
            // state fall through with no change.
            case GPState.VIEW_RETRYING:
                handleDisabledEvent(evt);
                break;
            default:
                break;
        }
        // If there is an error that must be shown, display it.
        if (evt.isErrorMustShow()) {
            String content = evt.getErrorMustShow();
            String level = evt.getErrorMustShowLevel();
            Log.DEBUG("GPC: error-must-show level: " + level + ", content: " + content);
            // Level 'error' goes through showLastError and its duplicate check. 'info' is always
            // queued and also raised as a system notification, even with the activity attached.
            // Any other level is only logged.
            if ("error".equals(level)) {
                showLastError(evt.getErrorMustShow());
            } else if ("info".equals(level)) {
                GPEvent error = new GPAEvents.ErrorNotificationEvent(content, level);
                addViewRequest(error, false);
                NotificationHelper.showEventNotification(error, G.app);
            } else {
                Log.ERROR("GPC: error-must-show with unknown error level: " + level);
            }
        }

        // Extension is offered only when the configuration parameter reads exactly 'yes'. The
        // warning text comes from the event's error-must-show field. In the foreground the event
        // itself is queued with a pull; in the background only the notification is raised.
        if (evt.getId() == GPEvent.EVT_USER_SESSION_EXTENSION) {
            Log.INFO("GPC: Session extension event received");

            // Check if extension is allowed
            boolean allowExtend = "yes".equals(G.confAgent.getBooleanParameter("allow-extend-session"));
            Log.DEBUG("GPC: Session extension allowed: " + allowExtend);

            // Get the warning message
            String warningMessage = evt.getErrorMustShow();

            // Send notification or queue dialog based on app foreground state
            if (mainActivity != null) {
                addViewRequest(evt, true);
                Log.DEBUG("GPC: Session extension dialog queued (app foreground)");
            } else {
                NotificationHelper.showSessionExtensionNotification(
                        G.app,
                        allowExtend,
                        warningMessage);
                Log.DEBUG("GPC: Session extension notification shown (app background, extend button: " + allowExtend + ")");
            }
        }

        // The scheduler sees every HIP event. The terms to accept are re-shown on a config change
        // only when the portal config itself did not change.
        if (evt.getId() == GPEvent.EVT_HIP) {
            HipEvent hipEvent = (HipEvent) evt;
            pollScheduler.onHipEvent(hipEvent);
            if (hipEvent.isConfigChanged() && G.confAgent.isTermsAccepted() && !hipEvent.isPortalConfigChanged()) {
                GPAEvents.WelcomeEvent welcome = new GPAEvents.WelcomeEvent(
                        G.confAgent.getWelcomePageText(), true);
                // Queued with a pull and also passed straight to showViewRequest, so an attached
                // activity or the public API clients receive it at once.
                addViewRequest(welcome, true);
                showViewRequest(welcome, true);
            }
        }
    }

    /**
     * Empties the whole queue and marks each request consumed. Client certificate requests also
     * get giveUp, because askUserForClientCert waits on their result.
     */
    public void consumeAllViewRequests(String reason) {
        Log.DEBUG("GPC: consumeAllViewRequests reason: " + reason);
        synchronized (viewRequests) {
            for (Iterator<GPEvent> iterator = viewRequests.iterator(); iterator.hasNext(); ) {
                GPEvent req = iterator.next();
                Log.DEBUG("GPC: Remove ViewRequest: " + req.toString());
                req.setConsumed(true);

                if (req.getId() == GPEvent.EVT_GPA_CLIENT_CERT_ALIAS) {
                    ((ClientCertAliasEvent) req).giveUp();
                }

                iterator.remove();
            }
        }
    }

    /**
     * Removes every queued request of this type, not only the first, and leaves the order of the
     * others unchanged.
     */
    public void consumeViewRequests(int reqType, String reason) {
        Log.DEBUG("GPC: consumeViewRequests reqType: " + reqType + ", reason: " + reason);
        synchronized (viewRequests) {
            for (Iterator<GPEvent> iterator = viewRequests.iterator(); iterator.hasNext(); ) {
                GPEvent req = iterator.next();
                if (req.getId() == reqType) {
                    Log.DEBUG("GPC: Remove ViewRequest: " + req.toString());
                    req.setConsumed(true);
                    iterator.remove();
                }
            }
        }
    }

    public AppRateManager getStateListener() {
        return this.stateListener;
    }

    /**
     * Human-readable summary of the four state fields, for logs.
     */
    public String describeState() {
        return String.format("ViewState = %s, status = %s, state = %s, portalStatus = %s",
                GPState.getViewStateName(viewState),
                GPState.getStatusName(status),
                GPState.getStateName(gpState),
                GPState.getPortalStatusName(portalStatus)
        );
    }

    @Override
    public void run() {
        // The handler is installed before anything else runs on this thread.
        Thread.currentThread().setUncaughtExceptionHandler(new GPUncaughtExceptionHandler());
        Log.DEBUG("GPC: message loop begin");
        Log.DEBUG("GPC: isLargeScreen = " + G.isLargeScreen);
        G.syncScreenLockState();
        Log.DEBUG("GPC: isDeviceLocked = " + G.isDeviceLocked);

        // The scheduler exists before bootup and supplies the poll timeout for the main loop.
        pollScheduler = new GpCron(this);

        initSharedObjects();
        Log.INFO("device info, " +
                "os:" + Build.VERSION.RELEASE +
                ", vendor:" + Build.MODEL + "-" + GPRegistry.getDeviceSerialNumber() +
                "\nclient version is " + PanApplication.getInstance().getString(R.string.version_s) +
                "\nboot loader:" + Build.BOOTLOADER +
                "\nFingerprinter:" + Build.FINGERPRINT);
        logNetworkInfo();
        Log.initDumpLevel();

        Log.DEBUG("GPC: bootup begin");
        bootup();
        Log.DEBUG("GPC: bootup completed");
        G.syncScreenLockState();
        Log.DEBUG("GPC: isDeviceLocked = " + G.isDeviceLocked);
        Log.DEBUG("GPC: === Main loop begin now");

        // Generate a random seed and write it to a file under the app dir.
        try {
            SecureRandom sr = new SecureRandom();

            byte[] randSeed = new byte[32]; // 256-bit
            sr.nextBytes(randSeed);

            Log.DEBUG("GPC: G.appFileDir = " + G.appFileDir);
            String filePath = G.appFileDir + "/random.bin";
            Log.DEBUG("GPC: random file path = " + filePath);

            // The file is rewritten on every start, replacing any earlier content; any failure is
            // only logged, and startup goes on.
            File file = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(randSeed);
            } catch (IOException e) {
                Log.ERROR("GPC: GPControlFileOutputStream exception: " + e.toString());
            }
        } catch (Exception e) {
            Log.ERROR("GPC: GPControl SecureRandom exception: " + e.toString());
        }

        // Each poll waits for the scheduler's interval; a timeout means no message came, so the
        // scheduler gets a tick with the current states. Exceptions from one message are logged,
        // and the loop goes on with the next. The loop ends only when an interrupt is seen, which
        // pollMessage keeps set.
        while (!Thread.interrupted()) {
            try {
                GPMessage msg;
                msg = pollMessage(pollScheduler.getIntervalMs(), TimeUnit.MILLISECONDS);
                if (msg == null) // timed out: run the periodic poll
                {
                    pollScheduler.onTimerTick(gpState, viewState);
                } else if (msg.isEvent()) {
                    Log.DEBUG("GPController main loop onEvent:" + msg.getType());
                    handleEvent((GPEvent) msg);
                } else {
                    Log.DEBUG("GPController main loop onCommand:" + msg.getType());
                    handleCommand((XmlRequest) msg);
                }
            } catch (Exception e) {
                Log.ERROR("GPC: GPControl.run: exception: " + e.toString());
            }
        }
        Log.ERROR("AppRestriction: " + "GPC: === Main  messsage loop interrupted EXIT now");
    }

    public int getGpState() {
        return gpState;
    }

    public GPRegistry getRegistry() {
        return registry;
    }

    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

    public int getStatus() {
        return status;
    }

    public int getViewState() {
        return viewState;
    }
}
