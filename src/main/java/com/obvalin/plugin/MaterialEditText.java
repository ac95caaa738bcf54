/*
 * Draws a small label over its own text area after the normal edit text drawing. It does so only
 * while a label is set and the field holds text, and setting the label calls invalidate so the
 * next draw shows the change.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field; once it holds text, its floating label shows small above it.
 */
public class MaterialEditText extends AppCompatEditText {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence getFloatingLabelText() {
        return floatingLabelText;
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (floatingLabelText != null && length() > 0) {
            // The label is 60% of the text size, so 16px text gives a 9.6px label, drawn in the
            // hint colour. Its baseline y is its own size, placing it at the top; adding
            // getScrollX keeps it in place when the text scrolls sideways.
            labelPaint.setTextSize(getTextSize() * 0.6f);
            labelPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(floatingLabelText, 0, floatingLabelText.length(), getPaddingLeft() + getScrollX(), labelPaint.getTextSize(), labelPaint);
        }
    }
}
