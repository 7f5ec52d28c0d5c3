package com.norvefen.globalprotect.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPEvent;

/**
 * Base class for Dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    protected GPEvent event = null;
    protected MainActivity activity;
    private boolean handled = false;
    private boolean iconVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(BaseDialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_NoActionBar);

    }

    @Override
    public void onDestroy() {
        // Clearing these means a later submitEvent skips completeDialogRequest.
        super.onDestroy();
        this.activity = null;
        this.event = null;
    }

    public boolean isHandled() {
        return this.handled;
    }

    /**
     * Completion is reported at most once per attach, because activity and event are cleared after
     * reporting. dismiss is still called on every invocation.
     */
    protected void submitEvent() {
        if (null != this.activity) {
            this.activity.completeDialogRequest(this, this.event, true);
            this.activity = null;
            this.event = null;
        }
        this.dismiss();
    }

    public boolean allowsDismissOnBack() {
        return false;
    }


    /**
     * Returns a GPEvent which requests additional input from the dialog.
     *
     * @return A GPEvent which should be processed by the dialog, or null.
     */
    public GPEvent getPendingEvent() {
        // Only events that request input are returned, and any other event yields null.
        return (this.event != null && this.event.hasHighFlag()) ? this.event : null;
    }

    public boolean acceptEvent(int viewState, GPEvent event) {
        // By default, we accept events.
        return true;
    }

    /**
     * Attaches this dialog fragment to an activity with a request event which has initiated the
     * dialog.
     *
     * @param event Event which initiated the dialog.
     */
    public void attach(MainActivity activity, GPEvent event) {
        this.activity = activity;
        this.event = event;
    }

    /**
     * Indicates the dialog has been handled.
     */
    protected void markHandled() {
        this.handled = true;
    }

    // Fits the dialog to the screen width, capped at maxWidth dp, with wrapped height.
    protected void setDialogWidth(int maxWidth) {
        DisplayMetrics dsMetric = this.getResources().getDisplayMetrics();
        float dpWidth = dsMetric.widthPixels/dsMetric.density;
        // For example, 1080 px at density 3 is 360 dp. With maxWidth 320 that becomes 320 × 3 =
        // 960 px.
        if (dpWidth > maxWidth) dpWidth = maxWidth;
        float pxWidth = dpWidth*dsMetric.density;
        WindowManager.LayoutParams params =  getDialog().getWindow().getAttributes();
        params.width = (int)pxWidth;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    // Fits the dialog to the screen height, capped at maxHeight dp.
    protected void setDialogHeight(int maxHeight) {
        DisplayMetrics dsMetric = this.getResources().getDisplayMetrics();
        float dpHeight = dsMetric.heightPixels/dsMetric.density;
        if (dpHeight > maxHeight) dpHeight = maxHeight;
        WindowManager.LayoutParams params =  getDialog().getWindow().getAttributes();
        params.height = (int)(dpHeight*dsMetric.density);
        getDialog().getWindow().setAttributes(params);
    }

    // Shows or hides the dialog's icon (R.id.ivIcon) once the view is created.
    protected void setIconVisible(boolean visible) {
        this.iconVisible = visible;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View icon = view.findViewById(R.id.ivIcon);
        if (icon != null) {
            icon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
