/*
 * Gathers the app's theme attribute ids as constants, so the code can refer to them by one name;
 * ThemeOverlayWrapper reads themeOverlay.
 */
package styles;

import com.calderel.intelyseyou.R;

/** Theme attributes the app's views read. */
public final class StyleAttrs {
    public static final int checkBoxStyle = R.attr.checkboxStyle;
    public static final int colorControlNormal = R.attr.colorControlNormal;
    public static final int colorControlMedium = R.attr.colorControlMedium;
    public static final int colorControlActivated = R.attr.colorControlActivated;
    public static final int themeOverlay = R.attr.themeOverlay;

    private StyleAttrs() {
    }
}
