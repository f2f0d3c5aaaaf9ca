package com.calderel.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppConstants;

/**
 * A TextView in the app's font, the asset that AppConstants.fontFileName names.
 */
public class CustomFontText extends AppCompatTextView {

    private static Typeface font;

    public CustomFontText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    /**
     * Sets the app's font on the view, keeping the style (bold, italic) its attributes asked for.
     * The font is loaded from the assets on first use and shared by all the custom font views.
     */
    static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(font(view.getContext()), current == null ? Typeface.NORMAL : current.getStyle());
    }

    private static synchronized Typeface font(Context context) {
        if (font == null) {
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    AppConstants.INSTANCE.getFontFileName());
        }
        return font;
    }
}
