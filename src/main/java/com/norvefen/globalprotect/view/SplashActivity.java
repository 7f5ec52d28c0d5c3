/*
 * Startup screen that stays up until the background control has left its initial view state, then
 * opens the main activity and finishes. While waiting it registers itself in a static field. Other
 * code calls postCheckMessage to repeat the check on the main thread. The check also runs in
 * onCreate and onResume, and onStop clears the registration.
 */
package com.norvefen.globalprotect.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.background.GPControl;
import com.norvefen.globalprotect.bean.GPState;

/**
 * The splash screen shown as soon as the app starts.
 */
public class SplashActivity extends Activity {

   /**
    * Non-null only while a splash screen is started and still waiting.
    */
   private static SplashActivity instance = null;

   private void registerOrQuit() {
      GPControl gpControl = G.gpControl;
      // A missing control object is treated like the initial state: the screen keeps waiting.
      if (gpControl != null && gpControl.getViewState() != GPState.VIEW_INIT) {
         Log.d("GPI:SplashActivity", "quit");
         com.norvefen.globalprotect.util.Log.DEBUG("GPI:SplashActivity quit now.");
         Intent i = new Intent(this, MainActivity.class);
         startActivity(i);
         finish();
      } else {
         instance = this;
      }
   }

   public static SplashActivity getInstance() {
      return instance;
   }

   /**
    * The check is posted to the main looper, so it runs on the UI thread whichever thread calls
    * this method, and it does nothing if no splash screen is registered.
    */
   public static void postCheckMessage() {
      (new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
               SplashActivity activity = SplashActivity.instance;
               if (null != activity) {
                  activity.registerOrQuit();
               }
            }
         }).obtainMessage().sendToTarget();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Log.d("GPI:SplashActivity", "onCreate");
      if (!G.isLargeScreen) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }

      PanApplication.setStartedByReceiver("false");

      registerOrQuit();
   }

   @Override
   protected void onPause() {
      super.onPause();
      Log.d("GPI:SplashActivity", "onPause");
   }

   @Override
   protected void onResume() {
      super.onResume();

      Log.d("GPI:SplashActivity", "onResume");
      registerOrQuit();
   }

   @Override
   protected void onStop() {
      // Cleared before the superclass call, so a check posted after the screen stops cannot start
      // the main activity from a stopped screen.
      instance = null;
      super.onStop();
      Log.d("GPI:SplashActivity", "onStop");
   }

}
