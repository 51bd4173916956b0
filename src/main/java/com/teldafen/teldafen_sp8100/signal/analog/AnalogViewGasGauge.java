/*
 * Shows one analog signal as a read-only gauge: a title, a half-circle dial and the value text,
 * stacked vertically and each centred. setTitle fills the title. setValue puts the formatted
 * string under the dial and passes the percent to DialView, which clamps it to 0..100, stores it
 * and redraws. remove drops the three child references before the base class's own removal.
 */
package com.teldafen.teldafen_sp8100.signal.analog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.teldafen.teldafen_sp8100.misc.UIController;
import com.teldafen.teldafen_sp8100.signal.RowLayoutDeluxe;

/**
 * Handles "gauge" style analog signals: title, a half-circle dial filled to the percent, and the
 * value. Always read-only.
 */

public class AnalogViewGasGauge extends AnalogViewBase {
    private TextView titleView;
    private DialView dialView;
    private TextView valString;

    public AnalogViewGasGauge(Context context, AttributeSet attrs, byte[] preamble, boolean readOnly, int index)
    {
        super(context, attrs, preamble, readOnly, index);
        titleView = new TextView(context, attrs);
        dialView = new DialView(context);
        valString = new TextView(context, attrs);

        super.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(params);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        dialView.setLayoutParams(params);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        valString.setLayoutParams(params);

        RowLayoutDeluxe.applyRightTextStyle(titleView, style);
        RowLayoutDeluxe.applyRightTextStyle(valString, style);
        this.addView(titleView);
        this.addView(dialView);
        this.addView(valString);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    @Override
    public void setValue(int v, double actual, String str, double percent)
    {
        valString.setText(str);
        dialView.setPercent(percent);
    }

    @Override
    public void remove()
    {
        // After this, setTitle and setValue would dereference null, so neither may be called once
        // the view is removed.
        titleView = null;
        dialView = null;
        valString = null;
        super.remove();
    }

    /**
     * Half-circle dial: a faint track from left to right, the part up to the percent filled, and
     * a needle at the percent.
     */
    private static class DialView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final float strokeWidth;
        private final int dialWidth;
        private double percent = 0;

        DialView(Context context)
        {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            strokeWidth = 12 * density;
            // Preferred sizes in pixels: at density 2 the stroke is 24 px and the dial 320 px
            // wide.
            dialWidth = (int) (160 * density);

            // The colours are read once here, so the paints keep the foreground colour from when
            // the dial was built.
            int fg = UIController.getInstance().getFgColor();
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(strokeWidth);
            trackPaint.setColor(Color.argb(64, Color.red(fg), Color.green(fg), Color.blue(fg)));
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth);
            fillPaint.setColor(fg);
            needlePaint.setStyle(Paint.Style.STROKE);
            needlePaint.setStrokeWidth(strokeWidth / 4);
            needlePaint.setStrokeCap(Paint.Cap.ROUND);
            needlePaint.setColor(fg);
        }

        void setPercent(double percent)
        {
            if (percent < 0) percent = 0;
            if (percent > 100) percent = 100;
            this.percent = percent;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = resolveSize(dialWidth, widthMeasureSpec);
            // The height is half the width (the radius) plus one stroke width, leaving room for
            // half a stroke above the arc and below the centre. A 320 px width gives 160 + 24 =
            // 184 px.
            int h = resolveSize(w / 2 + (int) strokeWidth, heightMeasureSpec);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float half = strokeWidth / 2;
            // The radius fits both half the width and the height minus a stroke, then loses half a
            // stroke so the stroke's outer edge stays inside. For 320 x 184 with a 24 px stroke
            // this is min(160, 160) - 12 = 148; a view too small for a stroke draws nothing.
            float radius = Math.min(getWidth() / 2f, getHeight() - strokeWidth) - half;
            if (radius <= 0)
                return;
            float cx = getWidth() / 2f;
            // The centre lies half a stroke plus the radius plus half a stroke from the top: 12 +
            // 148 + 12 = 172 in the example. The stroke's outer edge then spans x = 0 to 320
            // exactly.
            float cy = half + radius + half;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

            // 180 degrees is the left end; the dial sweeps clockwise over the top to the right end
            float sweep = (float) (180 * percent / 100);
            canvas.drawArc(oval, 180, 180, false, trackPaint);
            canvas.drawArc(oval, 180, sweep, false, fillPaint);

            // Canvas angles run clockwise with y pointing down, so 270 degrees is straight up. At
            // 50 percent the sweep is 90 and a is 270 degrees, giving cos 0 and sin -1, so the
            // needle ends radius pixels above the centre.
            double a = Math.toRadians(180 + sweep);
            canvas.drawLine(cx, cy, cx + (float) (Math.cos(a) * radius),
                    cy + (float) (Math.sin(a) * radius), needlePaint);
        }
    }
}
