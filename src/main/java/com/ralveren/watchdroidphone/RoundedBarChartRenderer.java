package com.ralveren.watchdroidphone;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Gráfico de barras sin ángulos
 */
public class RoundedBarChartRenderer extends f.a.a.a.j.b {

    private RectF bounds = new RectF();
    private int radius;

    public RoundedBarChartRenderer(f.a.a.a.g.a.a  chart, f.a.a.a.a.a animator, f.a.a.a.k.j viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    private Path roundRect(RectF rect, float rx, float ry, boolean tl, boolean tr, boolean br, boolean bl) {
        float top = rect.top;
        float left = rect.left;
        float right = rect.right;
        float bottom = rect.bottom;

        Path path = new Path();

        // Radii are clamped to zero and at most half the side. Width 20 with rx 15 gives rx 10 and
        // widthMinusCorners 0, so corners never overlap.
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        // Traced counterclockwise from the right edge just below the top-right corner.
        path.moveTo(right, top + ry);
        if (tr)
            path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        else {
            // A square corner still uses rx and ry in two straight legs, so the relative moves add
            // up and the path closes.
            path.rLineTo(0, -ry);
            path.rLineTo(-rx,0);
        }
        path.rLineTo(-widthMinusCorners, 0);
        if (tl)
            path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }
        path.rLineTo(0, heightMinusCorners);

        if (bl)
            path.rQuadTo(0, ry, rx, ry);//bottom-left corner
        else {
            path.rLineTo(0, ry);
            path.rLineTo(rx,0);
        }


        path.rLineTo(widthMinusCorners, 0);
        if (br)
            path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        else {
            path.rLineTo(rx, 0);
            path.rLineTo(0, -ry);
        }
        path.rLineTo(0,-heightMinusCorners);
        path.close();//Given close, last lineto can be removed.

        return path;
    }

    @Override
    protected void j(Canvas c, f.a.a.a.g.b.a dataSet, int index) {

        f.a.a.a.k.g trans = g.a(dataSet.S());

        k.setColor(dataSet.r());
        k.setStrokeWidth(f.a.a.a.k.i.e(dataSet.D()));

        j.setColor(dataSet.b());

        // The border is drawn only for a positive width, the same value used as stroke width.
        final boolean drawBorder = dataSet.D() > 0f;

        float phaseX = b.c();
        float phaseY = b.d();

        // draw the bar shadow before the values
        if (g.c()) {
            j.setColor(dataSet.b());

            float barWidth = g.getBarData().t() / 2.0f;

            // The int cast truncates before ceil. 10 × 0.55 gives 5, capped at W().
            double visibleElements = Math.min(Math.ceil((int)(double)(dataSet.W() * phaseX)),dataSet.W());
            for (int j2 = 0; j2 < visibleElements; j2++) {

                float x = dataSet.d0(j2).f();

                bounds.left = x - barWidth;
                bounds.right = x + barWidth;

                trans.m(bounds);

                if (!a.z(bounds.right))
                    continue;

                if (!a.A(bounds.left))
                    break;

                bounds.top = a.j();
                bounds.bottom = a.f();

                // The shadow rounds all four corners, unlike the bars.
                c.drawRoundRect(bounds, radius, radius, j);
            }
        }

        // initialize the buffer
        f.a.a.a.b.b buffer = i[index];
        buffer.b(phaseX, phaseY);
        buffer.g(index);
        buffer.h(g.b(dataSet.S()));
        buffer.f(g.getBarData().t());
        buffer.e(dataSet);

        trans.h(buffer.b);

        // With one colour the paint is set once; otherwise it is set per bar from index j/4.
        boolean isSingleColor = dataSet.o().size() == 1;

        if (isSingleColor)
            this.c.setColor(dataSet.Y());

        // Each bar takes four floats, used as left, top, right, bottom in the RectF below.
        for (int j = 0; j < buffer.c(); j += 4) {

            if (!a.z(buffer.b[j + 2]))
                continue;

            if (!a.A(buffer.b[j]))
                break;

            if (!isSingleColor) {
                this.c.setColor(dataSet.n0(j / 4));
            }

            if (dataSet.O() != null) {
                f.a.a.a.i.a gradient = dataSet.O();
                // Vertical gradient from the bar's bottom to its top.
                this.c.setShader(new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], gradient.b(), gradient.a(), Shader.TileMode.MIRROR));
            }

            // When B() is non-null this shader replaces any one set just above.
            if(dataSet.B()!=null)
                this.c.setShader(new LinearGradient(buffer.b[j], buffer.b[j + 3], buffer.b[j], buffer.b[j + 1], dataSet.g0(j/4).b(),dataSet.g0(j/4).a(), Shader.TileMode.MIRROR));

            //Rounded rect with only the top corners rounded
            final RectF rect = new RectF(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]);
            // Only the top corners are rounded. The base stays flat on the axis.
            c.drawPath(roundRect(rect, radius,radius, true, true, false, false), this.c);

            if (drawBorder) {
                RectF border = new RectF(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3]);
                // Same path, stroked with the border paint.
                c.drawPath(roundRect(border, radius,radius,true,true,false,false), k);
            }
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
