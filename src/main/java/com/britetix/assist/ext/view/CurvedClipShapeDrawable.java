/*
 * Single-layer drawable that shows the drawable it wraps only inside a shape with a straight top
 * and sides and a wavy bottom edge. The shape is rebuilt into mPath on every bounds change. draw
 * then either fills that path with a ColorDrawable's color or clips the canvas to it and lets
 * LayerDrawable draw the layer.
 */
package com.britetix.assist.ext.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class CurvedClipShapeDrawable extends LayerDrawable {

    /**
     * Empty until the first bounds change, so nothing shows before then.
     */
    private final Path mPath = new Path();
    /**
     * Created only for a ColorDrawable layer, taking its color once here; otherwise null and
     * unused, since solidColor stays false.
     */
    private final Paint mPaint;
    private boolean solidColor;

    /**
     * Create a new layer drawable wrapping the given drawable, clipped to a curved shape.
     *
     * @param parent The drawable to use as the single layer, must be non-null
     */
    public CurvedClipShapeDrawable(Drawable parent) {
        super(new Drawable[]{parent});
        if(parent instanceof ColorDrawable) {
            solidColor = true;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(((ColorDrawable) parent).getColor());
        } else {
            mPaint = null;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        createPath(bounds);
    }

    private void createPath(Rect bounds) {
        mPath.reset();
        int width = bounds.width();
        int height = bounds.height();
        // Example for 200x100 bounds: curveY is 90, the control points are (80, 115) and (110,
        // 80), and the curve ends at (200, 95).
        int curveY = (int)(height*0.9);
        mPath.moveTo(0,0);
        mPath.lineTo(0,curveY);
        mPath.cubicTo(
                width*0.4f,height*1.15f,
                width*0.55f,curveY - (height - curveY),
                width,curveY + (height - curveY)*0.5f);
        mPath.lineTo(width,0);
        mPath.close();
    }

    @Override
    public void draw(Canvas canvas) {
        if(solidColor) { //Faster only for solid colors (ColorDrawable)

            canvas.drawPath(mPath,mPaint);

        } else {
            canvas.save();
            canvas.clipPath(mPath);
            super.draw(canvas);
            canvas.restore();
        }
    }
}
