/*
 * Draws each Line as a smooth stroked curve through its points, mapping data values to pixels
 * inside the padded view area. The owner sets the data range with setAxisValues, and onSizeChanged
 * supplies the pixel bounds, so both must have run before onDraw for points to land in the right
 * place. In onDraw each line configures the single shared Paint and is then traced as a chain of
 * cubic Bézier segments into the single shared Path. That Path is stroked and reset, so the next
 * line starts from empty.
 */
package com.britetix.assist.ext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EqGraphView extends View {

    /**
     * Fraction of the neighbouring-point span used to place Bézier control points; 0 would give
     * straight segments, larger values give rounder bends.
     */
    private static final float LINE_SMOOTHNESS = 0.16f;

    /**
     * Reused for every line and reset after each draw, so it only ever holds the line being drawn.
     */
    private Path path = new Path();
    private Paint linePaint = new Paint();

    private float density;

    /**
     * Holds the data viewport and pixel content rect; every point is converted through it.
     */
    protected ViewPortCalculator computator;

    private List<Line> lines = new ArrayList<>();

    public EqGraphView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public EqGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public EqGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public EqGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        density = context.getResources().getDisplayMetrics().density;

        computator = new ViewPortCalculator();

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void addLine(Line line) {
        lines.add(line);
    }

    /**
     * Copies the given elements into the view's own list, so later adds or removes on the argument
     * do not change what is drawn.
     */
    public void setLines(List<Line> lines) {
        this.lines.clear();
        this.lines.addAll(lines);
    }

    public Line getLine(int index) {
        return lines.get(index);
    }

    public int getNumberOfLines() {
        return lines.size();
    }

    /**
     * Top is given maxY and bottom minY, because screen y grows downward. Both ranges must be
     * non-empty, since the mapping divides by their widths.
     */
    public void setAxisValues(float minX, float maxX, float minY, float maxY) {
        computator.setCurrentViewport(minX, maxY, maxX, minY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Content bounds are the view size minus padding; until this runs the rect is empty and
        // every point collapses onto one pixel.
        computator.setContentRect(getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < lines.size(); i++) {
            drawSmoothPath(canvas, lines.get(i));
        }
    }

    /**
     * Each point is mapped once: the next point's pixel coordinates are carried into rawX/rawY for
     * the following iteration. The NaN checks therefore only fire at index 0, where previous and
     * second-previous fall back to the first point itself. An empty line draws nothing, and a
     * single point gives only a moveTo, so nothing visible is stroked.
     */
    private void drawSmoothPath(Canvas canvas, Line line) {
        prepareLinePaint(line);

        final int valueSize = line.getValues().size();
        float previousRawX = Float.NaN;
        float previousRawY = Float.NaN;
        float secondPreviousRawX = Float.NaN;
        float secondPreviousRawY = Float.NaN;

        float nextRawX = Float.NaN;
        float nextRawY = Float.NaN;

        float rawX = Float.NaN;
        float rawY = Float.NaN;

        for (int valueIndex = 0; valueIndex != valueSize; ++valueIndex) {

            if (Float.isNaN(rawX)) {
                PointF point = line.getValues().get(valueIndex);
                rawX = computator.computeRawX(point.x);
                rawY = computator.computeRawY(point.y);
            }

            if (Float.isNaN(previousRawX)) {
                if (valueIndex > 0) {
                    PointF point = line.getValues().get(valueIndex - 1);
                    previousRawX = computator.computeRawX(point.x);
                    previousRawY = computator.computeRawY(point.y);
                } else {
                    previousRawX = rawX;
                    previousRawY = rawY;
                }
            }

            if (Float.isNaN(secondPreviousRawX)) {

                if (valueIndex > 1) {
                    PointF point = line.getValues().get(valueIndex - 2);
                    secondPreviousRawX = computator.computeRawX(point.x);
                    secondPreviousRawY = computator.computeRawY(point.y);
                } else {
                    secondPreviousRawX = previousRawX;
                    secondPreviousRawY = previousRawY;
                }
            }

            // The last point has no successor, so it acts as its own next point
            if (valueIndex < valueSize - 1) {
                PointF point = line.getValues().get(valueIndex + 1);
                nextRawX = computator.computeRawX(point.x);
                nextRawY = computator.computeRawY(point.y);
            } else {
                nextRawX = rawX;
                nextRawY = rawY;
            }

            if (valueIndex == 0) { // no previous point but need to
                // move there
                path.moveTo(rawX, rawY);
            } else {

                // Control points follow the neighbours' direction. Worked example with pixels
                // (0,0),(10,10),(20,0) at index 1: secondPrev=prev=(0,0), so cp1=(1.6,1.6).
                // secondDiff=(20,0), so cp2=(10-3.2,10)=(6.8,10), and the curve ends at (10,10).
                final float firstDiffX = (rawX - secondPreviousRawX);
                final float firstDiffY = (rawY - secondPreviousRawY);
                final float secondDiffX = (nextRawX - previousRawX);
                final float secondDiffY = (nextRawY - previousRawY);
                final float firstControlPointX = previousRawX + (LINE_SMOOTHNESS * firstDiffX);
                final float firstControlPointY = previousRawY + (LINE_SMOOTHNESS * firstDiffY);
                final float secondControlPointX = rawX - (LINE_SMOOTHNESS * secondDiffX);
                final float secondControlPointY = rawY - (LINE_SMOOTHNESS * secondDiffY);

                path.cubicTo(firstControlPointX, firstControlPointY, secondControlPointX,
                        secondControlPointY, rawX, rawY);
            }

            // Shift the window one point forward; rawX now holds the next point, already mapped.
            secondPreviousRawX = previousRawX;
            secondPreviousRawY = previousRawY;
            previousRawX = rawX;
            previousRawY = rawY;
            rawX = nextRawX;
            rawY = nextRawY;
        }

        canvas.drawPath(path, linePaint);
        // Cleared so the next line is not drawn on top of this one's segments.
        path.reset();
    }

    /**
     * The Paint is shared by all lines, so every per-line property is set each time; a null path
     * effect clears the one left by the previous line.
     */
    private void prepareLinePaint(Line line) {
        linePaint.setStrokeWidth(dp2px(density, line.getStrokeWidth()));
        linePaint.setColor(line.getColor());
        linePaint.setStrokeCap(line.hasRoundedEnds() ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        linePaint.setPathEffect(line.getPathEffect());
    }

    /**
     * Linear mapping from data viewport to pixel rect. Worked example: viewport x 0..100 and rect
     * left 10 width 200 give value 50 → 10 + 50*(200/100) = 110.
     */
    private static class ViewPortCalculator {

        private Rect contentRectMinusAllMargins = new Rect();
        private Rect maxContentRect = new Rect();

        private RectF currentViewport = new RectF();

        public ViewPortCalculator() {
        }

        public void setContentRect(int contentWidth, int contentHeight, int paddingLeft,
                int paddingTop, int paddingRight, int paddingBottom) {
            maxContentRect.set(paddingLeft, paddingTop, contentWidth - paddingRight, contentHeight
                    - paddingBottom);
            contentRectMinusAllMargins.set(maxContentRect);
        }

        public float computeRawX(float valueX) {
            return contentRectMinusAllMargins.left
                    + ((valueX - currentViewport.left) * (contentRectMinusAllMargins.width() / Math
                            .abs(currentViewport.width())));
        }

        public float computeRawY(float valueY) {
            // Measured up from the rect's bottom edge using the viewport's bottom (minY), so
            // larger values appear higher on screen.
            return contentRectMinusAllMargins.bottom
                    - ((valueY - currentViewport.bottom) * (contentRectMinusAllMargins.height() / Math
                            .abs(currentViewport.height())));
        }

        public void setCurrentViewport(float left, float top, float right, float bottom) {
            currentViewport.left = left;
            currentViewport.top = top;
            currentViewport.right = right;
            currentViewport.bottom = bottom;
        }

    }

    /**
     * Rounds to the nearest pixel: 3dp at density 2.75 gives 8.25+0.5 = 8.75, truncated to 8.
     */
    private static int dp2px(float density, float dp) {
        if (dp == 0) {
            return 0;
        }
        return (int) (dp * density + 0.5f);
    }

}
