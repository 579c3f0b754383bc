/*
 * Drives MainActivity's overview list and checks the summary header, each subject row's five
 * cells, the nine admission checkboxes, what row taps do, and the refresh after an achievement is
 * saved through the entry form. setUp stores the test data and adds a Mathematik 12 and a Deutsch
 * exam of 0. Each test saves this through DataManager before starting the activity, so the app
 * loads it from storage.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.fragment.DetailViewPagerFragment;
import de.bellerio.abicalc.app.fragment.OverviewAbiFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.utils.LabelAnimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the overview, as MainActivity shows it. A tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class OverviewTest {
    /**
     * Cell ids in hjlCombined slot order: the four half-years, then the Abitur.
     */
    private static final int[] CELLS = {R.id.summary_q11_1, R.id.summary_q11_2, R.id.summary_q12_1,
            R.id.summary_q12_2, R.id.summary_abi};

    @Before
    public void setUp() {
        TestData.store();
        // Mathematik 12 in Q11/1 (the rest prognosed from it), Deutsch's exam 0: one hurdle.
        TestData.find(1, 1).addAchievement(new Achievement(12, 0, TestData.dateIn(0)));
        TestData.find(1, 2).addAchievement(new Achievement(0, Achievement.ABITUR, TestData.dateIn(4)));
    }

    @Test
    public void overviewShowsFiguresHurdlesAndRowsAndFollowsNewAchievements() {
        DataManager.get().save();
        MainActivity main = Launch.start(MainActivity.class, null);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Child 0 is the header; 528 + 7 = 535 points would reach 2.6.
        assertEquals(Arrays.asList("Abiturnote", "2.7", "Mit 528P von 900P. 7P fehlen zur 2.6.",
                "Eine Hürde → Nicht bestanden!"), UiTexts.of(list.getChildAt(0)).subList(0, 4));

        // One row per shown subject (Geschichte is shown in the combined row).
        int rows = 0;
        for (Subject sub : LogicManager.subjectList) {
            if (!sub.show) {
                continue;
            }
            // The header is child 0, so the n-th shown subject is child n. Hidden subjects take no
            // row, which is why the counter picks the view and not the index in subjectList.
            View row = list.getChildAt(++rows);
            assertEquals(sub.toSplitString(), ((TextView) row.findViewById(R.id.summary_name)).getText());
            for (int i = 0; i < 5; i++) {
                TextView cell = (TextView) row.findViewById(CELLS[i]);
                // A negative hjlCombined value shows as an empty cell.
                assertEquals(sub.hjlCombined[i] < 0 ? "" : "" + sub.hjlCombined[i], cell.getText().toString());
                if (sub.hjlCombined[i] >= 0) {
                    // Strike-through marks results not counted and gray marks prognoses; both are
                    // checked only on cells that show a number.
                    assertEquals(!sub.contribution[i], (cell.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
                    assertEquals(sub.prognosis[i], cell.getCurrentTextColor() == Color.GRAY);
                }
            }
        }
        assertEquals(12, rows);
        TextView math = (TextView) list.getChildAt(1).findViewById(R.id.summary_q11_1);
        // The text color comes from LabelAnimation.color indexed by the points, here 12.
        assertEquals(LabelAnimation.color[12], math.getCurrentTextColor());
        // Sport counts three half-years at most: its last one is struck through.
        TextView sport = (TextView) list.getChildAt(5).findViewById(R.id.summary_q12_2);
        assertTrue((sport.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // The nine admission requirements in their order; only the five exams above 0 fails.
        String[] texts = main.getResources().getStringArray(R.array.huerde);
        // Child rows + 1 is the header tapped below; rows + 2 holds the hurdle checkboxes.
        LinearLayout boxes = (LinearLayout) list.getChildAt(rows + 2);
        for (int i = 0; i < 9; i++) {
            CheckBox cb = (CheckBox) boxes.getChildAt(i);
            assertEquals(texts[i], cb.getText().toString());
            // Checked means met; index 1 is the only box left unchecked.
            assertEquals(i != 1, cb.isChecked());
        }

        // Headers do nothing; a subject row opens its subject.
        tap(list, 0);
        tap(list, rows + 1);
        // Tapping either header leaves the overview fragment in place.
        assertTrue(content(main) instanceof OverviewAbiFragment);
        tap(list, 1);
        // Row 1, Mathematik, replaces it with the detail pager, titled after the subject.
        assertTrue(content(main) instanceof DetailViewPagerFragment);
        assertEquals("Mathematik", main.getSupportActionBar().getTitle());

        // A new achievement entered through the form changes the figures shown on return.
        main.findViewById(R.id.fab).performClick();
        Activity form = Launch.next(main);
        form.findViewById(R.id.new_points).performClick();
        // The grade dialog opened by new_points only exists after the queued work has run.
        Launch.idle();
        DialogFragment grades = (DialogFragment) ((AppCompatActivity) form).getSupportFragmentManager()
                .findFragmentByTag("fragment_grade_select");
        grades.getDialog().findViewById(R.id.button15).performClick();
        shadowOf(form).clickMenuItem(R.id.action_save);
        // Saving finishes the form with a result.
        assertTrue(form.isFinishing());
        // Robolectric does not pass the result back by itself, so the form's result code and
        // intent are delivered to main by hand, paired with the intent main started for a result.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        main.onBackPressed();
        // Back leaves the detail view; the idle lets the overview's loader recompute before the
        // header is read again.
        Launch.idle();
        list = (ListView) main.findViewById(android.R.id.list);
        String detail = UiTexts.of(list.getChildAt(0)).get(2);
        assertNotEquals("Mit 528P von 900P. 7P fehlen zur 2.6.", detail);
        assertTrue(detail.startsWith("Mit " + LogicManager.getAbiPoints() + "P von 900P."));
    }

    @Test
    public void hiddenPrognosesAreBlank() {
        LogicManager.hidePrognosis = true;
        DataManager.get().save();
        MainActivity main = Launch.start(MainActivity.class, null);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // With prognoses hidden, rows list only real results: Mathematik's 12 and Deutsch's 0,
        // with no prognosed cells.
        assertEquals(Arrays.asList("Mathematik", "12"), UiTexts.of(list.getChildAt(1)));
        assertEquals(Arrays.asList("Deutsch", "0"), UiTexts.of(list.getChildAt(2)));
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    /** A finger tap on a list row, as the touch reaches the list. */
    private static void tap(ListView list, int pos) {
        // getChildAt counts from the first visible row, so the list position is shifted by it.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the row's center, 50 ms apart, reach the list as a tap. The 500 ms
        // idle lets the click the list posts run and the fragment change.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
