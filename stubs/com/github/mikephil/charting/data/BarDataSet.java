// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarDataSet (library not served here): a set of bars.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private int mBarShadowColor = Color.rgb(215, 215, 215);
    private float mBarBorderWidth = 0.0f;
    private int mBarBorderColor = Color.BLACK;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * There are no setters here, so border colour, border width and shadow colour keep these
     * defaults, unlike the library, whose setters change them.
     */
    public int getBarBorderColor() { return mBarBorderColor; }

    public float getBarBorderWidth() { return mBarBorderWidth; }

    public int getBarShadowColor() { return mBarShadowColor; }
}
