package com.lanvobex.jabraassist.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class FontSetter {

    private static Typeface typeface = null;

    public static void setRobotoLight(View view) {
        setFontRecursively("font/Roboto-Light.ttf", view);
    }

    /**
     * Make the chosen font show in the chosen view and all children views
     * in layouts.
     * @param pathToAsset Font directory, e.g.: font/Roboto-Light.ttf
     * @param view Parent view
     */
    public static void setFontRecursively(String pathToAsset, View view) {
        // Marks the call that loaded the typeface, so only that outermost call clears it
        // afterwards.
        boolean outer = false;
        if (FontSetter.typeface == null) {
            FontSetter.typeface = Typeface.createFromAsset(view.getContext().getAssets(), pathToAsset);
            outer = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                // Nested calls find the typeface already set, so children always get the font
                // loaded by the outermost call.
                FontSetter.setRobotoLight(child);
            }

        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTypeface(FontSetter.typeface);
        }
        if (outer) {
            // Dropping the cached typeface makes the next top-level call load its own path again.
            FontSetter.typeface = null;
        }
        view.postInvalidate();
    }
}
