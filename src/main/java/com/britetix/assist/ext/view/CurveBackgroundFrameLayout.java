/*
 * Frame layout whose background is drawn inside a curved outline: each non-null drawable passed to
 * setBackground is wrapped in a CurvedClipShapeDrawable before it reaches FrameLayout. The
 * constructors only forward to an init hook whose body is empty.
 */
package com.britetix.assist.ext.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CurveBackgroundFrameLayout extends FrameLayout {


    public CurveBackgroundFrameLayout(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public CurveBackgroundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public CurveBackgroundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public CurveBackgroundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    }



    @Override
    public void setBackground(Drawable background) {
        // The wrapper needs a non-null layer, so null skips wrapping and simply clears the
        // background.
        if(background != null) {
            super.setBackground(new CurvedClipShapeDrawable(background));
        } else {
            super.setBackground(background);
        }
    }
}
