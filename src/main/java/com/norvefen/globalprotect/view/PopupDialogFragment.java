/*
 * Shows a cancelable message dialog near the top of the screen, for the event held in the
 * inherited event field or for text given through setMessage. An error-notification event supplies
 * both the text and whether a success icon replaces the default one. Tapping Close and cancelling
 * the dialog both end in submitEvent.
 */
package com.norvefen.globalprotect.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvefen.globalprotect.G;
import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.bean.GPAEvents;
import com.norvefen.globalprotect.bean.GPEvent;
import com.norvefen.globalprotect.util.Log;

/**
 * @exclude
 * GP Dialog message popup
 *
 */
public class PopupDialogFragment extends BaseDialogFragment implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private String popupMessage;
    /**
     * Defaults to true, so the layout's icon stays unless a non-error event says otherwise.
     */
    private boolean isErrorMessage = true;

    /**
     * An error-notification event overrides any text set earlier. For other events, or none, a
     * message from setMessage is kept, and only a null message becomes an empty error.
     */
    private void loadMessageFromArgs() {

        if (event != null &&
                event.getId() == GPEvent.EVT_GPA_ERROR_NOTIFICATION) {
            GPAEvents.ErrorNotificationEvent errEvent =
                    (GPAEvents.ErrorNotificationEvent) event;

            popupMessage = errEvent.getMessage();
            isErrorMessage = errEvent.isError();
        } else if (popupMessage == null) {
            popupMessage = "";
            isErrorMessage = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.popup_dialog, container, false);

        setCancelable(true);

        getDialog().setTitle("");
        loadMessageFromArgs();

        TextView textView = view.findViewById(R.id.text);
        textView.setText(popupMessage);
        // The icon is replaced only when isErrorMessage is false.
        if (!isErrorMessage) {
            ((ImageView) view.findViewById(R.id.ivIcon))
                    .setImageResource(R.drawable.green_checkmark);
        }
        View button = view.findViewById(R.id.btnClose);
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean acceptEvent(int viewState, GPEvent result) {
        // Always returns true. When the held event is already consumed, it is marked handled and
        // G.gpControl is asked to pull the next view.
        if (event != null &&
                event.isConsumed()) {
            Log.DEBUG("GPI:PanPopupDialog: request was cancelled..");

            markHandled();
            G.gpControl.requestViewPull();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Width is the screen width in dp less 48, capped at 600, then converted back to pixels.
        // Example: a 411 dp screen at density 2.625 gives 363 dp, or 952 px after truncation,
        // while a 1000 dp tablet is capped at 600 dp.
        float width = dm.widthPixels / dm.density - 48;
        int maxWidth = 600;

        if (width > maxWidth) {
            width = maxWidth;
        }
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.gravity = Gravity.TOP;
        // Offsets the dialog 50 pixels down from the top, since gravity is TOP.
        params.y = 50;
        params.width = (int)(width * dm.density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        submitEvent();
    }

    /**
     * Resets to an error message. loadMessageFromArgs keeps this text unless the event is id 308.
     */
    public void setMessage(String message) {
        popupMessage = message;
        isErrorMessage = true;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        submitEvent();
    }
}
