/*
 * Looks up a themeOverlay style for a view being built. When one is set, it returns a
 * ContextThemeWrapper, so the view is styled with that overlay on top of the context's theme.
 */
package overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import styles.StyleAttrs;

public final class ThemeOverlayWrapper {
    private static final int[] THEME_OVERLAY = {StyleAttrs.themeOverlay};

    private ThemeOverlayWrapper() {
    }

    /**
     * Wraps the context in the theme overlay that the view's attributes, its default style
     * attribute or its default style name with themeOverlay; the context itself when none does.
     */
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_OVERLAY, defStyleAttr, defStyleRes);
        // A value of 0 means no overlay was found at any level; otherwise a new wrapper is made on
        // each call.
        int overlay = a.getResourceId(0, 0);
        a.recycle();
        return overlay == 0 ? context : new ContextThemeWrapper(context, overlay);
    }
}
