package com.norvefen.globalprotect.bean;

import com.norvefen.globalprotect.G;

import org.w3c.dom.Element;

/**
 * process passes the event to the conf agent and records whether the config changed. The remaining
 * getters read raw values.
 */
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
    return getValue("portal-name");
  }

  public String getPreLogonThenOnDemand() {
    return getValue("pre-logon-then-on-demand");
  }

  /**
   * The argument is passed through as the default for refresh-config.
   */
  public Boolean getRefreshConfig(Boolean yes_or_no) {
    return getBoolean("refresh-config", yes_or_no);
  }


  public int getRefreshConfigInterval(int hours) {
    return getInt("refresh-config-interval", hours);
  }

  public String getUseSso() {
    return getValue("use-sso");
  }

  public String getVersion() {
    return getValue("version");
  }

  public boolean isConfigChanged() {
    return configChanged;
  }

  /**
   * Passing null as the default lets absence be told apart from any present value.
   */
  public boolean hasHipReportInterval(){
    String s = getValue("hip-report-interval", null);
    return s != null;
  }
  public boolean hasRefreshConfig(){
    String s = getValue("refresh-config", null);
    return s != null;
  }

  /**
   * True only when the value is exactly "tbd". An absent key gives false.
   */
  public boolean isPortalConfigChanged() {
     String s = getValue("portal-config-changed", null);
     if (s != null)
      return "tbd".equals(s);
    else
      return false;
  }

  @Override
  protected void process(Element event, String text) {

    // configChanged stays false until this runs, then holds what applyHipEvent returned.
    configChanged = G.confAgent.applyHipEvent(this, event);
  }

  //---------------------------------------------------------------------------------------------------------------
  public boolean hasAgentUserOverrideKey()
  {
    // Checks the map directly, so the key counts even when its value is empty.
    return values.containsKey("agent-user-override-key");
  }

  public String getAgentConfig()
  {
    return getValue("agent-config");
  }
  public String getAgentUi()
  {
    return getValue("agent-ui");
  }
  public String getAgentUserOverrideKey()
  {
    return getValue("agent-user-override-key");
  }

  public Boolean getCdlLog()
  {
    return getBoolean("cdl-log", Boolean.valueOf(false));
  }

  public String getClientRole(String yes_or_no)
  {
    return getValue("client-role", yes_or_no);
  }
  public String getCollectHipData()
  {
    return getValue("collect-hip-data");
  }

  public String getConnectMethod(String yes_or_no)
  {
    return getValue("connect-method", yes_or_no);
  }
  public int getHipReportInterval(int hours) {
     return this.getInt("hip-report-interval", hours);
  }

  public Boolean getOnDemand() {
    return (getBoolean("on-demand", Boolean.valueOf(false)));
  }

}
