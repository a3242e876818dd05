// Stand-in for the DecoView arc library's com.hookedonplay.decoviewlib.DecoView (library not served here): keeps its arc series, applies move events after their delay and draws plain arcs.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;

public class DecoView extends View {
    private final ArrayList<SeriesItem> mSeries = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTotalAngle = 360;
    private int mRotateAngle = 0;

    public DecoView(Context context) {
        super(context);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a series and returns its index. */
    public int addSeries(SeriesItem seriesItem) {
        mSeries.add(seriesItem);
        invalidate();
        return mSeries.size() - 1;
    }

    /** Moves the event's series to the event's value once its delay and duration have passed. */
    public void addEvent(final DecoEvent event) {
        long wait = event.getDelay() + Math.max(0, event.getDuration());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = event.getIndex();
                if (index < 0 || index >= mSeries.size()) return;
                mSeries.get(index).setPosition(event.getEndPosition(), 1f);
                invalidate();
            }
        }, wait);
    }

    public void configureAngles(int totalAngle, int rotateAngle) {
        mTotalAngle = totalAngle;
        mRotateAngle = rotateAngle;
        invalidate();
    }

    /** Drops every series and every pending event. */
    public void deleteAll() {
        mHandler.removeCallbacksAndMessages(null);
        mSeries.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (SeriesItem item : mSeries) {
            float inset = item.getLineWidth() / 2f;
            RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
            float range = item.getMaxValue() - item.getMinValue();
            float sweep = range == 0 ? 0 : mTotalAngle * (item.getPosition() - item.getMinValue()) / range;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(item.getLineWidth());
            mPaint.setColor(item.getColor());
            canvas.drawArc(bounds, 270 + mRotateAngle, sweep, false, mPaint);
        }
    }
}
