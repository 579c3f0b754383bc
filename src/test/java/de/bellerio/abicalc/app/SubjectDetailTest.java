/*
 * Robolectric tests that drive MainActivity's subject detail pager. Each test stores a student
 * through TestData with three Mathematik achievements, starts the activity, opens a subject from
 * the drawer and reads the page back as the ordered list of its visible texts. The helpers
 * simulate taps, long presses, swipes and dialog choices, and each one ends by idling the main
 * looper so that posted UI work settles. Editing goes through NewAchievementActivity: form() keeps
 * the intent MainActivity started for a result in the static request field, and back() must follow
 * to deliver that form's result to the same request. stored() reloads the saved data to check what
 * was persisted, then puts back the in-memory list the screen uses.
 */
package de.bellerio.abicalc.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.NewAchievementActivity;
import de.bellerio.abicalc.app.fragment.DetailFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 8: the subject detail with multi-select, delete and undo; editing from the list. */
@RunWith(RobolectricTestRunner.class)
public class SubjectDetailTest {

    /**
     * Intent of the last form opened by form(). back() answers this same request, so the two calls
     * must come in pairs and in that order.
     */
    private static Intent request;

    /** Mathematik gets a Klausur 12 and an Ausfrage 9 in Q11/1 and a Kurzarbeit 5 in Q11/2. */
    @Before
    public void setUp() {
        // store() resets the static state and saves the same set of subjects, so every test starts
        // from identical data.
        TestData.store();
        // The subject matching type (1, 1). The tests see it on the first detail page, titled
        // Mathematik.
        Subject math = TestData.find(1, 1);
        // Arguments are points, type, half-year index, days after that half-year's test date, and
        // topic. The first test expects BIG to show as Klausur, type 1 as Ausfrage and type 4 as
        // Kurzarbeit.
        math.addAchievement(ach(12, Achievement.BIG, 0, 0, "Analysis"));
        math.addAchievement(ach(9, 1, 0, 1, ""));
        math.addAchievement(ach(5, 4, 1, 0, "Stochastik"));
        // Saved so that stored() and the MainActivity started later both see the three
        // achievements.
        DataManager.get().save();
    }

    /**
     * The empty topic of the Ausfrage produces no text on the page, because UiTexts skips empty
     * TextViews.
     */
    static Achievement ach(int points, int typ, int hj, int days, String topic) {
        Achievement a = new Achievement(points, typ, date(hj, days));
        a.setTopic(topic);
        return a;
    }

    /**
     * dateIn returns a new GregorianCalendar, so adding days here leaves DateManager's half-year
     * start dates untouched.
     */
    static Calendar date(int hj, int days) {
        Calendar c = TestData.dateIn(hj);
        c.add(Calendar.DATE, days);
        return c;
    }

    /**
     * Builds day.month.year without zero padding. Calendar.MONTH counts from 0, hence the +1: day
     * 5 with month index 2 gives "5.3." followed by the year.
     */
    static String shown(Calendar c) {
        return c.get(Calendar.DATE) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    /**
     * Runs the main-looper tasks that fall due within the next 300 ms of Robolectric's clock, so
     * the next check sees the settled UI.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the looper is idled.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Taps the drawer entry of subject i (entry 0 is the overview). */
    static void openSubject(MainActivity main, int i) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, i + 1, i + 1);
        idle();
    }

    /**
     * Page i of the pager belongs to drawer entry i + 1, the same subject index that openSubject
     * uses.
     */
    static void swipe(MainActivity main, int i) {
        ((ViewPager) main.findViewById(R.id.detail_pager)).setCurrentItem(i);
        idle();
    }

    /** The view of the detail page shown. */
    static View detail(MainActivity main) {
        // The pager's host fragment sits in content_container, and its child fragments are the
        // detail pages.
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.content_container);
        int cur = ((ViewPager) main.findViewById(R.id.detail_pager)).getCurrentItem();
        // The pager also keeps neighbouring pages alive, so the shown page is the child whose
        // ARG_ITEM_ID equals the current item index.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt(DetailFragment.ARG_ITEM_ID) == cur) {
                return f.getView();
            }
        }
        // Reached when no page matches. Callers such as list() then fail on a null view.
        return null;
    }

    static ListView list(MainActivity main) {
        return (ListView) detail(main).findViewById(R.id.detail_achievements);
    }

    /**
     * getChildAt counts the rows on screen, so pos equals the adapter position only while the list
     * is scrolled to the top.
     */
    static void tap(ListView lv, int pos) {
        lv.performItemClick(lv.getChildAt(pos), pos, pos);
        idle();
    }

    /**
     * Only ACTION_DOWN is sent, 5 px inside the row, with no up event. Idling 1000 ms lets the
     * pending long press fire, which the tests expect to open the selection bar.
     */
    private static void longPress(ListView lv, int pos) {
        View row = lv.getChildAt(pos);
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    static String screen(MainActivity main) {
        return UiTexts.joined(main.getWindow().getDecorView());
    }

    /** Taps the view showing the given text. */
    static boolean click(View v, String text) {
        // Depth-first search in which only the first TextView whose text matches exactly is
        // clicked. It returns false when no TextView carries that text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
            idle();
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static MaterialDialog dialog() {
        // The cast expects the most recently shown dialog to be a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return UiTexts.joined(dialog().getWindow().getDecorView());
    }

    /** Picks an entry of the shown single-choice dialog and confirms it. */
    static void choose(String text) {
        // Every entry with a matching text is clicked. If none matches, the positive button still
        // confirms whatever was selected before.
        ListView lv = dialog().getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (text.equals(ad.getItem(i).toString())) {
                lv.performItemClick(ad.getView(i, null, lv), i, i);
            }
        }
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Opens the form the main screen asked for, with the main screen paused below it. */
    static NewAchievementActivity form(ActivityController<MainActivity> c) {
        // Takes the intent MainActivity started for a result, then pauses the main screen as if
        // the form had opened above it.
        request = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.pause();
        return Launch.start(NewAchievementActivity.class, request);
    }

    /** Hands the finished form's result back to the main screen and resumes it. */
    static void back(ActivityController<MainActivity> c, NewAchievementActivity form) {
        assertTrue(form.isFinishing());
        // The result is delivered against the kept request, so the main screen treats it as the
        // answer to that form.
        shadowOf(c.get()).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        c.resume();
        idle();
    }

    /** The achievements of subject i as stored. */
    static ArrayList<Achievement> stored(int i) {
        // load() refills LogicManager.subjectList from storage. The list the screen uses is set
        // aside before and restored after, so the returned achievements come from disk without
        // disturbing the UI.
        ArrayList<Subject> shown = LogicManager.subjectList;
        DataManager.get().load();
        ArrayList<Achievement> a = LogicManager.subjectList.get(i).getAchievements();
        LogicManager.subjectList = shown;
        return a;
    }

    /**
     * Builds a fresh drawer row from the adapter and reads the typeface of the subject name. Bold
     * marks the subject whose page is shown.
     */
    private static boolean marked(MainActivity main, int pos) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        View row = drawer.getAdapter().getView(pos, null, drawer);
        Typeface tf = ((TextView) row.findViewById(R.id.drawer_row_name)).getTypeface();
        return tf != null && tf.getStyle() == Typeface.BOLD;
    }

    private static String mode(MainActivity main) {
        // Empty when the selection bar is hidden, because UiTexts skips views that are not
        // visible.
        return UiTexts.joined(main.findViewById(R.id.action_mode_bar));
    }

    @Test
    public void detailShowsResultsSwipesSelectsDeletesAndUndoes() {
        MainActivity main = startMain().get();
        openSubject(main, 0);
        assertEquals("Mathematik", main.getTitle().toString());
        // Half-year headings first, then a summary row, then the achievements newest first: the
        // Q11/2 Kurzarbeit, the Ausfrage dated one day after the Klausur, and the Klausur. The
        // Ausfrage has no topic line.
        assertEquals(Arrays.asList("Q11/1", "Q11/2", "Q12/1", "Q12/2", "Abitur", "11↓", "5", "8", "8", "8",
                "Kurzarbeit", "Stochastik", shown(date(1, 0)), "5",
                "Ausfrage", shown(date(0, 1)), "9",
                "Klausur", "Analysis", shown(date(0, 0)), "12"), UiTexts.of(detail(main)));

        swipe(main, 1);
        assertEquals("Deutsch", main.getTitle().toString());
        // After the swipe to page 1 the drawer bolds entry 2 (Deutsch) and no longer entry 1.
        assertTrue(marked(main, 2));
        assertFalse(marked(main, 1));
        swipe(main, 0);

        ListView lv = list(main);
        // A long press selects row 0. The edit action exists for one selection and disappears when
        // a second row is tapped.
        longPress(lv, 0);
        assertEquals("1 ausgewählt", mode(main));
        assertNotNull(main.findViewById(R.id.action_edit));
        tap(lv, 1);
        assertEquals("2 ausgewählt", mode(main));
        assertNull(main.findViewById(R.id.action_edit));
        // Deselecting both rows closes the selection mode, so the bar's text becomes empty.
        tap(lv, 1);
        tap(lv, 0);
        assertEquals("", mode(main));

        // Selects rows 0 and 2, the Kurzarbeit and the Klausur, leaving only the Ausfrage.
        longPress(lv, 0);
        tap(lv, 2);
        main.findViewById(R.id.action_delete).performClick();
        idle();
        assertEquals("", mode(main));
        // With only the Ausfrage's 9 left, every figure of the summary row reads 9.
        assertEquals(Arrays.asList("9", "9", "9", "9", "9", "Ausfrage", shown(date(0, 1)), "9"),
                UiTexts.of(detail(main)).subList(5, 13));
        // The deletion is saved at once, leaving one stored achievement.
        assertEquals(1, stored(0).size());
        assertTrue(screen(main).contains("2 Leistungen wurden gelöscht"));
        // The snackbar's undo brings back the summary row and all three stored achievements.
        assertTrue(click(main.getWindow().getDecorView(), "Rückgängig"));
        assertEquals(Arrays.asList("11↓", "5"), UiTexts.of(detail(main)).subList(5, 7));
        assertEquals(3, stored(0).size());

        // Page 12 is the last of the thirteen stored subjects, which the dialog below shows as
        // P-Seminar.
        swipe(main, 12);
        View pSeminar = detail(main);
        assertTrue(UiTexts.of(pSeminar).contains("Gesamt"));
        long t = SystemClock.uptimeMillis();
        // A single touch-down on the info area is enough to open the seminar's explanation dialog.
        pSeminar.findViewById(R.id.detail_info).dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(dialogText().startsWith("P-Seminar\n" + main.getString(R.string.dialog_message_p_seminar)));
    }

    @Test
    public void tapEditsInPlaceMovesToOtherSubjectAndDeletesWithUndo() {
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        openSubject(main, 0);

        // Row 0 is the newest achievement, the Kurzarbeit, and tapping it opens the form in edit
        // mode.
        tap(list(main), 0);
        NewAchievementActivity form = form(c);
        assertEquals("Leistung bearbeiten", form.getTitle().toString());
        assertEquals(Arrays.asList("Fach", "Mathematik", "Art der Leistung", "Kurzarbeit", "Thema", "Stochastik",
                "Punkte", "5"), UiTexts.of(form.findViewById(android.R.id.content)).subList(0, 8));
        form.findViewById(R.id.new_points).performClick();
        idle();
        // button13 in the points picker sets 13 points before the form is saved.
        dialog().findViewById(R.id.button13).performClick();
        shadowOf(form).clickMenuItem(R.id.action_save);
        back(c, form);
        // The Kurzarbeit's row and the summary update in place. In storage the insertion order is
        // kept, so index 2 is the Kurzarbeit even though the list shows it first.
        assertEquals(Arrays.asList("11↓", "13", "12", "12", "12", "Kurzarbeit", "Stochastik", shown(date(1, 0)), "13"),
                UiTexts.of(detail(main)).subList(5, 14));
        assertEquals(13, stored(0).get(2).getPoints());

        // Moving the Kurzarbeit to Deutsch removes it from this page, so the Ausfrage becomes the
        // first row (text index 10).
        tap(list(main), 0);
        form = form(c);
        form.findViewById(R.id.new_subject).performClick();
        choose("Deutsch");
        shadowOf(form).clickMenuItem(R.id.action_save);
        back(c, form);
        assertEquals("Ausfrage", UiTexts.of(detail(main)).get(10));
        // Deutsch had no achievements before, so the moved Kurzarbeit is its first stored entry.
        assertEquals("Kurzarbeit", stored(1).get(0).getDescription());
        swipe(main, 1);
        assertTrue(UiTexts.of(detail(main)).contains("Kurzarbeit"));
        swipe(main, 0);

        // Row 0 is now the Ausfrage. Deleting it from the form needs a confirmation before the
        // result goes back.
        tap(list(main), 0);
        form = form(c);
        form.findViewById(R.id.delete).performClick();
        idle();
        assertTrue(dialogText().contains("Willst du diese Leistung wirklich löschen?"));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        back(c, form);
        assertEquals(1, stored(0).size());
        assertTrue(screen(main).contains("Ausfrage wurde gelöscht"));
        assertTrue(click(main.getWindow().getDecorView(), "Rückgängig"));
        // After the undo the list again shows the Ausfrage and the Klausur.
        assertEquals(2, list(main).getAdapter().getCount());
        assertEquals(2, stored(0).size());
    }
}
