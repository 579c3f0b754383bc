/*
 * Walks the setup wizard as a new user would under Robolectric: it starts MainActivity with no
 * data, follows the activity chain to SetupActivity, then fills each page through its spinners,
 * checkboxes and list items and presses next or back. Every helper that changes the UI calls
 * idle() so the page can react before the next assertion. A page whose check fails disables next
 * and shows a Snackbar, which assertBlocked finds in the joined screen texts. The first test
 * finishes the wizard and then reloads from storage to check the saved subjects and their Abitur
 * values.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.SetupActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard as a new user goes through it: its pages, back and next, the review, the
 * stored result, and the checks that hold "next" back.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    /**
     * Page titles in wizard order; the first test compares the page at each step with its entry
     * here, so a page added or moved means changing this array.
     */
    private static final String[] TITLES = {"Ersteinrichtung", "Ausbildungsrichtung", "Bisherige Sprachen",
            "Wahlpflichtbereich", "Profilbereich", "Belegung", "Abiturfächer"};

    @Before
    public void setUp() {
        // Each test starts with no data, so MainActivity leads to the first-start screen.
        TestData.reset();
    }

    /** MainActivity without data → FirstStartActivity → its button → SetupActivity. */
    static SetupActivity openSetup() {
        Activity first = Launch.next(Launch.start(MainActivity.class, null));
        first.findViewById(R.id.start_setup).performClick();
        // The cast fails if the button leads anywhere but the setup wizard.
        return (SetupActivity) Launch.next(first);
    }

    static void idle() {
        Launch.idle();
    }

    static void select(Activity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        // idle lets the page react to the new selection before the caller checks it.
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static boolean nextEnabled(Activity a) {
        return a.findViewById(R.id.setup_next).isEnabled();
    }

    static String title(Activity a) {
        // The lookup is scoped to the setup container, so the title of the current page is read.
        return ((TextView) a.findViewById(R.id.setup_container).findViewById(android.R.id.title)).getText().toString();
    }

    static String screen(Activity a) {
        // All texts in the window, a Snackbar's included.
        return UiTexts.joined(a.getWindow().getDecorView());
    }

    /** Next is refused while the check fails, with the check's Snackbar on screen. */
    static void assertBlocked(Activity a, String snackbar) {
        assertFalse(nextEnabled(a));
        // The screen text is passed as the failure message, so a failing check shows what was on
        // screen.
        assertTrue(screen(a), screen(a).contains(snackbar));
    }

    @Test
    public void wizardWalksAllPagesAndStoresTheSetup() {
        SetupActivity a = openSetup();
        Button prev = (Button) a.findViewById(R.id.setup_prev);
        // Taken from the clock: with first_year at position 1 the review shows (year - 1)-(year +
        // 1) and DateManager reports year - 1, so the expectations move with the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int step = 0; step < TITLES.length; step++) {
            assertEquals(TITLES[step], title(a));
            // Every page opens with next enabled, so its defaults pass the page's checks.
            assertTrue(nextEnabled(a));
            // Back is invisible on the first page and visible on all later ones.
            assertEquals(step == 0 ? View.INVISIBLE : View.VISIBLE, prev.getVisibility());
            if (step == 0) {
                select(a, R.id.first_year, 1);
            } else if (step == 1) {
                ListView abr = (ListView) a.findViewById(R.id.abr);
                // Item 0 of the branch list, which the review later shows as SG.
                abr.performItemClick(abr.getChildAt(0), 0, 0);
                idle();
            } else if (step == 2) {
                // SG shows the third language; back keeps the branch and the language chosen
                assertTrue(a.findViewById(R.id.third_lang_row).isShown());
                select(a, R.id.third_lang, 3);
                click(a, R.id.setup_prev);
                assertEquals(TITLES[1], title(a));
                // Going back kept item 0 of the branch list checked.
                assertEquals(0, ((ListView) a.findViewById(R.id.abr)).getCheckedItemPosition());
                click(a, R.id.setup_next);
                assertEquals(TITLES[2], title(a));
                assertEquals(3, ((Spinner) a.findViewById(R.id.third_lang)).getSelectedItemPosition());
            } else if (step == 6) {
                // Kunst written brings its additum, which goes again with Physik
                select(a, R.id.other_abi, 4);
                // The language starts as written, so checking the other subject and then
                // unchecking the language leaves exactly one written subject.
                click(a, R.id.other_abi_written);
                click(a, R.id.lang_abi_written);
                assertEquals("Bildnerische Praxis wird belegt!", ((TextView) a.findViewById(R.id.additumNotify)).getText().toString());
                select(a, R.id.other_abi, 2);
                // Geschichte (GW choice 1) written instead
                select(a, R.id.gw_abi, 1);
                // The same swap moves the single written subject from the other subject to the GW
                // subject.
                click(a, R.id.other_abi_written);
                click(a, R.id.gw_abi_written);
                assertTrue(nextEnabled(a));
            }
            // Next is pressed after every step, the last page included, so the loop ends on the
            // review.
            click(a, R.id.setup_next);
        }

        ListView review = (ListView) a.findViewById(R.id.setup_review_list);
        assertTrue(review.isShown());
        StringBuilder rows = new StringBuilder();
        ListAdapter ad = review.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            rows.append(UiTexts.joined(ad.getView(i, null, review))).append('\n');
        }
        String r = rows.toString();
        // Each review row joins its label and value with a newline.
        assertTrue(r, r.contains("Besuch in \n" + (year - 1) + "-" + (year + 1)));
        assertTrue(r, r.contains("Zweig\nSG"));
        assertTrue(r, r.contains("Weiteres\nBiologie"));
        assertTrue(r, r.contains("W-Seminar\nBiologie"));
        assertTrue(r, r.contains("GW Fach\nGeschichte (schriftlich)"));
        // On the review the next button reads "Fertig" and completes the wizard.
        assertEquals("Fertig", ((Button) a.findViewById(R.id.setup_next)).getText().toString());

        click(a, R.id.setup_next);
        assertTrue(DataManager.first_start);
        // A new start of the app reads the setup back from storage.
        TestData.reset();
        DateManager.init(0);
        Activity main = Launch.next(a);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        assertEquals(year - 1, DateManager.getFirstYear());
        // The stored list holds 13 subjects; the next lines compare the stored Abitur values and
        // which subjects exist against the choices made above.
        assertEquals(13, LogicManager.subjectList.size());
        assertEquals(2, TestData.find(1, 1).getAbitur());
        assertEquals(2, TestData.find(1, 10).getAbitur());
        assertEquals(1, TestData.find(2, 1).getAbitur());
        assertEquals(1, TestData.find(2, 15).getAbitur());
        assertEquals(0, TestData.find(1, 3).getAbitur());
        assertTrue(TestData.find(2, 3) == null && TestData.find(3, 101) != null && TestData.find(5, 1) == null);
    }

    @Test
    public void languagePageRefusesDuplicatesAndMissingLateLanguage() {
        SetupActivity a = openSetup();
        // The first two pages are passed with their defaults.
        click(a, R.id.setup_next);
        click(a, R.id.setup_next);
        assertEquals(TITLES[2], title(a));
        // NTG: Englisch and Latein; Englisch again as second language
        select(a, R.id.second_lang, 0);
        assertBlocked(a, "Sie haben eine Sprache doppelt ausgewählt!");
        select(a, R.id.second_lang, 2);
        assertTrue(nextEnabled(a));
        // the profile language repeats the second one (Französisch)
        select(a, R.id.profil_lang, 1);
        assertBlocked(a, "Sie haben eine Sprache doppelt ausgewählt!");
        select(a, R.id.profil_lang, 0);
        assertTrue(nextEnabled(a));

        // first language given up after Jgst. 9: a late-starting language is required
        assertFalse(a.findViewById(R.id.fourth_lang).isEnabled());
        select(a, R.id.first_lang_until, 0);
        assertTrue(a.findViewById(R.id.fourth_lang).isEnabled());
        // Once enabled, its starting entry does not satisfy the check, so next stays off until
        // position 2 is chosen.
        assertBlocked(a, "Sie müssen eine spät beginnende neu einsetzende Fremdsprache auswählen!");
        select(a, R.id.fourth_lang, 2);
        assertTrue(nextEnabled(a));
        // it becomes the only further subject of the Wahlpflicht page
        click(a, R.id.setup_next);
        Spinner other = (Spinner) a.findViewById(R.id.other_lang_science);
        // Only one entry is left, so the late language is the further subject without a choice.
        assertEquals(1, other.getCount());
        assertEquals("Spanisch", other.getSelectedItem().toString());
    }

    @Test
    public void electiveProfileAndAbiturPagesRefuseInvalidChoices() {
        SetupActivity a = openSetup();
        click(a, R.id.setup_next);
        // WSG-S offers the profile subject 46
        ListView abr = (ListView) a.findViewById(R.id.abr);
        abr.performItemClick(abr.getChildAt(4), 4, 4);
        idle();
        click(a, R.id.setup_next);
        click(a, R.id.setup_next);

        // Wahlpflicht: the further subject repeats the language, then the science
        assertEquals(TITLES[3], title(a));
        // Positions 0 and 2 each repeat a subject already chosen; position 3 is the first that
        // passes.
        select(a, R.id.other_lang_science, 0);
        assertBlocked(a, "Sie haben ein Fach doppelt ausgewählt!");
        select(a, R.id.other_lang_science, 2);
        assertBlocked(a, "Sie haben ein Fach doppelt ausgewählt!");
        select(a, R.id.other_lang_science, 3);
        assertTrue(nextEnabled(a));
        click(a, R.id.setup_next);

        // Profil: the same subject twice
        select(a, R.id.profil_1, 46);
        select(a, R.id.profil_2, 46);
        assertBlocked(a, "Sie können das gleiche Profilfach nicht zweifach belegen!");
        // Moving the second spinner to position 0 removes the duplicate.
        select(a, R.id.profil_2, 0);
        assertTrue(nextEnabled(a));
        click(a, R.id.setup_next);

        // Belegung: the profile subject is taken in Q12 too
        assertEquals("Sozialwissenschaftliche Arbeitsfelder", ((TextView) a.findViewById(R.id.profil_1_bel_txt)).getText().toString());
        click(a, R.id.profil_1_q12);
        click(a, R.id.setup_next);

        // Abitur: not exactly one written subject
        assertEquals(TITLES[6], title(a));
        // The language is written by default, so this click makes two written subjects and blocks.
        click(a, R.id.gw_abi_written);
        assertBlocked(a, "Sie müssen genau ein schriftliches Abiturfach wählen!");
        // Unchecking the language leaves the GW subject as the one written, which passes.
        click(a, R.id.lang_abi_written);
        assertTrue(nextEnabled(a));
        // Unchecking GW leaves none written, which blocks as well; the next click restores the
        // language.
        click(a, R.id.gw_abi_written);
        assertBlocked(a, "Sie müssen genau ein schriftliches Abiturfach wählen!");
        click(a, R.id.lang_abi_written);
        // Sport next to the profile subject 46 as GW subject
        Spinner gw = (Spinner) a.findViewById(R.id.gw_abi);
        // The profile subject is the last GW entry.
        assertEquals("Sozialwissenschaftliche Arbeitsfelder", gw.getItemAtPosition(gw.getCount() - 1).toString());
        select(a, R.id.gw_abi, gw.getCount() - 1);
        assertTrue(nextEnabled(a));
        select(a, R.id.other_abi, 0);
        // The additum notice for position 0 names Sporttheorie, which is why this choice clashes
        // with the profile subject as GW subject.
        assertEquals("Sporttheorie wird belegt!", ((TextView) a.findViewById(R.id.additumNotify)).getText().toString());
        assertBlocked(a, "Sie dürfen Sozialwissenschaftliche Arbeitsfelder nicht gleichzeitig mit Sport als Abiturfach wählen!");
        // Returning GW to position 0 clears the block, and the language is still the written
        // subject.
        select(a, R.id.gw_abi, 0);
        assertTrue(nextEnabled(a));
        assertTrue(((CheckBox) a.findViewById(R.id.lang_abi_written)).isChecked());

        // the last GW choice, then the profile subject dropped and the Sport additum chosen
        select(a, R.id.other_abi, 2);
        select(a, R.id.gw_abi, gw.getCount() - 1);
        // Two backs reach the Profil page, where dropping the first profile subject removes it
        // from the later GW choices.
        click(a, R.id.setup_prev);
        click(a, R.id.setup_prev);
        select(a, R.id.profil_1, 0);
        select(a, R.id.additum, 3);
        click(a, R.id.setup_next);
        click(a, R.id.setup_next);
        // Looked up again after returning to the page, and the selection has moved to "Wirtschaft
        // und Recht" since the profile subject is gone.
        gw = (Spinner) a.findViewById(R.id.gw_abi);
        assertEquals("Wirtschaft und Recht", gw.getSelectedItem().toString());
    }
}
