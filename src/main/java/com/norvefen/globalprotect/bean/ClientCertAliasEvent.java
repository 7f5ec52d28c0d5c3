/*
 * Lets the user pick a client certificate from the Android KeyChain when the portal asks for one,
 * and hands that choice to a thread that is blocked waiting for it. chooseAlias opens the system
 * picker. The picker calls alias back, which checks the key and stores the result through
 * setResult; giveUp stores null instead. waitResult blocks on this object's monitor until a result
 * arrives, then returns the alias, or "error" when no usable alias was chosen. Only the first
 * result is kept.
 */
package com.norvefen.globalprotect.bean;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.PanApplication;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.security.Key;
import java.security.Principal;

/**
 * Event -- generated when client cert is required by portal
 *
 */
public class ClientCertAliasEvent extends GPEvent implements KeyChainAliasCallback {
    /**
     * Stays null until setResult runs; a null or empty value makes waitResult return "error".
     */
    private String selectedAlias;
    private Principal[] issuers;
    private String host;

    //once user did responds for request, no need to wait anymore
    private boolean resultReceived = false;

    public ClientCertAliasEvent(Principal[] issuers, String host)
    {
        super("gpa-client-cert-alias", 302);
        
        setFlags(true, false, VIEW_PRIORITY_HIGHT);

        this.issuers = issuers;
        this.host = host;
    }

    /**
     * Synchronized so the flag and the alias change together with the waiter's check. notifyAll
     * wakes waitResult whether or not the result was accepted.
     */
    private synchronized void setResult(String selected)
    {
        if (!resultReceived) {
            this.selectedAlias = selected;
            resultReceived = true;
        } else {
            Log.WARNING("GPI:CCAlias: request is already given up, ignore result.");
        }
        try {
            notifyAll();
        } catch (IllegalMonitorStateException e) {
            Log.ERROR("GPI:CCAlias: interrupted while setResult");
        } catch (Exception e) {
            Log.ERROR("GPI:CCAlias: exception while setResult");
        }
    }

    /**
     * Returns true only when KeyChain gives a non-null private key for the alias. A
     * KeyChainException or an interrupt is logged and counts as no key.
     */
    private boolean hasValidPrivateKey(String alias)
    {
        try {
            Key key = KeyChain.getPrivateKey(G.appContext, alias);
            if (key != null) {
                Log.INFO("GPI:CCAlias: algorithm is " + key.getAlgorithm());
                return true;
            }
        } catch (KeyChainException e) {
            Log.ERROR("GPI:CCAlias: alias! failed to get private key, err = " + e.toString());
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.ERROR("GPI:CCAlias: alias! failed to get private key, err = " + e.toString());
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public String getDisplayText(Context context) {
        return context.getResources().getString(R.string.notify_general_headup);
    }

    @Override
    public void alias(String alias)
    {
        Log.DEBUG("GPI:CCAlias: alias thread: " + Thread.currentThread().getName());
        // If nothing was selected, or the chosen alias has no usable key, the result is empty, and
        // waitResult turns that into "error".
        if (alias == null || alias.isEmpty()) {
            Log.DEBUG("GPI:CCAlias: user did not select cert, set to empty now.");
        } else {
            if (hasValidPrivateKey(alias)) {
                Log.DEBUG("GPI:CCAlias: user select cert: " + alias);
            } else {
                Log.DEBUG("GPI:CCAlias: user selected alias is invalid.");
                alias = "";
            }
        }
        setResult(alias);
    }

    public void chooseAlias(Activity activity)
    {
        //pre-select previous select cert
        String savedAlias = G.confAgent.getCertAlias();
        Log.DEBUG("GPI:CCAlias: saved cert alias is: " + savedAlias);
        // Offers RSA and EC keys from any issuer, names the requesting host with port 443, and
        // pre-selects the alias saved in config.
        KeyChain.choosePrivateKeyAlias(activity, this /* Callback */,
                    new String[]{"RSA", "EC"} /* Key types. */,
                    null /* Any issuers. */,  host /* Host name of server requesting the cert. */,
                    443  /* Port of server requesting the cert. */,
                    savedAlias);
    }

    //user refused the client cert, release the waiting thread
    public void giveUp()
    {
        Log.DEBUG("GPI:CCAlias: give up and release wait thread now.");
        setResult(null);
    }

    /**
     * Waits in 20-second slices and re-checks the flag on each wake-up. In multiple-user mode,
     * retry reaches 3 after the third wait, so the 3 > 2 check ends the wait after about 60
     * seconds; any later result is then ignored.
     */
    public synchronized String waitResult() {
        int retry = 1;
        try {
            while (!resultReceived) {
                Log.DEBUG("GPI:CCAlias: waiting for result " + retry);
                wait(20000); // 20 seconds
                if (PanApplication.isMultipleUserMode() && retry > 2) {
                    //in case multiple user mode, this is to avoid endless waiting.
                    resultReceived = true;
                }
                retry++;
            }
        } catch (InterruptedException e) {
            Log.ERROR("GPI:CCAlias: interrupted while waitResult");
        }
        if (StringUtils.isNullOrEmpty(selectedAlias)) {
            return "error";
        }
        return selectedAlias;
    }
}
