// Stand-in for the MultiSlider library (not served here): a range slider with two thumbs on a track.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public abstract static class SimpleChangeListener implements OnThumbValueChangeListener {
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;

        public int getValue() {
            return value;
        }

        /** Kept within min..max and, for two thumbs, on its own side of the other one. */
        public void setValue(int newValue) {
            int index = thumbs[0] == this ? 0 : 1;
            int low = index == 0 ? min : Math.max(min, thumbs[0].value);
            int high = index == 1 ? max : Math.min(max, thumbs[1].value);
            newValue = Math.max(low, Math.min(high, newValue));
            if (newValue == value) return;
            value = newValue;
            invalidate();
            if (valueListener != null) valueListener.onValueChanged(MultiSlider.this, this, index, value);
        }
    }

    private final Thumb[] thumbs = {new Thumb(), new Thumb()};
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int min = 0;
    private int max = 100;
    private Thumb dragged;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;

    public MultiSlider(Context context) {
        this(context, null);
    }

    /**
     * Only the View's own attributes are passed on to super, and this stub reads none of the
     * library's own XML attributes, such as thumbNumber. So there are always two thumbs here,
     * while in the library that attribute sets the thumb count.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * dp;
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(2 * dp);
        rangePaint.setColor(0xFF3F51B5);
        rangePaint.setStrokeWidth(4 * dp);
        thumbPaint.setColor(0xFF3F51B5);
        thumbs[1].value = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
        if (max < min) max = min;
        clampThumbs();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        if (min > max) min = max;
        clampThumbs();
    }

    private void clampThumbs() {
        for (Thumb t : thumbs) t.value = Math.max(min, Math.min(max, t.value));
        if (thumbs[0].value > thumbs[1].value) thumbs[0].value = thumbs[1].value;
        invalidate();
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackLength() {
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float xOf(int value) {
        return max == min ? trackStart() : trackStart() + trackLength() * (value - min) / (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), cy, trackStart() + trackLength(), cy, trackPaint);
        canvas.drawLine(xOf(thumbs[0].value), cy, xOf(thumbs[1].value), cy, rangePaint);
        for (Thumb t : thumbs) canvas.drawCircle(xOf(t.value), cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float d0 = Math.abs(x - xOf(thumbs[0].value));
                float d1 = Math.abs(x - xOf(thumbs[1].value));
                // Equal distances (thumbs on top of each other): take the one that can move that way.
                dragged = d0 < d1 || (d0 == d1 && x < xOf(thumbs[0].value)) ? thumbs[0] : thumbs[1];
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (trackingListener != null) trackingListener.onStartTrackingTouch(this, dragged, dragged.value);
                moveTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) moveTo(x);
                    Thumb t = dragged;
                    dragged = null;
                    if (trackingListener != null) trackingListener.onStopTrackingTouch(this, t, t.value);
                }
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float x) {
        float fraction = (x - trackStart()) / trackLength();
        dragged.setValue(Math.round(min + fraction * (max - min)));
    }
}
