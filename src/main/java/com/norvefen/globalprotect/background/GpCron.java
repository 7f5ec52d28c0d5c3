/*
 * Tracks three deadlines, in epoch milliseconds with 0 meaning off: re-enable after the user
 * override timeout, the next HIP report and the next configuration refresh. onHipEvent,
 * scheduleEnableGp, cancelEnableGp and resetMonitor arm or stop them. The caller drives
 * onTimerTick with the current state and view and should wait getIntervalMs before the next tick.
 * Each tick runs at most one due action: enabling, which needs the disabled view, goes first and
 * returns; otherwise a due HIP report runs, or else a due refresh. After each tick, updateInterval
 * sets the delay to the earliest deadline, clamped to between 1 and 60 seconds.
 */
package com.norvefen.globalprotect.background;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.bean.HipEvent;
import com.norvefen.globalprotect.bean.HipReportRequest;
import com.norvefen.globalprotect.bean.RequestFactory;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.VpnReconnectHelper;

import java.util.concurrent.TimeUnit;

/*
 * One periodic job driving the enable-GP, HIP-report and refresh-config timers.
 */
public class GpCron {

  private static final int DEFAULT_INTERVAL_MS = 60 * 1000; // 1 minute, default value.

  /**
   * Delay before the next tick, kept between 1000 and 60000 ms by updateInterval.
   */
  private int intervalMs;

  // Timestamp when enabling GP. 0: disabled, 0<val: enabled
  private long enableGpAt;

  // Timestamp when sending HIP report. 0: disabled, 0<val: enabled
  private long hipReportAt;

  // Timestamp when refreshing configuration. 0: disabled, 0<val: enabled
  private long refreshConfigAt;

  /**
   * Used to send commands and to ask whether the agent is disabled or connected.
   */
  private GPControl controller;

  public GpCron(GPControl controller) {
    intervalMs = DEFAULT_INTERVAL_MS;
    enableGpAt = 0;
    hipReportAt = 0;
    refreshConfigAt = 0;
    this.controller = controller;
  }

  /**
   * Picks the earliest active deadline, capped at one minute ahead. Example: now 0 with HIP due at
   * 25000 gives 25000 ms. A deadline already past gives a negative gap, raised to 1000 ms, so due
   * work is retried about once a second.
   */
  private void updateInterval(long now) {
    long next = now + DEFAULT_INTERVAL_MS;
    if (0 < enableGpAt && enableGpAt < next) {
      next = enableGpAt;
    }
    if (0 < hipReportAt && hipReportAt < next) {
      next = hipReportAt;
    }
    if (0 < refreshConfigAt && refreshConfigAt < next) {
      next = refreshConfigAt;
    }

    int interval = (int)(next - now);
    if (interval > DEFAULT_INTERVAL_MS) {
      intervalMs = DEFAULT_INTERVAL_MS;
    } else if (interval < 1000) {
      intervalMs = 1000;
    } else {
      intervalMs = interval;
    }
  }

  private void enableGp() {
    Log.DEBUG("GPCron: enable GP");
    // Returns before clearing enableGpAt, so the deadline stays past and the next tick in the
    // disabled view tries again.
    if(!hasNetwork())
    {
      Log.DEBUG("GPCron: No network available, aborting enableGP");
      return;
    }
    enableGpAt = 0;
    // Pending view requests are dropped before the portal refresh starts.
    G.gpControl.consumeAllViewRequests("cancel all the pending view request before reconnect.");
    LogonCommands.refreshPortal(true);
  }

  /**
   * The interval is in milliseconds, and an armed deadline only moves earlier. With a report due
   * in 10 minutes, a new 5 minute interval reschedules it, while a 20 minute one keeps it. Zero or
   * less stops the timer.
   */
  private void scheduleHipReport() {
    int interval = G.confAgent.getHipReportInterval();
    if (interval > 0) {
      long newVal = System.currentTimeMillis() + interval;
      if (hipReportAt == 0) {
        Log.DEBUG("GPCron: HIP-report: schedule at " + interval + " ms later.");
        hipReportAt = newVal;
      } else if (hipReportAt > newVal) {
        Log.DEBUG("GPCron: HIP-report: reschedule at " + interval + " ms later.");
        hipReportAt = newVal;
      } else {
        Log.DEBUG("GPCron: HIP-report: keep current schedule.");
      }
    } else {
      Log.DEBUG("GPCron: HIP-report is stopped");
      hipReportAt = 0;
    }
  }

  /**
   * The interval is in hours: 2 gives now plus 7,200,000 ms. On-demand must be off, auto logon on
   * and the hours positive; otherwise the timer stops. Each call overwrites the deadline.
   */
  private void scheduleRefreshConfig() {
    int hour = G.confAgent.getRefreshConfigInterval();
    if (!G.confAgent.isOnDemandEnabled() &&
        G.confAgent.isAutoLogon() && hour > 0) {
      Log.DEBUG("GPCron: RefreshConfig, schedule at " + hour + " hours later.");
      refreshConfigAt = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hour);
    } else {
      Log.DEBUG("GPCron: RefreshConfig is not needed. stop the timer.");
      refreshConfigAt = 0;
    }
  }

  // Takes the connection state, not the view: only the states Connected and Discovery complete
  // count as connected, and only with a current gateway
  private boolean isGatewayConnected(int gpState) {
    switch (gpState) {
      case GPState.STATE_Connected:
      case GPState.STATE_Discovery_complete:
        return G.gatewayMan.getCurrentGateway() != null;
      default:
        return false;
    }
  }

  /**
   * An empty string from the native call, or any exception, counts as no network.
   */
  private boolean hasNetwork()
  {
    try
    {
      String networkType = G.panJni.GetNetworkType();
      return !"".equals(networkType);
    }
    catch(Exception e)
    {
      Log.ERROR("GPCron: Error getting network type" + e);
    }
    return false;
  }

  /**
   * While enabled, the timer is always rearmed. It waits getRefreshConfigInterval()*60 minutes (2 gives 120)
   * after a send or while GP is disabled, and 10 minutes when not connected.
   */
  private void refreshConfig(int gpState, int view) {
    int interval;
    Log.DEBUG("GPCron: refresh configuration");

    PanConfAgent confAgent = G.confAgent;
    if (!confAgent.isOnDemandEnabled() &&
        confAgent.isAutoLogon() && confAgent.getRefreshConfigInterval() > 0) {
      interval = confAgent.getRefreshConfigInterval() * 60;

      if (controller.isDisabled()) {
        Log.DEBUG("GPCron: RefreshConfig: skip because gp is disabled.");
      } else if (!controller.isConnected()) {
        Log.DEBUG("GPCron: RefreshConfig: skip because gp is not connected now. Try again shortly later");
        // Retries after 10 minutes while disabled-free but not connected, instead of waiting the
        // full interval.
        interval = 10; // 10 minutes
      } else {
        // The manual gateway choice is cleared before the refresh command is sent.
        LogonCommands.clearManualGateway();
        controller.sendCommand(RequestFactory.refreshConfiguration());
        Log.INFO("GPCron: RefreshConfig command sent.");
      }
      // interval is in minutes here, unlike the millisecond HIP interval.
      refreshConfigAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(interval);
      Log.DEBUG("GPCron: RefreshConfig, reschedule at " + interval + " minutes later.");
    } else {
      refreshConfigAt = 0;
      Log.DEBUG("GPCron: RefreshConfig: stop timer since it's not needed.");
    }
  }



  /**
   * The HIP interval is in milliseconds. While connected and isHipReportStale returns true,
   * nothing is sent and the deadline just moves one interval ahead. When not connected, the report
   * is retried after 30 minutes whatever the interval is. An interval of 0 or less stops the
   * timer.
   */
  private void reportHip(int gpState, int view) {
    Log.DEBUG("GPCron: report HIP");

    int stale = G.confAgent.getHipReportInterval();
    if (stale <= 0) {
      hipReportAt = 0;
      Log.DEBUG("GPCron: HIP-report was stopped");
      return;
    }

    if (isGatewayConnected(gpState)) {
      if (VpnReconnectHelper.isHipReportStale("GPCron", true)) {
        hipReportAt = System.currentTimeMillis() + stale;
        return;
      }

      HipReportRequest report = new HipReportRequest();
      report.buildReport();
      controller.sendCommand(report);
      Log.DEBUG("GPCron: HIP-report sent");

      hipReportAt = System.currentTimeMillis() + stale;
      Log.DEBUG("GPCron: HIP-report, reschedule at " + stale + " ms later.");
    } else {
      final int scanInterval = 30;
      hipReportAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(scanInterval);
      Log.DEBUG("GPCron: HIP-report, GW is not connected. reschedule at " + scanInterval + " minutes later");
    }
  }

  /**
   * Set by the last updateInterval; before any tick it is the 60 second default.
   */
  public int getIntervalMs() {
    return intervalMs;
  }

  /**
   * Only the timers whose settings the event carries are rescheduled.
   */
  public void onHipEvent(HipEvent hipEvent) {
    Log.DEBUG("GPCron: onHipEvent");

    if (hipEvent.hasRefreshConfig()) {
      scheduleRefreshConfig();
    }
    if (hipEvent.hasHipReportInterval()) {
      scheduleHipReport();
    }
  }

  /**
   * A deadline counts as due only once it is strictly before now. If HIP and refresh are both due,
   * HIP runs on this tick and the refresh waits for a later one, about 1 s later because of the
   * clamp. A locked device only holds back the refresh, which stays due.
   */
  public void onTimerTick(int gpState, int view) {
    final long now = System.currentTimeMillis();

    // Enable GP timer
    if (view == GPState.VIEW_DISABLED &&
        0 < enableGpAt && enableGpAt < now) {
      enableGp();
      updateInterval(now);
      return;
    }

    // Refresh hip-report
    if (0 < hipReportAt && hipReportAt < now) {
      reportHip(gpState, view);
    }
        // Skip refresh config if device is locked.
        else if ((!G.isDeviceLocked) &&
                    (0 < refreshConfigAt && refreshConfigAt < now)) {
          refreshConfig(gpState, view);
        }
    updateInterval(now);
  }

  public void scheduleEnableGp() {
    // The override timeout is in minutes; zero or less clears the timer, and any call overwrites
    // an armed deadline.
    int minutes = G.confAgent.getAgentUserOverrideTimeout();
    if (minutes > 0) {
      Log.DEBUG("GPCron: EnableGP was scheduled at " + minutes + " minutes later.");
      enableGpAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
    } else {
      enableGpAt = 0;
    }
  }

  /**
   * Back to the state the constructor leaves: every timer stopped and the default interval. A
   * new HIP event schedules the HIP and refresh timers again.
   */
  public void resetMonitor() {
    intervalMs = DEFAULT_INTERVAL_MS;
    enableGpAt = 0;
    hipReportAt = 0;
    refreshConfigAt = 0;
  }

  public void cancelEnableGp() {
    // Logs only when a timer was actually armed.
    if (enableGpAt > 0) {
      enableGpAt = 0;
      Log.DEBUG("GPCron: EnableGP timer was stopped");
    }
  }
}
