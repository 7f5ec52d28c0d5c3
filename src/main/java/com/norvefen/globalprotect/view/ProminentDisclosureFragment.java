/*
 * Shows the disclosure layout with a single submit button and reports acceptance to the host
 * activity through OnDisclosureAcceptedListener. The listener is bound on attach when the host
 * implements it and dropped on detach, and window-inset padding is applied once the view exists.
 */
package com.norvefen.globalprotect.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norvefen.globalprotect.R;
import com.norvefen.globalprotect.util.WindowInsetsPadding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ProminentDisclosureFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only when the host implements OnDisclosureAcceptedListener, and cleared
     * again in onDetach.
     */
    OnDisclosureAcceptedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProminentDisclosureFragment.OnDisclosureAcceptedListener) {
            listener = (OnDisclosureAcceptedListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prominent_disclosure, container, false);

        rootView.findViewById(R.id.btnSubmit).setOnClickListener(this);

        // The button is enabled explicitly regardless of its layout state.
        rootView.findViewById(R.id.btnSubmit).setEnabled(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Dropped before the superclass call so the fragment holds no reference to a host it has
        // left.
        listener = null;
        super.onDetach();
    }



    @Override
    public void onClick(final View view) {
        if (R.id.btnSubmit == view.getId()) {
            listener.onAccept();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies window-inset padding so content clears the system bars.
        WindowInsetsPadding.applyInsetsPadding(view);
    }

    /**
     * Implemented by the host activity to learn that the user accepted.
     */
    public static interface OnDisclosureAcceptedListener {
        void onAccept();
    }

}
