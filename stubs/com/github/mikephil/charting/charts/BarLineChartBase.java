// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.BarLineChartBase (library not served here): a chart with x and two y axes, a visible x window, taps, drags and selection.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mHighLightPerTapEnabled = true;
    /** The x window shown; NaN while the whole axis is shown. */
    protected float mVisibleXMin = Float.NaN, mVisibleXMax = Float.NaN;
    protected ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;
    protected String[] mXLabels = new String[]{};
    private GestureDetector mGestureDetector;
    private Paint mAxisPaint;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint.setColor(Color.GRAY);
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                if (mGestureListener != null) mGestureListener.onChartSingleTapped(e);
                if (!mHighLightPerTapEnabled) return false;
                Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
                if (h == null || (valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]))) highlightValue(null, true);
                else highlightValue(h, true);
                return true;
            }

            // Only reports to the listener in this stub; the library also zooms in around the tap
            // while double-tap zoom is on, as it is by default.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.DOUBLE_TAP;
                if (mGestureListener != null) mGestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;
                if (mGestureListener != null) mGestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragEnabled) return false;
                mLastGesture = ChartTouchListener.ChartGesture.DRAG;
                translateVisibleX(distanceX);
                if (mGestureListener != null) mGestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }

            // Only reports the fling here, unlike the library, which lets a drag coast and slow
            // down while drag deceleration is on, its default.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastGesture = ChartTouchListener.ChartGesture.FLING;
                if (mGestureListener != null) mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    /**
     * Always false in this stub, unlike the library, which returns the named axis's inverted
     * setting.
     */
    public boolean isInverted(YAxis.AxisDependency axis) { return false; }

    /**
     * Stored only: no gesture here zooms, unlike the library, where a pinch zooms while these are
     * on.
     */
    public void setPinchZoom(boolean enabled) { mPinchZoomEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    /** Shows the whole x axis again. */
    public void fitScreen() {
        mVisibleXMin = Float.NaN;
        mVisibleXMax = Float.NaN;
        if (mData != null) notifyDataSetChanged();
        invalidate();
    }

    public float getLowestVisibleX() {
        return Float.isNaN(mVisibleXMin) ? mXAxis.mAxisMinimum : Math.max(mXAxis.mAxisMinimum, mVisibleXMin);
    }

    public float getHighestVisibleX() {
        return Float.isNaN(mVisibleXMax) ? mXAxis.mAxisMaximum : Math.min(mXAxis.mAxisMaximum, mVisibleXMax);
    }

    private void translateVisibleX(float distancePx) {
        float lo = getLowestVisibleX(), hi = getHighestVisibleX();
        float w = mViewPortHandler.contentWidth();
        if (w <= 0 || (lo <= mXAxis.mAxisMinimum && hi >= mXAxis.mAxisMaximum)) return;
        float shift = distancePx / w * (hi - lo);
        shift = Math.max(mXAxis.mAxisMinimum - lo, Math.min(mXAxis.mAxisMaximum - hi, shift));
        mVisibleXMin = lo + shift;
        mVisibleXMax = hi + shift;
        notifyDataSetChanged();
        invalidate();
    }

    /** The x range the axis covers for the data; bar charts widen it by half a bar. */
    protected void calcMinMax() {
        boolean empty = mData.getEntryCount() == 0;
        mXAxis.calculate(empty ? 0f : mData.getXMin(), empty ? 1f : mData.getXMax());
        // The y range spans the data exactly here, or 0 to 1 when empty; the library's YAxis pads
        // it by its top and bottom space, 10 percent each by default.
        mAxisLeft.calculate(empty ? 0f : mData.getYMin(), empty ? 1f : mData.getYMax());
        mAxisRight.calculate(empty ? 0f : mData.getYMin(), empty ? 1f : mData.getYMax());
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        if (mRenderer != null) mRenderer.initBuffers();
        calcMinMax();
        calculateOffsets();
        prepareValuePx();
        computeAxisLabels();
    }

    @Override
    protected void calculateOffsets() {
        float side = Utils.convertDpToPixel(10f);
        float bottom = Utils.convertDpToPixel(20f);
        mViewPortHandler.restrainViewPort(mExtraLeftOffset + side, mExtraTopOffset + side, mExtraRightOffset + side, mExtraBottomOffset + bottom);
    }

    protected void prepareValuePx() {
        float lo = getLowestVisibleX(), hi = getHighestVisibleX();
        mLeftAxisTransformer.prepareMatrixValuePx(lo, hi - lo, mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(lo, hi - lo, mAxisRight.mAxisMaximum - mAxisRight.mAxisMinimum, mAxisRight.mAxisMinimum);
    }

    /** Spreads labelCount values over the visible x window and asks the formatter for each label. */
    protected void computeAxisLabels() {
        float lo = getLowestVisibleX(), hi = getHighestVisibleX();
        int n = mXAxis.getLabelCount();
        float[] entries = new float[n];
        // Labels fall at evenly spread raw values here, for example 0, 2, 4, 6, 8, 10 for a window
        // 0 to 10 with six labels; the library picks rounded steps and honours granularity.
        for (int i = 0; i < n; i++) entries[i] = lo + (hi - lo) * i / (n - 1);
        mXAxis.mEntries = entries;
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) labels[i] = mXAxis.getFormattedLabel(entries[i]);
        mXLabels = labels;
    }

    /** The entry nearest the touched point, in the set nearest to it. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        // No limit on distance applies here; the library skips entries farther from the touch than
        // its max highlight distance, 500 dp by default.
        if (mData == null) return null;
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled() || set.getEntryCount() == 0) continue;
            Transformer trans = getTransformer(set.getAxisDependency());
            MPPointD value = trans.getValuesByTouchPoint(x, y);
            Entry nearest = null;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (nearest == null || Math.abs(e.getX() - value.x) < Math.abs(nearest.getX() - value.x)) nearest = e;
            }
            MPPointD px = trans.getPixelForValues(nearest.getX(), nearest.getY());
            double distance = distanceToTouch(px, x, y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(nearest.getX(), nearest.getY(), i);
                best.setDraw((float) px.x, (float) px.y);
            }
        }
        return best;
    }

    protected double distanceToTouch(MPPointD px, float x, float y) {
        return Math.hypot(px.x - x, px.y - y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartTouchListener.ChartGesture.NONE;
            if (mGestureListener != null) mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mGestureListener != null) mGestureListener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            super.onDraw(canvas);
            return;
        }
        // Legend and description are not drawn in this stub, unlike the library's onDraw.
        prepareValuePx();
        drawAxis(canvas);
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (valuesToHighlight()) mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        }
        drawMarkers(canvas);
    }

    /** Plain axis lines, limit lines and x labels. */
    private void drawAxis(Canvas canvas) {
        float left = mViewPortHandler.contentLeft(), right = mViewPortHandler.contentRight();
        float top = mViewPortHandler.contentTop(), bottom = mViewPortHandler.contentBottom();
        if (mXAxis.isEnabled()) {
            mAxisPaint.setColor(mXAxis.getTextColor());
            mAxisPaint.setTextSize(mXAxis.getTextSize());
            canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
            for (int i = 0; i < mXLabels.length; i++) {
                float[] p = new float[]{mXAxis.mEntries[i], 0f};
                mLeftAxisTransformer.pointValuesToPixel(p);
                canvas.drawText(mXLabels[i], p[0], bottom + mXAxis.getTextSize(), mAxisPaint);
            }
        }
        // No y-axis labels, grid lines or limit-line labels are drawn here, unlike the library.
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            Transformer trans = getTransformer(axis.getAxisDependency());
            for (LimitLine l : axis.getLimitLines()) {
                float[] p = new float[]{0f, l.getLimit()};
                trans.pointValuesToPixel(p);
                mAxisPaint.setColor(l.getLineColor());
                mAxisPaint.setStrokeWidth(l.getLineWidth());
                canvas.drawLine(left, p[1], right, p[1], mAxisPaint);
            }
            mAxisPaint.setStrokeWidth(1f);
            if (axis.isEnabled()) {
                mAxisPaint.setColor(axis.getTextColor());
                float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
                canvas.drawLine(x, top, x, bottom, mAxisPaint);
            }
        }
    }
}
