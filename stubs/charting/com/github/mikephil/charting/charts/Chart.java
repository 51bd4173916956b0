// Stand-in for the MPAndroidChart 2.x chart library, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart view: x labels along the bottom, the left axis' range up the side, the legend above at
 * the right, and the data drawn by the subclass in between. Only the left y axis is drawn; the
 * right one keeps its settings for data sets that depend on it.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    // Sizes in dp.
    private static final float LABEL_TEXT_SIZE = 10f, PADDING = 5f;

    protected T mData;
    protected XAxis mXAxis = new XAxis();
    protected YAxis mAxisLeft = new YAxis();
    protected YAxis mAxisRight = new YAxis();
    protected Legend mLegend = new Legend();
    protected ChartAnimator mAnimator = new ChartAnimator();
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    // The x indexes at the content's left and right edges, set by notifyDataSetChanged.
    protected float mXChartMin, mXChartMax;
    protected final float mDensity;
    // No description is drawn and the chart never scrolls, so these are only stored.
    private String mDescription = "";
    private boolean mScrollDisabled = false;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mAxisPaint = new Paint();
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mLabelPaint.setTextSize(LABEL_TEXT_SIZE * mDensity);
        mLabelPaint.setColor(Color.DKGRAY);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mGridPaint.setColor(Color.LTGRAY);
        mAxisPaint.setColor(Color.GRAY);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void disableScroll() {
        mScrollDisabled = true;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public float getXChartMin() {
        return mXChartMin;
    }

    public float getXChartMax() {
        return mXChartMax;
    }

    /**
     * Takes in the current x value count and axis ranges; drawing uses them until the next call.
     */
    public void notifyDataSetChanged() {
        if(mData == null) {
            return;
        }
        calcXRange();
        mLeftAxisTransformer.prepare(mXChartMin, mXChartMax, mAxisLeft.getAxisMinValue(), mAxisLeft.getAxisMaxValue());
        mRightAxisTransformer.prepare(mXChartMin, mXChartMax, mAxisRight.getAxisMinValue(), mAxisRight.getAxisMaxValue());
    }

    /**
     * Sets mXChartMin and mXChartMax from the data's x value count.
     */
    protected abstract void calcXRange();

    /**
     * Draws the data sets inside the content rect.
     */
    protected abstract void drawData(Canvas canvas);

    /**
     * Wrap content gives the width on offer and the minimum height set on the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), 0), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mData == null) {
            return;
        }
        calcContentRect();
        drawAxes(canvas);
        drawData(canvas);
        drawValues(canvas);
        drawLegend(canvas);
    }

    /**
     * Insets the content from the view's edges by the left labels' width, the x labels' height
     * and, when enabled, the legend's height; the right inset leaves room for half the last label.
     */
    private void calcContentRect() {
        float pad = PADDING * mDensity;
        float textHeight = mLabelPaint.descent() - mLabelPaint.ascent();
        float left = pad, top = pad, right = pad, bottom = 2 * pad + textHeight;
        if(mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            for(float value : yLabelValues(mAxisLeft)) {
                left = Math.max(left, mLabelPaint.measureText(mFormat.format(value)) + 2 * pad);
            }
        }
        if(mLegend.isEnabled()) {
            top += textHeight + pad;
        }
        List<String> xVals = mData.getXVals();
        if(!xVals.isEmpty()) {
            right += mLabelPaint.measureText(xVals.get(xVals.size() - 1)) / 2;
        }
        mViewPortHandler.setContentRect(left, top, getWidth() - right, getHeight() - bottom);
    }

    /**
     * labelCount values spread evenly from the axis' min to its max; one label shows the min.
     */
    private float[] yLabelValues(YAxis axis) {
        int count = Math.max(axis.getLabelCount(), 0);
        float min = axis.getAxisMinValue(), max = axis.getAxisMaxValue();
        float[] values = new float[count];
        for(int i = 0; i < count; i++) {
            values[i] = (count == 1) ? min : min + i * (max - min) / (count - 1);
        }
        return values;
    }

    /**
     * Left axis labels and horizontal grid lines, every (labelsToSkip + 1)th x label and its
     * vertical grid line, then the left and bottom axis lines.
     */
    private void drawAxes(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        float pad = PADDING * mDensity;
        float centreOffset = -(mLabelPaint.ascent() + mLabelPaint.descent()) / 2;
        float[] point = new float[2];

        if(mAxisLeft.isEnabled()) {
            mLabelPaint.setTextAlign(Paint.Align.RIGHT);
            for(float value : yLabelValues(mAxisLeft)) {
                point[0] = mXChartMin;
                point[1] = value;
                mLeftAxisTransformer.pointValuesToPixel(point);
                if(mAxisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(content.left, point[1], content.right, point[1], mGridPaint);
                }
                if(mAxisLeft.isDrawLabelsEnabled()) {
                    canvas.drawText(mFormat.format(value), content.left - pad, point[1] + centreOffset, mLabelPaint);
                }
            }
        }

        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        List<String> xVals = mData.getXVals();
        for(int i = 0; i < xVals.size(); i += mXAxis.getLabelsToSkip() + 1) {
            point[0] = i;
            point[1] = 0;
            mLeftAxisTransformer.pointValuesToPixel(point);
            if(mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(point[0], content.top, point[0], content.bottom, mGridPaint);
            }
            canvas.drawText(xVals.get(i), point[0], content.bottom + pad - mLabelPaint.ascent(), mLabelPaint);
        }

        canvas.drawLine(content.left, content.top, content.left, content.bottom, mAxisPaint);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mAxisPaint);
    }

    /**
     * The value of each entry in the visible x range, above its point, for sets that draw values.
     */
    private void drawValues(Canvas canvas) {
        float pad = PADDING * mDensity;
        float[] point = new float[2];
        for(IDataSet<? extends Entry> set : mData.getDataSets()) {
            if(!set.isVisible() || !set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setColor(set.getColor());
            mValuePaint.setTextSize(set.getValueTextSize() * mDensity);
            Transformer trans = getTransformer(set.getAxisDependency());
            for(int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if(e.getXIndex() < mXChartMin || e.getXIndex() > mXChartMax) {
                    continue;
                }
                point[0] = e.getXIndex();
                point[1] = e.getVal() * mAnimator.getPhaseY();
                trans.pointValuesToPixel(point);
                if(mViewPortHandler.isInBoundsY(point[1])) {
                    canvas.drawText(mFormat.format(e.getVal()), point[0], point[1] - pad, mValuePaint);
                }
            }
        }
    }

    /**
     * One row above the content, ending at the right edge: a square and the label of each data
     * set, both in the set's colour.
     */
    private void drawLegend(Canvas canvas) {
        if(!mLegend.isEnabled()) {
            return;
        }
        float pad = PADDING * mDensity;
        float form = mLabelPaint.getTextSize();
        float textHeight = mLabelPaint.descent() - mLabelPaint.ascent();
        mLabelPaint.setTextAlign(Paint.Align.LEFT);

        float x = getWidth() - pad + 2 * pad;
        for(IDataSet<? extends Entry> set : mData.getDataSets()) {
            x -= form + pad + mLabelPaint.measureText(legendLabel(set)) + 2 * pad;
        }
        int labelColor = mLabelPaint.getColor();
        for(IDataSet<? extends Entry> set : mData.getDataSets()) {
            String label = legendLabel(set);
            mLabelPaint.setColor(set.getColor());
            float formTop = pad + (textHeight - form) / 2;
            canvas.drawRect(x, formTop, x + form, formTop + form, mLabelPaint);
            canvas.drawText(label, x + form + pad, pad - mLabelPaint.ascent(), mLabelPaint);
            x += form + pad + mLabelPaint.measureText(label) + 2 * pad;
        }
        mLabelPaint.setColor(labelColor);
    }

    // Series may be unnamed.
    private static String legendLabel(IDataSet<? extends Entry> set) {
        return set.getLabel() == null ? "" : set.getLabel();
    }
}
