// Stand-in for DecoView's com.hookedonplay.decoviewlib.charts.SeriesItem (library not served here): one arc series, its range, position and listeners.
package com.hookedonplay.decoviewlib.charts;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public class SeriesItem {
    private final int mColor;
    private final float mMinValue;
    private final float mMaxValue;
    private final float mLineWidth;
    private float mPosition;
    private final ArrayList<SeriesItemListener> mListeners = new ArrayList<>();

    private SeriesItem(Builder builder) {
        mColor = builder.mColor;
        mMinValue = builder.mMinValue;
        mMaxValue = builder.mMaxValue;
        mLineWidth = builder.mLineWidth;
        mPosition = builder.mInitialValue;
    }

    public int getColor() { return mColor; }

    public float getMinValue() { return mMinValue; }

    public float getMaxValue() { return mMaxValue; }

    public float getLineWidth() { return mLineWidth; }

    /** The value the arc shows now. */
    public float getPosition() { return mPosition; }

    public void addArcSeriesItemListener(SeriesItemListener listener) { mListeners.add(listener); }

    /**
     * Moves the arc to a value (kept within the range) and tells the listeners how far the move
     * has gone (percentComplete) and, as a share of the range, how much of the arc is shown.
     */
    public void setPosition(float position, float percentComplete) {
        mPosition = Math.max(mMinValue, Math.min(mMaxValue, position));
        float shown = mMaxValue == mMinValue ? 0f : (mPosition - mMinValue) / (mMaxValue - mMinValue);
        for (SeriesItemListener l : mListeners) {
            l.onSeriesItemAnimationProgress(percentComplete, mPosition);
            l.onSeriesItemDisplayProgress(shown);
        }
    }

    public interface SeriesItemListener {
        void onSeriesItemAnimationProgress(float percentComplete, float currentPosition);

        void onSeriesItemDisplayProgress(float percentComplete);
    }

    public static class Builder {
        private final int mColor;
        private float mMinValue = 0f;
        private float mMaxValue = 100f;
        private float mInitialValue = 0f;
        private float mLineWidth = 30f;
        private Interpolator mInterpolator;

        public Builder(int color) {
            mColor = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            if (minValue >= maxValue) throw new IllegalArgumentException("minValue must be less than maxValue");
            mMinValue = minValue;
            mMaxValue = maxValue;
            mInitialValue = initialValue;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            mLineWidth = lineWidth;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
