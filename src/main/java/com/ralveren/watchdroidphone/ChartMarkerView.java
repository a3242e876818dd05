/*
 * Marker popup for an MPAndroidChart chart that shows a date, a time slot and the y value for the
 * highlighted entry. The entry's x becomes a time as baseTime plus x times interval, in
 * milliseconds. getOffsetForDrawingAtPoint picks where the box sits relative to the point. draw
 * calls it with y 0, adds a vertical guide line and a pointer triangle on the matching side, and
 * then paints the view at that offset.
 */
package com.ralveren.watchdroidphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class ChartMarkerView extends com.github.mikephil.charting.components.MarkerView {

    /**
     * Gap between point and box and size of the pointer triangle, in pixels; the constructor
     * replaces the default 40 with 9 dp.
     */
    public int markerOffset = 40;
    private boolean showTime = true;
    private long baseTime = 0;
    private boolean showDate = true;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Milliseconds per x step; also the length of the slot shown in the time text.
     */
    private long interval;
    private TextView dateElement;
    private TextView timeElement;
    private TextView textElement;

    public ChartMarkerView(Context context, long baseTime, boolean showDate, boolean showTime, long interval) {
        super (context, R.layout.layout_mpa_etiqueta_grafico_adaptativa_pasos);
        try {
            dateElement = findViewById(R.id.textViewEtiqutaGraficoFecha);
            timeElement = findViewById(R.id.textViewEtiqutaGraficoHora);
            textElement = findViewById(R.id.textViewEtiqutaGraficoValor);
            //pass baseTime for correct time displays
            this.baseTime = baseTime;
            //show date element ?
            this.showDate = showDate;
            //show time element ?
            this.showTime = showTime;
            //space between 2 time entries
            this.interval = interval;
            //hide or show date element
            if (!this.showDate)
                dateElement.setVisibility(GONE);
            //hide or show time element
            if (!this.showTime)
                timeElement.setVisibility(GONE);
            //convert dp to px
            float s = getContext().getResources() .getDisplayMetrics().xdpi / 160;
            // xdpi / 160 scales dp to px: with xdpi 320, s is 2 and markerOffset becomes 18.
            markerOffset = Math.round(9 * s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void refreshContent(com.github.mikephil.charting.data.Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
        try {
            //set the real time
            long x = (long)e.getX() * interval;
            if (showDate) {
                dateElement.setText(dateFormat.format(new Date(baseTime + x)));
            }
            if (showTime) {
                // Shows the slot start and its end one interval later, such as "10:00 - 11:00" for
                // a one-hour interval.
                timeElement.setText(timeFormat.format(new Date(baseTime + x)) + " - " + timeFormat.format(new Date(baseTime + x + interval)));
            }
            // y is truncated to int and grouped by the default locale: 12345.6 shows as 12,345 in
            // English.
            textElement.setText(String.format("%,d", (int) e.getY()));
            // The base class measures and lays out the view here, so getWidth and getHeight in
            // draw match the new texts.
            super.refreshContent(e, highlight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        try {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            ViewGroup parentView = getChartView();
            float markerWidth = (float) getWidth();
            float markerHeight = (float) getHeight();
            // posY 0 always passes the first test in getOffsetForDrawingAtPoint(), so the box sits markerOffset below the
            // top.
            com.github.mikephil.charting.utils.MPPointF off = getOffsetForDrawingAtPoint(posX, 0f);
            // restoreToCount below undoes the translate, so later chart drawing is not shifted.
            int saveId = canvas.save();
            //draw a line for visual support
            Paint paintLine = new Paint();
            paintLine.setStyle(Paint.Style.STROKE);
            paintLine.setColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));
            paintLine.setStrokeWidth(2f);
            // Vertical guide from y markerHeight down to the highlighted point, in chart
            // coordinates.
            canvas.drawLine(posX, markerHeight, posX, posY, paintLine);
            // Triangle points are in box coordinates, with the box's top-left at 0,0, and are
            // shifted together with the box below.
            Path path = new Path();
            // Same three horizontal cases as getOffsetForDrawingAtPoint(), so the pointer triangle lands on the side
            // nearest the point.
            if (posX > (parentView.getWidth() - markerWidth)) {
                //draw mark on the right
                path.moveTo(markerWidth, markerHeight / 2);
                path.lineTo(markerWidth, markerHeight + markerOffset);
                path.lineTo(markerWidth - markerOffset, markerHeight);
                path.lineTo(markerWidth, markerHeight / 2);
            } else {
                if (posX > (markerWidth / 2)) {

                    //draw mark at bottom
                    path.moveTo(markerWidth / 2 + markerOffset, markerHeight - 2);
                    path.lineTo(markerWidth / 2, markerHeight + markerOffset);
                    path.lineTo(markerWidth / 2 - markerOffset, markerHeight - 2);
                    path.lineTo(markerWidth / 2 + markerOffset, markerHeight - 2);
                } else {

                    //draw mark on the left
                    path.moveTo(0, markerHeight / 2);
                    path.lineTo(markerOffset, markerHeight);
                    path.lineTo(0, markerHeight + markerOffset);
                    path.lineTo(0, markerHeight / 2);
                }
            }
            // Same shift as the canvas translate below, so triangle and box stay joined.
            path.offset(posX + off.x, 0 + off.y);
            canvas.drawPath(path, paint);
            canvas.translate(posX + off.x, 0 + off.y);
            // The one-argument View.draw paints the marker layout at the translated origin; it is
            // not this method.
            draw(canvas);
            canvas.restoreToCount(saveId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public com.github.mikephil.charting.utils.MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        com.github.mikephil.charting.utils.MPPointF offset = getOffset();
        ViewGroup parentView = getChartView();
        float markerWidth = (float) getWidth();
        float markerHeight = (float) getHeight();
        try {
            // With height 60 and markerOffset 18, posY 70 is at most 78, so the box goes 18 px
            // below; posY 100 puts it 78 px above.
            if (posY <= markerHeight + markerOffset) {
                offset.y = markerOffset;
            } else {
                offset.y = -markerHeight - (float)markerOffset;
            }
            // With chart width 1000 and box width 200, posX 900 is past 800, so the box ends at
            // the point; posX 300 centres it and posX 50 starts it at the point.
            if (posX > (parentView.getWidth() - markerWidth)) {
                offset.x = -markerWidth;
            } else {
                if (posX > (markerWidth / 2)) {
                    offset.x = -markerWidth / 2;
                } else {
                    offset.x = 0f;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // If a step throws, the offset is returned as far as it was set, starting from
        // getOffset()'s values.
        return offset;
    }

    @Override
    public com.github.mikephil.charting.utils.MPPointF getOffset() {
        // A new object on each call, so getOffsetForDrawingAtPoint() can change it freely. Integer division rounds first:
        // width 201 gives -100.
        return new com.github.mikephil.charting.utils.MPPointF((float) (-(getWidth() / 2)), (float) (-getHeight()));
    }
}
