// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (library not served here): range, labels and limit lines of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mGranularityEnabled = false;
    protected int mLabelCount = 6;
    protected List<LimitLine> mLimitLines = new ArrayList<>();
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    /** The values labelled along the axis, worked out when the chart lays out its data. */
    public float[] mEntries = new float[]{};

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }

    public void setGranularityEnabled(boolean enabled) { mGranularityEnabled = enabled; }

    /** Kept between 2 and 25 as the library does. */
    public void setLabelCount(int count) {
        if (count > 25) count = 25;
        if (count < 2) count = 2;
        mLabelCount = count;
    }

    public int getLabelCount() { return mLabelCount; }

    public void setValueFormatter(ValueFormatter f) { mAxisValueFormatter = f; }

    public void addLimitLine(LimitLine l) { mLimitLines.add(l); }

    public List<LimitLine> getLimitLines() { return mLimitLines; }

    public void removeAllLimitLines() { mLimitLines.clear(); }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void resetAxisMaximum() { mCustomAxisMax = false; }

    /** Range from the data, unless a custom minimum or maximum was set. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (min == max) { max = max + 1f; min = min - 1f; }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    /** The label text for one value: the formatter's, or the plain number. */
    public String getFormattedLabel(float value) {
        if (mAxisValueFormatter == null) return String.valueOf(value);
        return mAxisValueFormatter.getFormattedValue(value);
    }
}
