/*
 * Runs the setup wizard with its defaults and a chosen first year, then inspects MainActivity as
 * first started. Tapping the static tutorial overlay MainActivity.sv detaches it. If a half-year
 * already lies in the past, a dialog offers fast half-year input. In that mode, each grade entered
 * through the half-year dialog is stored as an achievement when saved. The helpers find dialogs by
 * fragment tag and press buttons picked by index, idling after each click so the next dialog
 * exists.
 */
package de.bellerio.abicalc.app;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.SetupActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import java.util.ArrayList;
import java.util.Calendar;

import static de.bellerio.abicalc.app.SetupWizardTest.click;
import static de.bellerio.abicalc.app.SetupWizardTest.idle;
import static de.bellerio.abicalc.app.SetupWizardTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * After the setup: the tutorial overlay, the offer to enter past half-year results and the fast
 * input mode that stores them as achievements.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTutorialTest {

    @Before
    public void setUp() {
        // Starts without stored data, so the wizard and first-start path run.
        TestData.reset();
    }

    /** Runs the wizard with its defaults and the given first-year choice, then opens MainActivity. */
    private static MainActivity setUpAndStart(int yearPos) {
        SetupActivity s = SetupWizardTest.openSetup();
        SetupWizardTest.select(s, R.id.first_year, yearPos);
        // Eight presses of "next" step through the wizard with every other default kept.
        for (int step = 0; step < 8; step++) {
            click(s, R.id.setup_next);
        }
        return (MainActivity) Launch.next(s);
    }

    private static Dialog dialog(FragmentActivity a, String tag) {
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the subject's row of the overview; returns the half-year dialog it opens. */
    private static Dialog open(MainActivity m, String subject) {
        ListView list = (ListView) m.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Every row whose subject name matches is clicked, with no early return.
            if (item instanceof Subject && item.toString().equals(subject)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        // The half-year dialog is looked up by its fragment tag, after the idle lets the fragment
        // show.
        return dialog(m, "fragment_play_hjl");
    }

    /** Opens the subject's grade dialog of half-year hj and picks g. */
    private static void enter(MainActivity m, String subject, int hj, int g) {
        // only the half-years before today are offered
        Dialog play = open(m, subject);
        assertEquals(View.VISIBLE, play.findViewById(R.id.hjl_q11_1).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.hjl_q12_2).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.hjl_abi).getVisibility());
        int[] ids = {R.id.hjl_q11_1, R.id.hjl_q11_2, R.id.hjl_q12_1, R.id.hjl_q12_2, R.id.hjl_abi};
        // hj indexes Q11/1, Q11/2, Q12/1, Q12/2 and the Abitur exam in that order.
        play.findViewById(ids[hj]).performClick();
        idle();
        int[] grades = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10};
        // Grade button g stands for g points: 10 for Mathematik later reads back as
        // "Halbjahresleistung 10".
        dialog(m, "fragment_grade_select").findViewById(grades[g]).performClick();
        idle();
        ((MaterialDialog) play).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static ArrayList<String> achievements(Subject s) {
        ArrayList<String> res = new ArrayList<>();
        for (Achievement a : s.getAchievements()) {
            // Each achievement is rendered as its custom name and points, which the final
            // assertions compare as list strings.
            res.add(a.getCustom() + " " + a.getPoints());
        }
        return res;
    }

    @Test
    public void tutorialOffersHalfYearInputThatBecomesAchievements() {
        // Which wizard position puts Q11/1 in the past depends on whether the current month is
        // March or later.
        Calendar now = Calendar.getInstance();
        // A first year whose Q11/1 lies behind today
        MainActivity m = setUpAndStart(now.get(Calendar.MONTH) >= Calendar.MARCH ? 1 : 0);
        // While the overlay has a parent it is still shown; tapping it removes it and brings the
        // offer dialog.
        assertNotNull(MainActivity.sv.getParent());
        assertTrue(screen(m).contains("Tippe, um fortzufahren."));

        MainActivity.sv.performClick();
        idle();
        assertNull(MainActivity.sv.getParent());
        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen(m), UiTexts.joined(offer.getWindow().getDecorView()).contains("HJL Eingabe"));
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(screen(m).contains("HJL Eingabemodus"));
        // Kept to show that the saved half-year grades change the displayed overall note.
        String before = ((TextView) m.findViewById(R.id.abinote_detail)).getText().toString();

        enter(m, "Mathematik", 0, 10);
        enter(m, "P-Seminar ( Biologie )", 0, 9);
        // as the dialog stores it: 25 doubled points for the W-Seminar's Q12/1
        Subject w = TestData.find(3, 101);
        w.hjlCombined[2] = 25;
        w.prognosis[2] = false;

        // Saving leaves the fast input mode and recomputes the note.
        m.findViewById(R.id.action_save).performClick();
        idle();
        assertFalse(screen(m).contains("HJL Eingabemodus"));
        assertNotEquals(before, ((TextView) m.findViewById(R.id.abinote_detail)).getText().toString());
        // the test mode afterwards is no fast input: it offers the Abitur too
        ((Toolbar) m.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_play_mode, 0);
        idle();
        // In the ordinary test mode the Abitur cell is visible, unlike in fast input.
        assertEquals(View.VISIBLE, open(m, "Mathematik").findViewById(R.id.hjl_abi).getVisibility());
        // stored: a new start reads them back
        LogicManager.subjectList = null;
        // With the in-memory list cleared, load must rebuild it from storage, proving the entries
        // were written.
        assertTrue(DataManager.get().load());
        assertEquals("[Halbjahresleistung 10]", achievements(TestData.find(1, 1)).toString());
        assertEquals("[Gesamtleistung 9]", achievements(TestData.find(3, 201)).toString());
        // (3 * 12 + 14) / 2 = 25
        assertEquals("[Seminararbeit 12, Seminararbeitspräsentation 14]", achievements(TestData.find(3, 101)).toString());
    }

    @Test
    public void noHalfYearOfferBeforeTheSecondHalfYear() {
        // Q11/1 has not yet begun
        setUpAndStart(3);
        MainActivity.sv.performClick();
        idle();
        // With Q11/1 not yet begun, the overlay tap clears the first-start flag and no offer
        // dialog appears.
        assertFalse(DataManager.first_start);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
