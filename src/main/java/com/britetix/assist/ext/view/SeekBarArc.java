package com.britetix.assist.ext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A seek bar drawn as an open arc with a round thumb on it. Progress runs from 0 at the lower left
 * end of the arc, over the top, to getMax() at the lower right end. Touching or dragging on the
 * view moves the thumb to the touched angle; a touch in the open gap at the bottom goes to the
 * nearer end. Progress is kept as a float, so animations move the thumb smoothly.
 */
public class SeekBarArc extends View {

    /**
     * Told about progress changes (from touch, fromUser true, or from setProgress, fromUser
     * false) and about the start and end of each touch.
     */
    public interface OnSeekBarArcChangeListener {
        void onProgressChanged(SeekBarArc seekBarArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekBarArc seekBarArc);

        void onStopTrackingTouch(SeekBarArc seekBarArc);
    }

    private static final int DEFAULT_MAX = 100;

    /**
     * Angles in degrees, clockwise from the 3 o'clock position, as Canvas.drawArc takes them.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    private static final float ARC_WIDTH_DP = 6f;
    private static final float THUMB_SIZE_DP = 28f;
    private static final float THUMB_STROKE_DP = 1f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private GradientDrawable thumb;
    private int thumbSize;

    private int max = DEFAULT_MAX;
    private float progress = 0f;

    private OnSeekBarArcChangeListener listener;

    public SeekBarArc(Context context) {
        super(context);
        init(context);
    }

    public SeekBarArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekBarArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(ARC_WIDTH_DP * density);
        arcPaint.setColor(Color.GRAY);

        thumbSize = Math.round(THUMB_SIZE_DP * density);
        thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setStroke(Math.max(1, Math.round(THUMB_STROKE_DP * density)), Color.LTGRAY);
        thumb.setSize(thumbSize, thumbSize);
    }

    public void setOnSeekBarArcChangeListener(OnSeekBarArcChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    /**
     * The progress rounded to a whole number.
     */
    public int getProgress() {
        return Math.round(progress);
    }

    /**
     * Values outside 0..getMax() are clamped. The listener hears of a change with fromUser false.
     */
    public void setProgress(float progress) {
        updateProgress(progress, false);
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public Drawable getThumbDrawable() {
        return thumb;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        // The thumb and the stroke must fit inside the content area at every angle.
        float radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f
                - Math.max(thumbSize, arcPaint.getStrokeWidth()) / 2f);
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction());
        float radius = arcRect.width() / 2f;
        int thumbX = Math.round(arcRect.centerX() + radius * (float) Math.cos(angle));
        int thumbY = Math.round(arcRect.centerY() + radius * (float) Math.sin(angle));
        int half = thumbSize / 2;
        thumb.setBounds(thumbX - half, thumbY - half, thumbX - half + thumbSize, thumbY - half + thumbSize);
        thumb.draw(canvas);
    }

    /**
     * Takes no touch while disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps scrolling parents from taking over a drag along the arc.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateProgressFromTouch(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                updateProgressFromTouch(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_UP:
                updateProgressFromTouch(event.getX(), event.getY());
                stopTracking();
                return true;

            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return true;

            default:
                return true;
        }
    }

    private void stopTracking() {
        setPressed(false);
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    private void updateProgressFromTouch(float x, float y) {
        double touchAngle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX()));
        // Degrees along the arc from its start, 0..360.
        double alongArc = ((touchAngle - START_ANGLE) % 360 + 360) % 360;
        if (alongArc > SWEEP_ANGLE) {
            // In the gap: the half next to the end goes to max, the half next to the start to 0.
            double gapMiddle = SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2;
            alongArc = alongArc < gapMiddle ? SWEEP_ANGLE : 0;
        }
        updateProgress((float) (alongArc / SWEEP_ANGLE * max), true);
    }

    private void updateProgress(float newProgress, boolean fromUser) {
        newProgress = Math.max(0f, Math.min(max, newProgress));
        if (newProgress == progress) {
            return;
        }
        progress = newProgress;
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
        invalidate();
    }

    private float fraction() {
        return max > 0 ? progress / max : 0f;
    }
}
