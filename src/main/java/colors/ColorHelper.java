package colors;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * Resolves a colour attribute of the theme of the view's context.
     *
     * @throws IllegalArgumentException if the theme does not set the attribute.
     */
    public static int getColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException(
                "The theme does not set " + context.getResources().getResourceName(attr));
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * Draws top at the given alpha (0 to 1, on top of its own) over bottom.
     */
    public static int layer(int top, int bottom, float alpha) {
        int topAlpha = Math.round(Color.alpha(top) * alpha);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(top, topAlpha), bottom);
    }
}
