/*
 * Holds one curve's data points and stroke settings for EqGraphView, which reads them on every
 * draw. Setters return the Line so calls can be chained, except setValues and setPathEffect.
 */
package com.britetix.assist.ext.view;

import android.graphics.Color;
import android.graphics.PathEffect;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private static final int DEFAULT_LINE_STROKE_WIDTH_DP = 3;

    /**
     * Drawn in list order, so points should already be sorted by x for a left-to-right curve.
     */
    private List<PointF> values = new ArrayList<PointF>();

    private int color = Color.parseColor("#DFDFDF");;
    /**
     * In dp; EqGraphView converts it to pixels with the screen density before stroking.
     */
    private float strokeWidth = DEFAULT_LINE_STROKE_WIDTH_DP;
    private boolean rounded;
    private PathEffect pathEffect;

    public Line() {
    }

    /**
     * Points are copied into new PointF objects, while the path effect object is shared with the
     * source line.
     */
    public Line(Line line) {
        this.color = line.color;
        this.strokeWidth = line.strokeWidth;
        this.pathEffect = line.pathEffect;
        for (PointF value : line.values) {
            this.values.add(new PointF(value.x, value.y));
        }
    }

    public Line(List<PointF> values) {
        setValues(values);
    }

    public List<PointF> getValues() {
        return values;
    }

    /**
     * Input new values.
     */
    public void setValues(List<PointF> values) {
        // A null list becomes an empty one so drawing sees zero points. Any other list is kept as
        // given, so later edits to it show up on the next draw.
        if (values == null) {
            this.values = new ArrayList<PointF>();
        } else {
            this.values = values;
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Set color of the line.
     */
    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * Set stroke cap to round for each line entry. See
     * {@link android.graphics.Paint.Cap Cap}
     */
    public Line setRoundedEnds(boolean isRounded) {
        rounded = isRounded;
        return this;
    }

    /**
     * Whether or not stroke cap is round
     */
    public boolean hasRoundedEnds() {
        return rounded;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public Line setStrokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PathEffect getPathEffect() {
        return pathEffect;
    }

    /**
     * Paths effect to stroke. See {@link android.graphics.PathEffect
     * PathEffect}
     */
    public void setPathEffect(PathEffect pathEffect) {
        this.pathEffect = pathEffect;
    }

}
