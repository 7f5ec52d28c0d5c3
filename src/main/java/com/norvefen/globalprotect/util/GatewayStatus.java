/*
 * Produces fixed XML responses that describe a simulated gateway connection. The set methods move
 * an instance between connecting, connected and disconnected and fill the status and state
 * strings. buildHipReport and buildStatusReport format those strings into fixed templates. The
 * status report also grows traffic counters by random amounts and adds a HIP notification block
 * only while a static flag shared by all instances is clear.
 */
package com.norvefen.globalprotect.util;

import java.util.Random;

public class GatewayStatus {
    /**
     * Static, so one flag covers every instance: once any instance builds a status report, reports
     * from all instances leave out the HIP notification until the constructor or
     * resetGatewayXmlSent clears it again.
     */
    private static boolean gatewayXmlSent = false;
    /**
     * Codes held in connectionState; the set methods store stateConnectingPending (-1),
     * stateConnected (1) or stateDisconnected (-2), while stateConnecting (2) can only be stored
     * through setConnectionState.
     */
    public static int stateNone = 0;
    public static int stateConnected = 1;
    public static int stateConnecting = 2;
    public static int stateConnectingPending = -1;
    public static int stateDisconnected = -2;
    /**
     * Has no initializer, so it holds the default 0, the same value as stateNone.
     */
    public static int stateInitial;
    
    public static int modeLow = 1;
    public static int modeHigh = 2;

    /**
     * Starts at stateNone (0) until a set method or setConnectionState changes it.
     */
    private int connectionState = stateNone;
    private String portalName;
    private String userName;
    /**
     * Creation time in milliseconds; it seeds random and is the base from which buildStatusReport
     * measures uptime.
     */
    private long startTime;
    /**
     * This and the four counters below only grow: each buildStatusReport call adds to them, and
     * nothing in the class sets them back.
     */
    private int uptimeSeconds;
    private int bytesReceived;
    private int bytesSent;
    private int packetsReceived;
    private int packetsSent;
    private String gatewayXml;
    private Random random;
    /**
     * state and status stay null until a set method runs, and String.format writes a null %s
     * argument as the text null.
     */
    private String state;
    private String status;
    
    /**
     * Seeding with the start time gives the same random traffic figures to instances created in
     * the same millisecond. Clearing the static flag here means the next status report from any
     * instance again carries the HIP notification.
     */
    public GatewayStatus() {
        startTime = System.currentTimeMillis();
        random = new Random(startTime);
        gatewayXmlSent = false;
    }
    
    public static void resetGatewayXmlSent() {
    	gatewayXmlSent = false;
    }

    public String getMessage(String username, int gateway) {
        return "";
    }
    public String getGatewayInfo() {
        return "";
    }
    /**
     * Stores the pending code -1; buildStatusReport prints both strings set here, while
     * buildHipReport prints only status.
     */
    public void setConnecting() {
        connectionState = stateConnectingPending;
        status = "Connected";
        state = "Disconnected";
        return;
    }
    public void setConnected() {
        connectionState = stateConnected;
        status = "Connected";
        state = "Connected";
        return;
    }
    public void setDisconnected() {
        connectionState = stateDisconnected;
        status = "Disconnected";
        state = "Disconnected";
        return;
    }
   
    public int getConnectionState(){
        return connectionState;
    }

    public void setConnectionState(int connectionState){
        this.connectionState = connectionState;
    }
    
    /**
     * The message text is escaped (&lt;br&gt;) so the markup stays text inside the XML instead of
     * becoming child elements.
     */
    String buildHipNotificationXml() {
    	String xml = "<gateway-hip-response>" +
    				 "<response status=\"success\">" +
	    				"<notification>" +
		    				"<hip-notification>" +
			    				"<entry name=\"firewall-is\">" +
			    					"<value>0</value>" +
			    					"<message>please install firewall and antivirus&lt;br&gt;&lt;br&gt;gw2&lt;br&gt;</message>" +
			    					"<show-notification-as>system-tray-balloon</show-notification-as>" +
			    				"</entry>" + 
			    			"</hip-notification>" +
		    			"</notification>" +
	    			 "</response>" +
	    			 "</gateway-hip-response>";
	    return xml;
    }

    /**
     * Fills the three %s slots in order with status, the user name passed through
     * StringUtils.getXMLStringFriendly, and portalName as stored; every other element is fixed
     * text.
     */
    public String buildHipReport() {
    	String xml = "<response>" +
    				   "<type>hip</type>" +
    				   "<status>%s</status>" +
    				   "<protocol>SSL</protocol>" +
    				   "<error></error>" +
    				   "<product-version>1.3.0</product-version>" +
    				   "<portal-status>Connected</portal-status>" +
    				   "<user-name>%s</user-name>" +
    				   "<on-demand>no</on-demand>" +
    				   "<portal-name>%s</portal-name>" +
    				   "<state>Connected</state>" +
    				   "<version>1.3.0</version>" +
    				   "<agent-user-override-key>OVERRIDE_KEY</agent-user-override-key>" +
    				   "<client-role>global-protect-full</client-role>" +
    				   "<hip-report-interval>3600000</hip-report-interval>" +
    				   "<refresh-config>yes</refresh-config>" +
    				   "<refresh-config-interval>10</refresh-config-interval>" +
    				   "<agent-ui name=\"agent-ui\">" +
	    				   "<can-prompt-user-credential>yes</can-prompt-user-credential>" +
	    				   "<hide-agent-icon>no</hide-agent-icon>" +
	    				   "<can-change-portal>yes</can-change-portal>" +
	    				   "<enable-advanced-view>yes</enable-advanced-view>" +
	    				   "<can-save-password>yes</can-save-password>" +
	    				   "<passcode>PASSCODE</passcode>" +
	    				   "<agent-user-override>with-comment</agent-user-override>" +
	    				   "<agent-user-override-timeout>0</agent-user-override-timeout>" +
	    				   "<max-agent-user-overrides>1</max-agent-user-overrides>" +
	    				   "<help-page>PEhUTUw+CjxIRUFEPgo8VElUTEU+UGFsbyBBbHRvIE5ldHdvcmtzIC0gR2xvYmFsUHJvdGVjdCBIZWxwIFBhZ2U8L1RJVExFPgo8bWV0YSBodHRwLWVxdWl2PSJDb250ZW50LVR5cGUiIGNvbnRlbnQ9InRleHQvaHRtbDsgY2hhcnNldD1pc28tODg1OS0xIj4KPGxpbmsgcmVsPSJzdHlsZXNoZWV0IiB0eXBlPSJ0ZXh0L2NzcyIgaHJlZj0iL3N0eWxlcy9mYWxjb25fY29udGVudC5jc3M/dj1AQHZlcnNpb24iPgo8c3R5bGU+CnRkIHsKCWZvbnQtZmFtaWx5OiBWZXJkYW5hLCBBcmlhbCwgSGVsdmV0aWNhLCBzYW5zLXNlcmlmOwoJZm9udC13ZWlnaHQ6IGJvbGQ7Cgljb2xvcjogYmxhY2s7IC8qI0ZGRkZGRjsgKi8KfQoubXNnIHsKICAgIGJhY2tncm91bmQtY29sb3I6ICNmZmZmOTk7CiAgICBib3JkZXItd2lkdGg6IDJweDsKICAgIGJvcmRlci1jb2xvcjogI2ZmMDAwMDsKICAgIGJvcmRlci1zdHlsZTogc29saWQ7CiAgICBwYWRkaW5nLWxlZnQ6IDIwcHg7CiAgICBwYWRkaW5nLXJpZ2h0OiAyMHB4OwogICAgbWF4LWhlaWdodDogMTUwcHg7CiAgICBoZWlnaHQ6IGV4cHJlc3Npb24oIHRoaXMuc2Nyb2xsSGVpZ2h0ID4gMTUwID8gIjE1MHB4IiA6ICJhdXRvIiApOyAvKiBzZXRzIG1heC1oZWlnaHQgZm9yIElFICovCiAgICBvdmVyZmxvdzogYXV0bzsKfQouYWxlcnQge2ZvbnQtd2VpZ2h0OiBib2xkO2NvbG9yOiByZWQ7fQoKPC9zdHlsZT4KPC9IRUFEPgo8Qk9EWSBiZ2NvbG9yPSIjRjJGNkZBIj4KCgk8ZGl2IGFsaWduPSJjZW50ZXIiPgoJCTxoMT5QYWxvIEFsdG8gTmV0d29ya3MgLSBHbG9iYWxQcm90ZWN0IEhlbHAgUGFnZTwvaDE+Cgk8L2Rpdj4KCQo8ZGl2IGlkPSJmb3JtZGl2Ij4KPC9kaXY+CjwvQk9EWT4KPC9IVE1MPgo=</help-page>" +
	    				   "<welcome-page>"+
		    					"<display>yes</display>" +
		    					"<page>PEhUTUw+CjxIRUFEPgo8VElUTEU+UGFsbyBBbHRvIE5ldHdvcmtzIC0gR2xvYmFsUHJvdGVjdCBXZWxjb21lIFBhZ2U8L1RJVExFPgo8bWV0YSBodHRwLWVxdWl2PSJDb250ZW50LVR5cGUiIGNvbnRlbnQ9InRleHQvaHRtbDsgY2hhcnNldD1pc28tODg1OS0xIj4KPGxpbmsgcmVsPSJzdHlsZXNoZWV0IiB0eXBlPSJ0ZXh0L2NzcyIgaHJlZj0iL3N0eWxlcy9mYWxjb25fY29udGVudC5jc3M/dj1AQHZlcnNpb24iPgo8c3R5bGU+CnRkIHsKCWZvbnQtZmFtaWx5OiBWZXJkYW5hLCBBcmlhbCwgSGVsdmV0aWNhLCBzYW5zLXNlcmlmOwoJZm9udC13ZWlnaHQ6IGJvbGQ7Cgljb2xvcjogYmxhY2s7IC8qI0ZGRkZGRjsgKi8KfQoubXNnIHsKICAgIGJhY2tncm91bmQtY29sb3I6ICNmZmZmOTk7CiAgICBib3JkZXItd2lkdGg6IDJweDsKICAgIGJvcmRlci1jb2xvcjogI2ZmMDAwMDsKICAgIGJvcmRlci1zdHlsZTogc29saWQ7CiAgICBwYWRkaW5nLWxlZnQ6IDIwcHg7CiAgICBwYWRkaW5nLXJpZ2h0OiAyMHB4OwogICAgbWF4LWhlaWdodDogMTUwcHg7CiAgICBoZWlnaHQ6IGV4cHJlc3Npb24oIHRoaXMuc2Nyb2xsSGVpZ2h0ID4gMTUwID8gIjE1MHB4IiA6ICJhdXRvIiApOyAvKiBzZXRzIG1heC1oZWlnaHQgZm9yIElFICovCiAgICBvdmVyZmxvdzogYXV0bzsKfQouYWxlcnQge2ZvbnQtd2VpZ2h0OiBib2xkO2NvbG9yOiByZWQ7fQoKPC9zdHlsZT4KPC9IRUFEPgo8Qk9EWSBiZ2NvbG9yPSIjRjJGNkZBIj4KCTxkaXYgYWxpZ249ImNlbnRlciI+CgkJPGgxPlBhbG8gQWx0byBOZXR3b3JrcyAtIEdsb2JhbFByb3RlY3QgV2VsY29tZSBQYWdlPC9oMT4KCTwvZGl2PgoJCjxkaXYgaWQ9ImZvcm1kaXYiPgo8L2Rpdj4KPC9CT0RZPgo8L0hUTUw+Cg==</page>"+
	    				  "</welcome-page>"+
    				   "</agent-ui>" +
    			     "</response>";
    	
    	return String.format(xml, status, StringUtils.getXMLStringFriendly(userName), portalName);
    }

    /**
     * Each call advances the counters and uptime before formatting. The call also sets the shared
     * flag, so it decides whether later reports from any instance carry the notification.
     */
    public String buildStatusReport() {
        String xml = "<response>" +
                "<type>status</type>" +
                "<status>%s</status>" +
                "<protocol>SSL</protocol>" +
                "<portal-config-version>4100</portal-config-version>" +
                "<error/>" +
                "<uptime>%d</uptime>" +
                "<byte-received>%d</byte-received>" +
                "<byte-sent>%d</byte-sent>" +
                "<packet-received>%d</packet-received>" +
                "<packet-sent>%d</packet-sent>" +
                "<incorrect-packet-received>0</incorrect-packet-received>" +
                "<incorrect-packet-sent>0</incorrect-packet-sent>" +
                "<server-ip>%s</server-ip>" +
                "<local-ip>%s</local-ip>" +
                "<product-version>1.3.0</product-version>" +
                "<product-code/>" +
                "<portal-status>Connected</portal-status>" +
                "<user-name>%s</user-name>" +
                "<state>%s</state>" +
                "<gateway-list name=\"gateway-list\" type=\"external\">" +
                "<entry>" +
                "<gateway>10.1.8.151</gateway>" +
                "<tunnel>yes</tunnel>" +
                "<manual>yes</manual>" +
                "<description/>" +
                "<allow-tunnel>yes</allow-tunnel>" +
                "<passwd-expire-days>-1</passwd-expire-days>" +
                "<authenticated>no</authenticated>" +
                "%s" +
                "</entry>" +
                "</gateway-list>" +
                "</response>";

        // upSeconds is measured from construction, not from the previous call, and is added to the
        // total, so calls 10 s and 20 s after creation give uptime 10 and then 10 + 20 = 30.
        long currentTime = System.currentTimeMillis();
        long upSeconds = (currentTime - startTime) / 1000;
        uptimeSeconds += upSeconds;
        // nextInt(n) returns 0 to n - 1, so each call adds 0 to 2999 to each byte counter and 0 to
        // 29 to each packet counter.
        bytesReceived += random.nextInt(3000);
        bytesSent += random.nextInt(3000);
        packetsReceived += random.nextInt(30);
        packetsSent += random.nextInt(30);
       
        // The HIP notification is only included until the first report has been built
        if (gatewayXmlSent) {
        	gatewayXml = "";
        } else {
        	gatewayXml = buildHipNotificationXml();
        }
        
     	// Arguments match the placeholders by position: status, the five numbers for the %d slots,
     	// portalName in the server-ip slot, a fixed local IP, userName as stored, state, and then
     	// the notification XML or an empty string inside the gateway entry.
     	xml = String.format(xml, status, uptimeSeconds, bytesReceived, bytesSent, packetsReceived, packetsSent, portalName, "10.10.10.11", userName, state, gatewayXml);
    	// Set only after formatting, so the report that carries the notification is the one that
    	// sets the flag; later calls from any instance put an empty string in that slot.
    	gatewayXmlSent = true;
    	
        return xml;
    }
    
}
