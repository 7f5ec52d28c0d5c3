/*
 * Logs each broadcast it receives to both the Android log and the app log and marks the
 * application as started by a receiver before the action is compared with the two boot actions.
 */
package com.norvefen.globalprotect.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvefen.globalprotect.PanApplication;

public class PanGAReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PanGAReceiver:", intent.getAction());
        com.norvefen.globalprotect.util.Log.INFO("PanGAReceiver: " + intent.getAction());

        PanApplication.setStartedByReceiver("true");

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        } else if (intent.getAction().equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
        } 
    }
}
