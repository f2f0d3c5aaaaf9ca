package com.calderel.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A Button in the app's font (see {@link CustomFontText}).
 */
public class CustomFontButton extends AppCompatButton {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontText.applyFont(this);
    }
}
