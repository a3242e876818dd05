// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.ChartAnimator (library not served here): the drawing phases (no animation: always whole).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }

    public float getPhaseY() { return mPhaseY; }
}
