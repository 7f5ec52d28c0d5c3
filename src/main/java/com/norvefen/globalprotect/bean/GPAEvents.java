/*
 * Defines the message-type strings and the concrete GPEvent subclasses used to pass messages to
 * the view. Each subclass gives its type string and a distinct numeric code to the GPEvent
 * constructor. Most of them then set display flags and a view priority with setFlags. A few carry
 * a payload, such as page HTML, an error message and level, or an enabled switch.
 * PullViewRequestEvent also exposes updateState, which copies connection state into the event
 * after construction.
 */
package com.norvefen.globalprotect.bean;

import android.content.Context;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;

public final class GPAEvents
{
  /**
   * Each type string below is passed to the GPEvent constructor by its matching nested class; the
   * last two classes give their type strings inline instead.
   */
  public static final String GPA_MSG_TYPE_WELCOME = "gpa-welcome";

  public static final String GPA_MSG_TYPE_HIP_NOTIFICATIONS = "gpa-hip-notifications";

  public static final String GPA_MSG_TYPE_ERROR_NOTIFICATION = "gpa-error-notifications";

  public static final String GPA_MSG_TYPE_PULL_VIEW_REQUEST = "gpa-pull-view-request";

  public static final String GPA_MSG_TYPE_CHANGE_PORTAL = "gpa-change-portal";

  public static final String GPA_MSG_TYPE_CHANGE_GATEWAY = "gpa-change-gateway";

  public static final String GPA_MSG_TYPE_REFRESH_CONNECTION = "gpa-refresh-connection";

  public static final String GPA_MSG_TYPE_DISABLE_WITH_COMMENT = "gpa-disable-with-comment";

  public static final String GPA_MSG_TYPE_DISABLE_WITH_CODE = "gpa-disable-with-code";

  public static final String GPA_MSG_TYPE_ANDROID_NOTIF_PERMISSION = "gpa-android-notification-permission";

  public static final String GPA_MSG_TYPE_SIGNOUT_CONFIRMATION = "gpa-signout-confirmation";

  public static final String GPA_MSG_TYPE_BIO_AUTH_WRITE = "gpa-bio-auth-write";

  public static final String GPA_MSG_TYPE_BIO_AUTH_NOTIFICATION = "gpa-bio-auth-notification";

  public static final String GPA_MSG_TYPE_REFRESH_HIP_NOTIFICATIONS = "gpa-refresh-hip-notifications";

  public static final String GPA_MSG_TYPE_CLIENT_CERT_ALIAS = "gpa-client-cert-alias";

  public static final class WelcomeEvent extends GPEvent
  {
    /**
     * Boxed, but the only constructor assigns it from a primitive, so getFirstTime never returns
     * null.
     */
    private Boolean firstTime;

    private String pageHtml;

    /**
     * The first-time flag chooses between two fixed settings: true gives setFlags(true, true,
     * VIEW_PRIORITY_HIGHT), and false gives setFlags(false, false, VIEW_PRIORITY_LOW). The HTML is
     * stored as given.
     */
    public WelcomeEvent(String pageHtml, boolean firstTime)
    {
      super(GPA_MSG_TYPE_WELCOME, 303);

      if (!firstTime)
      {
        setFlags(false, false, VIEW_PRIORITY_LOW);
      }
      else
      {
        setFlags(true, true, VIEW_PRIORITY_HIGHT);
      }

      this.pageHtml = pageHtml;
      this.firstTime = firstTime;
    }

    @Override
    public String getDisplayText(Context context)
    {
      // Returns a fixed resource string and does not use pageHtml, so every welcome event shows
      // the same display text.
      return context.getResources().getString(R.string.notify_general_headup);
    }

    public String getPageHtml()
    {
      return pageHtml;
    }

    public Boolean getFirstTime()
    {
      return firstTime;
    }
  }

  public static final class HipNotificationsEvent extends GPEvent
  {
    public HipNotificationsEvent()
    {
      super(GPA_MSG_TYPE_HIP_NOTIFICATIONS, 304);
      setFlags(false, false, VIEW_PRIORITY_LOW);
    }

    @Override
    public String getDisplayText(Context context)
    {
      return context.getResources().getString(R.string.notify_general_headup);
    }
  }

  public static final class RefreshHipNotificationsEvent extends GPEvent
  {
    public RefreshHipNotificationsEvent()
    {
      // No setFlags call is made here, so the flags and priority stay as the GPEvent constructor
      // leaves them.
      super(GPA_MSG_TYPE_REFRESH_HIP_NOTIFICATIONS, 315);
    }
  }

  public static final class ErrorNotificationEvent extends GPEvent
  {
    private String message;

    private String level;

    private boolean sticky;

    /**
     * With this constructor the level is always "error" and stickiness follows recoverable. For
     * example, a recoverable failure gives isError() true and isSticky() true.
     */
    public ErrorNotificationEvent(String message, boolean recoverable)
    {
      super(GPA_MSG_TYPE_ERROR_NOTIFICATION, 308);
      setFlags(false, false, VIEW_PRIORITY_MEDIUM);

      this.message = message;
      this.level = "error";
      sticky = recoverable;
    }

    /**
     * The level is taken as given and the event is never sticky. A null level, or any level other
     * than "error" or "info", leaves both isError and isInfo false.
     */
    public ErrorNotificationEvent(String message, String level)
    {
      super(GPA_MSG_TYPE_ERROR_NOTIFICATION, 308);
      setFlags(false, false, VIEW_PRIORITY_MEDIUM);

      this.message = message;
      this.level = level;
      sticky = false;
    }

    @Override
    public String getDisplayText(Context context)
    {
      return message;
    }

    public boolean isSticky()
    {
      return sticky;
    }

    @Override
    public String getMessage()
    {
      return (message);
    }

    public boolean isError()
    {
      // Calling equals on the literal keeps this check null-safe when level is null.
      return ("error".equals(level));
    }

    public boolean isInfo()
    {
      return ("info".equals(level));
    }
  }

  public static final class PullViewRequestEvent extends GPEvent
  {
    public PullViewRequestEvent()
    {
      // Like RefreshHipNotificationsEvent, this constructor makes no setFlags call.
      super(GPA_MSG_TYPE_PULL_VIEW_REQUEST, 301);
    }

    /**
     * Stores the four raw values in the inherited fields. It also writes readable names for three
     * of them into the fields map; viewState gets no map entry.
     */
    public void updateState(int viewState, int state, int status, int portalStatus)
    {
      this.viewState = viewState;
      this.state = state;
      this.status = status;
      this.portalStatus = portalStatus;

      fields.put("state", GPState.getStateName(state));
      fields.put("status", GPState.getStatusName(status));
      fields.put("portal-status", GPState.getPortalStatusName(portalStatus));
    }

    @Override
    public String toString()
    {
      // Prints only the type and sequence, so values set by updateState do not appear here.
      return "type=" + type + ", seq=" + getSequence();
    }
  }

  public static final class ChangePortalEvent extends GPEvent
  {
    public ChangePortalEvent()
    {
      super(GPA_MSG_TYPE_CHANGE_PORTAL, 305);
      setFlags(true, true, VIEW_PRIORITY_TOP);
    }
  }

  public static final class ChangeGatewayEvent extends GPEvent
  {
    public ChangeGatewayEvent()
    {
      super(GPA_MSG_TYPE_CHANGE_GATEWAY, 306);
      // Unlike ChangePortalEvent, this event and RefreshConnectionEvent pass false as the second
      // flag while keeping VIEW_PRIORITY_TOP.
      setFlags(true, false, VIEW_PRIORITY_TOP);
    }
  }

  public static final class RefreshConnectionEvent extends GPEvent
  {
    public RefreshConnectionEvent()
    {
      super(GPA_MSG_TYPE_REFRESH_CONNECTION, 307);
      setFlags(true, false, VIEW_PRIORITY_TOP);
    }
  }

  public static final class DisableWithCodeEvent extends GPEvent
  {
    public DisableWithCodeEvent()
    {
      super(GPA_MSG_TYPE_DISABLE_WITH_CODE, 310);
      setFlags(true, true, VIEW_PRIORITY_TOP);
    }
  }

  public static final class DisableWithCommentEvent extends GPEvent
  {
    public DisableWithCommentEvent()
    {
      super(GPA_MSG_TYPE_DISABLE_WITH_COMMENT, 311);
      setFlags(true, true, VIEW_PRIORITY_TOP);
    }
  }

  public static final class AndroidNotificationPermissionEvent extends GPEvent
  {

    public AndroidNotificationPermissionEvent()
    {
      super(GPA_MSG_TYPE_ANDROID_NOTIF_PERMISSION, 309);
      setFlags(true, true, VIEW_PRIORITY_TOP);
    }
  }

  public static final class SignoutConfirmationEvent extends GPEvent
  {
    public SignoutConfirmationEvent()
    {
      super(GPA_MSG_TYPE_SIGNOUT_CONFIRMATION, 312);
      setFlags(true, false, VIEW_PRIORITY_TOP);
    }
  }

  public static final class BioAuthWriteEvent extends GPEvent
  {
    public BioAuthWriteEvent(boolean mandatory)
    {
      super(GPA_MSG_TYPE_BIO_AUTH_WRITE, 313);
      // A mandatory request gets VIEW_PRIORITY_NEXT and an optional one gets VIEW_PRIORITY_HIGHT;
      // the two flags are the same either way.
      setFlags(true, false, mandatory ? VIEW_PRIORITY_NEXT : VIEW_PRIORITY_HIGHT);
    }
  }

  public static final class BioAuthNotificationEvent extends GPEvent
  {
    private boolean enabled = false;

    public BioAuthNotificationEvent(boolean enabled)
    {
      super(GPA_MSG_TYPE_BIO_AUTH_NOTIFICATION, 314);
      setFlags(false, false, VIEW_PRIORITY_LOW);
      this.enabled = enabled;
    }

    public boolean getEnabled()
    {
      return enabled;
    }
  }

  public static final class PortalEvent extends GPEvent
  {
    public PortalEvent()
    {
      super("portal", 221);
      setFlags(false, false, VIEW_PRIORITY_HIGHT);
    }

    /**
     * Clears the shared gateway manager first, then asks LogonCommands to refresh the portal,
     * passing true; the event object itself is not changed.
     */
    public void resetGateway()
    {
      G.gatewayMan.reset();
      LogonCommands.refreshPortal(true);
    }
  }

  public static final class AllowExtendSessionEvent extends GPEvent
  {
    public AllowExtendSessionEvent()
    {
      super("allow-extend-session", 220);
      setFlags(false, false, VIEW_PRIORITY_MEDIUM);
    }
  }
}
