package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours taken from the current theme for the player controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour resource that the theme attribute points at, or 0 when the attribute does not
     * resolve to a colour resource.
     */
    public static int resolveAttribute(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            return 0;
        }
        return "color".equals(context.getResources().getResourceTypeName(value.resourceId))
                ? value.resourceId : 0;
    }

    public static ColorStateList loadColorStateList(Context context, int colorRes) {
        return ContextCompat.getColorStateList(context, colorRes);
    }

    /** The colour of the list's default (enabled) state. */
    public static int getDefaultColor(ColorStateList colors) {
        return colors.getDefaultColor();
    }

    /** The colour of the list's disabled state, or defaultColor when it has none. */
    public static int getDisabledColor(ColorStateList colors, int defaultColor) {
        return colors.getColorForState(new int[] {-android.R.attr.state_enabled}, defaultColor);
    }

    /** The colour value of a theme attribute such as colorPrimary, or 0 when it has none. */
    public static int getThemeColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
