// Stand-in for the segmented-control library's com.addisonelliott.segmentedbutton.SegmentedButtonGroup (library not served here): a row of choices, one selected, that tells its listener when the selection moves.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {
    private int mPosition = 0;
    private OnPositionChangedListener mOnPositionChangedListener;

    public SegmentedButtonGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Each child is a choice: a tap on it selects it. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setClickable(true);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPosition(indexOfChild(v), true);
            }
        });
        refreshSelection();
    }

    public int getPosition() { return mPosition; }

    /** Selects a choice; the listener hears of it when the position changes. */
    public void setPosition(int position, boolean animate) {
        if (position < 0 || position >= getChildCount() || position == mPosition) return;
        mPosition = position;
        refreshSelection();
        if (mOnPositionChangedListener != null) mOnPositionChangedListener.onPositionChanged(position);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        mOnPositionChangedListener = listener;
    }

    private void refreshSelection() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == mPosition);
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }
}
