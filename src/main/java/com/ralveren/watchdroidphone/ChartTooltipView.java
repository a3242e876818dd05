/*
 * A chart marker that shows the date, time and value of the highlighted entry in a filled box with
 * a pointer arrow. The constructor binds three text views and stores the time offset, date flag
 * and unit suffix that refreshContent reads for each selection. When the chart draws the marker,
 * draw asks getOffsetForDrawingAtPoint where the box goes, builds a triangle for that same
 * placement, fills it, then draws the box translated by that offset. Because draw repeats the
 * offset's position tests, changing one method's thresholds means changing the other's.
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

/**
 * ChartTooltipView:
 *
 * Description: Graph pointer data tooltip
 */

@SuppressLint("ViewConstructor")
public class ChartTooltipView extends com.github.mikephil.charting.components.MarkerView {
    //Arrow size
    public int arrowSize = 40;

    private TextView dateView, timeView, valueView;
    /**
     * Added to the entry's x value, which is read as epoch milliseconds before formatting.
     */
    private long timeOffset=0;
    private boolean showDate=true;
    /**
     * Appended directly after the number with no separator, so a value of 72 with suffix "bpm"
     * shows "72bpm".
     */
    private String unitSuffix="";

    //Use SimpleDateFormat to format the date and time
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public ChartTooltipView(Context context, final long timeOffset, final boolean showDate, final String unitSuffix) {
        // The MarkerView superclass inflates this layout, so findViewById below finds its rows.
        super(context, R.layout.layout_mpa_etiqueta_grafico_adaptativa_pulso);

        // If any step throws, the error is printed and every later assignment is skipped, leaving
        // defaults such as arrowSize 40. Otherwise arrowSize becomes xdpi/160*9 rounded, so a 320
        // dpi screen gives 18.
        try {
            //Get TextView to update the data
            dateView = (TextView) findViewById(R.id.textViewEtiqutaGraficoFecha);
            timeView = (TextView) findViewById(R.id.textViewEtiqutaGraficoHora);
            valueView = (TextView) findViewById(R.id.textViewEtiqutaGraficoValor);

            //Set time offset
            this.timeOffset=timeOffset;

            //Set if we have to show date
            this.showDate=showDate;

            //Set unit suffix
            this.unitSuffix=unitSuffix;

            //Hide the date row if we do not want to show the date
            if(!showDate)
                dateView.setVisibility(GONE);

            //Calculate arrow size
            arrowSize = Math.round((getContext().getResources().getDisplayMetrics().xdpi / 160.f) * 9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // callback which provides the Entry that is selected at this moment
    @Override
    public void refreshContent(com.github.mikephil.charting.data.Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
        try {
            //Convert time milli second into date and set text
            if(showDate)
                dateView.setText(dateFormat.format(new Date((long)e.getX()+timeOffset)));

            //Convert time milli second into time and set text
            timeView.setText(timeFormat.format(new Date((long)e.getX()+timeOffset)));

            //Update value with unit suffix
            valueView.setText(com.github.mikephil.charting.utils.Utils.formatNumber(e.getY(),0,true) + unitSuffix);
            // Runs after the texts change so the superclass can re-measure this view and
            // getWidth/getHeight reflect the new content.
            super.refreshContent(e, highlight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        Paint mBackgroundPaint = new Paint();

        try {
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(getResources().getColor(R.color.colorContrasteAlFondoMedio));

            final ViewGroup chartView = getChartView();

            // These are the size from the last layout, done when refreshContent ran.
            final float mWidth = this.getWidth(), mHeight = this.getHeight();

            final com.github.mikephil.charting.utils.MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
            // Saved so the translate below is undone by restoreToCount and later chart drawing is
            // unaffected.
            final int saveId = canvas.save();

            @SuppressLint("DrawAllocation") final Path mPath = new Path();
            Path drawpath = new Path();

            // The point is too close to the top to fit the box and arrow above it, so the box
            // hangs below and the arrow points up to negative y.
            if (posY < arrowSize + mHeight) {
                // Horizontal placement follows getOffsetForDrawingAtPoint(). With width 200 and chart width 1000, posX 900
                // is right-aligned (offset -200), posX 50 is left-aligned (offset 0), and posX 400
                // is centred (offset -100).
                if (posX > chartView.getWidth() - mWidth) {
                    //Right block
                    drawpath.moveTo(mWidth, mHeight / 2);
                    // Wedge on the right edge whose tip, arrowSize above the top-right corner,
                    // lands on the point because offset.x is -width.
                    drawpath.lineTo(mWidth, -arrowSize);
                    drawpath.lineTo(mWidth - arrowSize, 0);
                    drawpath.lineTo(mWidth, mHeight / 2);
                } else if (posX > mWidth / 2) {
                    //Middle block
                    drawpath.moveTo(mWidth / 2 + arrowSize, 2);
                    // The base sits at y 2, inside the box, so the box drawn afterwards covers it
                    // and no gap shows at the seam.
                    drawpath.lineTo(mWidth / 2, -arrowSize);
                    drawpath.lineTo(mWidth / 2 - arrowSize, 2);
                    drawpath.lineTo(mWidth / 2 + arrowSize, 2);


                } else {
                    //Left block
                    drawpath.moveTo(0, mHeight / 2);
                    drawpath.lineTo(arrowSize, 0);
                    drawpath.lineTo(0, -arrowSize);
                    drawpath.lineTo(0, mHeight / 2);
                }

            } else {
                // Mirrors the branch above: the tip at mHeight + arrowSize meets the point because
                // offset.y is -mHeight - arrowSize.
                if (posX > chartView.getWidth() - mWidth) {
                    //Right Block
                    drawpath.moveTo(mWidth, mHeight / 2);
                    drawpath.lineTo(mWidth, mHeight + arrowSize);
                    drawpath.lineTo(mWidth - arrowSize, mHeight);
                    drawpath.lineTo(mWidth, mHeight / 2);
                } else if (posX > mWidth / 2) {
                    //Middle block
                    drawpath.moveTo(mWidth / 2 + arrowSize, mHeight - 2);
                    drawpath.lineTo(mWidth / 2, mHeight + arrowSize);
                    drawpath.lineTo(mWidth / 2 - arrowSize, mHeight - 2);
                    drawpath.lineTo(mWidth / 2 + arrowSize, mHeight - 2);
                } else {
                    //Left block
                    drawpath.moveTo(0, mHeight / 2);
                    drawpath.lineTo(arrowSize, mHeight);
                    drawpath.lineTo(0, mHeight + arrowSize);
                    drawpath.lineTo(0, mHeight / 2);
                }
            }
            // The path is built in box-local coordinates and moved by the same amount as the
            // canvas translate below.
            drawpath.offset(posX + offset.x, posY + offset.y);
            canvas.drawPath(drawpath, mBackgroundPaint);

            canvas.translate(posX + offset.x, posY + offset.y);
            // Draws the inflated view's contents over the filled arrow.
            draw(canvas);

            canvas.restoreToCount(saveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public com.github.mikephil.charting.utils.MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        // getOffset builds a new point on each call, so changing its fields here leaves no shared
        // state behind.
        com.github.mikephil.charting.utils.MPPointF offset = getOffset();

        final ViewGroup chartView = getChartView();

        final float mWidth = this.getWidth(), mHeight = this.getHeight();

        try {
            if (posY <= arrowSize + mHeight) {
                // The box top starts arrowSize below the point, leaving room for the upward arrow.
                offset.y = arrowSize;
            } else {
                // This puts the tooltip's bottom arrowSize above the point. With height 100 and
                // arrow 18, offset.y = -118.
                offset.y = -mHeight - arrowSize;
            }
            if (posX > chartView.getWidth() - mWidth) {
                offset.x = -mWidth;
            } else if (posX > mWidth / 2) {
                offset.x = -mWidth / 2;
            } else {
                offset.x = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception interrupts the tests, the fields set so far are kept and the rest keep
        // getOffset's values.
        return offset;
    }

    @Override
    public com.github.mikephil.charting.utils.MPPointF getOffset() {
        // getWidth() is an int, so halving truncates: width 201 gives x -100.
        return new com.github.mikephil.charting.utils.MPPointF(-(this.getWidth() / 2), -this.getHeight());
    }
}
