// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.renderer.LineChartRenderer;

/**
 * Line chart: the first x label at the content's left edge and the last at its right; its
 * renderer draws the lines and then its extras.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {
    private LineChartRenderer mRenderer;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public void setRenderer(LineChartRenderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void calcXRange() {
        mXChartMin = 0;
        mXChartMax = mData.getXVals().size() - 1;
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderer.drawData(canvas);
        mRenderer.drawExtras(canvas);
    }
}
