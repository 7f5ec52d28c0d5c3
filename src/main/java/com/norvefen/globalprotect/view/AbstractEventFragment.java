/*
 * Base for fragments that show a request raised through G.gpControl and hand the user's answer
 * back to MainActivity. processEventRequest decides whether an incoming event is taken up. If it
 * is, the event is stored in pendingEvent and onRequestCompleted is called so the subclass can
 * draw it. dispatchPendingEvent later clears pendingEvent and passes the event to
 * activity.completeViewRequest. initTag must run first, because resolveString, updateSubmitState,
 * onStart and dispatchPendingEvent use activity without a null check, and setupSubmitButton must
 * come before updateSubmitState. Several hooks here return fixed defaults for subclasses to
 * override, and a small runnable shows or hides the soft keyboard after a short delay.
 */
package com.norvefen.globalprotect.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.bean.GPState;
import com.norvefen.globalprotect.util.Log;
import com.norvefen.globalprotect.util.WindowInsetsPadding;

/**
 * @exclude
 * Base view for a request event related view
 *
 */
public abstract class AbstractEventFragment extends Fragment implements View.OnClickListener,
        Animation.AnimationListener {
    /**
     * Host activity, null until initTag casts getActivity() to MainActivity; the animation
     * callbacks are the only members here that check it for null.
     */
    protected MainActivity activity;
    /**
     * Prefix put in front of this fragment's debug messages; set by initTag.
     */
    protected String logTag = null;
    /**
     * The request this fragment holds and has not yet answered. processEventRequest or
     * fetchAndDispatchEvent sets it, and dispatchPendingEvent clears it. processEventRequest also
     * clears it once the event reports itself consumed.
     */
    protected GPEvent pendingEvent = null;
    protected TextView submitView;
    /**
     * String resource ids shown on the submit button in its enabled and disabled states; set by
     * setupSubmitButton and read by updateSubmitState.
     */
    protected int enabledLabelRes;
    protected int disabledLabelRes;

    public AbstractEventFragment() {
        activity = null;
    }

    /**
     * Decides whether processEventRequest adopts a view request; the base refuses every one, so a
     * subclass must override it to ever take a request.
     */
    protected boolean acceptsViewRequest(GPEvent gpEvent) {
        return false;
    }

    /**
     * Clears the activity's animation-running flag and detaches this listener, so a reused
     * Animation object no longer reports back to this fragment.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (activity != null) {
            activity.setAnimationRunning(false);
            animation.setAnimationListener(null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // IGNORE
    }

    /**
     * Sets the flag that onAnimationEnd clears; it is skipped when initTag has not run yet.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (activity != null) {
            activity.setAnimationRunning(true);
        }
    }

    public boolean handlesBackPress() {
        return false;
    }

    /**
     * pendingEvent is cleared before the activity is called, so getActiveEvent and
     * processEventRequest already see no request in progress while completeViewRequest runs. The
     * event passed on is null when nothing was pending.
     */
    protected void dispatchPendingEvent() {
        GPEvent dispatched = pendingEvent;
        pendingEvent = null;
        activity.completeViewRequest(this, dispatched);
    }

    /**
     * Takes the request at the head of the queue only when nothing is pending and its id equals
     * eventId, then dispatches. If the ids differ, pendingEvent stays null and completeViewRequest
     * receives null. An event that is already pending is dispatched unchanged, without peeking.
     */
    protected void fetchAndDispatchEvent(int eventId) {
        if (pendingEvent == null) {
            GPEvent gpEvent = G.gpControl.peekViewRequest(logTag);
            if (gpEvent.getId() == eventId) {
                pendingEvent = gpEvent;
            }
        }
        dispatchPendingEvent();
    }

    protected int inputTypeFor(boolean plain) {
        // text class with either visible password (144) or password (128) variation
        return (plain ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT;
    }

    public AbstractEventFragment getCurrentSubFragment() {
        return null;
    }

    protected String resolveString(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * Only a positive nextAnim is loaded as an animation resource; otherwise null is returned and
     * the transition is left to the framework's default handling. Registering this fragment as the
     * listener is what drives the activity's animation-running flag.
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(this);
            }
            return anim;
        }
        return null;
    }

    /**
     * Unlike reading pendingEvent directly, this hides an event that is already consumed;
     * processEventRequest is where such an event is actually dropped.
     */
    public GPEvent getActiveEvent() {
        if (pendingEvent != null && !pendingEvent.isConsumed()) {
            return pendingEvent;
        }
        return null;
    }

    public boolean onEventResult(final int viewState, final GPEvent result) {
        return true;
    }

    protected boolean handleEvent(final int viewState, final GPEvent result) {
        Log.DEBUG(logTag + "handle event");
        // View requests are left to the caller with false; any other result, null included,
        // goes on to onRequestCompleted.
        if (result != null && result.isFragmentRequest()) {
            return false;
        }
        onRequestCompleted(viewState);
        return true;
    }

    /**
     * The checks run in a fixed order. A consumed pending event is dropped first, so a cancelled
     * request does not block the next one; a live pending event then wins, and the new result is
     * ignored with true. Example: with nothing pending, a null result gives true in
     * VIEW_CONNECTING and false otherwise.
     */
    protected boolean processEventRequest(final int viewState, final GPEvent result) {
        Log.DEBUG(logTag + "handle event");
        if (pendingEvent != null && pendingEvent.isConsumed()) {

            logEventInfo("Request was cancelled", pendingEvent);

            pendingEvent = null;
        }

        if (pendingEvent != null) {
            Log.DEBUG(logTag + "Request is in progress");
            return true;
        } else if (result == null) {
            // A null result is accepted only while connecting.
            return viewState == GPState.VIEW_CONNECTING;
        } else if (result.isFragmentRequest()) {
            // An accepted view request becomes pendingEvent, closes the progress dialog and
            // redraws through onRequestCompleted; a refused one falls through to false, leaving it
            // for the caller.
            if (acceptsViewRequest(result)) {
                Log.DEBUG(logTag + "handle view request");
                pendingEvent = result;
                activity.dismissProgressDialog();
                onRequestCompleted(viewState);
                return true;
            }
        } else {
            // A non-view result is accepted only while connecting and when it is already
            // completed.
            if (viewState == GPState.VIEW_CONNECTING) {
                if (result.isConsumed()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the toggle label is not "Show" ({@code R.string.show}), i.e. the password is currently visible,
     * toggles it back to hidden using {@code togglePasswordVisibility}.
     * Otherwise the password is already hidden and nothing is done.
     *
     * @param tvShowHide text indicating to the user what toggle operation is performed when button is tapped (i.e., Show/Hide)
     * @param  editText {@link EditText} who's text is modified on toggle
     */
    protected void togglePasswordIfShown(TextView tvShowHide, EditText editText) {
        if (!tvShowHide.getText().toString().equals(getString(R.string.show))) {
            togglePasswordVisibility(tvShowHide, editText);
        }
    }

    /**
     * Runs the hide 25 ms later on the calling thread's looper, since new Handler() binds to it,
     * so that thread must have a Looper. The task does nothing if by then the fragment is no
     * longer resumed and visible.
     */
    protected void postHideKeyboard() {
        new Handler().postDelayed(
                new SoftKeyboardTask(this, false), 25);
    }

    /**
     * Must be called before any method that uses activity; the cast requires the host to be a
     * MainActivity and throws ClassCastException otherwise.
     */
    protected void initTag(String tag) {
        activity = (MainActivity) getActivity();
        logTag = tag;
        Log.DEBUG(logTag + "onCreateView");
    }

    /**
     * Expects the layout to contain R.id.title and R.id.btnBack; back taps go to onClick, which is
     * empty here and meant for subclasses.
     */
    protected void setupTitleBar(View view, int titleRes) {
        TextView tv = view.findViewById(R.id.title);
        tv.setText(titleRes);
        View btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
    }

    /**
     * Stores the label ids before updateSubmitState(false) reads them, so the button starts
     * disabled.
     */
    protected void setupSubmitButton(View view, int enabledLabelRes, int disabledLabelRes) {
        this.enabledLabelRes = enabledLabelRes;
        this.disabledLabelRes = disabledLabelRes;
        submitView = view.findViewById(R.id.btnSubmit);
        updateSubmitState(false);
    }

    public boolean isTitleHidden() {
        return false;
    }

    /**
     * Whether the activity's menu is hidden while this fragment is started.
     **/
    public boolean isNavigationHidden() {
        return false;
    }

    public boolean isRequestAllowed(final int viewState) {
        return true;
    }

    protected boolean isGpControlReady() {
        return G.gpControl.isConnected();
    }

    /**
     * Logs nothing for a null event; otherwise writes tag, title, event type and sequence number
     * on one line.
     */
    protected void logEventInfo(String title, GPEvent gpEvent) {
        if (gpEvent != null) {
            Log.DEBUG(
                    String.format("%s %s, %s seq = %d",
                            logTag, title, gpEvent.getType(), gpEvent.getSequence()));
        }
    }

    /**
     * Sets the specified TextView's text to the passed string and shows it if the string
     * is not null or empty, or hides it otherwise.
     */
    protected void setTextOrHide(TextView view, String string) {
        if ((string != null) && !string.isEmpty()) {
            view.setText(string);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        Log.DEBUG(logTag + "onPause");
        super.onPause();
    }

    public void onAttachedTo(AbstractEventFragment subFragment) {
        // derived classes shall override
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Reads colours through activity, so initTag must have run. A disabled button loses its
     * listener and clickability as well as being disabled. Enabling re-registers this fragment,
     * and setOnClickListener also makes the view clickable again, undoing setClickable(false).
     */
    protected void updateSubmitState(boolean enabled) {
        int enabledColour = activity.getResources().getColor(R.color.gradient_light_blue);
        int disabledColour = activity.getResources().getColor(R.color.silver_grey);
        submitView.setText(enabled ? enabledLabelRes : disabledLabelRes);
        submitView.setBackgroundColor(enabled ? enabledColour : disabledColour);
        if (enabled) {
            submitView.setOnClickListener(this);
            submitView.setEnabled(true);
        } else {
            submitView.setEnabled(false);
            submitView.setClickable(false);
            submitView.setOnClickListener(null);
        }
    }

    protected void onRequestCompleted(int viewState) {
        // derived classes shall override
    }

    /**
     * A msgResId of 0 or less clears the error by passing null, and an id that matches no
     * TextInputLayout is ignored. getView() must be non-null, so call this only after the view
     * exists.
     */
    protected void setFieldError(int inputResId, int msgResId) {
        TextInputLayout inputLayout = getView().findViewById(inputResId);
        if (inputLayout != null) {
            String msgString = msgResId > 0 ? resolveString(msgResId) : null;
            inputLayout.setError(msgString);
        }
    }

    @Override
    public void onStart() {
        Log.DEBUG(logTag + "onStart");
        super.onStart();
        // With the base isNavigationHidden returning false, this calls setMenuLocked(true); a
        // subclass returning true passes false while started.
        activity.setMenuLocked(!isNavigationHidden());
    }

    @Override
    public void onStop() {
        Log.DEBUG(logTag + "onStop");
        super.onStop();
    }

    protected void postShowKeyboard() {
        new Handler().postDelayed(
                new SoftKeyboardTask(this, true), 25);
    }

    /**
     * Applies the window insets padding to the created view.
     */
    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WindowInsetsPadding.applyInsetsPadding(view);
    }

    /**
     * isShowing is true when the label reads Show, meaning the text is currently masked; the label
     * then becomes Hide and inputTypeFor(true) picks the visible variation, and otherwise the
     * reverse. The selection end is saved first and restored last because the input-type change
     * can move the cursor. The typeface is set after the type so both states use the same font.
     */
    protected void togglePasswordVisibility(TextView tvShowHide, EditText editText) {
        int cursorPos = editText.getSelectionEnd();
        boolean isShowing = tvShowHide.getText().toString().equals(getString(R.string.show));
        tvShowHide.setText(isShowing
                ? R.string.hide
                : R.string.show);
        editText.setInputType(inputTypeFor(isShowing));
        editText.setTypeface(Typeface.SANS_SERIF);
        editText.setSelection(cursorPos);
    }

    @Override
    public void onResume() {
        Log.DEBUG(logTag + "onResume");
        super.onResume();
    }

    /**
     * The text is replaced with its trimmed form when the first character is a space character.
     * Failing that, it is replaced when the text is longer than one character and ends in one.
     * Example: " abc" and "abc " both become "abc", while "abc" is left alone so an unchanged
     * field is not rewritten.
     */
    protected void trimEdgeSpaces(EditText editText) {
        CharSequence c = editText.getText();
        if (c.length() > 0 && Character.isSpaceChar(c.charAt(0))) {
            editText.setText(c.toString().trim());
        } else if (c.length() > 1 && Character.isSpaceChar(c.charAt(c.length() - 1))) {
            editText.setText(c.toString().trim());
        }
    }

    /**
     * Runnable posted by postShowKeyboard and postHideKeyboard; showKeyboard picks the direction.
     */
    private class SoftKeyboardTask implements Runnable {
        private boolean showKeyboard;
        private AbstractEventFragment owner;

        public SoftKeyboardTask(AbstractEventFragment owner, boolean showKeyboard) {
            this.owner = owner;
            this.showKeyboard = showKeyboard;
        }

        /**
         * With a focused view, asks the input method manager to hide the keyboard for that view's
         * window. Without one, it sets the window's soft input mode to hidden with resize instead.
         */
        private void hideKeyboard() {
            Log.DEBUG("hideSoftKeyboard");
            Activity activity = owner.getActivity();
            if (activity != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        return;
                    }
                } else {
                    Window window = activity.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        }

        /**
         * If showSoftInput reports failure, falls back to asking for a visible keyboard through
         * the window's soft input mode.
         */
        private void showSoftKeyboard() {
            View view = owner.getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (!imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
                    Log.DEBUG("showSoftKeyboard");
                    activity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }

        /**
         * Acts only while the fragment is resumed, visible and not being removed; a task that
         * fires too late does nothing and is not retried. owner is cleared after acting, so
         * running the same task again is a no-op and the fragment reference is released.
         */
        @Override
        public void run() {
            if (owner != null) {
                if (owner.isResumed() && owner.isVisible() && !owner.isRemoving()) {
                    if (showKeyboard) {
                        showSoftKeyboard();
                    } else {
                        hideKeyboard();
                    }
                    owner = null;
                }
            }
        }
    }
}
