// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws a line chart's data sets as lines; drawExtras is where subclasses add to them.
 */
public class LineChartRenderer {
    protected LineDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The x indexes visible in the content, set by drawData.
    protected int mMinX, mMaxX;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mCirclePaintInner.setStyle(Paint.Style.FILL);
        mCirclePaintInner.setColor(Color.WHITE);
    }

    /**
     * Draws each visible data set as one line through its entries in the visible x range, in
     * entry order, clipped to the content.
     */
    public void drawData(Canvas c) {
        mMinX = Math.max((int) Math.ceil(mChart.getXChartMin()), 0);
        mMaxX = (int) Math.floor(mChart.getXChartMax());
        float phaseY = mAnimator.getPhaseY();
        float density = Resources.getSystem().getDisplayMetrics().density;
        float[] point = new float[2];

        c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        for(ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if(!dataSet.isVisible() || dataSet.getEntryCount() == 0) {
                continue;
            }
            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
            Path path = new Path();
            boolean first = true;
            int count = (int) Math.ceil(dataSet.getEntryCount() * mAnimator.getPhaseX());
            for(int j = 0; j < count; j++) {
                Entry e = dataSet.getEntryForIndex(j);
                if(e.getXIndex() < mMinX || e.getXIndex() > mMaxX) {
                    continue;
                }
                point[0] = e.getXIndex();
                point[1] = e.getVal() * phaseY;
                trans.pointValuesToPixel(point);
                if(first) {
                    path.moveTo(point[0], point[1]);
                    first = false;
                } else {
                    path.lineTo(point[0], point[1]);
                }
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(dataSet.getColor());
            mRenderPaint.setStrokeWidth(dataSet.getLineWidth() * density);
            mRenderPaint.setPathEffect(dataSet.getDashPathEffect());
            c.drawPath(path, mRenderPaint);
        }
        mRenderPaint.setPathEffect(null);
        c.restore();
    }

    /**
     * Called after drawData; draws nothing here.
     */
    public void drawExtras(Canvas c) {
    }
}
