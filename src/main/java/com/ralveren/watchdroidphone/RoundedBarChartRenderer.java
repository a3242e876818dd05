/*
 * Draws each bar with only its top corners rounded, using a radius in pixels set through
 * setRadius. drawDataSet follows the base renderer: optional shadows come first, and then the bar
 * buffer is fed and converted to pixels. The buffer is walked four values per bar, skipping bars
 * left of the view and stopping past its right edge. roundRect builds both the bar outline and the
 * border, while shadows use a plain round rect over the full content height. radius starts at 0,
 * so bars stay square until setRadius is called.
 */
package com.ralveren.watchdroidphone;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Gráfico de barras sin ángulos
 */
public class RoundedBarChartRenderer extends com.github.mikephil.charting.renderer.BarChartRenderer {

    /**
     * Reused for every shadow bar, so only its fields change inside the loop.
     */
    private RectF bounds = new RectF();
    private int radius;

    public RoundedBarChartRenderer(com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider  chart, com.github.mikephil.charting.animation.ChartAnimator animator, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /**
     * Traces the outline from the right edge's upper corner leftward along the top, down the left,
     * along the bottom and up the right; each flag picks a quadratic curve or a square corner.
     * Radii are clamped to 0 and to half the side: width 20 with rx 15 gives rx 10 and no straight
     * top.
     */
    private Path roundRect(RectF rect, float rx, float ry, boolean tl, boolean tr, boolean br, boolean bl) {
        float top = rect.top;
        float left = rect.left;
        float right = rect.right;
        float bottom = rect.bottom;

        Path path = new Path();

        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        path.moveTo(right, top + ry);
        // A curve ends rx left and ry up; the square branch reaches the same point with two lines,
        // so later segments line up either way.
        if (tr)
            path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        else {
            path.rLineTo(0, -ry);
            path.rLineTo(-rx,0);
        }
        path.rLineTo(-widthMinusCorners, 0);
        if (tl)
            path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }
        path.rLineTo(0, heightMinusCorners);

        if (bl)
            path.rQuadTo(0, ry, rx, ry);//bottom-left corner
        else {
            path.rLineTo(0, ry);
            path.rLineTo(rx,0);
        }


        path.rLineTo(widthMinusCorners, 0);
        if (br)
            path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        else {
            path.rLineTo(rx, 0);
            path.rLineTo(0, -ry);
        }
        path.rLineTo(0,-heightMinusCorners);
        path.close();//Given close, last lineto can be removed.

        return path;
    }

    @Override
    protected void drawDataSet(Canvas c, com.github.mikephil.charting.interfaces.datasets.IBarDataSet dataSet, int index) {

        com.github.mikephil.charting.utils.Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        mBarBorderPaint.setColor(dataSet.getBarBorderColor());
        mBarBorderPaint.setStrokeWidth(com.github.mikephil.charting.utils.Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

        mShadowPaint.setColor(dataSet.getBarShadowColor());

        // The border is drawn only for a positive border width.
        final boolean drawBorder = dataSet.getBarBorderWidth() > 0f;

        float phaseX = mAnimator.getPhaseX();
        float phaseY = mAnimator.getPhaseY();

        // draw the bar shadow before the values
        if (mChart.isDrawBarShadowEnabled()) {
            mShadowPaint.setColor(dataSet.getBarShadowColor());

            // Half width in x units; left and right are set before conversion to pixels.
            float barWidth = mChart.getBarData().getBarWidth() / 2.0f;

            // Ceil rounds a partial count up. 10 × 0.55 gives 6, capped at W().
            double visibleElements = Math.min(Math.ceil((double)(dataSet.getEntryCount() * phaseX)),dataSet.getEntryCount());
            for (int j2 = 0; j2 < visibleElements; j2++) {

                float x = dataSet.getEntryForIndex(j2).getX();

                bounds.left = x - barWidth;
                bounds.right = x + barWidth;

                trans.rectValueToPixel(bounds);

                // Bars lie in x order, so a bar left of the view is skipped and the first one past
                // the right edge ends the loop.
                if (!mViewPortHandler.isInBoundsLeft(bounds.right))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(bounds.left))
                    break;

                // Top and bottom are set after conversion, straight to the content area's pixel
                // edges, so a shadow spans the full height.
                bounds.top = mViewPortHandler.contentTop();
                bounds.bottom = mViewPortHandler.contentBottom();

                // Shadows round all four corners, unlike the bars.
                c.drawRoundRect(bounds, radius, radius, mShadowPaint);
            }
        }

        // initialize the buffer
        com.github.mikephil.charting.buffer.BarBuffer buffer = mBarBuffers[index];
        buffer.setPhases(phaseX, phaseY);
        buffer.setDataSet(index);
        buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
        buffer.setBarWidth(mChart.getBarData().getBarWidth());
        // After feeding, the buffer holds left, top, right and bottom for each bar, which is why
        // the loop below steps by four and j / 4 is the bar index.
        buffer.feed(dataSet);

        trans.pointValuesToPixel(buffer.buffer);

        boolean isSingleColor = dataSet.getColors().size() == 1;

        if (isSingleColor)
            mRenderPaint.setColor(dataSet.getColor());

        for (int j = 0; j < buffer.size(); j += 4) {

            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                continue;

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                break;

            if (!isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor(j / 4));
            }

            if (dataSet.getGradientColor() != null) {
                com.github.mikephil.charting.model.GradientColor gradient = dataSet.getGradientColor();
                // Vertical gradient from the bar's bottom (j + 3) to its top (j + 1).
                mRenderPaint.setShader(new LinearGradient(buffer.buffer[j], buffer.buffer[j + 3], buffer.buffer[j], buffer.buffer[j + 1], gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.MIRROR));
            }

            // When getGradientColors() is non-null this shader replaces any one set just above.
            if(dataSet.getGradientColors()!=null)
                mRenderPaint.setShader(new LinearGradient(buffer.buffer[j], buffer.buffer[j + 3], buffer.buffer[j], buffer.buffer[j + 1], dataSet.getGradientColor(j/4).getStartColor(),dataSet.getGradientColor(j/4).getEndColor(), Shader.TileMode.MIRROR));

            //Rounded rect with only the top corners rounded
            final RectF rect = new RectF(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]);
            // The flags are tl, tr, br, bl, so only the two corners on the edge with the smaller
            // pixel y are curved.
            c.drawPath(roundRect(rect, radius,radius, true, true, false, false), mRenderPaint);

            if (drawBorder) {
                RectF border = new RectF(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 3]);
                // The border strokes the same outline over the filled bar with mBarBorderPaint.
                c.drawPath(roundRect(border, radius,radius,true,true,false,false), mBarBorderPaint);
            }
        }
    }

    /**
     * Shared by shadows and bars; takes effect on the next draw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }
}
