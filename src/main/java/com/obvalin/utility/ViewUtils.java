/*
 * Shows or hides several views at once and sets padding and compound drawables. hide uses GONE, so
 * hidden views also give up their layout space.
 */
package com.obvalin.utility;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers.
 */
public class ViewUtils {

    public static void show(View... views) {
        for (View view : views)
            view.setVisibility(View.VISIBLE);
    }

    public static void hide(View... views) {
        for (View view : views)
            view.setVisibility(View.GONE);
    }

    /**
     * Padding given in dp.
     */
    public static void setPadding(View view, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        // Each side goes through Utils.dpToPx, so 8 dp at density 2 gives 16 px.
        view.setPadding(Utils.dpToPx(context, left), Utils.dpToPx(context, top), Utils.dpToPx(context, right), Utils.dpToPx(context, bottom));
    }

    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView textView) {
        // The arguments are drawable resource ids, and 0 leaves that side without a drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
