package com.teldafen.teldafen_sp8100.signal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round joystick: a base with a border and a button that follows the finger, kept inside the base.
 * While dragged it reports the angle (0..359, counter-clockwise from the right, so 90 is up) and
 * the strength (0..100, the button's distance from the centre over the base radius). Starts
 * disabled; touches are taken only when enabled.
 */
public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private OnMoveListener mListener;
    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAutoReCenter = true;

    // Button offset from the centre, in pixels (y grows downwards)
    private float mButtonX = 0;
    private float mButtonY = 0;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaint.setStyle(Paint.Style.FILL);
        mBasePaint.setColor(Color.TRANSPARENT);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStrokeWidth(3);
        mButtonPaint.setStyle(Paint.Style.FILL);
        mButtonPaint.setColor(Color.DKGRAY);
        setEnabled(false);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        mListener = listener;
    }

    public void setButtonColor(int color) {
        mButtonPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /** Colour of the round base; the rest of the view stays transparent. */
    @Override
    public void setBackgroundColor(int color) {
        mBasePaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setAutoReCenterButton(boolean autoReCenter) {
        mAutoReCenter = autoReCenter;
    }

    // A quarter of the half size goes to the button, so it stays in the view at full deflection
    private float getButtonRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.25f;
    }

    private float getBaseRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - getButtonRadius();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float baseRadius = getBaseRadius();
        if (baseRadius <= 0)
            return;
        canvas.drawCircle(cx, cy, baseRadius, mBasePaint);
        canvas.drawCircle(cx, cy, baseRadius, mBorderPaint);
        canvas.drawCircle(cx + mButtonX, cy + mButtonY, getButtonRadius(), mButtonPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        float baseRadius = getBaseRadius();
        if (baseRadius <= 0)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keep a surrounding scroll view from taking the drag
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);

                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (distance > baseRadius) {
                    dx = (float) (dx * baseRadius / distance);
                    dy = (float) (dy * baseRadius / distance);
                    distance = baseRadius;
                }
                mButtonX = dx;
                mButtonY = dy;
                invalidate();

                // Screen y grows downwards, so -dy makes the angle counter-clockwise
                int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
                if (angle < 0) angle += 360;
                if (angle >= 360) angle -= 360;
                int strength = (int) Math.round(distance * 100 / baseRadius);
                if (mListener != null)
                    mListener.onMove(angle, strength);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mAutoReCenter) {
                    mButtonX = 0;
                    mButtonY = 0;
                    invalidate();
                    if (mListener != null)
                        mListener.onMove(0, 0);
                }
                return true;
        }
        return true;
    }
}
