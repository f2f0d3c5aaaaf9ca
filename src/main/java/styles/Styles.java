/*
 * Holds the style resource id used as the checkbox's default style.
 */
package styles;

import com.calderel.intelyseyou.R;

/** Default styles of the app's views. */
public final class Styles {
    public static final int checkBoxDefault = R.style.Widget_App_ThemeTintCheckBox;

    private Styles() {
    }
}
