package com.britetix.assist.ui.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * View lookups that return the type the caller expects, and dp to pixel conversion.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Null when no view has the id; a view of another type throws ClassCastException where the
     * caller uses it.
     */
    @SuppressWarnings("unchecked")
    public static <TView extends View> TView findTypedViewById(Activity activity, int id) {
        return (TView) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <TView extends View> TView findTypedViewById(View view, int id) {
        return (TView) view.findViewById(id);
    }

    /**
     * Pixels for the given dp on the context's display, as a fraction.
     */
    public static float dpToPixels(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * dpToPixels rounded to the nearest whole pixel.
     */
    public static int dpToWholePixels(float dp, Context context) {
        return Math.round(dpToPixels(dp, context));
    }
}
