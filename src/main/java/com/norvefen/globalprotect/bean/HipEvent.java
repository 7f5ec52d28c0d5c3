/*
 * Event "hip" (code 203) holding the portal configuration. When parsed, parseExtraFields hands the
 * event and its XML to G.confAgent.parsePortalConfig and keeps the returned flag as configChanged.
 * The other methods read typed or raw values from the parsed fields, with caller-supplied defaults
 * where a value may be absent.
 */
package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;

import org.w3c.dom.Element;

final public class HipEvent extends GPEvent {

  private boolean configChanged = false;

  public HipEvent() {
    super("hip", 203);
  }

  private void printDebug(String title) {
    System.out.println("#################");
    System.out.println("==== ConfAgent is here");
    System.out.println(title);
    System.out.println("#################");
  }

  public String getPortalName() {
    return getField("portal-name");
  }

  public String getPreLogonThenOnDemand() {
    return getField("pre-logon-then-on-demand");
  }

  public Boolean getRefreshConfig(Boolean defaultValue) {
    return getBoolean("refresh-config", defaultValue);
  }


  /**
   * The argument is passed to getInt as the default value, not as a setting of its own.
   */
  public int getRefreshConfigInterval(int hours) {
    return getInt("refresh-config-interval", hours);
  }

  public String getUseSso() {
    return getField("use-sso");
  }

  public String getVersion() {
    return getField("version");
  }

  public boolean isConfigChanged() {
    return configChanged;
  }

  /**
   * Presence test: asking for a null default separates a missing field from one that exists.
   * hasRefreshConfig works the same way.
   */
  public boolean hasHipReportInterval(){
    return getField("hip-report-interval", null) != null;
  }
  public boolean hasRefreshConfig(){
    return getField("refresh-config", null) != null;
  }

  public boolean isPortalConfigChanged() {
     // True only for the exact value "tbd"; any other value and a missing field both give false.
     String s = getField("portal-config-changed", null);
     if (s != null)
      return "tbd".equals(s);
    else
      return false;
  }

  @Override
  protected void parseExtraFields(Element event, String text) {

    // configChanged stays false until this runs, then holds what parsePortalConfig returned.
    configChanged = G.confAgent.parsePortalConfig(this, event);
  }

  //---------------------------------------------------------------------------------------------------------------
  public boolean hasAgentUserOverrideKey()
  {
    // Tests the raw map, so a key that is present counts as set whatever its value, even an empty
    // one.
    return fields.containsKey("agent-user-override-key");
  }

  public String getAgentConfig()
  {
    return getField("agent-config");
  }
  public String getAgentUi()
  {
    return getField("agent-ui");
  }
  public String getAgentUserOverrideKey()
  {
    return getField("agent-user-override-key");
  }

  public Boolean getCdlLog()
  {
    // An absent cdl-log defaults to false; getOnDemand uses the same default.
    return getBoolean("cdl-log", Boolean.valueOf(false));
  }

  public String getClientRole(String defaultValue)
  {
    return getField("client-role", defaultValue);
  }
  public String getCollectHipData()
  {
    return getField("collect-hip-data");
  }

  public String getConnectMethod(String defaultValue)
  {
    return getField("connect-method", defaultValue);
  }
  public int getHipReportInterval(int hours) {
     return this.getInt("hip-report-interval", hours);
  }

  public Boolean getOnDemand() {
    return (getBoolean("on-demand", Boolean.valueOf(false)));
  }

}
