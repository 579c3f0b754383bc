/*
 * Checks the statistics charts by opening StatsActivity from MainActivity's menu and drawing its
 * chart view into a recording Canvas instead of a bitmap. add() gives a subject an achievement at
 * a day offset, recomputes all half-year results and records the overall points in abiPoints as
 * the expected y values; start() saves and launches MainActivity afresh. Chart turns the recorded
 * axes, range labels and per-colour paths back into chart units, so the tests compare data points
 * and a least-squares trend line with numbers worked out here.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.StatsActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the statistics charts, from MainActivity's menu, read back from what ChartView draws. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Paint colours of the data series and the trend line; Chart keys each recorded line by its
     * paint colour, so these must match what the chart view paints.
     */
    private static final int DATA = 0xFF33B5E5;
    private static final int TREND = 0xFFAA66CC;

    /**
     * Set by start(), and used by stats() and subjectStats().
     */
    private MainActivity main;
    /** Overall points after each added achievement. */
    private final List<Double> abiPoints = new ArrayList<>();

    @Before
    public void setUp() {
        TestData.store();
    }

    @Test
    public void chartsOverallAndSubjectPointsWithTrend() {
        // Offsets of 0, 10 and 20 days space the points evenly, giving x shares 0, 0.5 and 1.0.
        add(1, 1, 12, Achievement.BIG, 0);
        add(1, 2, 8, 2, 10);
        add(1, 1, 6, 0, 20);
        start();

        Chart abi = stats();
        assertEquals("Abitur Statistik", abi.title);
        assertEquals(abiPoints, abi.ys(DATA));
        assertEquals(Arrays.asList(0.0, 0.5, 1.0), abi.xs(DATA, 2));
        // Range labels are the highest overall value plus 20 on top and the lowest minus 20 at the
        // bottom.
        assertEquals(Arrays.asList(Collections.max(abiPoints) + 20, Collections.min(abiPoints) - 20), abi.range);
        abi.assertTrend();
        // The chart puts every achievement back.
        assertEquals(2, TestData.find(1, 1).getAchievements().size());
        // The overall points after drawing still equal the last value recorded by add().
        assertEquals(abiPoints.get(2), LogicManager.getAbiPoints(), 0);

        Chart math = subjectStats(1, 1);
        assertEquals("Mathematik Statistik", math.title);
        // The subject chart has a fixed range of 15 down to 0.
        assertEquals(Arrays.asList(15.0, 0.0), math.range);
        assertEquals(Arrays.asList(12.0, 6.0), math.ys(DATA));
        math.assertTrend();
    }

    @Test
    public void emptySingleAndRepeatedHistories() {
        // No achievement yet: axes around today's figure, no line.
        start();
        Chart empty = stats();
        double p = LogicManager.getAbiPoints();
        // With no data the range is centred on the current overall points, checked as the midpoint
        // of the two labels.
        assertEquals(p, (empty.range.get(0) + empty.range.get(1)) / 2, 0);
        assertEquals(2, empty.axes.size());
        // Only the two axes are drawn and no series.
        assertTrue(empty.lines.isEmpty());

        // One achievement: a dot, and the trend at its value.
        TestData.store();
        add(1, 1, 12, Achievement.BIG, 0);
        start();
        Chart single = stats();
        assertEquals(abiPoints, single.ys(DATA));
        single.assertTrend();
        Chart math = subjectStats(1, 1);
        assertEquals(Arrays.asList(12.0), math.ys(DATA));
        math.assertTrend();

        // Achievements of one day keep a point each.
        TestData.store();
        // Cleared along with the stored data so the expected values start over for this case.
        abiPoints.clear();
        add(1, 1, 12, Achievement.BIG, 0);
        add(1, 2, 8, 2, 0);
        add(1, 1, 6, 0, 0);
        start();
        Chart day = stats();
        // Three points on the same day still get distinct, evenly spaced x shares.
        assertEquals(Arrays.asList(0.0, 0.5, 1.0), day.xs(DATA, 2));
        assertEquals(abiPoints.get(2), day.ys(DATA).get(2), 0);
        assertEquals(2, subjectStats(1, 1).xs(DATA, 2).size());
    }

    private Chart subjectStats(int art, int num) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        int pos = 0;
        // Compared by identity, so the drawer must hold the same Subject object; a subject not in
        // the drawer runs past the end and throws.
        while (drawer.getAdapter().getItem(pos) != TestData.find(art, num)) {
            pos++;
        }
        shadowOf(drawer).performItemClick(pos);
        // Advances the main looper by 300 ms so delayed work from the drawer click runs before the
        // menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return stats();
    }

    private void add(int art, int num, int points, int typ, int days) {
        // Dates count from TestData.dateIn(0) plus the offset in days.
        Calendar date = TestData.dateIn(0);
        date.add(Calendar.DATE, days);
        TestData.find(art, num).addAchievement(new Achievement(points, typ, date));
        // Recomputed after each add so the recorded overall points follow the full history so far.
        LogicManager.updateAllHJL();
        abiPoints.add((double) LogicManager.getAbiPoints());
    }

    private void start() {
        DataManager.get().save();
        // Nulls the in-memory list after saving, so the launched activity does not start with the
        // list built by add().
        LogicManager.subjectList = null;
        main = Launch.start(MainActivity.class, null);
    }

    private Chart stats() {
        assertTrue(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_stats, 0));
        Activity stats = Launch.next(main);
        assertTrue(stats instanceof StatsActivity);
        Chart chart = new Chart();
        // Drawing into Chart records the calls instead of pixels.
        stats.findViewById(R.id.chart_view).draw(chart);
        chart.title = stats.getTitle().toString();
        return chart;
    }

    /** Records what ChartView draws: axes, range labels and each series' line by colour. */
    static class Chart extends Canvas {
        String title;
        final List<float[]> axes = new ArrayList<>();
        final List<Double> range = new ArrayList<>();
        final Map<Integer, List<float[]>> lines = new LinkedHashMap<>();

        /**
         * Every line drawn counts as an axis: the first runs from top to bottom at the plot's left
         * edge, and the second ends at its right edge, as xs and ys assume.
         */
        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            axes.add(new float[]{x0, y0, x1, y1});
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Every text is parsed as a number, the top label first and the bottom one second;
            // non-numeric text would throw.
            range.add(Double.parseDouble(text));
        }

        @Override
        public void drawPoint(float x, float y, Paint paint) {
            // A single point is kept as a one-point line and replaces any earlier line of that
            // colour.
            lines.put(paint.getColor(), Arrays.asList(new float[]{x, y}));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            List<float[]> points = new ArrayList<>();
            // Robolectric's ShadowPath exposes the points the path was built from.
            for (ShadowPath.Point p : ((ShadowPath) Shadow.extract(path)).getPoints()) {
                points.add(new float[]{p.getX(), p.getY()});
            }
            lines.put(paint.getColor(), points);
        }

        /** x of each point as a share of the plot width, rounded to the given decimals. */
        List<Double> xs(int colour, int decimals) {
            List<Double> xs = new ArrayList<>();
            for (float[] p : lines.get(colour)) {
                // Example: left axis at x 100, right end at 300 and a point at 200 give a share of
                // 0.5.
                double share = (p[0] - axes.get(0)[0]) / (axes.get(1)[2] - axes.get(0)[0]);
                xs.add(Math.round(share * Math.pow(10, decimals)) / Math.pow(10, decimals));
            }
            return xs;
        }

        /** y of each point in the chart's units, rounded to 3 decimals. */
        List<Double> ys(int colour) {
            List<Double> ys = new ArrayList<>();
            float top = axes.get(0)[1];
            float bottom = axes.get(0)[3];
            for (float[] p : lines.get(colour)) {
                // Maps the bottom edge to range[1] and the top to range[0]; with range 15 and 0, a
                // point halfway up gives 7.5.
                double y = range.get(1) + (bottom - p[1]) / (bottom - top) * (range.get(0) - range.get(1));
                ys.add(Math.round(y * 1000) / 1000.0);
            }
            return ys;
        }

        /** The trend line spans the data and is the least-squares fit through it. */
        void assertTrend() {
            // Six decimals for x keep rounding from disturbing the fit.
            List<Double> xs = xs(DATA, 6), ys = ys(DATA), tx = xs(TREND, 6), ty = ys(TREND);
            int n = xs.size();
            double mx = 0, my = 0, sxx = 0, sxy = 0;
            for (int i = 0; i < n; i++) {
                mx += xs.get(i) / n;
                my += ys.get(i) / n;
            }
            for (int i = 0; i < n; i++) {
                sxx += (xs.get(i) - mx) * (xs.get(i) - mx);
                sxy += (xs.get(i) - mx) * (ys.get(i) - my);
            }
            // With one point sxx is 0, so the slope is set to 0 and the trend sits flat at that
            // value.
            double slope = n > 1 ? sxy / sxx : 0;
            assertEquals(Arrays.asList(xs.get(0), xs.get(n - 1)), Arrays.asList(tx.get(0), tx.get(tx.size() - 1)));
            // the line's ends are cut to whole points
            assertEquals(Math.floor(my + slope * (xs.get(0) - mx) + 0.001), ty.get(0), 0.01);
            assertEquals(Math.floor(my + slope * (xs.get(n - 1) - mx) + 0.001), ty.get(ty.size() - 1), 0.01);
        }
    }
}
