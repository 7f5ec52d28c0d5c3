/*
 * Reacts to the two session-extension notification actions. Extending sends an
 * allow-extend-session XML message through the native bridge, then consumes the queued
 * session-extension view requests. Dismissing only consumes those requests, so the session runs
 * out normally. Whatever the action, including an unknown one, the notification is cancelled
 * afterwards.
 */
package com.norvefen.globalprotect.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.bean.AllowExtendSessionMessage;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.XmlRequest;
import com.norvefen.globalprotect.util.Log;

/**
 * BroadcastReceiver for handling session extension notification actions.
 * Handles "Extend Session" and "Dismiss" actions from notifications.
 */
public class SessionExtensionReceiver extends BroadcastReceiver {

   public static final String ACTION_EXTEND_SESSION = "com.norvefen.globalprotect.ACTION_EXTEND_SESSION";
   public static final String ACTION_DISMISS_SESSION = "com.norvefen.globalprotect.ACTION_DISMISS_SESSION";

   @Override
   public void onReceive(Context context, Intent intent) {
      // An action matching neither constant does nothing except cancel the notification.
      String action = intent.getAction();
      Log.INFO("SessionExtensionReceiver: Received action: " + action);

      if (ACTION_EXTEND_SESSION.equals(action)) {
         handleExtend(context);
      } else if (ACTION_DISMISS_SESSION.equals(action)) {
         handleDismiss(context);
      }

      // Cancel the notification
      NotificationHelper.cancelSessionExtension(context);
   }

   private void handleExtend(Context context) {
      Log.INFO("SessionExtensionReceiver: User chose to extend session");

      try {
         // Returning here leaves the session-extension view request queued, and the user sees a
         // failure toast.
         if (G.panJni == null) {
            Log.ERROR("SessionExtensionReceiver: JNI not available");
            Toast.makeText(context, R.string.session_extension_failed, Toast.LENGTH_SHORT).show();
            return;
         }

         // Build and send the XML message
         XmlRequest request = new AllowExtendSessionMessage();
         // The request is sent before the queue is changed, so an exception here skips consuming
         // the view request and shows the failure toast instead.
         G.panJni.sendGpaXmlMsg(request.getXml());

         Log.INFO("SessionExtensionReceiver: Session extension request sent");

         // Consume the ViewRequest from queue
         GPControl gpControl = G.gpControl;
         // A missing control object skips only the queue cleanup; the message has already been
         // sent.
         if (gpControl != null) {
            gpControl.consumeViewRequests(
                  GPEvent.EVT_USER_SESSION_EXTENSION,
                  "User extended session via notification");
            Log.DEBUG("SessionExtensionReceiver: Removed session extension ViewRequest from queue");
         }

      } catch (Exception e) {
         Log.ERROR("SessionExtensionReceiver: Failed to extend session: " + e.toString());
         Toast.makeText(context, R.string.session_extension_failed, Toast.LENGTH_SHORT).show();
      }
   }

   private void handleDismiss(Context context) {
      Log.INFO("SessionExtensionReceiver: User dismissed session extension");
      Log.DEBUG("SessionExtensionReceiver: Session will expire when lifetime reaches zero");

      // Consume the ViewRequest from queue
      GPControl gpControl = G.gpControl;
      // Dropping the queued request means no other screen offers the extension again for this
      // prompt.
      if (gpControl != null) {
         gpControl.consumeViewRequests(
               GPEvent.EVT_USER_SESSION_EXTENSION,
               "User dismissed session extension notification");
         Log.DEBUG("SessionExtensionReceiver: Removed session extension ViewRequest from queue");
      }
   }
}
