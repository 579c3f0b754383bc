/*
 * Exercises the new-achievement form under Robolectric, reusing SubjectDetailTest's setup and
 * static helpers (startMain, openSubject, form, choose, dialog, date, back, detail, stored,
 * shown). One test fills every field after a FAB tap, saves, and checks the subject's detail page
 * and storage. The other trips the duplicate-exam, empty-type and out-of-range-date refusals,
 * asserting after each that the form is not finishing. pickDate opens the picker, sets a day and
 * confirms it, idling after each click so the dialog exists before it is read.
 */
package de.bellerio.abicalc.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.NewAchievementActivity;
import de.bellerio.abicalc.app.manager.DateManager;

import static de.bellerio.abicalc.app.SubjectDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a new achievement from the FAB, and the form's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AchievementFormTest {

    @Before
    public void setUp() {
        // Runs SubjectDetailTest's own setUp so both classes start from the same stored data; the
        // instance exists only for this call.
        new SubjectDetailTest().setUp();
    }

    /** Picks a date in the form's date picker and confirms it; returns the picker. */
    private static DatePicker pickDate(NewAchievementActivity form, Calendar c) {
        form.findViewById(R.id.new_date).performClick();
        idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker.updateDate takes a zero-based month, which Calendar.MONTH already is, so the
        // fields pass straight through.
        d.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returned so callers can check the minimum and maximum dates the form put on the picker.
        return d.getDatePicker();
    }

    @Test
    public void fabAddsAchievementAndShowsItsSubject() {
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        openSubject(main, 1);
        main.findViewById(R.id.fab).performClick();
        NewAchievementActivity form = form(c);
        assertEquals("Neue Leistung", form.getTitle().toString());
        // The first seven texts of the form are its labels and preset values: the subject of the
        // opened detail page and "9" as preset points.
        assertEquals(Arrays.asList("Fach", "Deutsch", "Art der Leistung", "Extemporale", "Thema", "Punkte", "9"),
                UiTexts.of(form.findViewById(android.R.id.content)).subList(0, 7));

        form.findViewById(R.id.new_subject).performClick();
        choose("Englisch");
        form.findViewById(R.id.new_typ).performClick();
        choose("Klausur");
        ((EditText) form.findViewById(R.id.new_topic)).setText("Shakespeare");
        form.findViewById(R.id.new_points).performClick();
        idle();
        // The points dialog shows the button of the preset value, 9, in the accent colour;
        // button13 then replaces it, and the detail page later lists 13.
        assertEquals(form.getResources().getColor(R.color.colorAccent),
                ((Button) dialog().findViewById(R.id.button9)).getCurrentTextColor());
        dialog().findViewById(R.id.button13).performClick();
        Calendar day = date(0, 3);
        DatePicker picker = pickDate(form, day);
        // The picker is bounded by the start of the first half-year and beg_hj[4]; the second test
        // shows that upper bound is itself refused on save.
        assertEquals(DateManager.beg_hj[0].getTimeInMillis(), picker.getMinDate());
        assertEquals(DateManager.beg_hj[4].getTimeInMillis(), picker.getMaxDate());
        // The date field renders the chosen day of the month first, followed by ". ".
        assertTrue(UiTexts.of(form.findViewById(R.id.new_date)).get(0).startsWith(day.get(Calendar.DATE) + ". "));
        shadowOf(form).clickMenuItem(R.id.action_save);
        back(c, form);

        assertEquals("Englisch", main.getTitle().toString());
        // Texts 5 to 13 of the detail page: five 13s, then the saved achievement's type, topic,
        // formatted date and points.
        assertEquals(Arrays.asList("13", "13", "13", "13", "13", "Klausur", "Shakespeare", shown(day), "13"),
                UiTexts.of(detail(main)).subList(5, 14));
        assertEquals(1, stored(6).size());
    }

    @Test
    public void formShowsErrorsAndStaysOpen() {
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        openSubject(main, 0);
        main.findViewById(R.id.fab).performClick();
        NewAchievementActivity form = form(c);

        // a second Klausur in Q11/1
        form.findViewById(R.id.new_typ).performClick();
        choose("Klausur");
        pickDate(form, date(0, 5));
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(dialogText().startsWith("Doppelte Klausur!"));
        // The form stays open after a refusal, so the same form takes the next correction.
        assertFalse(form.isFinishing());

        // an empty free-text type, then a filled one is stored as such
        form.findViewById(R.id.imageButton).performClick();
        idle();
        // The image button swaps the type spinner for the free-text field new_custom, which is why
        // the spinner is no longer shown.
        assertFalse(form.findViewById(R.id.new_typ).isShown());
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(dialogText().startsWith("Ungültig!\nSie haben keinen Notentyp eingegeben!"));
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.new_custom)).setText("Projekt");
        shadowOf(form).clickMenuItem(R.id.action_save);
        back(c, form);
        List<String> shown = UiTexts.of(detail(main));
        assertEquals(Arrays.asList("10", "Projekt", shown(date(0, 5)), "8"),
                Arrays.asList(shown.get(5), shown.get(14), shown.get(15), shown.get(16)));
        // The Projekt entry raised the first subject's stored achievements to four.
        assertEquals(4, stored(0).size());

        // the picker's last day, the start of the Abitur, lies outside the Belegung
        tap(list(main), 3);
        // The list tap reopened an existing achievement in the form, which then rejects beg_hj[4].
        form = form(c);
        pickDate(form, DateManager.beg_hj[4]);
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertTrue(dialogText().startsWith("Ungültig!\nDas eingegebene Datum ist ungültig!"));
        assertFalse(form.isFinishing());
        // The refused save left the stored achievement's date at its old value.
        assertEquals(shown(date(0, 0)), stored(0).get(0).getDateString());
    }
}
