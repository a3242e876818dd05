// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.Transformer (library not served here): maps chart values to pixels and back.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    protected ViewPortHandler mViewPortHandler;
    private float mXChartMin = 0f, mDeltaX = 1f, mYChartMin = 0f, mDeltaY = 1f;
    private boolean mInverted = false;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The value window shown in the content area: x from xChartMin over deltaX, y from yChartMin over deltaY. */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        mDeltaX = deltaX == 0f ? 1f : deltaX;
        mYChartMin = yChartMin;
        mDeltaY = deltaY == 0f ? 1f : deltaY;
    }

    private float xToPx(float x) {
        return mViewPortHandler.contentLeft() + (x - mXChartMin) / mDeltaX * mViewPortHandler.contentWidth();
    }

    private float yToPx(float y) {
        float part = (y - mYChartMin) / mDeltaY * mViewPortHandler.contentHeight();
        return mInverted ? mViewPortHandler.contentTop() + part : mViewPortHandler.contentBottom() - part;
    }

    /** Turns x/y value pairs into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = xToPx(pts[i]);
            pts[i + 1] = yToPx(pts[i + 1]);
        }
    }

    /** Turns a rectangle given in values (left/right x, top/bottom y) into pixels, in place. */
    public void rectValueToPixel(RectF r) {
        r.set(xToPx(r.left), yToPx(r.top), xToPx(r.right), yToPx(r.bottom));
    }

    /** The chart value under a touched pixel. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        float w = mViewPortHandler.contentWidth();
        float h = mViewPortHandler.contentHeight();
        double vx = mXChartMin + (w == 0 ? 0 : (x - mViewPortHandler.contentLeft()) / w * mDeltaX);
        float part = mInverted ? y - mViewPortHandler.contentTop() : mViewPortHandler.contentBottom() - y;
        double vy = mYChartMin + (h == 0 ? 0 : part / h * mDeltaY);
        return new MPPointD(vx, vy);
    }

    public MPPointD getPixelForValues(float x, float y) {
        return new MPPointD(xToPx(x), yToPx(y));
    }
}
