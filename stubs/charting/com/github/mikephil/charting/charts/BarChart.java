// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Bar chart: each x label gets an equal slot across the content, and each entry a bar in its
 * slot from 0 to its value.
 */
public class BarChart extends Chart<BarData> {
    // Bar width as a share of its slot.
    private static final float BAR_WIDTH = 0.8f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void calcXRange() {
        mXChartMin = -0.5f;
        mXChartMax = mData.getXVals().size() - 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float phaseY = mAnimator.getPhaseY();
        float[] corners = new float[4];
        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        for(BarDataSet set : mData.getDataSets()) {
            if(!set.isVisible()) {
                continue;
            }
            mBarPaint.setColor(set.getColor());
            Transformer trans = getTransformer(set.getAxisDependency());
            for(int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                corners[0] = e.getXIndex() - BAR_WIDTH / 2;
                corners[1] = e.getVal() * phaseY;
                corners[2] = e.getXIndex() + BAR_WIDTH / 2;
                corners[3] = 0;
                trans.pointValuesToPixel(corners);
                canvas.drawRect(corners[0], Math.min(corners[1], corners[3]), corners[2],
                        Math.max(corners[1], corners[3]), mBarPaint);
            }
        }
        canvas.restore();
    }
}
