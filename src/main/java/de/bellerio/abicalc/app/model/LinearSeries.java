package de.bellerio.abicalc.app.model;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Points of one chart line, kept sorted by x, together with the line's colour and width. Points
 * are ordered by x alone, so a point whose x is already present is dropped (the first one stays):
 * callers give each point its own x.
 */
public class LinearSeries {
    private final SortedSet<LinearPoint> points = new TreeSet<>();
    private int lineColor = 0xFF000000;
    private float lineWidth = 1f;

    public void addPoint(LinearPoint point) {
        points.add(point);
    }

    public SortedSet<LinearPoint> getPoints() {
        return points;
    }

    /**
     * The smallest x. The series must not be empty.
     */
    public long getMinX() {
        return points.first().getX();
    }

    /**
     * The largest x. The series must not be empty.
     */
    public long getMaxX() {
        return points.last().getX();
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * One point of a series, compared by x only.
     */
    public static class LinearPoint implements Comparable<LinearPoint> {
        private final long x;
        private final double y;

        public LinearPoint(long x, double y) {
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        @Override
        public int compareTo(LinearPoint another) {
            return x < another.x ? -1 : (x == another.x ? 0 : 1);
        }
    }
}
