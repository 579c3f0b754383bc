/*
 * Shows a chart of grade points over time, either for the overall Abitur score or for a single
 * subject chosen by an index argument. The per-subject path plots each achievement's points in
 * list order. The Abitur path gathers every achievement from all subjects, clears each subject's
 * list, then re-adds them one at a time in Achievement order, recomputing the score after each
 * step, so each point is the score reached after that achievement. Both paths set the chart's y
 * range and return a series, which is then fitted with a least-squares trend line.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.LinearSeries;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.view.ChartView;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.SortedSet;

public class StatisticsFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Index into LogicManager.subjectList, or -1 for the Abitur chart when no argument was given.
     */
    private int mItemId;
    private ChartView chartView;

    public StatisticsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);

        chartView = (ChartView) rootView.findViewById(R.id.chart_view);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_ITEM_ID)) {
            mItemId = arguments.getInt(ARG_ITEM_ID, -1);
        } else {
            mItemId = -1;
        }

        LinearSeries data;
        if (mItemId == -1) {
            getActivity().setTitle("Abitur Statistik");
            data = generateAbiPointsSeries();
        } else {
            // The title and the series both read subjectList at mItemId, so the index must be
            // valid there.
            getActivity().setTitle(LogicManager.subjectList.get(mItemId) + " Statistik");
            data = generateSubjectSeries();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The trend line is added to the chart before the data series; a null result, from an
        // empty series, adds no trend line.
        final LinearSeries trendLine = generateLinearRegression(data);
        if (trendLine != null) {
            trendLine.setLineColor(0xFFAA66CC);
            trendLine.setLineWidth(1.3f * metrics.density);
            chartView.addSeries(trendLine);
        }
        data.setLineColor(0xFF33B5E5);
        data.setLineWidth(2f * metrics.density);
        chartView.addSeries(data);
        return rootView;
    }

    /**
     * Generates the series for all abitur points.
     */
    private LinearSeries generateAbiPointsSeries() {
        LinearSeries series = new LinearSeries();
        PriorityQueue<SubAch> achQueue = new PriorityQueue<>();

        for (Subject s : LogicManager.subjectList) {
            for (Achievement a : s.getAchievements())
                achQueue.add(new SubAch(s, a));
            // Each subject's list is replaced with an empty one here and refilled below in queue
            // order, so LogicManager's state is rebuilt by this method.
            s.setAchievements(new ArrayList<Achievement>());
        }

        long min = Long.MAX_VALUE, max = Long.MIN_VALUE, lastTime = 0;
        int add = 0;

        // With no achievements the range centres on the current score, e.g. 300 gives 280 to 320,
        // clamped to 0..900.
        if (achQueue.isEmpty()) {
            int p = LogicManager.getAbiPoints();
            max = Math.min(p + 20, 900);
            min = Math.max(p - 20, 0);
        } else {
            while (!achQueue.isEmpty()) {
                SubAch sa = achQueue.poll();
                // Ensure that time values get not used twice
                long time = sa.ach.getDate().getTimeInMillis();
                // Equal times are detected only against the previous polled entry; three
                // achievements at time T become T, T+1 and T+2 ms.
                if (time == lastTime) {
                    add++;
                    time += add;
                } else {
                    add = 0;
                    lastTime = time;
                }

                sa.sub.addAchievement(sa.ach);
                // The score is recomputed after every single addition, so the order of polling
                // sets the shape of the curve.
                LogicManager.updateAllHJL();
                int p = LogicManager.getAbiPoints();
                if (p > max)
                    max = p;
                if (p < min)
                    min = p;
                series.addPoint(new LinearSeries.LinearPoint(time, p));
            }
        }

        // The range adds 20 points of margin on each side, e.g. scores 600 to 650 give 580 to 670,
        // clamped to 0..900.
        chartView.setYRange(Math.max(min - 20, 0), Math.min(20 + max, 900));
        return series;
    }

    /**
     * Generates the series for only one subject.
     */
    private LinearSeries generateSubjectSeries() {
        Subject sub = LogicManager.subjectList.get(mItemId);

        LinearSeries series = new LinearSeries();

        ArrayList<Achievement> ach = sub.getAchievements();
        long lastTime = 0, time;
        int add = 0;
        // Achievements are taken in list order, so the millisecond offset only separates equal
        // times that sit next to each other.
        for (Achievement a : ach) {
            time = a.getDate().getTimeInMillis();
            // Ensure that time values get not used twice
            if (time == lastTime) {
                add++;
                time += add;
            } else {
                add = 0;
                lastTime = time;
            }
            series.addPoint(new LinearSeries.LinearPoint(time, a.getPoints()));
        }

        // Single-subject points are plotted on a fixed 0 to 15 scale.
        chartView.setYRange(0, 15);
        return series;
    }

    /**
     * Fits a least-squares line through the given series.
     *
     * @param data the series to fit
     * @return a two-point series spanning the data's x range, or null if the series is empty
     */
    private LinearSeries generateLinearRegression(LinearSeries data) {
        SortedSet<LinearSeries.LinearPoint> points = data.getPoints();
        double[] x = new double[points.size()];
        double[] y = new double[points.size()];
        double sumx = 0, sumy = 0;

        int n = 0;
        for (LinearSeries.LinearPoint p : points) {
            x[n] = p.getX();
            y[n] = p.getY();
            sumx += x[n];
            sumy += y[n];
            n++;
        }

        // An empty series yields no regression line.
        if (n < 1)
            return null;

        // first pass: find means of independent and dependent variables
        double xbar = sumx / n;
        double ybar = sumy / n;

        // second pass: compute summary statistics
        double xxbar = 0, xybar = 0;
        for (int i = 0; i < n; i++) {
            xxbar += (x[i] - xbar) * (x[i] - xbar);
            xybar += (x[i] - xbar) * (y[i] - ybar);
        }
        // A single point, or points that all share one date, have no slope; the line stays at
        // their mean.
        double beta1 = xxbar > 0 ? xybar / xxbar : 0;
        // Example: points (0,2) and (2,6) give xbar 1, ybar 4, xxbar 2, xybar 4, so beta1 is 2 and
        // beta0 is 2.
        double beta0 = ybar - beta1 * xbar;

        // Line endpoints at the minimum and maximum x
        LinearSeries series = new LinearSeries();
        long x0 = data.getMinX();
        // The cast to long drops the fractional part, truncating toward zero.
        long y0 = (long) (x0 * beta1 + beta0);
        long x1 = data.getMaxX();
        long y1 = (long) (x1 * beta1 + beta0);
        series.addPoint(new LinearSeries.LinearPoint(x0, y0));
        series.addPoint(new LinearSeries.LinearPoint(x1, y1));
        return series;
    }

    /**
     * Pairs an achievement with its subject so the queue can order entries across all subjects and
     * still re-add each one to the right subject.
     */
    public class SubAch implements Comparable<SubAch> {
        Subject sub;
        Achievement ach;

        SubAch(Subject s, Achievement a) {
            sub = s;
            ach = a;
        }

        @Override
        public int compareTo(SubAch another) {
            // Ordering uses only the achievement, so the subject has no effect on where an entry
            // sits in the queue.
            return ach.compareTo(another.ach);
        }
    }
}
