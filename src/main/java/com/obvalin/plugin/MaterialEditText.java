package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field.
 */
public class MaterialEditText extends AppCompatEditText {
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The field's name without the required mark that its hint carries.
     */
    public CharSequence getFloatingLabelText() {
        return floatingLabelText;
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
    }
}
