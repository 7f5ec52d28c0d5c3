package com.norvefen.globalprotect.view;

import com.norvefen.globalprotect.bean.GPEvent;

/**
 * Event listener for handling GPEvents.
 */
public interface GPEventListener {

    /**
     * Handles the given event.
     */
    public void handleEvent(GPEvent event);

}
