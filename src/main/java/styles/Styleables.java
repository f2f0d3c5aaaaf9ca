/*
 * Exposes the ThemeTintCheckBox styleable array and the positions of buttonTint and
 * useMaterialThemeColors in it. These positions index a TypedArray obtained with that array.
 */
package styles;

import com.calderel.intelyseyou.R;

/** The attributes of ThemeTintCheckBox and their indexes. */
public final class Styleables {
    public static final int[] checkBox = R.styleable.ThemeTintCheckBox;
    public static final int checkBoxButtonTint = R.styleable.ThemeTintCheckBox_buttonTint;
    public static final int checkBoxUseMaterialThemeColors = R.styleable.ThemeTintCheckBox_useMaterialThemeColors;

    private Styleables() {
    }
}
