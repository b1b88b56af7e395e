package com.zalrevio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Recoloured drawables.
 */
public class DrawableUtil {

    /**
     * A private copy of drawable resId in the given colour: a shape gets it as its fill, any
     * other drawable as its tint. The shared resource itself is not changed.
     */
    public static Drawable getDrawableByResCorStr(Context context, int resId, int color) {
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme()).mutate();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else {
            drawable.setTint(color);
        }
        return drawable;
    }

}
