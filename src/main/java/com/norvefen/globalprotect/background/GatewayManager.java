/*
 * Holds the gateway state reported for the VPN agent: the sorted list of manual gateways, the
 * current tunnel gateway, HIP notification messages, per-gateway failure messages and portal and
 * gateway password expiry. It turns that state into display labels and status items.
 * updateGateways is the input path. It finds the typed gateway-list element and compares its raw
 * text slice with the last one parsed. Only when that slice changes does it rebuild the gateway
 * list and current gateway under the gateways lock, and then the messages under the messages lock.
 * reset and clearAll empty the state so the next update parses again.
 */
package com.norvefen.globalprotect.background;

import android.util.Pair;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPGatewayFailedMsg;
import com.norvefen.globalprotect.bean.GatewayInfo;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayManager {
  /**
   * Portal password expiry in days, set from text by setPasswordExpireDays; only a positive value
   * adds a status item, and reset puts it back to 0.
   */
  private int passwordExpireDays = 0;
  /**
   * The entry whose tunnel flag is set, or a built-in internal gateway; null when there is
   * neither, which makes getDisplayName return defaultLabel.
   */
  private GatewayInfo currentGateway = null;
  /**
   * Holds only manual entries, sorted case-insensitively by display name; it is also the lock that
   * guards currentGateway and lastGatewayXml during updates.
   */
  private final LinkedList<GatewayInfo> gateways = new LinkedList<GatewayInfo>();
  /**
   * The mark name plus the raw gateway-list text last parsed; it is compared ignoring case to skip
   * unchanged lists, and an empty value makes the next non-empty slice always parse.
   */
  private String lastGatewayXml = "";
  /**
   * HIP notification texts from the last parse that found any; it also serves as the lock for
   * messages and, in reset and clearAll, for failedMsgs.
   */
  private final LinkedList<String> messages = new LinkedList<String>();
  private Date messageTime; // the receiving time of messages
  /**
   * At most one entry per gateway name is kept; addFailedMsg decides which one survives.
   */
  private List<GPGatewayFailedMsg> failedMsgs = new LinkedList<GPGatewayFailedMsg>();
  public String defaultLabel;

  public String alternateLabel;

  public GatewayManager(String defaultLabel, String alternateLabel) {
    this.defaultLabel = defaultLabel;
    this.alternateLabel = alternateLabel;
  }

  private void afterParse() {
  }

  /**
   * Expiry days reported by the current gateway's entry, or 0 without a current gateway; a
   * positive value adds a gateway status item.
   */
  private int getGatewayExpireDays() {
    if (currentGateway != null) {
      return currentGateway.getPasswdExpireDays();
    }
    return 0;
  }

  /**
   * Returns the first gateway-list element anywhere in the response, but only if its type
   * attribute is non-empty; otherwise null, and updateGateways leaves all state unchanged.
   */
  private Element findGatewayList(Element response) {
    NodeList list = response.getElementsByTagName("gateway-list");
    if (list.getLength() > 0) {
      Node node = list.item(0);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element gwList = (Element) node;
        // The items might be different, so use "type" attr as item exist validation.
        if (!StringUtils.isNullOrEmpty(gwList.getAttribute("type"))) {
          return gwList;
        }
      }
    }
    return null;
  }

  /**
   * Cuts the raw text from "<gateway-list" up to, but not including, "</gateway-list>" and puts
   * extra in front; e.g. "<r><gateway-list type=\"x\">..</gateway-list>" with extra "M" gives
   * "M<gateway-list type=\"x\">..". Returns "" when the start tag is not found at an index above
   * 0, or the closing tag is missing.
   */
  private String extractGatewayList(String where, String extra) {
    String key = "<gateway-list";
    int idx = where.indexOf(key, 0);
    if (0 < idx) {
      key = "</gateway-list>";
      int end = where.indexOf(key, idx);
      if (end > idx) {
        return extra + where.substring(idx, end);
      }
    }
    return "";
  }

  /*
   * Return: NodeList of <entry> under <hip-notification> of a gateway entry, or null
   */
  private NodeList findHipNotifications(Node node) {
    // Only the first gateway-hip-response and, inside it, the first hip-notification are searched.
    NodeList nodes = ((Element) node).getElementsByTagName("gateway-hip-response");
    if (nodes.getLength() > 0) {
      nodes = ((Element) nodes.item(0)).getElementsByTagName("hip-notification");
      if (nodes.getLength() > 0) {
        return ((Element) nodes.item(0)).getElementsByTagName("entry");
      }
    }
    return null;
  }

  private int getPasswordExpireDays() {
    return passwordExpireDays;
  }

  /**
   * Resolves a string resource through the global application context.
   */
  private String getString(int resId) {
    return G.appContext.getResources().getString(resId);
  }

  /*
   * this function will
   * 1. remove the existing gateways manually configured
   * 2. load the gateways-list to memory.
   */
  private void parseGatewayList(Element gwlist, String markName) {
    // Both are cleared first, so any gateway missing from the new list disappears, and
    // currentGateway is chosen again from scratch.
    currentGateway = null;
    gateways.clear();
    Log.DEBUG("GPGatewayMan: parseGatewayList");

    NodeList nodes = gwlist.getElementsByTagName("entry");
    for (int i = 0; i < nodes.getLength(); i++) {
      Node entry = nodes.item(i);
      GatewayInfo gw = GatewayInfo.fromXml(entry, defaultLabel, alternateLabel);
      if (gw != null) {
        // One entry can be both manual and tunnel; when several entries have the tunnel flag, the
        // last one in document order becomes current.
        if (gw.isManual()) {
          gateways.add(gw);
        }
        if (gw.isTunnel()) {
          currentGateway = gw;
        }
      }
    }

    // Drop the preferred gateway from registry if it is no longer listed
    restorePreferredGateway();

    Collections.sort(gateways, new GatewayNameComparator());

    // Construct <internal> gateway for in-house mode.
    if (currentGateway == null) {
      String type = gwlist.getAttribute("type");
      if ("Discovery complete".equals(markName) && "internal".equals(type)) {
        currentGateway = GatewayInfo.createInternal(defaultLabel, alternateLabel);
      }
    }

    afterParse();
  }

  /*
   * Return: count of hip notifications
   */
  private int parseMessages(Element gwlist) {
    // Messages and messageTime are replaced only once a non-empty message is found, so a list with
    // no messages keeps the earlier ones. Only the first message element of each notification
    // entry is read. push adds at the head, so messages A then B are stored as [B, A]. Returns the
    // count of non-empty messages.
    boolean first = true;
    int count = 0;
    NodeList nodes = gwlist.getElementsByTagName("entry");

    for (int i = 0; i < nodes.getLength(); i++) {
      Node entry = nodes.item(i);
      NodeList list = findHipNotifications(entry);
      if (list == null) {
        continue;
      }

      for (int k = 0; k < list.getLength(); k++) {
        Element notify = (Element) list.item(k);
        NodeList messageNodes = notify.getElementsByTagName("message");
        if (messageNodes != null && messageNodes.getLength() > 0) {
          String message = messageNodes.item(0).getTextContent();
          if (!StringUtils.isNullOrEmpty(message)) {
            if (first) {
              first = false;
              messages.clear();
              messageTime = new Date();
            }

            messages.push(message);
            count++;
          }
        }
      }
    }
    return count;
  }

  private void restorePreferredGateway() {
    // The preferred gateway is stored as a profile name plus a host. It is cleared unless the
    // first manual gateway with that display name also has the same host. For example, stored name
    // "A" with host "h1" against a manual "A" at "h2" gives found false and clears it.
    String preferredGatewayProfileName = G.reg.getPreferredGatewayName();
    if (StringUtils.isNullOrEmpty(preferredGatewayProfileName)) {
      return;
    }

    String preferredGatewayHostName = G.reg.getPreferredGatewayHost();

    boolean found = false;
    for (GatewayInfo gw : gateways) {
      if (gw.isManual() && preferredGatewayProfileName.equals(gw.getDisplayName())) {
        found = preferredGatewayHostName.equals(gw.getGateway());
        break;
      }
    }

    if (!found) {
      // Reset gateway
      Log.WARNING("GPGatewayMan: preferred gateway was not found. Remove it now.");
      G.reg.setPreferredGateway(null, null);
    }
  }

  public void clearFailedMsgs() {
    failedMsgs.clear();
  }

  /**
   * Returns a new list built under the lock, so callers may change it freely. A local entry is put
   * first when there is no current gateway, or when the current one is local or manual.
   */
  public List<GatewayInfo> getGateways() {
    List<GatewayInfo> gws;
    synchronized (gateways) {
      gws = new ArrayList<GatewayInfo>(gateways);

      if (currentGateway == null ||
          currentGateway.isLocal() || currentGateway.isManual()) {
        // add the local gateway entry when the current one is missing, local or manual.
        gws.add(0, GatewayInfo.createLocal(defaultLabel, alternateLabel));
      }
    }
    return gws;
  }

  /**
   * Read without the gateways lock.
   */
  public GatewayInfo getCurrentGateway() {
    return currentGateway;
  }

  /**
   * null gives defaultLabel, local gives alternateLabel, and any other non-manual gateway also
   * gives defaultLabel. A manual gateway "Office" with location "East" gives "Office\nEast".
   */
  public String getDisplayName(){
    GatewayInfo current = getCurrentGateway();
    if(current == null)
      return defaultLabel;

    if (current.isLocal())
      return alternateLabel;

    if(current.isManual())
    {
      // Append the location on a second line when it is set
      String displayName;
      final String location = current.getLocation();
      if(StringUtils.isNullOrEmpty(location)) {
          displayName = current.getDisplayName();
      }
      else {
          displayName = current.getDisplayName() + "\n" + location;
      }
      return displayName;
    }

    return defaultLabel;
  }

  /**
   * Items come in a fixed order: portal expiry, each failed message as (label, error), gateway
   * expiry, then each HIP message. The gateway items share the description "Gateway: <name>", with
   * an empty name when there is no current gateway.
   */
  public List<Pair<String,String>> getStatusItems(){
    List<Pair<String,String>> messageItems = new ArrayList<>();

    if (getPasswordExpireDays() > 0) {
      String desc = getString(R.string.portal) + ": " + G.confAgent.getPortalRaw();
      String errorMsg = G.appContext.getResources().getString(R.string.password_expire_days, getPasswordExpireDays());
      messageItems.add(new Pair<>(desc, errorMsg));
    }
    if (!failedMsgs.isEmpty())
    {
      for(GPGatewayFailedMsg failedMsg : failedMsgs)
      {
        messageItems.add(new Pair<>(failedMsg.getGatewayLabel(), failedMsg.getErrorMessage()));
      }
    }
    String gw = currentGateway != null ? currentGateway.getDisplayName() : "";
    final String desc = getString(R.string.gateway) + ": " + gw;
    int days = getGatewayExpireDays();
    if (days > 0) {
      // A configured expiry message takes the place of the formatted day count.
      String msg = G.confAgent.getPasswordExpiryMessage();
      if (StringUtils.isNullOrEmpty(msg)) {
        msg = G.appContext.getResources().getString(R.string.password_expire_days, days);
      }
      messageItems.add(new Pair<>(desc,msg));
    }
    synchronized (messages) {
      for (int i = 0; i < messages.size(); i++) {
        messageItems.add(new Pair<>(desc, messages.get(i)));
      }
    }

    return messageItems;
  }

  /**
   * Set only when a parse replaces the messages; reset and clearAll leave it as is, and it stays
   * null until the first message arrives.
   */
  public Date getMessageTime(){
    return messageTime;
  }

  /**
   * Checks the same four conditions that make getStatusItems return a non-empty list.
   */
  public boolean hasStatus(){
    if (!failedMsgs.isEmpty())
      return true;

    if (getPasswordExpireDays() > 0) {
      return true;
    }
    if (getGatewayExpireDays() > 0) {
      return true;
    }

    boolean hasMessages;
    synchronized (messages) {
      hasMessages = messages.size() > 0;
    }
    return hasMessages;
  }

  /**
   * Counts manual gateways only; the local entry added by getGateways is not counted.
   */
  public boolean hasGateways(){
    boolean has;
    synchronized (gateways) {
      has = gateways.size() > 0;
    }
    return has;
  }

  public boolean isCurrentGatewayAutomatic(){
    return (currentGateway != null) && currentGateway.isLocal();
  }

  /*
   * Remove all data.
   */
  public void clearAll(){
    synchronized (messages) {
      messages.clear();
      failedMsgs.clear();
    }

    synchronized (gateways) {
      gateways.clear();
      currentGateway = null;
      lastGatewayXml = "";
    }
  }

  /*
   * Clear messages and the current gateway, keeping the gateway list.
   */
  public void reset(){
    synchronized (messages) {
      messages.clear();
      failedMsgs.clear();
    }

    synchronized (gateways) {
      if(currentGateway != null){
        // The tunnel flag is turned off before the reference is dropped, because the gateway list
        // may still hold the same object.
        currentGateway.disableTunnel();
        currentGateway = null;
      }
      // Emptying this makes the next updateGateways parse again, even when the list is identical.
      lastGatewayXml = "";
    }

    passwordExpireDays = 0;
  }

  /*
   * Parse gateway-list from the responded xml doc
   * return count of hip-notifications
   */
  public int updateGateways(Element doc, String xml, String markName){
    // Parsing <gateway-list>
    Element gwlist = findGatewayList(doc);
    if (gwlist != null) {
      // If gateways are same, no need to update current Gateway list
      String thisXml = extractGatewayList(xml, markName);
      if(!thisXml.isEmpty() && !thisXml.equalsIgnoreCase(lastGatewayXml)) {
        synchronized (gateways) {
          lastGatewayXml = thisXml;
          parseGatewayList(gwlist, markName);
        }
        synchronized (messages) {
          // Messages are parsed only when the gateway list itself changed.
          return parseMessages(gwlist);
        }
      }
    }
    return 0;
  }

  /**
   * Only the first entry with the same gateway name is checked. A new manually selected message
   * replaces it. An automatic one is dropped if the existing entry was manually selected, and
   * replaces it otherwise. Example: existing manual "X" plus new automatic "X" leaves the existing
   * one. Survivors are appended at the end.
   */
  public void addFailedMsg(GPGatewayFailedMsg failedMsg){
    Iterator<GPGatewayFailedMsg> iterator = failedMsgs.iterator();
    while (iterator.hasNext()) {
      GPGatewayFailedMsg msg = iterator.next();
      if (msg.getGatewayName().equals(failedMsg.getGatewayName())) {
        if (failedMsg.isManualSelected()) {
          iterator.remove();
        } else if (msg.isManualSelected()) {
          return;
        } else {
          iterator.remove();
        }
        break;
      }
    }
    failedMsgs.add(failedMsg);
  }

  public void setPasswordExpireDays(String text){
    try {
      // A non-number, including null, throws NumberFormatException; it is logged and the previous
      // value stays.
      passwordExpireDays = Integer.valueOf(text);
      if (passwordExpireDays > 0) {
        Log.DEBUG("GPGatewayMan: portal password expiry after " + text + " days");
      }
    }
    catch (NumberFormatException ex) {
      Log.ERROR("GPGatewayMan: portal password expiry is not a number");
    }
  }

  /*
   * Compare the display names, ignoring case
   */
  private class GatewayNameComparator implements Comparator<GatewayInfo> {
    @Override
    public int compare(GatewayInfo lhs, GatewayInfo rhs) {
      // Names that differ only in case compare equal, and Collections.sort is stable, so such
      // gateways keep their parsed order.
      return  lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
    }
  }

}
