package com.alrotix.discocakmad;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points to, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a literal value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    /** The colour a theme attribute gives, or -1 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
            && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
            && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        // -1 is also opaque white, 0xFFFFFFFF, so a white colour and no colour give the same
        // result.
        return -1;
    }

    public static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // Text colours are usually colour state lists; their default colour is used.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        // A literal colour is held in data.
        return value.data;
    }

    /** The colour dimmed by the theme's disabled alpha. */
    public static int getDisabledColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // 0.5 is used when the theme has no disabledAlpha.
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // For example, alpha 255 at 0.5 gives 127.5, which rounds to 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
            Color.green(color), Color.blue(color));
    }
}
