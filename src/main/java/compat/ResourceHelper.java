package compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.y_2;
import androidx.core.content.ContextCompat;

import c.l0_2;
import c.n0_2;
import c.n_2;
import c.t_2;

/**
 * Static helpers for loading color state lists and drawables. The class cannot be instantiated.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceHelper {

    private ResourceHelper() { }

    public static ColorStateList getColorStateList(@l0_2 final Context context, @n_2 int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    @n0_2
    public static Drawable getDrawable(@l0_2 final Context context, @t_2 int resId) {
        // Drawables load through y_2, while color state lists load through ContextCompat.
        return y_2.h().j(context, resId);
    }
}
