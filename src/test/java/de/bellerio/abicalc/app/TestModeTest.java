/*
 * Robolectric tests for the overview's test mode in MainActivity. Setup saves a Klausur 12 in
 * Mathematik and a 7 in Deutsch, clears the in-memory list and launches the activity. The tests
 * start the mode from the toolbar menu and tap a subject row to open the "fragment_play_hjl"
 * dialog. Grades are picked in the "fragment_grade_select" dialog, and the overview figures are
 * read before and after. figures() is the fingerprint that must return once the mode is left, and
 * reloading storage shows nothing was written.
 */
package de.bellerio.abicalc.app;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the test mode of the overview, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestData.store();
        TestData.find(1, 1).addAchievement(new Achievement(12, Achievement.BIG, TestData.dateIn(0)));
        TestData.find(1, 2).addAchievement(new Achievement(7, 2, TestData.dateIn(0)));
        DataManager.get().save();
        // Cleared as in a fresh process, so the activity starts without the list built here.
        LogicManager.subjectList = null;
        main = Launch.start(MainActivity.class, null);
        Launch.idle();
    }

    @Test
    public void testModeChangesFiguresUntilLeftAndStoresNothing() {
        // Snapshot of the real figures, which must come back once the mode is left.
        String real = figures();
        int points = points();
        startTestMode();
        assertEquals("Testmodus", text(R.id.action_bar_title));

        main.findViewById(R.id.action_info).performClick();
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_message_play_mode), info.getContentView().getText().toString());
        info.dismiss();

        // Cancel keeps the figures, OK applies the chosen grade: a 0 in Mathematik is a hurdle.
        Dialog play = tapSubject(TestData.find(1, 1));
        assertEquals("Mathematik", ((MaterialDialog) play).getTitleView().getText().toString());
        pick(play, R.id.hjl_q11_1, 0);
        assertEquals("Q11/1: 0", label(play, R.id.hjl_q11_1));
        ((MaterialDialog) play).getActionButton(DialogAction.NEGATIVE).performClick();
        Launch.idle();
        assertEquals(real, figures());
        play = tapSubject(TestData.find(1, 1));
        // Reopening shows the stored 12 again, proving the cancel applied nothing.
        assertEquals("Q11/1: 12", label(play, R.id.hjl_q11_1));
        pick(play, R.id.hjl_q11_1, 0);
        ok(play);
        // Replacing the 12 with 0 lowers the total by exactly 12 and adds a hurdle.
        assertEquals(points - 12, points());
        assertEquals("Eine Hürde → Nicht bestanden!", text(R.id.overview_huerden));

        main.findViewById(R.id.action_mode_close_button).performClick();
        Launch.idle();
        assertEquals(real, figures());
        assertFalse(main.findViewById(R.id.action_mode_bar).isShown());
        // Reloading from storage shows Mathematik still holds only its one achievement.
        LogicManager.subjectList = null;
        DataManager.get().load();
        assertEquals(1, TestData.find(1, 1).getAchievements().size());
    }

    @Test
    public void playDialogShowsApplicableSlotsAndDoublesSeminars() {
        int points = points();
        startTestMode();
        // Mathematik offers all four half-years plus the Abitur slot, while subject (1, 7) lacks
        // the Abitur slot.
        assertEquals(Arrays.asList(R.id.hjl_q11_1, R.id.hjl_q11_2, R.id.hjl_q12_1, R.id.hjl_q12_2, R.id.hjl_abi),
                shown(tapSubject(TestData.find(1, 1))));
        dialog("fragment_play_hjl").cancel();
        assertEquals(Arrays.asList(R.id.hjl_q11_1, R.id.hjl_q11_2, R.id.hjl_q12_1, R.id.hjl_q12_2),
                shown(tapSubject(TestData.find(1, 7))));
        dialog("fragment_play_hjl").cancel();

        // Seminar grades are picked on 0-15; the P-Seminar's total and the W-Seminar's Q12/1
        // count double (predicted: 18 each, 9 for the other W-Seminar half-years).
        Dialog play = tapSubject(TestData.find(3, 201));
        // The P-Seminar has a single slot, where a picked 13 is shown doubled as 26.
        assertEquals(Arrays.asList(R.id.hjl_q11_1), shown(play));
        pick(play, R.id.hjl_q11_1, 13);
        assertEquals("Q11/1: 26", label(play, R.id.hjl_q11_1));
        ok(play);
        play = tapSubject(TestData.find(3, 101));
        assertEquals(Arrays.asList(R.id.hjl_q11_1, R.id.hjl_q11_2, R.id.hjl_q12_1), shown(play));
        pick(play, R.id.hjl_q11_1, 13);
        pick(play, R.id.hjl_q12_1, 13);
        assertEquals("Q11/1: 13", label(play, R.id.hjl_q11_1));
        assertEquals("Q12/1: 26", label(play, R.id.hjl_q12_1));
        play.findViewById(R.id.hjl_q12_1).performClick();
        Launch.idle();
        assertEquals(main.getResources().getColor(R.color.colorAccent),
                ((Button) dialog("fragment_grade_select").findViewById(R.id.button13)).getCurrentTextColor());
        dialog("fragment_grade_select").cancel();
        ok(play);
        // Against the predictions: P-Seminar 26 − 18 = 8, W-Seminar Q11/1 13 − 9 = 4, and Q12/1 26
        // − 18 = 8.
        assertEquals(points + 8 + 4 + 8, points());
    }

    private void startTestMode() {
        assertTrue(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_play_mode, 0));
        Launch.idle();
    }

    private static List<Integer> shown(Dialog play) {
        List<Integer> ids = new ArrayList<>();
        for (int id : new int[]{R.id.hjl_q11_1, R.id.hjl_q11_2, R.id.hjl_q12_1, R.id.hjl_q12_2, R.id.hjl_abi}) {
            if (play.findViewById(id).getVisibility() == View.VISIBLE) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Dialog tapSubject(Subject sub) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        int pos = 0;
        // Matches by identity, so sub must be the same object the overview adapter holds.
        while (list.getAdapter().getItem(pos) != sub) {
            pos++;
        }
        shadowOf(list).performItemClick(pos);
        Launch.idle();
        return dialog("fragment_play_hjl");
    }

    private void pick(Dialog play, int hj, int grade) {
        play.findViewById(hj).performClick();
        Launch.idle();
        // Only grades 0 and 13 are supported: any other value picks 13.
        dialog("fragment_grade_select").findViewById(grade == 0 ? R.id.button0 : R.id.button13).performClick();
        Launch.idle();
    }

    private static String label(Dialog play, int id) {
        return ((Button) play.findViewById(id)).getText().toString();
    }

    private void ok(Dialog play) {
        ((MaterialDialog) play).getActionButton(DialogAction.POSITIVE).performClick();
        Launch.idle();
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String figures() {
        // Main grade, its detail line and whether the hurdle line is visible, joined into one
        // string for comparison.
        return text(R.id.abinote) + " " + text(R.id.abinote_detail) + " " + main.findViewById(R.id.overview_huerden).isShown();
    }

    private int points() {
        String detail = text(R.id.abinote_detail);
        // Takes the text from index 4 up to the first 'P'. The detail text needs a four-character
        // prefix before the number and no earlier 'P'.
        return Integer.parseInt(detail.substring(4, detail.indexOf('P')));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

}
