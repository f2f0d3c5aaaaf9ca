/*
 * A check box that can tint its button from the theme's control colors. The constructor resolves
 * attributes against a theme-wrapped context, applies an explicit button tint if one is set, and
 * records whether theme colors are wanted. onAttachedToWindow then applies the theme tint only if
 * no tint list is present. The theme tint list is built once from three theme colors and cached,
 * and setUseMaterialThemeColors switches between that list and no tint.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import colors.ColorHelper;
import overlay.ThemeOverlayWrapper;
import resources.ResourceHelper;
import styles.StyleAttrs;
import styles.Styleables;
import styles.Styles;

public class ThemeTintCheckBox extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES = Styles.checkBoxDefault;

    /*
	 *  properties
	 */

    private ColorStateList themeTintList;

    /**
     * Read from the style attribute in the constructor, false when absent, and checked again when
     * the view is attached.
     */
    private boolean useMaterialThemeColors;

    /**
     * Row order matters: ColorStateList uses the first spec that matches the current state, and
     * each row pairs with the same index in the colors array built below; a negative attribute
     * means that state must be absent.
     */
    private static final int[][] STATE_COLORS = {
        {android.R.attr.state_enabled, android.R.attr.state_checked},
        {android.R.attr.state_enabled, -android.R.attr.state_checked},
        {-android.R.attr.state_enabled, android.R.attr.state_checked},
        {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, StyleAttrs.checkBoxStyle);
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeOverlayWrapper.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        // Re-reads the context from the view, so the styled attributes below resolve against the
        // wrapped context passed to super rather than the one the caller gave.
        context = getContext();

        TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.checkBox, defStyleAttr, DEF_STYLE_RES);
        if(attributes.hasValue(Styleables.checkBoxButtonTint)) {
            CompoundButtonCompat.setButtonTintList(this, ResourceHelper.getColorStateList(context, attributes, Styleables.checkBoxButtonTint));
        }
        this.useMaterialThemeColors = attributes.getBoolean(Styleables.checkBoxUseMaterialThemeColors, false);
        // A TypedArray must be recycled after use; every value needed has been read before this
        // point.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built on first use and cached, so the theme colors are looked up once per view; later
        // theme changes are not picked up by this list.
        if(this.themeTintList == null) {
            int colorControlNormal = ColorHelper.getColor(this, StyleAttrs.colorControlNormal);
            int colorControlMedium = ColorHelper.getColor(this, StyleAttrs.colorControlMedium);
            int colorControlActivated = ColorHelper.getColor(this, StyleAttrs.colorControlActivated);

            int[] colors = new int[STATE_COLORS.length];
            // enabled and checked
            colors[0] = ColorHelper.layer(colorControlActivated, colorControlNormal, 1f);
            // enabled and unchecked
            colors[1] = ColorHelper.layer(colorControlActivated, colorControlMedium, 0.54f);
            // disabled and checked
            colors[2] = ColorHelper.layer(colorControlActivated, colorControlMedium, 0.38f);
            // disabled and unchecked
            colors[3] = ColorHelper.layer(colorControlActivated, colorControlMedium, 0.38f);
            // The two disabled rows use identical layer arguments, so a disabled box gets the same
            // tint whether it is checked or not.
            this.themeTintList = new ColorStateList(STATE_COLORS, colors);
        }

        return this.themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the theme list only when getButtonTintList yields null, so a value present at attach
        // time is kept.
        if(this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;

        // Passing false hands null to setButtonTintList. The cached list is kept for later reuse.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

}
