/*
 * Static helpers that resolve color state lists through ContextCompat and drawables through
 * AppCompat's ResourceManagerInternal.
 */
package compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

/**
 * ResourceManagerInternal is marked restricted to the AppCompat library, and this suppression
 * silences lint about using it from here.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceHelper {

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private ResourceHelper() { }

    /**
     * A thin pass-through kept alongside getDrawable so callers resolve both through one class.
     */
    public static ColorStateList getColorStateList(@NonNull final Context context, @ColorRes int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    @Nullable
    public static Drawable getDrawable(@NonNull final Context context, @DrawableRes int resId) {
        // Drawables load through ResourceManagerInternal, while color state lists load through ContextCompat.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
