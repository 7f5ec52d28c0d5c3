/*
 * Runs as a process-wide singleton service: onCreate publishes the static instance and onDestroy
 * clears it, and every static helper returns false, empty or null while it is absent. Static
 * callers go through CreateVPNService, which starts this service if needed, waits for the instance
 * and then starts the VPN service. KillVPNService and IsVPNServiceRunning act on that VPN service
 * through the same instance, polling in 100 ms steps. Network changes arrive through the
 * connectivity broadcast below API 28 or through a default network callback from API 28. Each one
 * refreshes the cached network label and Wi-Fi flag, then notifies the native layer through
 * G.panJni. A nested receiver also reacts to screen on/off, user unlock, package installs and MDM
 * restriction changes.
 */
package com.norvefen.globalprotect.bg;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.util.GPUncaughtExceptionHandler;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;
import com.norvefen.globalprotect.view.ServiceNotifications;

public class PanGPService extends Service
{
	public static final String PREDEFINED_OS_TYPE			= "os-type";

	public static final String DEFAULT_GP_CONFIG_FILE		= "/system/config/globalprotect.conf";
	public static final String HEAD_LESS_MODE				= "headless-mode";		// headless-mode
	public static final int ONGOING_FOREGROUND_NOTE	= 2;
	public static final String GP_CONF_LOCATION_FILE = "gp_conf_location.txt";
	public static final String IOT_CONFIGURATION			= "IotConfiguration";
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers below all read it and fall back
	 * to false, an empty string or null when it is null.
	 */
	private static PanGPService instance;
    private final IBinder binder = new LocalBinder();
    private ActionReceiver receiver;
	private NetworkStateCallback networkCallback;
	/**
	 * Label of the active network from the last updateNetworkInfo call: the SSID for Wi-Fi, the
	 * operator name for cellular, otherwise the transport name; empty when no network was found.
	 */
	private String networkType;
	/**
	 * True only when the last updateNetworkInfo call saw a WIFI transport.
	 */
	private Boolean wifiConnected;

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public  PanGPService getService() {
            // Return this instance so clients can call public methods
            return PanGPService.this;
        }
    }

	/**
	 * Returns false without doing anything when the VPN service is already counted as running.
	 * Otherwise it returns true once a start was attempted, even if the service did not appear
	 * within the wait.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private boolean startVpnService()
	{
		if (!IsVPNServiceRunning())
        {
        	try
        	{
        		// From API 26, starting a service from the background can throw
        		// IllegalStateException, which sends control to the foreground retry in the catch
        		// block.
        		ComponentName component =  startService(new Intent(this, PanVPNService.class));

        		Log.INFO("PanGPService: CreateVPNService, return component name is " +
						component.toString());
			}
        	catch(Exception ex)
        	{
        		Log.WARNING("PanGPService: CreateVPNService 1st attempt failed: " + android.util.Log.getStackTraceString(ex));
        		// If starting fails, try again as a foreground service
				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Log.WARNING ("PanGPService: starting PanVPNService as foreground service...");
						PanApplication.getInstance().prepareVpnForegroundService();
						startForegroundService(new Intent(this, PanVPNService.class));

					}
				}
				catch(Exception ex2)
				{
					android.util.Log.w ("PanGPService", " retry to start PanVPNService failed: "
					+ android.util.Log.getStackTraceString(ex2));
					Log.WARNING (" retry to start PanVPNService failed: " + android.util.Log.getStackTraceString(ex2));
				}
        	}
        	// Wait until the VPN service has been created.
            for (int i = 0; i < 30 && PanVPNService.getService() == null; i++)
            {
                try
                {
                    Thread.sleep(100, 0);
                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }

            return true;
        }
        return false;
	}

	/**
	 * When the VPN service is not running, the stop is skipped and the wait loop ends on its first
	 * check. The method returns false only when stopService itself reports failure.
	 */
	private boolean stopVpnService()
	{
		Log.DEBUG ("PanGPService: KillVPNService");
		if (IsVPNServiceRunning())
		{
			Intent vpnService = new Intent(this, PanVPNService.class);
			if (!stopService(vpnService))
			{
				Log.DEBUG("PanGPService: stopService failed");
				return false;
			}
			Log.DEBUG("PanGPService: stopService success");
		}
		int i = 0;
		// The counter is tested before the service, so after 100 sleeps (about 10 s) the test 100
		// < 100 fails, i ends at 101 and the service is not checked again.
		while (i++ < 100 && IsVPNServiceRunning())
		{
			try
			{
				Thread.sleep(100, 0);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Any count of 100 or more is logged as a timeout, but the result is still true.
		if (i >= 100)
		{
			Log.DEBUG("PanGPService: time out  on waitting for VPN service to close");
		}
		return true;
	}

	/**
	 * One receiver instance is registered twice. The second filter needs the package data scheme,
	 * because ACTION_PACKAGE_ADDED carries a package: URI and a filter without a scheme would not
	 * match it.
	 */
	private void registerReceivers()
	{
		Log.LOG_INFO("PanGPService", "Register broadcast receiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		// Register MDM update receiver
		filter.addAction(android.content.Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

		// Starting on API level 28 a NetworkCallback is registered instead of
		// listening for the CONNECTIVITY_ACTION broadcast
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			// On API 28 and later this action is left out, so network changes reach the service
			// only through the callback from registerNetworkCallback and are not handled twice.
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		receiver = new ActionReceiver(this);
		registerReceiver(receiver, filter);

       	IntentFilter filterApps = new IntentFilter();
        filterApps.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterApps.setPriority(100);
		filterApps.addDataScheme("package");//   ACTION_PACKAGE_ADDED need this
		registerReceiver(receiver, filterApps);
	}

	/**
	 * Registers only on API 28+, leaving networkCallback null on older devices; onDestroy relies
	 * on that null to skip unregistering.
	 */
	private void registerNetworkCallback()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			Log.LOG_INFO("PanGPService", "Register NetworkCallback");
			networkCallback = new PanGPService.NetworkStateCallback(this);
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			connMgr.registerDefaultNetworkCallback(networkCallback);
		}
	}

	/**
	 * Works in locals and assigns both fields only at the end. When no active network is found,
	 * networkType becomes "" and wifiConnected false.
	 */
	public void updateNetworkInfo()
	{
		Boolean wifiConnected = false;
		String networkType = "";
		String type = "";
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);

		if (connectivityManager !=null)
		{
			// Older devices report a type name such as "WIFI" or "MOBILE". From API 28 the name
			// comes from the network's transports, where cellular is "CELLULAR".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			{
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if(info != null)
					type = info.getTypeName();
			}
			else
			{
				Network network = connectivityManager.getActiveNetwork();
				if (network != null)
				{
					NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
					// getTransportName returns "UNKNOWN" rather than empty, so a network with none
					// of the six listed transports still gets "UNKNOWN" as its label through the
					// final else branch.
					if (capabilities != null)
						type = PanGPService.NetworkStateCallback.getTransportName(capabilities);
				}
			}
		}

		if (type != null && !type.isEmpty())
		{
			// network type is the SSID if type is WIFI, the carrier name if type is CELLULAR,
			// otherwise the type name itself
			if("WIFI".equalsIgnoreCase(type))
			{

				// An unknown SSID is reported as a placeholder string; replace it with " "
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// getSSID returns the name wrapped in double quotes when it decodes as UTF-8,
				// which is why the quote stripping below exists.
				networkType = wifiManager.getConnectionInfo().getSSID();

				Log.INFO(String.format("PanGPService: NetworkInfo: type is %s, ssid is %s", type, networkType));

				if (networkType != null && networkType.contains("unknown ssid"))
				{
					networkType = " ";
				}
				wifiConnected = true;
			}
			else if("CELLULAR".equalsIgnoreCase(type))
			{
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (telManager != null)
				{
					// The operator name can be an empty string; the quote checks then skip it and
					// networkType stays empty.
					networkType = telManager.getNetworkOperatorName();
					Log.INFO(String.format("PanGPService: NetworkInfo: type is %s, carrier is %s", type, networkType));
				}
				else
				{
					networkType = type;
					Log.INFO(String.format("PanGPService: NetworkInfo: type = %s",type));
				}
			}
			else
			{
					networkType = type;
					Log.INFO(String.format("PanGPService: NetworkInfo: type = %s",type));
			}

			// The leading and trailing quotes are removed independently. For example "\"Office\""
			// becomes Office, while a value with only a closing quote loses just that one
			// character.
			if (!StringUtils.isNullOrEmpty(networkType) &&
					networkType.startsWith("\""))
			{
				networkType = networkType.substring(1);
			}

			if (!StringUtils.isNullOrEmpty(networkType) &&
					networkType.endsWith("\""))
			{
				networkType = networkType.substring(0, networkType.length()-1);
			}
		}
		else
			Log.INFO("PanGPService: NetworkInfo is not available");

		this.networkType = networkType;
		this.wifiConnected = wifiConnected;
	}

    /**
     * Relies on the instance counter kept by PanVPNService rather than on the system's list of
     * services.
     */
    public boolean hasRunningVpnService()
    {
		Log.DEBUG("PanGPService: vpn service counter is " + PanVPNService.getServiceCount());

		return PanVPNService.getServiceCount() != 0;
	}

    /**
     * Called from the broadcast receiver and from the network callback. The cached fields are
     * refreshed before the native layer is notified, so they already describe the new network by
     * then.
     */
    public void onNetworkChanged()
    {
        Log.INFO("PanGPService: network is changed. Retrieve active network.");

		updateNetworkInfo();

        // let the native layer know about the change
        if(G.panJni != null)
        {
            Log.INFO("PanGPService: JNI.notifyNetworkChange");
            G.panJni.notifyNetworkChange();
        }
    }
	
    /**
     * Static entry point for starting the VPN. If this service is not alive, it starts it, in the
     * foreground when the application requires it, then waits up to 20 × 100 ms (about 2 s) for
     * onCreate to set instance.
     */
    public static boolean CreateVPNService()
    {
        // If the GP service is not running yet, start it and wait briefly for the instance to be set.
        if (null == instance)
        {
        	try
			{
				if (PanApplication.needForegroundService())
				{
					PanApplication.getInstance().startGpServiceInForeground();
				}
				else
				{
					G.appContext.startService (new Intent(G.appContext, PanGPService.class));
				}

				try
				{
					int wait = 0;

					// Leaves the loop as soon as onCreate has run; after 20 tries it gives up, and
					// the null check below reports the failure.
					while (null == instance && wait < 20)
					{
						Thread.sleep(100);
						wait++;
					}
				}
				catch(InterruptedException e )
				{
					Log.INFO(android.util.Log.getStackTraceString(e));
				}
			}
			catch(Exception e)
			{
				Log.ERROR("PanGPService: failed to start GP service when trying to create VPN service." + android.util.Log.getStackTraceString(e));
			}
        }

        if (null != instance)
        {
			return instance.startVpnService();
		}
		else
		{
			Log.ERROR("PanGPService: CreateVPNService: instance is null and failed to create VPNService");
			return false;
		}
	}

    /**
     * Returns false while this service is not alive, even if PanVPNService's counter is non-zero.
     */
    public static boolean IsVPNServiceRunning()
	{
		if (null != instance)
		{
			return instance.hasRunningVpnService();
		}
		else
		{
			Log.DEBUG("PanGPService: is not running");
			return false;
		}
	}

    public static boolean KillVPNService()
    {
		if (null != instance)
		{
            return instance.stopVpnService();
        }
		else
		{
        	Log.ERROR("PanGPService: KillVPNService: instance is null and failed to kill VPNService");
        	return false;
		}
	}

    /**
     * Returns an empty string, not null, when the service is not alive.
     */
    public static String getNetworkType()
    {
    	return (instance != null) ? instance.networkType : "";
    }

    public static PanGPService getService()
	{
	    	return instance;
	}

	public static Boolean getWIFI()
	{
		return (instance != null) ? instance.wifiConnected : false;
	}

	/**
	 * Uses the application context, so it works even when this service is not running. It returns
	 * null when there is no RestrictionsManager, when the restrictions bundle is null or empty, or
	 * when loadFromBundle rejects it.
	 */
	public static MdmConfigEvent retrieveDevicePolicyProfile()
	{
	    Context appContext = PanApplication.getContext();
		RestrictionsManager mRestrictionsManager = (RestrictionsManager)appContext.getSystemService(Context.RESTRICTIONS_SERVICE);

		if(mRestrictionsManager != null)
		{
			Bundle appRestrictions = mRestrictionsManager.getApplicationRestrictions();

			if(appRestrictions != null && !appRestrictions.isEmpty())
			{
				MdmConfigEvent devicePolicyProfile = new MdmConfigEvent();
				if (devicePolicyProfile.loadFromBundle("AppRestriction", appRestrictions))
				{
					Log.DEBUG("AppRestriction: MDM found device policy profile.");
					return devicePolicyProfile;
				}
			}
		}

		Log.DEBUG("AppRestriction: MDM no device policy profile...");
		return null;
	}

    /**
     * Hands out the LocalBinder, so in-process clients reach this instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
		android.util.Log.i("PanGPService", "onBind");
        return binder;
    }

	/**
	 * Publishes instance first, so a CreateVPNService call that is polling sees it, then
	 * optionally goes foreground, registers both event sources and takes an initial network
	 * snapshot.
	 */
	@Override
	public void onCreate ()
	{
	    super.onCreate();

	    instance = this;

		android.util.Log.i("PanGPService", "onCreate");

	    // Lifecycle callbacks run on the main thread, so the handler is installed on that thread.
	    Thread.currentThread().setUncaughtExceptionHandler(new GPUncaughtExceptionHandler());

		if (PanApplication.getInstance().shouldStartForeground()) {
			Log.DEBUG("post notification from PanGPService onCreate...");
			// When the service was launched with startForegroundService, the platform expects
			// startForeground to be called soon after creation; here it uses notification id 1.
			startForeground(1, ServiceNotifications.createForegroundNotification());
			PanApplication.getInstance().onServiceForegroundStarted();
		}

		registerReceivers();
		registerNetworkCallback();

		android.util.Log.i("PanGPService", "init network information");
		updateNetworkInfo();

		PanVPNService.checkAlwaysOnVpn();
	}

	/**
	 * Unregisters both event sources and clears their service references, so an event delivered
	 * late finds a null service and does nothing. instance is cleared last, just before
	 * super.onDestroy.
	 */
	@Override
	public void onDestroy ()
	{
		android.util.Log.i("PanGPService", "onDestroy");

	    Log.INFO("PanGPService: onDestroy!");

	    if (receiver != null) 
	    {
	    	unregisterReceiver(receiver);

    		receiver.clearService();
    		receiver = null;
	    }

		// release the network callback as well
		if (networkCallback != null)
		{
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			connMgr.unregisterNetworkCallback(networkCallback);

			networkCallback.clearService();
			networkCallback = null;
		}

	    instance = null;

	    super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		android.util.Log.i("PanGPService", "onLowMemory");
	}


    /**
     * START_STICKY lets the system recreate the service after it is killed, and such a restart may
     * deliver a null intent, which the else branch below logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	
		android.util.Log.i("PanGPService", "onStartCommand");

		// We want this service to continue running until it is explicitly
        // stopped, so return sticky.
    	if (intent != null )
	    {
	    	String action = intent.getAction();
			Log.ERROR("action" + action);
	    	if (action != null )
	    	{
				if (action.equals(Intent.ACTION_USER_PRESENT))
	    		{
					Log.LOG_INFO("PanGPService", "Handling user present...");
				}
				else if (action != null && action.equals("android.net.VpnService"))
				{
					Log.LOG_INFO("PanGPService", "Handling always on vpn enabled...");

					if (G.gpControl != null)
					{
						G.gpControl.consumeAllViewRequests("consume all view requests when StartCommand received in PanGPService");
					}
					else
					{
						Log.LOG_DEBUG("PanGPService", "onStartCommand, gpControl is null");
					}
					if (G.confAgent != null)
					{
						ServiceTrigger.requestUpdate(true);
					}
					else
					{
						Log.LOG_DEBUG("PanGPService", "onStartCommand, confAgent is null");
					}
				}
	    	}
	    } 
    	else
    	{
    		Log.LOG_INFO("PanGPService", "null intent start service cmd");
    	}

		Log.INFO ("PanGPService started - onStartCommand, flags=" + flags + ", startId=" + startId);

        return START_STICKY;
    }

    /**
     * A static nested class, so it holds no implicit reference to the service; its only link is
     * the field that clearService drops.
     */
    private static class ActionReceiver extends BroadcastReceiver
	{
    	private PanGPService service;
    	public void clearService()
    	{
    		service = null;
    	}

		public ActionReceiver(PanGPService service)
		{
				this.service = service;
		}

        @Override
        public void onReceive(Context context, Intent intent)
    	{
			// Broadcasts are delivered on the main thread, so this installs the same handler
			// onCreate sets.
			Thread.currentThread().setUncaughtExceptionHandler(new GPUncaughtExceptionHandler());
			String action = intent.getAction();

			if( action != null )  {
				switch (action) {
					case Intent.ACTION_SCREEN_OFF:
						G.isDeviceLocked = true;
						break;

					case Intent.ACTION_SCREEN_ON:
						G.isDeviceLocked = false;
						break;

					case android.content.Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED:
						handleRestrictionsChanged(context, intent);
						break;
					case Intent.ACTION_PACKAGE_ADDED:
						Log.DEBUG ("PanGPService: BroadcastReceiver: ACTION_PACKAGE_ADDED received");
						Bundle extras = intent.getExtras();
						// Looks up the UID of the new package; getPackagesForUid can return
						// several names when packages share that UID.
						int uid = extras.getInt(Intent.EXTRA_UID);
						PackageManager pkgMgr = context.getPackageManager();
						handlePackageAdded(pkgMgr.getPackagesForUid(uid));
						break;
					case ConnectivityManager.CONNECTIVITY_ACTION:
						handleConnectivityChanged(context, intent);
						break;
					case Intent.ACTION_USER_PRESENT:
						handleUserPresent();
						break;
					default:
						break;
				}
			}
    	}

		/**
		 * Posts the profile to G.gpControl only when retrieveDevicePolicyProfile accepted the
		 * bundle; otherwise the event is only logged.
		 */
		private void handleRestrictionsChanged(Context context, Intent intent)
		{
			Log.DEBUG ("PanGPService: ACTION_APPLICATION_RESTRICTIONS_CHANGED received");

			MdmConfigEvent devicePolicyProfile = retrieveDevicePolicyProfile();
			if(devicePolicyProfile != null)
			{
				Log.DEBUG ("PanGPService: ACTION_APPLICATION_RESTRICTIONS_CHANGED config was accepted");
				G.gpControl.postMdmConfigEvent(devicePolicyProfile);
			}
			else
			{
				Log.DEBUG ("PanGPService: ACTION_APPLICATION_RESTRICTIONS_CHANGED config is invalid and ignored");
			}
		}

		private void handleConnectivityChanged(Context context, Intent intent)
		{
			Log.DEBUG ("PanGPService: BroadcastReceiver: CONNECTIVITY_ACTION received");
			Bundle extras = intent.getExtras();

			if(extras != null)
			{
				NetworkInfo networkInfo = (NetworkInfo)extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null)
				{
					Log.INFO(String.format("PanGPService: BroadcastReceiver: NetworkInfo: Type: %s, State: %s, extra: %s",
							networkInfo.getTypeName(), networkInfo.getState().toString(),networkInfo.getExtraInfo()));

					// Intermediate states such as CONNECTING are ignored; only reaching CONNECTED
					// or DISCONNECTED refreshes the network and notifies the native layer.
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED ||
							networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
					{
						if (service != null)
							service.onNetworkChanged();
					}
				}
			}
		}

		/**
		 * Matches by substring against the app list string, so a package name that appears
		 * anywhere in it counts. One update is requested per matching package, so two matches give
		 * two requests.
		 */
		private void handlePackageAdded(String[] packageNames)
		{
			String appList = G.confAgent.getAppList();

			if (!appList.isEmpty())
			{
				for (String packageName: packageNames)
				{
					if (appList.contains(packageName))
					{
						Log.DEBUG("PanGPService: BroadcastReceiver: new app installed, NEED UPDATE " + packageName);
						ServiceTrigger.requestUpdate(false);
					}
				}
			}
		}

		/**
		 * Does nothing when G.gpControl is null. A state value of 1 is only logged; any other
		 * value logs the state and passes the unlock to ServiceTrigger.onUserPresent.
		 */
		private void handleUserPresent()
		{
			if (G.gpControl != null)
			{
				if(1 == G.gpControl.getGpState())
				{
					Log.INFO ("PanGAReceiver:ACTION_USER_PRESENT when connected.");
				}
				else
				{
					Log.INFO( "PanGAReceiver:ACTION_USER_PRESENT when not connected");

					Log.INFO( "PanGAReceiver: current states: " + G.gpControl.describeState() );

					ServiceTrigger.onUserPresent();
				}
			}
		}
    }

	/**
	 * Turns default network changes on API 28+ into onNetworkChanged calls and supplies the
	 * transport naming used by updateNetworkInfo.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	public static class NetworkStateCallback extends ConnectivityManager.NetworkCallback
	{
		// Transport names indexed by the NetworkCapabilities transport constants
		private static final String[] TRANSPORT_NAMES = {
				"CELLULAR",
				"WIFI",
				"BLUETOOTH",
				"ETHERNET",
				"VPN",
				"WIFI_AWARE"
		};

		private PanGPService service;

		public void clearService()
		{
			service = null;
		}

		public NetworkStateCallback(PanGPService service)
		{
			this.service = service;
		}

		/**
		 * Returns the lowest transport constant from 0 to 5 that the capabilities report, or -1
		 * for null or none. For example, a network reporting transports 1 and 4 gives 1, so
		 * getTransportName says WIFI, not VPN.
		 */
		private static int findTransportIndex(NetworkCapabilities capabilities)
		{
			if (capabilities != null)
			{
				for(int i=0; i <=  5; i++)
				{
					if (capabilities.hasTransport(i))
					{
						return i;
					}
				}
			}
			return -1;
		}

		public static String getTransportName(NetworkCapabilities capabilities)
		{
			int transportIndex = findTransportIndex(capabilities);
			// The bounds check maps -1, and any index past the table, to "UNKNOWN".
			if (transportIndex >= 0 && transportIndex < TRANSPORT_NAMES.length)
			{
				return TRANSPORT_NAMES[transportIndex];
			}

			return "UNKNOWN";
		}

		/**
		 * The whole body is wrapped, so a failure while querying capabilities or refreshing
		 * network state is logged instead of escaping the callback.
		 */
		@Override
		public void onAvailable(Network network)
		{
			try
			{
				if (service != null)
				{
					ConnectivityManager connMgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

					if (connMgr != null)
					{
						NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
						Log.INFO(String.format("PanGPService: NetworkCallback: %s is available", getTransportName(capabilities)));

						service.onNetworkChanged();
					}
				}
			}
			catch (Exception ex)
			{
				Log.WARNING("onAvailable exception:" + android.util.Log.getStackTraceString(ex));
			}
		}

		/**
		 * Only logged; this callback triggers no network refresh.
		 */
		@Override
		public void onUnavailable()
		{
			Log.INFO("PanGPService: NetworkCallback: Network is unavailable");
		}

		/**
		 * Capabilities of a lost network may come back null; findTransportIndex then returns -1
		 * and the log shows UNKNOWN before the refresh runs.
		 */
		@Override
		public void onLost(Network network)
		{
			if (service != null)
			{
				ConnectivityManager connMgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
				Log.INFO(String.format("PanGPService: NetworkCallback: %s is lost", getTransportName(capabilities)));

				service.onNetworkChanged();
			}
		}
	}
}
