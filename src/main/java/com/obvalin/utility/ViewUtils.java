package com.obvalin.utility;

import android.widget.TextView;

/**
 * View helpers.
 */
public class ViewUtils {

    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
