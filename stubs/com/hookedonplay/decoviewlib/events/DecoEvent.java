// Stand-in for DecoView's com.hookedonplay.decoviewlib.events.DecoEvent (library not served here): a move of one series to a value, after a delay, over a duration.
package com.hookedonplay.decoviewlib.events;

/**
 * Only a move event: unlike the library's DecoEvent, which also builds show, hide and effect
 * events, this one holds just an end position, series index, delay and duration.
 */
public class DecoEvent {
    private final float mEndPosition;
    private final int mIndex;
    private final long mDelay;
    private final long mDuration;

    private DecoEvent(Builder builder) {
        mEndPosition = builder.mEndPosition;
        mIndex = builder.mIndex;
        mDelay = builder.mDelay;
        mDuration = builder.mDuration;
    }

    public float getEndPosition() { return mEndPosition; }

    public int getIndex() { return mIndex; }

    public long getDelay() { return mDelay; }

    public long getDuration() { return mDuration; }

    public static class Builder {
        private final float mEndPosition;
        private int mIndex = -1;
        private long mDelay = 0;
        private long mDuration = -1;

        public Builder(float endPosition) {
            mEndPosition = endPosition;
        }

        public Builder setIndex(int index) {
            mIndex = index;
            return this;
        }

        public Builder setDelay(long delay) {
            mDelay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
