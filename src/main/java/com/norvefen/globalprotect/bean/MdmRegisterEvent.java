/*
 * Immutable event carrying a registration message and a flag telling whether the device is
 * registered; isUnregistered simply negates that flag.
 */
package com.norvefen.globalprotect.bean;

/**
 * Event reporting the MDM registration state
 */
public final class MdmRegisterEvent extends GPEvent {
    private boolean registered;
    private String registerValue;

    /**
     * Both values are fixed here and never change; msg is kept unchanged as the register value.
     */
    public MdmRegisterEvent(String msg, boolean isRegistered) {
        super("mdm-register", 292);
        registerValue = msg;
        registered = isRegistered;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isUnregistered() {
        return !registered;
    }

    public String getRegisterValue() {
        return registerValue;
    }

    @Override
    public String toString() {
        return String.format("type=%s, seq=%d", type, getSequence());
    }
}
