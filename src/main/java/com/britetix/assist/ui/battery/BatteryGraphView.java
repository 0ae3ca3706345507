/*
 * Draws a battery-level graph that can scroll sideways. A background grid is drawn first, then a
 * filled curve of points in the range 0 to 1, then a striped x axis with labels, and last a dashed
 * line and battery icon that extend the curve to zero over the remaining hours. Points are spaced
 * at one twentieth of a container's inner width and are placed from the left padding, so index 20
 * lands on the container's right inner edge. setPointSet copies the data and starts a runnable
 * that eases the displayed values toward their targets. adaptWidth sizes the view from the point
 * count and remaining hours, and onLayout and setRemainingHours both call it.
 */
package com.britetix.assist.ui.battery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.britetix.assist.features.FeatureToggles;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing of graph in Battery usage screen
 */
public class BatteryGraphView extends View {

    private static final float TOLERANCE = 0.001f;
    private static final int BACKGROUND_COLOR = 0x12FFFFFF;
    private static final int BACKGROUND_LINE_COLOR = 0x50000000;
    private static final int NUM_VISIBLE_GRAPH_LINES = 20;
    private static final int NUM_BG_VISIBLE_VERTICAL_SEGMENTS = 5;
    public static final int NUM_LINES_PER_VERTICAL_SEGMENT = 4;
    private static final int NUM_BG_HORIZONTAL_SEGMENTS = 4;
    private static final float VELOCITY = 0.1f;
    private static final int ANIMATION_FRAME_DELAY = 25;
    private static final float GRAPH_SMOOTHNESS = 0.4f;

    /**
     * Hours of extrapolation drawn after the last point; zero or less hides the dashed slope and
     * the battery icon.
     */
    private int remainingHours = 0;
    private Maybe<OnWidthChangedListener> onWidthChangedListener = new Maybe<OnWidthChangedListener>();
    /**
     * End point of the curve, written by createGraph while drawGraph runs and read afterwards by
     * the slope line and drawBatterySymbol, so the graph must be drawn before either of them.
     */
    private float lastPointX;
    private float lastPointY;
    private Paint strokePaint = new Paint();
    private Paint slopePaint = new Paint();
    private Paint fillPaint = new Paint();
    /**
     * Looked up once by id from the root view in visibleWidth and then cached.
     */
    private View containerView; // used to determine the visible width
    private Paint selectedPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    /**
     * Number of points to draw; zero skips drawGraph entirely.
     */
    private int pointSetSize = 0;
    private float batterySymbolWidth;
    private Bitmap batterySymbol;
    private float batterySymbolRatio; //height/width
    private List<String> labelsForXAxis = new ArrayList<String>();
    private float labelTextSize;
    private float offsetXAxis;
    private final float onePixel;
    private final int stripedBorderColorLight;
    private final int stripedBorderColorDark;
    private int gradientColorStart;
    private int gradientColorEnd;

    public BatteryGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float strokeWidth = context.getResources().getDimension(R.dimen.stroke_width_normal);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        selectedPaint.setColor(0x80FFFFFF);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setAntiAlias(true);

        slopePaint.setColor(ContextCompat.getColor(context, R.color.color_battery_graph_dashed_slope_line));
        slopePaint.setStyle(Paint.Style.STROKE);
        slopePaint.setAntiAlias(true);
        slopePaint.setStrokeWidth(strokeWidth);
        // Dash pattern of 4dp on and 4dp off.
        float dash = ViewUtils.dpToPixels(4, context);
        slopePaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));

        batterySymbolWidth = ViewUtils.dpToPixels(25, context);
        batterySymbol = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_battery_low);
        // Height-to-width ratio of the bitmap, used to keep the icon's proportions when it is
        // scaled to batterySymbolWidth.
        batterySymbolRatio = (float) batterySymbol.getHeight() / batterySymbol.getWidth();
        labelTextSize = getResources().getDimension(R.dimen.battery_graph_fontsize_x_axis_label);
        offsetXAxis = getResources().getDimension(R.dimen.battery_graph_offset_x_axis);
        onePixel = ViewUtils.dpToPixels(1, context);
        stripedBorderColorLight = ContextCompat.getColor(context, R.color.color_battery_graph_striped_border_light);
        stripedBorderColorDark = ContextCompat.getColor(context, R.color.color_battery_graph_striped_border_dark);

        gradientColorStart = ContextCompat.getColor(context, R.color.color_battery_graph_gradient_start);
        gradientColorEnd = ContextCompat.getColor(context, R.color.color_battery_graph_gradient_end);
        // The same integer alpha from resources replaces the alpha of both gradient colours.
        int alpha = getResources().getInteger(R.integer.color_battery_graph_gradient_alpha);
        gradientColorStart = ColorUtils.setAlphaComponent(gradientColorStart, alpha);
        gradientColorEnd = ColorUtils.setAlphaComponent(gradientColorEnd, alpha);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Width is recalculated on every layout pass, because the container's width is only known
        // after layout.
        adaptWidth();
    }

    public void setRemainingHours(int remainingHours) {
        this.remainingHours = remainingHours;

        adaptWidth();
        invalidate();
    }

    /**
     * Ratio of the off-screen width of the graph to its visible width
     */
    public float getOffscreenOnscreenFactor() {
        // Example: with a width of 1800 and a visible width of 1200, the result is 600 / 1200 =
        // 0.5.
        return (float) (getWidth() - visibleWidth()) / visibleWidth();
    }

    public void setOnWidthChangedListener(OnWidthChangedListener onWidthChangedListener) {
        this.onWidthChangedListener = new Maybe<OnWidthChangedListener>(onWidthChangedListener);
    }

    private void adaptWidth() {
        int hoursInGraph = pointSetSize - 1;
        // widthPerHour is visibleWidth / 120, so each point adds 6 * visibleWidth / 120 =
        // visibleWidth / 20. Example: with a visible width of 1200, 21 points and 5 remaining
        // hours, the total is 5 * 10 + 6 * 20 * 10 = 1250.
        int totalWidth = (int) (remainingHoursWidth() + 6 * hoursInGraph * widthPerHour());
        // The view is never narrower than its container.
        int width = Math.max(totalWidth, visibleWidth());
        boolean widthChanged = getLayoutParams().width != width;
        getLayoutParams().width = width;

        // The listener is told on every call, whether or not the width changed.
        if (onWidthChangedListener.hasValue()) {
            onWidthChangedListener.value().onWidthChanged();
        }

        // A layout request made from onLayout is dropped when layout() ends, so it is posted, and
        // only for a new width (a request for every layout would never end).
        if (widthChanged) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private float widthPerHour() {
        return visibleWidth() / 120f;
    }

    private float remainingHoursWidth() {
        return widthPerHour() * remainingHours;
    }

    public void setLabelsForXAxis(List<String> labels) {
        // No invalidate here; the labels appear on the next draw.
        labelsForXAxis = labels;
    }

    /**
     * Horizontal spacing between consecutive points: one twentieth of the container's width minus
     * the view's left and right padding.
     */
    private float dx;

    PointSet pointSet;

    public void setPointSet(final PointSet set) {
        // The set's size is taken from the argument, while its array is taken over by updatePoints
        // on later calls.
        if (set == null) throw new IllegalArgumentException("PointSet cannot be null.");

        pointSetSize = set.size;
        dx = (float) (visibleWidth() - getPaddingLeft() - getPaddingRight()) / NUM_VISIBLE_GRAPH_LINES;

        // On the first call the copy starts with every displayed value at 0 and alpha at 0, so the
        // curve rises from the baseline. On later calls the displayed values are kept, so the
        // curve moves from its current shape to the new one.
        if (pointSet == null) {
            pointSet = new PointSet(set);
            pointSet.clearCurrentPoints();
            pointSet.currentAlpha = 0.0f;
            pointSet.alpha = 1.0f;
        } else {
            pointSet.updatePoints(set.points);
            pointSet.alpha = 1.0f;
        }

        // Removing any pending run first keeps a single animation loop going.
        removeCallbacks(pointRunnable);
        post(pointRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int height = h - getPaddingBottom() - getPaddingTop();
        dx = (float) (visibleWidth() - getPaddingLeft() - getPaddingRight()) / NUM_VISIBLE_GRAPH_LINES;

        // Read by graphHeight and the axis drawing; it holds 0 until the first size change.
        canvasHeight = h;
    }

    private int canvasHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order: grid, then graph, then axis, then icon. The icon needs lastPointX and
        // lastPointY, which drawGraph sets.
        drawBackgroundGrid(canvas);

        if (pointSetSize > 0)
                drawGraph(pointSet, canvas);

        drawXAxisAndLabels(canvas);

        drawBatterySymbol(canvas);
    }

    private int graphWidth() {
        int actualWidth = getWidth();
        int visibleWidth = visibleWidth();
        return Math.max(visibleWidth, actualWidth);
    }

    private void drawBackgroundGrid(Canvas canvas) {
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(BACKGROUND_LINE_COLOR);

        //vertical lines
        float graphWidth = graphWidth();
        float graphHeight = graphHeight() + getPaddingTop();
        float dx = segmentWidth();
        // Vertical lines start at x = -1 and are spaced one fifth of the inner visible width
        // apart, across the whole scrollable width.
        for (float x = -1; x < graphWidth; x += dx) {
            canvas.drawLine(getPaddingLeft() + x, 0,
                    getPaddingLeft() + x, graphHeight, backgroundPaint);
        }

        //horizontal lines
        float y = 0;
        // y is checked before it is recomputed, so lines are drawn at 0, 1/4, 2/4, 3/4 and 4/4 of
        // the height and the loop then stops. If the height is 0, no line is drawn.
        for (float segment = 0; y < graphHeight(); segment++) {
            y = graphHeight() * segment / NUM_BG_HORIZONTAL_SEGMENTS;
            canvas.drawLine(0, getPaddingTop() + y, graphWidth, getPaddingTop() + y, backgroundPaint);
        }
    }

    private void drawXAxisAndLabels(Canvas canvas) {
        Paint paintStripedBorderDark = new Paint();
        paintStripedBorderDark.setStyle(Paint.Style.FILL_AND_STROKE);
        paintStripedBorderDark.setColor(stripedBorderColorDark);
        paintStripedBorderDark.setAntiAlias(false);

        Paint paintStripedBorderLight = new Paint();
        paintStripedBorderLight.setStyle(Paint.Style.FILL_AND_STROKE);
        paintStripedBorderLight.setColor(stripedBorderColorLight);
        paintStripedBorderLight.setAntiAlias(false);

        Paint paintBigText = new Paint();
        paintBigText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintBigText.setTextSize(labelTextSize);
        paintBigText.setTextAlign(Paint.Align.CENTER);
        paintBigText.setAntiAlias(true);

        int graphWidth = graphWidth();
        float dx = segmentWidth();
        Paint paintForRect = paintStripedBorderDark;

        // Each pass draws one segment-wide axis stripe, alternating dark and light, and the label
        // with the same index.
        for (int i = 0; dx * i < graphWidth; i++) {
            float rectangleX = dx * i;
            float rectangleY = canvasHeight - offsetXAxis;

            // The stripe runs from offsetXAxis above the bottom up to offsetXAxis / 1.6 above the
            // bottom; for example, an offset of 40 gives a band from h - 40 to h - 25. Dark
            // stripes reach 1 pixel further left.
            canvas.drawRect((int) rectangleX - (paintForRect == paintStripedBorderDark ? 1 : 0), rectangleY, rectangleX + dx, canvasHeight - offsetXAxis / 1.6f, paintForRect); //horizontal X-Axis
            paintForRect = paintForRect == paintStripedBorderDark ? paintStripedBorderLight : paintStripedBorderDark;

            // Labels without a segment, and empty labels, are not drawn.
            if (i < labelsForXAxis.size()) {
                String label = labelsForXAxis.get(i);
                if (!label.isEmpty()) {
                    float width = dx / 2;
                    float lowerMargin = 2 * onePixel;
                    float leftRightMargin = 2 * onePixel;
                    float lowerYPoint = canvasHeight;
                    float higherYPoint = lowerYPoint - graphHeight();

                    float leftXPoint = dx * i + leftRightMargin;
                    float rightXPoint = dx * i + dx - leftRightMargin;
                    // save and restore keep this label's clip from affecting later stripes and
                    // labels.
                    canvas.save();
                    canvas.clipRect(leftXPoint, lowerYPoint, rightXPoint, higherYPoint);
                    // The text is centred in its segment, with its baseline 2dp above the view's
                    // bottom.
                    canvas.drawText(label.toCharArray(), 0, label.length(), dx * i + width, lowerYPoint - lowerMargin, paintBigText);
                    canvas.restore();
                }
            }
        }
    }

    private float segmentWidth() {
        return (visibleWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_BG_VISIBLE_VERTICAL_SEGMENTS;
    }

    private int graphHeight() {
        // The height left above the x-axis band, truncated to an int.
        return (int) (canvasHeight - offsetXAxis);
    }

    private void drawGraph(PointSet set, Canvas canvas) {
        Path path = createGraph(set, 0, pointSetSize - 1);
        Path pathForFilling = new Path(path);
        // The copy of the curve is closed down to the baseline at the last point and at the left
        // padding, which is the x of index 0, to give the filled area.
        pathForFilling.lineTo(lastPointX, getPaddingTop() + graphHeight());
        pathForFilling.lineTo(getPaddingLeft(), getPaddingTop() + graphHeight());
        pathForFilling.close();

        setGraphStrokePaint(set);
        setGraphFillPaint(set);

        // Fill goes first so that the stroke is drawn over it.
        canvas.drawPath(pathForFilling, fillPaint);
        canvas.drawPath(path, strokePaint);

        if (remainingHours > 0) {
            // Dashed slope from the last point down to the baseline, remainingHoursWidth further
            // right.
            canvas.drawLine(lastPointX, lastPointY, lastPointX + remainingHoursWidth(), getPaddingTop() + graphHeight(), slopePaint);
        }
    }

    private void drawBatterySymbol(Canvas canvas) {
        if (remainingHours > 0) {
            float height = batterySymbolWidth * batterySymbolRatio;
            // Example in pixels, with a width of 75 and onePixel of 3: lastPointX 1000 and a slope
            // width of 50 give x = 975, and max(969, 1006) places the icon at 1006. So a short
            // slope pushes the icon to the right of the last point.
            float x = lastPointX + remainingHoursWidth() - batterySymbolWidth;
            float rightBoundary = lastPointX + 2 * onePixel;

            int left = Math.max((int) (x - 2 * onePixel), (int) rightBoundary); //don't draw over the left boundary of graph
            // The icon's bottom sits at graphHeight without the top padding.
            int y = (int) (graphHeight() - height);

            Rect resizedRectForBattery = new Rect();
            resizedRectForBattery.left = left;
            resizedRectForBattery.top = y;
            resizedRectForBattery.right = (int) (left + batterySymbolWidth);
            resizedRectForBattery.bottom = (int) (y + height);

            canvas.drawBitmap(batterySymbol, null, resizedRectForBattery, slopePaint);
        }
    }

    private void setGraphStrokePaint(PointSet set) {
        strokePaint.setColor(getLighterColor(set.color));
        // getLighterColor already returns an opaque colour; this makes the stroke alpha explicit.
        strokePaint.setAlpha(255);
    }

    private void setGraphFillPaint(PointSet set) {
        fillPaint.setColor(set.color);
        // Vertical gradient over the full view height, rebuilt on every draw.
        fillPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(),
                gradientColorStart,
                gradientColorEnd, Shader.TileMode.MIRROR));
    }

    // selectedLower and selectedUpper indexes in points array
    private Path createGraph(PointSet pSet, int selectedLower, int selectedUpper) {
        Path path = new Path();

        float startX = getXValue(selectedLower);
        float startY = getYValue(pSet, selectedLower);

        path.moveTo(startX, startY);

        lastPointX = startX;
        lastPointY = startY;

        // Each pass adds the segment from point x to point x + 1, and lastPointX and lastPointY
        // follow its end. With a single point the loop does not run, and they hold the start.
        for (int x = selectedLower; x < selectedUpper; x++) {
            float xOfLine = getXValue(x);
            float yOfLine = getYValue(pSet, x);

            float xOfNextLine = getXValue(x + 1);
            float yOfNextLine = getYValue(pSet, x + 1);

            lastPointX = xOfNextLine;
            lastPointY = yOfNextLine;

            if (FeatureToggles.FEATURE_BATTERY_GRAPH_MODE == FeatureToggles.FEATURE_BATTERY_GRAPH_MODES.ADVANCED_SPLINES) {
                // Slopes come from central differences across two spacings. They reach index -1
                // and index x + 2, which getRawYValue extrapolates or sets to 0.
                float tangentPreceding = (float) Math.atan(
                        (getYValue(pSet, x + 1) - getYValue(pSet, x - 1)) / (2 * dx));
                float tangentFollowing = (float) Math.atan(
                        (getYValue(pSet, x + 2) - getYValue(pSet, x)) / (2 * dx));

                float f = GRAPH_SMOOTHNESS;
                float controlDistanceHorizontal = dx * f;

                // Control points lie 0.4 * dx along each tangent direction, leaving the start
                // point and coming back into the end point.
                float cp1x = xOfLine + (float) (controlDistanceHorizontal * Math.cos(tangentPreceding));
                float cp1y = yOfLine + (float) (controlDistanceHorizontal * Math.sin(tangentPreceding));

                float cp2x = xOfNextLine - (float) (controlDistanceHorizontal * Math.cos(tangentFollowing));
                float cp2y = yOfNextLine - (float) (controlDistanceHorizontal * Math.sin(tangentFollowing));

                path.cubicTo(cp1x, cp1y, cp2x, cp2y, xOfNextLine, yOfNextLine);
            } else if (FeatureToggles.FEATURE_BATTERY_GRAPH_MODE == FeatureToggles.FEATURE_BATTERY_GRAPH_MODES.SIMPLE_SPLINES) {
                // Quadratic curve with its control point at the current point, ending at the
                // midpoint to the next point; the last segment is then finished with a straight
                // line.
                float controlX = xOfLine;
                float controlY = yOfLine;
                float endX = (xOfLine + xOfNextLine) / 2;
                float endY = (yOfLine + yOfNextLine) / 2;
                path.quadTo(controlX, controlY, endX, endY);
                boolean isLastElement = (x == selectedUpper - 1);
                if (isLastElement) {
                    path.lineTo(xOfNextLine, yOfNextLine); //makes sure there is a straight line on the right edge
                }
            } else {
                path.lineTo(xOfNextLine, yOfNextLine);
            }
        }
        return path;
    }


    private int visibleWidth() {
        if (containerView == null)
            containerView = getRootView().findViewById(R.id.graphview_container);
        return containerView.getWidth();
    }

    private float getXValue(float index) {
        // Example: index 0 gives visibleWidth - paddingRight - 20 * dx = paddingLeft, and index 20
        // gives visibleWidth - paddingRight.
        return visibleWidth() - getPaddingRight() - (NUM_VISIBLE_GRAPH_LINES - index) * dx;
    }

    private float getYValue(PointSet pSet, int index) {
        // Maps 1 to the top padding and 0 to the baseline. Example: with a height of 200, a value
        // of 0.25 gives 150 plus the top padding.
        return (1 - getRawYValue(pSet, index)) * graphHeight() + getPaddingTop();
    }

    private float getRawYValue(PointSet pSet, int y) {
        float value;
        if (y < 0) {
            // Negative indexes continue the line through the first two points. Example: values 0.5
            // and 0.4 give index -1 the value 0.5 + 0.1 = 0.6.
            float diff = pSet.currentPoints[0] - pSet.currentPoints[1];
            value = pSet.currentPoints[0] + -y * diff;
        } else if (y < pointSetSize && y < pSet.currentPoints.length) {
            value = pSet.currentPoints[y];
        } else {
            value = 0;
        }
        // Negative values become -0.01, just below the baseline, and values above 0.995 are capped
        // at 0.995 so the top of the curve stays inside the view.
        if (value < 0) {
            value = -0.01f;
        } else if (value > 0.995f) {
            value = 0.995f;
        }
        return value;
    }

    private int getLighterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The HSV value is raised by 20% and capped at 1; HSVToColor returns an opaque colour.
        hsv[2] = Math.min(hsv[2] * 1.2f, 1); // Value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    public static class PointSet {
        /**
         * points are the targets and currentPoints the values being drawn, which the runnable
         * moves toward the targets. alpha and currentAlpha follow the same pattern.
         */
        public float[] points;
        protected float[] currentPoints;
        public int size;
        public final int color;
        protected float alpha;
        protected float currentAlpha;

        public PointSet(int n, int color) {
            points = new float[n];
            currentPoints = new float[n];
            this.size = n;
            this.color = color;
            this.alpha = 1;
            this.currentAlpha = 1.0f;
        }

        protected PointSet(PointSet set) {
            this.size = set.size;
            this.points = new float[size];
            this.currentPoints = new float[size];

            // Element-by-element copy, so later writes to the source set's arrays do not reach
            // this copy.
            for (int i = 0; i < this.size; i++) {
                this.points[i] = set.points[i];
                this.currentPoints[i] = set.currentPoints[i];
            }

            this.color = set.color;
            this.alpha = set.alpha;
            this.currentAlpha = set.currentAlpha;
        }

        public void clearPoints() {
            for (int i = 0; i < this.size; ++i) {
                this.points[i] = 0;
            }
        }

        public void clearCurrentPoints() {
            for (int i = 0; i < this.size; ++i) {
                this.currentPoints[i] = 0;
            }
        }

        public void updatePoints(float[] pts) {
            // The passed array becomes the target array itself. currentPoints is resized to match,
            // keeping the shared leading values; any new entries start at 0 and animate up from
            // there.
            this.points = pts;
            this.size = pts.length;
            float[] ptsNew = new float[size];

            int smallest = Math.min(currentPoints.length, ptsNew.length);
            System.arraycopy(currentPoints, 0, ptsNew, 0, smallest);

            currentPoints = ptsNew;
        }
    }

    public interface OnWidthChangedListener {
        void onWidthChanged();
    }

    private Runnable pointRunnable = new Runnable() {

        @Override
        public void run() {
            boolean animationIsRunning = false;

            // TODO: optimize to only animate visible data
            for (int i = 0; i < pointSet.points.length; i++) {
                if (Math.abs(pointSet.currentPoints[i] - pointSet.points[i]) > TOLERANCE) {
                    // Each frame covers 10% of the remaining distance, so a jump from 0 to 1
                    // leaves 0.9^n; this falls under 0.001 after 66 frames, at least 66 * 25 ms.
                    pointSet.currentPoints[i] += (pointSet.points[i] - pointSet.currentPoints[i]) * VELOCITY;
                    animationIsRunning = true;
                }
            }
            if (Math.abs(pointSet.currentAlpha - pointSet.alpha) > TOLERANCE) {
                pointSet.currentAlpha += (pointSet.alpha - pointSet.currentAlpha) * VELOCITY;
                animationIsRunning = true;
            }

            // The runnable reposts itself only while some value is still moving, and the last
            // invalidate draws the settled frame.
            if (animationIsRunning) postDelayed(this, ANIMATION_FRAME_DELAY);

            invalidate();
        }
    };
}
