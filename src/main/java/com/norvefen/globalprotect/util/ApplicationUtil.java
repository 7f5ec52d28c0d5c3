/*
 * Keeps the application context and a network callback so it can register and later unregister
 * system listeners, and reads managed app restrictions. registerBroadcastReceivers registers the
 * shared MyBroadcastReceiver instance under two filters. registerNetworkCallback stores its
 * callback in a field so that unregisterReceivers can remove it, which means unregistration
 * depends on an earlier registration on the same instance. retrieveDevicePolicyProfile is static
 * and uses PanApplication's context, not the instance's.
 */
package com.norvefen.globalprotect.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;

import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.bean.MdmConfigEvent;
import com.norvefen.globalprotect.background.MyBroadcastReceiver;
import com.norvefen.globalprotect.background.NetworkStateCallback;

public class ApplicationUtil
{
   public static final String HEAD_LESS_MODE = "headless-mode";
   public static final String PREDEFINED_OS_TYPE = "os-type";
   public static final String IOT_CONFIGURATION = "IotConfiguration";

   private Context context;

   private NetworkStateCallback networkCallback;

   public ApplicationUtil(Context context) {
      // Holding the application context keeps a short-lived Activity context from being retained
      // by this object.
      this.context = context.getApplicationContext();
   }

   /**
    * Check whether there is pan gp app restriction managed configuration is defined.
    *
    * @return null or MdmConfigEvent instance
    */
   public static MdmConfigEvent retrieveDevicePolicyProfile()
   {
      // Returns an MdmConfigEvent only when the restrictions bundle is non-empty and
      // applyAppRestriction accepts it; if there is no service, the bundle is null or empty, or
      // the bundle is rejected, the result is null.
      RestrictionsManager manager = (RestrictionsManager) (PanApplication.getContext().getSystemService(Context.RESTRICTIONS_SERVICE));
      if (manager != null)
      {
         Bundle bundle = manager.getApplicationRestrictions();
         if ((bundle != null) && (!bundle.isEmpty()))
         {
            MdmConfigEvent iotConfig = new MdmConfigEvent();
            if (iotConfig.applyAppRestriction("AppRestriction", bundle))
            {
               Log.DEBUG("AppRestriction: MDM found device policy profile.");
               return iotConfig;
            }
         }
      }

      Log.DEBUG("AppRestriction: MDM no device policy profile...");

      return null;
   }

   public void registerReceiver(MyBroadcastReceiver receiver, IntentFilter receiverFilter) {
      context.registerReceiver(receiver, receiverFilter);
   }

   public void registerBroadcastReceivers() {
      Log.LOG_INFO("PanApplication", "Register broadcast receiver");
      IntentFilter intentFilter = new IntentFilter();

      //screen locking/unlocking.
      intentFilter.addAction(Intent.ACTION_USER_PRESENT);
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
      intentFilter.addAction(Intent.ACTION_SCREEN_ON);
      // Restriction changes share this filter so that the same receiver hears when managed
      // configuration changes.
      intentFilter.addAction(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
      registerReceiver(MyBroadcastReceiver.getInstance(context), intentFilter);
      IntentFilter pkgintentFilter = new IntentFilter();
      // Package events need their own filter: an intent with a data URI matches only a filter that
      // declares the "package" scheme.
      pkgintentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
      pkgintentFilter.setPriority(100);
      pkgintentFilter.addDataScheme("package");
      registerReceiver(MyBroadcastReceiver.getInstance(context), pkgintentFilter);
   }

   public void registerNetworkCallback() {
      Log.LOG_INFO("PanApplication", "Register NetworkCallback");
      networkCallback = new NetworkStateCallback(context);

      // Use registerNetworkCallback to detect network changes.
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
         Log.WARNING("PanApplication: ConnectivityManager is null, skipping NetworkCallback registration");
         return;
      }
      // Matches networks that have internet capability on Wi-Fi, cellular or Ethernet; several
      // transport types in one request are alternatives.
      NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
         .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
         .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
         .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
         .build();
      connectivityManager.registerNetworkCallback(request, networkCallback);
   }

   public void unregisterReceivers(MyBroadcastReceiver receiver) {
      // The shared instance is released in finally, so it is dropped even when unregisterReceiver
      // throws.
      MyBroadcastReceiver existingReceiver = MyBroadcastReceiver.getInstance(context);
      if (existingReceiver != null) {
         try {
            context.unregisterReceiver(existingReceiver);
         } catch (Exception e) {
            Log.WARNING("Failed to unregister broadcast receiver: " + e.getMessage());
         } finally {
            MyBroadcastReceiver.releaseInstance();
         }
      }

      if (networkCallback != null) {
         ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         if (connectivityManager != null) {
            try {
               connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
               Log.WARNING("Failed to unregister network callback: " + e.getMessage());
            } finally {
               // Cleared in finally so a second call does not try to unregister again; it is
               // cleared only when a ConnectivityManager was available.
               networkCallback = null;
            }
         }
      }
   }
}
