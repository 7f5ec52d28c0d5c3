package com.norvefen.globalprotect.util;

import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.annotation.NonNull;

/**
 * Insets are applied only on Android 15 (API 35) and later, where apps draw edge to edge. Earlier
 * versions keep their layout padding untouched.
 */
public class WindowInsetsPadding {

    public static void applyInsetsPadding(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // keep the original padding so insets are added on top of it
            final int paddingLeft = view.getPaddingLeft();
            final int paddingTop = view.getPaddingTop();
            final int paddingRight = view.getPaddingRight();
            final int paddingBottom = view.getPaddingBottom();

            // The listener can run many times. Base padding is captured once, so a top of 16 with
            // a 24 inset stays 40 rather than growing on each pass.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final Insets sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(
                        paddingLeft + sysInsets.left,
                        paddingTop + sysInsets.top,
                        paddingRight + sysInsets.right,
                        paddingBottom + sysInsets.bottom
                );

                // Insets are returned unconsumed, so children still receive them.
                return insets;
            });
            // Requests a dispatch so the padding applies even if insets were already delivered.
            ViewCompat.requestApplyInsets(view);
        }
    }

    public static void applyInsetsPaddingSplit(@NonNull View view, @NonNull View top, @NonNull View bottom) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // keep the original padding so insets are added on top of it
            final int paddingTop = top.getPaddingTop();
            final int paddingBottom = bottom.getPaddingBottom();

            // The parent takes only the side insets. Its own top and bottom padding is reset to 0
            // on every pass.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final Insets sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Top/Bottom padding to child views must be set in child views, not in this interface.
                v.setPadding(sysInsets.left, 0, sysInsets.right, 0);

                // Top insets goes to child top view
                top.setPadding(top.getPaddingLeft(), paddingTop + sysInsets.top, top.getPaddingRight(), top.getPaddingBottom());

                // Bottom insets goes to child bottom view
                bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), paddingBottom + sysInsets.bottom);

                return insets;
            });
            ViewCompat.requestApplyInsets(view);
        }
    }
}
