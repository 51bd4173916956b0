/*
 * A Drawable that paints an edit field's background. It fills its bounds with the background
 * colour. In the foreground colour it then draws side ticks from mid-height down and a bottom
 * underline, and optionally a filled triangle near the right edge. Colours come from a
 * per-instance Style copied from the static globalStyle at construction, so setStyle() reaches
 * only instances created afterwards. getPadding reserves room for the strokes and, when the arrow
 * is on, for the triangle.
 */
package com.teldafen.teldafen_sp8100.signal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teldafen.teldafen_sp8100.misc.UIController;

public class EditTextBackgroundDeluxe extends Drawable {

    private Paint mPaint;
    private Paint filler;
    private boolean doArrow;

    /**
     * Built when the class first loads, reading RowLayoutDeluxe and UIController at that moment.
     */
    static Style globalStyle = new Style();
    private final Style currStyle = new Style(globalStyle);

    public EditTextBackgroundDeluxe() {
        init(false);
    }

    public EditTextBackgroundDeluxe(boolean doArrow) {
        init(doArrow);
    }

    private void init(boolean doa) {
        mPaint = new Paint();
        // The stroke width of 3 drives every padding value and line offset below.
        mPaint.setStrokeWidth(3);
        doArrow = doa;

        filler = new Paint(Paint.ANTI_ALIAS_FLAG);
        filler.setStrokeWidth(1);
        filler.setColor(currStyle.fgColor);
        filler.setStyle(Paint.Style.FILL_AND_STROKE);
        filler.setAntiAlias(true);

        getMinimumWidth();
    }

    public static void setStyle() {
        globalStyle.setDefaults();
    }

    private static class Style {
        private int textSize;
        private int fgColor;
        private int bgColor;

        public void setDefaults() {
            textSize = RowLayoutDeluxe.getStyle().textSizeRight;
            fgColor = UIController.getInstance().getFgColor();
            bgColor = UIController.getInstance().getBgColor();
        }

        Style() {
            setDefaults();
        }

        /**
         * Colours come from the source Style, but the text size is always read fresh from the row
         * style.
         */
        Style(Style copy) {
            textSize = RowLayoutDeluxe.getStyle().textSizeRight;
            fgColor = copy.fgColor;
            bgColor = copy.bgColor;
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.top = 0;
        // With a stroke of 3, the bottom, left and right padding are 6 each and the top is 0.
        padding.bottom = (int) (mPaint.getStrokeWidth() * 2);
        padding.left = (int) (mPaint.getStrokeWidth() * 2);
        padding.right = (int) (mPaint.getStrokeWidth() * 2);

        if (doArrow) {
            // The arrow adds textSize plus another 6. For example, textSize 20 gives a right
            // padding of 32.
            padding.right += currStyle.textSize + (int) (mPaint.getStrokeWidth() * 2);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect mBounds = getBounds();
        float right = mBounds.width();
        float bottom = mBounds.height();

        mPaint.setColor(currStyle.bgColor);
        canvas.drawRect(getBounds(), mPaint);
        mPaint.setColor(currStyle.fgColor);

        // Offsetting by half the stroke keeps each 3-wide line fully inside the bounds instead of
        // half clipped at the edge.
        canvas.drawLine(
                mPaint.getStrokeWidth() / 2, mBounds.height() / 2 - mPaint.getStrokeWidth() / 2,
                mPaint.getStrokeWidth() / 2, bottom - mPaint.getStrokeWidth() / 2, mPaint);

        canvas.drawLine(
                right - mPaint.getStrokeWidth() / 2, mBounds.height() / 2 - mPaint.getStrokeWidth() / 2,
                right - mPaint.getStrokeWidth() / 2, bottom - mPaint.getStrokeWidth() / 2, mPaint);

        canvas.drawLine(
                0, bottom - mPaint.getStrokeWidth() / 2,
                right, bottom - mPaint.getStrokeWidth() / 2, mPaint);

        if (doArrow) {
            // The triangle has its right angle at bottomLeft, inset 6 from the right and bottom.
            // Its horizontal leg runs left as far as the vertical leg runs down from mid-height.
            // Example: height 40 gives points (right-6,20), (right-6,34) and (right-20,34).
            Point topLeft = new Point((int) (right - (mPaint.getStrokeWidth() * 2)), mBounds.height() / 2);
            Point bottomLeft = new Point((int) (right - (mPaint.getStrokeWidth() * 2)), (int) (bottom - (mPaint.getStrokeWidth() * 2)));
            Point bottomRight = new Point((int) ((right - (mPaint.getStrokeWidth() * 2) - (bottom - mPaint.getStrokeWidth() * 2 - mBounds.height() / 2))), (int) (bottom - (mPaint.getStrokeWidth() * 2)));

            Path mPath = new Path();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.moveTo(topLeft.x, topLeft.y);
            mPath.lineTo(bottomLeft.x, bottomLeft.y);
            mPath.lineTo(bottomRight.x, bottomRight.y);
            mPath.lineTo(topLeft.x, topLeft.y);
            mPath.close();

            canvas.drawPath(mPath, filler);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Any level change redraws the drawable and reports the change as handled.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
// Alpha is ignored.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
// Color filters are ignored.
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, so callers do not assume every pixel is covered.
        return PixelFormat.TRANSLUCENT;
    }
}
