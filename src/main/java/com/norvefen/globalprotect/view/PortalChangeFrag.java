/*
 * Lets the user enter a new portal server name and, on submit, wipes the previous portal's session
 * and gateway data, stores the new portal and sends a portal request for it. A text watcher keeps
 * the submit button enabled only while the input is non-blank and differs from the portal already
 * configured. Cancel and submit each decide where to navigate. Cancel uses the attached
 * sub-fragment and the rootView marker, which setRootView or the saved instance state supplies. A
 * pending event set through setPendingEvent is dispatched before leaving by either path.
 */
package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.background.LogonCommands;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.StringUtils;

/**
 * This is the fragment to change the portal of the app
 * It enable the user to input the server name and send a portal config request to portal server
 */
public class PortalChangeFrag extends AbstractEventFragment {
  /**
   * Value of rootView meaning the fragment was opened from settings; it changes how cancel
   * navigates and how events are answered.
   */
  public final static String ROOT_SETTINGS = "settings";
  public final static String ROOT_VIEW_NAME = "root_view";

  private final static String LOG_TAG = "GPI:PortalChangeFrag: ";
  private String originalPortal;

  private EditText portalInput;
  /**
   * Only ever set to true, so a given instance sends at most one portal request however often
   * submit is clicked.
   */
  private boolean submitted = false;
  private AbstractEventFragment nextFragment = null;
  private String rootView = null;

  public PortalChangeFrag() {
    super();
  }

  /**
   * TextWatcher to validate the portal input
   */
  private TextWatcher portalWatcher = new BlankTextWatcher() {
    @Override
    protected void onBlankChanged(boolean hasContent) {
      updateSubmitState(hasContent);
    }

    @Override
    protected boolean hasContent(Editable text) {
      if (isBlank(text)) {
        return false;
      }
      // With no portal configured, any non-blank text is enough to submit.
      if (StringUtils.isNullOrEmpty(originalPortal)) {
        return true;
      }

      // only a portal different from the current one counts as content
      String newPortal = text.toString().trim();
      // Example: with portal A configured, typing " A " trims to "A" and counts as no content,
      // while "B" enables submit.
      return !originalPortal.equals(newPortal);
    }
  };

  /**
   * Clearing the error first means a validation message from an earlier submit does not remain on
   * screen after cancelling.
   */
  private void handleCancel() {
    Log.DEBUG(LOG_TAG + "user click cancel");
    setFieldError(R.id.tilPortal, 0);

    if (pendingEvent != null) {
      dispatchPendingEvent();
    }

    // Navigation order: an attached sub-fragment wins. Otherwise a settings origin re-attaches a
    // fresh SettingsFrag so that navigating back lands there. Any other origin goes to the main
    // fragment.
    if (getCurrentSubFragment() != null) {
      activity.navigateBack(this);
    } else {
      if (ROOT_SETTINGS.equals(rootView)) {
        onAttachedTo(new SettingsFrag());
        activity.navigateBack(this);
      } else {
        activity.showMainFragment();
      }
    }
  }

  private void handleSubmit() {
    // Edge spaces are trimmed first, so only a space inside the name is rejected; e.g. "my portal"
    // gives idx 2 and selects the single space (2..3) for the user to fix.
    trimEdgeSpaces(portalInput);

    String portal = portalInput.getText().toString();
    int idx = portal.indexOf(" ");
    if (idx != -1) {
      setFieldError(R.id.tilPortal, R.string.portal_is_incorrect);
      portalInput.setSelection(idx, idx + 1);
      return;
    }

    if (!submitted) {
      postHideKeyboard();

      Log.DEBUG(LOG_TAG + "user click submit");
      // The pending event is handled, and all queued view requests are consumed, before the portal
      // changes, so no request for the old portal is left waiting.
      dispatchPendingEvent();

      Log.DEBUG(LOG_TAG + "consume all view requests since the portal was changed.");
      G.gpControl.consumeAllViewRequests("Consume all view requests since the portal was changed");

      // Detaching any sub-fragment keeps a later cancel or back from returning into it.
      onAttachedTo(null);
      activity.showProgressDialog();
      setFieldError(R.id.tilPortal, 0);

      Log.DEBUG(LOG_TAG + "wipe off user data for previous portal");
      // Session state, gateways and the manual gateway are cleared before the portal request is
      // sent, so the request for the new portal does not start from the old portal's data.
      LogonCommands.clearSessionState();
      G.gatewayMan.clearAll();
      G.confAgent.setPortal(portal);

      LogonCommands.clearManualGateway();
      LogonCommands.sendPortalRequestForServer(portal);
      submitted = true;

      activity.resetToMainFragment();
    } else {
      Log.DEBUG(LOG_TAG + "user click submit again, ignore it.");
    }
  }

  @Override
  protected boolean acceptsViewRequest(GPEvent event) {
    return event.getId() == GPEvent.EVT_GPA_CHANGE_PORTAL;
  }

  @Override
  protected void onRequestCompleted(int viewState) {
    // no-op
  }

  @Override
  public AbstractEventFragment getCurrentSubFragment() {
    return nextFragment;
  }

  @Override
  public boolean onEventResult(int viewState, GPEvent event) {
    // Opened from settings, this fragment takes any null or non-silent event itself and does not
    // pass it to the request processing; silent events are declined.
    if (ROOT_SETTINGS.equals(rootView)) {
      return (event == null || !event.isSilent());
    }
    return processEventRequest(viewState, event);
  }

  @androidx.annotation.Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    initTag(LOG_TAG);

    View v = inflater.inflate(R.layout.portal_change, container, false);
    // Restores the origin marker that onSaveInstanceState stores, so cancel still navigates
    // correctly after recreation.
    if (savedInstanceState != null) {
      rootView = savedInstanceState.getString(ROOT_VIEW_NAME);
    }

    setupSubmitButton(v, R.string.connect, R.string.complete_form_to_connect);

    v.findViewById(R.id.btnCancel).setOnClickListener(this);

    portalInput = (EditText) v.findViewById(R.id.etPortal);
    portalInput.addTextChangedListener(portalWatcher);

    originalPortal = G.confAgent.getPortalRaw();
    if (!StringUtils.isNullOrEmpty(originalPortal)) {
      portalInput.setText(originalPortal);
      // Places the cursor after the prefilled text so typing appends to it.
      portalInput.setSelection(portalInput.getText().length());
    }

    portalInput.requestFocus();
    return v;
  }

  @Override
  public void onAttachedTo(AbstractEventFragment nextFrag) {
    nextFragment = nextFrag;
  }

  @Override
  public void onClick(View v) {
    if (R.id.btnSubmit == v.getId()) {
      handleSubmit();
    } else if (R.id.btnCancel == v.getId()) {
      handleCancel();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    postShowKeyboard();
  }

  public void setRootView(String view) {
    rootView = view;
  }

  public void setPendingEvent(GPEvent evt) {
    pendingEvent = evt;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // An empty or null rootView is not written; on restore getString then returns null and cancel
    // falls back to the main fragment.
    if (!StringUtils.isNullOrEmpty(rootView) && outState != null) {
      outState.putString(ROOT_VIEW_NAME, rootView);
    }
    super.onSaveInstanceState(outState);
  }

}
