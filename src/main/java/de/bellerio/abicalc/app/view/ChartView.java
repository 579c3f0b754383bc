package de.bellerio.abicalc.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.bellerio.abicalc.app.model.LinearSeries;

import java.util.ArrayList;

/**
 * Draws every added series as a line of its own colour and width. x is scaled over the x range
 * of all series together, y over the range given by setYRange. The y axis is labelled with that
 * range.
 */
public class ChartView extends View {
    private final ArrayList<LinearSeries> series = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double minY = 0;
    private double maxY = 1;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        axisPaint.setColor(0xFF888888);
        axisPaint.setStrokeWidth(density);
        textPaint.setColor(0xFF888888);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Series are drawn in the order they were added, so later ones lie on top.
     */
    public void addSeries(LinearSeries s) {
        series.add(s);
        invalidate();
    }

    /**
     * The y values shown from the bottom (min) to the top (max) of the chart.
     */
    public void setYRange(double min, double max) {
        minY = min;
        maxY = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        String minLabel = Long.toString(Math.round(minY));
        String maxLabel = Long.toString(Math.round(maxY));
        float labelWidth = Math.max(textPaint.measureText(minLabel), textPaint.measureText(maxLabel));
        float textHeight = textPaint.getTextSize();

        // Plot area: the labels sit left of the y axis, half a text line is kept free above and
        // below so the labels at the top and bottom fit.
        float left = getPaddingLeft() + labelWidth + 4 * density;
        float top = getPaddingTop() + textHeight / 2;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - textHeight / 2;
        if (right <= left || bottom <= top) {
            return;
        }

        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawText(maxLabel, left - 4 * density, top + textHeight / 3, textPaint);
        canvas.drawText(minLabel, left - 4 * density, bottom + textHeight / 3, textPaint);

        // x range over all series that hold points
        boolean hasPoints = false;
        long minX = 0, maxX = 0;
        for (LinearSeries s : series) {
            if (s.getPoints().isEmpty()) {
                continue;
            }
            if (!hasPoints || s.getMinX() < minX) {
                minX = s.getMinX();
            }
            if (!hasPoints || s.getMaxX() > maxX) {
                maxX = s.getMaxX();
            }
            hasPoints = true;
        }
        if (!hasPoints) {
            return;
        }

        // Lines leaving the y range are cut at the padding.
        canvas.save();
        canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
        for (LinearSeries s : series) {
            if (s.getPoints().isEmpty()) {
                continue;
            }
            linePaint.setColor(s.getLineColor());
            linePaint.setStrokeWidth(s.getLineWidth());
            if (s.getPoints().size() == 1) {
                // A single point has no line; it is shown as a dot of the line's width.
                LinearSeries.LinearPoint p = s.getPoints().first();
                canvas.drawPoint(scaleX(p.getX(), minX, maxX, left, right),
                        scaleY(p.getY(), top, bottom), linePaint);
                continue;
            }
            Path path = new Path();
            boolean first = true;
            for (LinearSeries.LinearPoint p : s.getPoints()) {
                float x = scaleX(p.getX(), minX, maxX, left, right);
                float y = scaleY(p.getY(), top, bottom);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();
    }

    /**
     * Maps x into left..right. With a single x value every point sits in the middle.
     */
    private float scaleX(long x, long minX, long maxX, float left, float right) {
        if (maxX == minX) {
            return (left + right) / 2;
        }
        return left + (float) ((double) (x - minX) / (maxX - minX) * (right - left));
    }

    /**
     * Maps y into bottom..top, minY at the bottom.
     */
    private float scaleY(double y, float top, float bottom) {
        return bottom - (float) ((y - minY) / (maxY - minY) * (bottom - top));
    }
}
