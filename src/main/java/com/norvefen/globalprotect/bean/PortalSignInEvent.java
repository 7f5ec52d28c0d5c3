/*
 * Event asking the user to sign in to the portal, flagged with VIEW_PRIORITY_HIGHT and shown with
 * the sign-in-required notification text.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.R;

/**
 * Event -- generated when ever authentication is required
 *
 */
public final class PortalSignInEvent extends GPEvent {
    public PortalSignInEvent() {
        super(PAN_MSG_TYPE_PORTAL, 205);

        setFlags(true, true, VIEW_PRIORITY_HIGHT);
    }

    /**
     * Builds the event through createGPEvent from a minimal response whose type is portal, not
     * through this constructor.
     */
    public static GPEvent createPortalEvent() {
        return createGPEvent("<response><type>portal</type></response>");
    }

    @Override
    public String getDisplayText(Context context) {

        return context.getResources().getString(R.string.notify_sign_in_is_required);
    }
}
