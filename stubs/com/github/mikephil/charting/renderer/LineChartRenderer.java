// Stand-in for MPAndroidChart's com.github.mikephil.charting.renderer.LineChartRenderer (library not served here): plain lines through each set's points.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends DataRenderer {
    protected LineChart mChart;

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        for (ILineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setColor(set.getColor());
            float[] prev = null;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = new float[]{e.getX(), e.getY() * mAnimator.getPhaseY()};
                trans.pointValuesToPixel(p);
                if (prev != null) {
                    // Both bezier modes fall through to straight segments, and fill is never
                    // drawn; the library curves those modes and fills when enabled.
                    if (set.getMode() == LineDataSet.Mode.STEPPED) {
                        c.drawLine(prev[0], prev[1], p[0], prev[1], mRenderPaint);
                        c.drawLine(p[0], prev[1], p[0], p[1], mRenderPaint);
                    } else {
                        c.drawLine(prev[0], prev[1], p[0], p[1], mRenderPaint);
                    }
                }
                if (set.isDrawCirclesEnabled()) {
                    mRenderPaint.setColor(set.getCircleColor(i));
                    c.drawCircle(p[0], p[1], 4f, mRenderPaint);
                    mRenderPaint.setColor(set.getColor());
                }
                prev = p;
            }
            mRenderPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        LineData data = mChart.getLineData();
        for (Highlight high : indices) {
            ILineDataSet set = data.getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            float[] p = new float[]{high.getX(), high.getY() * mAnimator.getPhaseY()};
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(p);
            high.setDraw(p[0], p[1]);
            // Only a vertical line in the fixed paint; the library also draws the horizontal one,
            // with the set's colour and dash, as its indicator flags allow.
            c.drawLine(p[0], mViewPortHandler.contentTop(), p[0], mViewPortHandler.contentBottom(), mHighlightPaint);
        }
    }
}
