/*
 * Builds a disable request with user, current date, process id and reason elements, in that order.
 */
package com.norvefen.globalprotect.bean;

import java.text.DateFormat;
import java.util.Date;

/**
 * disable request carrying user, time, pid and reason
 */
public final class DisableMessage extends XmlRequest {
    public DisableMessage(String user, String reason, int pid){
        super("disable");
        beginRequest(1024);
        addElement("user", getXMLStringFriendly(user));
        // getDateInstance formats only the date, in the default locale's style, with no time of
        // day.
        addElement("time", DateFormat.getDateInstance().format(new Date()));
        addElement("pid", String.valueOf(pid));
        addElement("reason", getXMLStringFriendly(reason));
        endRequest();
    }

}
