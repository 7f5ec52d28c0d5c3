/*
 * Decides when the app may ask the user for a store rating, keeping a connection counter and an
 * activation time (the epoch), both persisted through G.reg. initRatingEpoch loads the saved
 * counter and sets a random first epoch if none exists. refreshRatingState turns rating on once
 * on-demand mode is enabled and the epoch has passed, while onStateChanged and onConnectionError
 * decide whether each finished connect attempt adds to the counter. shouldPromptRating combines
 * the two, and promptRate or resetRating act on the user's answer.
 */
package com.norvefen.globalprotect.background;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AppRateManager {
    private static final String PLAY_DEV_URL_PREFIX = "https://play.google.com/store/apps/dev?id=";
    private static final String PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    private static final String MARKET_URL_PREFIX = "market://details?id=";

    //Rate Dialog
    private boolean ratingActive = false;
    /**
     * Written to G.reg on every change, so the count survives a process restart once
     * initRatingEpoch reloads it.
     */
    private int rateCounter = 0;
    /**
     * Counts onConnectionError calls since the last time the state entered 1; a nonzero count when
     * that attempt ends resets the counter instead of adding to it.
     */
    private int errorCount = 0;

    /**
     * NO_HISTORY keeps the store page out of the back stack once the user leaves it; NEW_DOCUMENT
     * with MULTIPLE_TASK opens it in its own task.
     */
    private Intent buildViewIntent(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Runs when the state leaves 1. In on-demand mode, an attempt that logged errors zeroes the
     * counter, and a clean move into state 2 adds one; outside on-demand mode everything is
     * cleared and rating is switched off.
     */
    private void onConnected(int newstate){
        if(G.confAgent.isOnDemandEnabled()) {
            if(errorCount > 0){
                Log.DEBUG("APR: Connected, errs = " + errorCount);
                errorCount = 0;
                resetCounters();
            } else if(2 == newstate){
                rateCounter += 1;
                G.reg.setAppRateCounter(rateCounter);
                Log.DEBUG("APR: Connected, k = " + rateCounter);
            } else {
                Log.DEBUG("APR: Connected, no vpn, no error");
            }
        } else {
            Log.DEBUG("APR: Connected, not on-demand now");
            ratingActive = false;
            errorCount = 0;
            resetCounters();
        }
    }

    private void resetCounters(){
        rateCounter = 0;
        G.reg.setAppRateCounter(rateCounter);
    }

    public boolean shouldPromptRating(){
        // Needs eleven counted connections: a counter of 10 gives false, 11 gives true.
        return ratingActive && rateCounter > 10;
    }

    // initialize the ratingCounter now.
    public void initRatingEpoch() {
        rateCounter = G.reg.getAppRateCounter();

        //If no value for Epoch, set to now + R[10, 90) days
        if (0L == G.reg.getAppRateEpoch()) {
            Random random = new Random();
            long futureDays = 10 + random.nextInt(80);
            long t = System.currentTimeMillis();
            t += TimeUnit.DAYS.toMillis(futureDays);
            G.reg.setAppRateEpoch(t);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = format.format(new Date(t));
            Log.DEBUG("APR: Init epoch to " + dateString);
        }
    }

    public boolean isRatingActive(){
        return ratingActive;
    }

    public void promptRate(boolean flag, Context ctx){
        Log.DEBUG("APR: rate " +  (flag ? "now" : "later") );

        // A false flag only logs; the market: scheme is tried first, and the https store page is
        // used when no activity handles it.
        if(flag){//Rate it
            try {
                ctx.startActivity(buildViewIntent(MARKET_URL_PREFIX + ctx.getPackageName()));
            } catch (ActivityNotFoundException e) {
                ctx.startActivity(buildViewIntent(PLAY_STORE_URL_PREFIX + ctx.getPackageName()));
            }
        }
    }

    public void onConnectionError(){
        Log.DEBUG("APR: error while connecting");
        errorCount += 1;
    }

    public void onStateChanged(int oldstate, int newstate){
        // Entering state 1 starts a connect attempt and clears its errors; any move out of state 1
        // ends it, and transitions that do not involve state 1 are ignored.
        if(1 == newstate){
            Log.DEBUG("APR: Connect begin");
            errorCount = 0;
        } else if(1 == oldstate) {
            onConnected(newstate);
        }
    }

    //flag: true reset epoch to later
    public void resetRating(boolean useEpoch){
        ratingActive = false;
        errorCount = 0;
        resetCounters();

        // True pushes the epoch 180 days ahead so refreshRatingState keeps rating off until then;
        // false leaves the stored epoch as it is.
        if(useEpoch){
            Log.DEBUG("APR: set epoch to 180 days later");
            long t = System.currentTimeMillis(); //ms
            t += TimeUnit.DAYS.toMillis(180L);
            G.reg.setAppRateEpoch(t);
        }
    }

    public void refreshRatingState(){
        if(G.confAgent.isOnDemandEnabled()) {
            long epoch = G.reg.getAppRateEpoch();
            long now = System.currentTimeMillis();

            // Strict comparison: when now equals the epoch, rating stays inactive.
            ratingActive = now > epoch;

            if (ratingActive){
                errorCount = 0;
                Log.DEBUG("APR: active");
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateStr = format.format(new Date(epoch));
                Log.DEBUG("APR: inactive, t1 is " + dateStr);
            }
        } else {
            // Leaving on-demand mode resets only if rating was active, and keeps the existing
            // epoch.
            if (ratingActive) {
                Log.DEBUG("APR: not on-demand. reset counter.");
                resetRating(false);
            }
        }
    }

    //Set the epoch now, for debugging
    public void startRatingNow(){
        // Clears the counter, so eleven clean connections are still needed, and rating turns on at
        // the first refreshRatingState after the current millisecond.
        Log.DEBUG("APR: start AppRate right now.");
        resetRating(false);
        G.reg.setAppRateEpoch(System.currentTimeMillis());
    }
}
