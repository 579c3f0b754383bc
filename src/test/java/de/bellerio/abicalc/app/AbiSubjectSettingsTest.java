/*
 * Robolectric tests of the settings pickers under the keys pref_sprache, pref_5abi and pref_gw.
 * Each test opens the settings fragment through SettingsDisplayTest helpers, answers the picker
 * and any follow-up dialog, and checks the preference summaries and, after a reload, the Abitur
 * type of each subject. setUp calls TestData.store before every test. Some tests change
 * LogicManager.subjectList and save through DataManager before opening the screen, so the settings
 * start from that list. The controller kept in sc lets a test recreate the activity and check
 * which dialogs come back.
 */
package de.bellerio.abicalc.app;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bellerio.abicalc.app.activity.SettingsActivity;
import de.bellerio.abicalc.app.fragment.SettingsFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;

import static de.bellerio.abicalc.app.SettingsDisplayTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: the three Abitur subject pickers of the settings. */
@RunWith(RobolectricTestRunner.class)
public class AbiSubjectSettingsTest {
    /**
     * Set by settings() and passed to recreate, so a test calls settings() before any recreate.
     */
    private ActivityController<SettingsActivity> sc;

    @Before
    public void setUp() {
        TestData.store();
    }

    private SettingsFragment settings() {
        sc = openSettings(main());
        return fragment(sc);
    }

    /** Opens a picker and answers it with a subject, an exam type and OK. */
    private static void pick(SettingsFragment f, String key, String subject, String typ) {
        click(f, key);
        tap(subject);
        tap(typ);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks a button of the latest dialog and then idles, so any follow-up dialog that the click
     * opens exists before the next dialog() call.
     */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Art and num of every subject with this Abitur type. */
    private static String abi(int typ) {
        // Lists subjects in subjectList order as art/num separated by spaces. trim drops the last
        // space, and no match gives an empty string; subjects 1/3 and 2/15 of the asked type yield
        // "1/3 2/15".
        StringBuilder sb = new StringBuilder();
        for (Subject s : LogicManager.subjectList) {
            if (s.getAbitur() == typ) {
                sb.append(s.getArt()).append('/').append(s.getNum()).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void oralLanguageAsksWhichSubjectTakesTheWrittenExam() {
        SettingsFragment f = settings();
        assertEquals("Englisch (schriftlich)", summary(f, "pref_sprache"));
        pick(f, "pref_sprache", "Englisch", "mündlich");
        assertTrue(dialogText().contains("In welchem Fach wollen Sie stattdessen schriftliches Abitur machen?"));
        // The negative button names the offered replacement, so pressing it gives Physik the
        // written exam.
        assertEquals("Physik", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Englisch (mündlich)", summary(f, "pref_sprache"));
        assertEquals("Physik (schriftlich)", summary(f, "pref_5abi"));
        // Loaded again first, so abi reads the types as they were stored, not only what the screen
        // shows.
        reload();
        assertEquals("1/1 1/2 2/15", abi(2));
        assertEquals("1/3 2/1", abi(1));
    }

    @Test
    public void choicesMoveTheOldTypeAndRefreshProfileSubjects() {
        SettingsFragment f = settings();
        assertEquals("Biologie", f.findPreference("pref_profil_8").getTitle());
        pick(f, "pref_5abi", "Biologie", "mündlich");
        assertNull(f.findPreference("pref_profil_8"));
        assertEquals("Biologie (mündlich)", summary(f, "pref_5abi"));
        // written GW: the one other written subject, Englisch, becomes oral
        pick(f, "pref_gw", "Geschichte + Sozialkunde", "schriftlich");
        assertEquals("Geschichte + Sozialkunde (schriftlich)", summary(f, "pref_gw"));
        assertEquals("Englisch (mündlich)", summary(f, "pref_sprache"));
        reload();
        assertEquals("1/1 1/2 1/11", abi(2));
        assertEquals("2/1 2/16", abi(1));
    }

    @Test
    public void refusedChoicesChangeNothing() {
        // Swaps the subject 2/21 for 2/22 at the same index and adds 2/6, then saves before the
        // screen opens, so both refused choices are checked against this list.
        int art = LogicManager.subjectList.indexOf(TestData.find(2, 21));
        LogicManager.subjectList.set(art, new Subject(2, 22));
        LogicManager.subjectList.add(new Subject(2, 6));
        DataManager.get().save();
        SettingsFragment f = settings();
        pick(f, "pref_5abi", "Musik", "schriftlich");
        assertTrue(dialogText().contains("Umwahl nicht möglich"));
        press(DialogInterface.BUTTON_POSITIVE);
        pick(f, "pref_sprache", "Russisch", "schriftlich");
        assertTrue(dialogText().contains("Sie können die spät beginnende Sprache Russisch nicht als schriftliches Abiturfach wählen!"));
        press(DialogInterface.BUTTON_POSITIVE);
        // These are the same types that cancelledQuestionLeavesTheNextOkAlone expects from the
        // untouched data, so neither refusal changed a subject.
        assertEquals("1/1 1/2 2/1", abi(2));
        assertEquals("1/3 2/15", abi(1));

        // with an additum (art written) the further subject is fixed and the types are locked
        LogicManager.subjectList.add(new Subject(5, 1));
        DataManager.get().save();
        // Recreated so the settings read the list saved with the added subject 5/1.
        f = recreate(sc);
        click(f, "pref_5abi");
        assertTrue(dialogText().contains("Sie können dieses Abiturfach nicht mehr ändern!"));
        press(DialogInterface.BUTTON_POSITIVE);
        click(f, "pref_sprache");
        // find looks the label up in the dialog's view tree; a disabled oral option shows that the
        // type is locked.
        assertFalse(find(dialog().getWindow().getDecorView(), "mündlich").isEnabled());
    }

    @Test
    public void openDialogsComeBackAfterRotation() {
        SettingsFragment f = settings();
        click(f, "pref_sprache");
        tap("mündlich");
        // Recreated while the picker shows the tapped choice; OK is pressed next without tapping
        // again, so the restored picker must keep that choice.
        f = recreate(sc);
        // the picker with its choice, then the follow-up question
        press(DialogInterface.BUTTON_POSITIVE);
        f = recreate(sc);
        // After the second recreate the follow-up question is back, with Religionslehre on its
        // positive button.
        assertEquals("Religionslehre", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1/1 1/2 1/3", abi(2));
        assertEquals("Englisch (mündlich)", summary(f, "pref_sprache"));

        click(f, "pref_gw");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Reset first, so a dialog shown before the recreate cannot pass for a restored one; the
        // dismissed dialog must not return.
        ShadowAlertDialog.reset();
        recreate(sc);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void furtherPickerWithoutAbiturSubjectCanBeAnsweredAgain() {
        int bio = LogicManager.subjectList.indexOf(TestData.find(2, 16));
        // setFixedBel returns the subject, so the replacement is built and put into the list in
        // one statement.
        LogicManager.subjectList.set(bio, new Subject(2, 3).setFixedBel(false));
        DataManager.get().save();
        SettingsFragment f = settings();
        pick(f, "pref_5abi", "Französisch", "mündlich");
        // the further subject becomes the language: the further picker has no choice left
        pick(f, "pref_sprache", "Französisch", "schriftlich");
        click(f, "pref_5abi");
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK with no choice left, only 1/3 has type 1; the next pick then shows that the
        // picker can still be answered.
        assertEquals("1/3", abi(1));
        pick(f, "pref_5abi", "Physik", "mündlich");
        assertEquals("1/1 1/2 2/3", abi(2));
        assertEquals("1/3 2/15", abi(1));
    }

    @Test
    public void restoredDialogsWithoutSelectionOrPreviousSubject() {
        // no further subject has an Abitur; Englisch and Religionslehre are written
        TestData.find(2, 15).setAbitur(0);
        TestData.find(1, 3).setAbitur(2);
        DataManager.get().save();
        SettingsFragment f = settings();
        click(f, "pref_5abi");
        // Recreated before any choice, so the restored picker starts with no selection, and the
        // choices are tapped afterwards.
        f = recreate(sc);
        tap("Biologie");
        tap("schriftlich");
        press(DialogInterface.BUTTON_POSITIVE);
        // The follow-up question must also survive this recreate.
        f = recreate(sc);
        assertEquals("Religionslehre", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Biologie (schriftlich)", summary(f, "pref_5abi"));
    }

    @Test
    public void cancelledQuestionLeavesTheNextOkAlone() {
        SettingsFragment f = settings();
        pick(f, "pref_sprache", "Englisch", "mündlich");
        // The follow-up is cancelled instead of answered. The later OK on a fresh picker must not
        // apply the earlier oral choice, so all types stay as in the stored test data.
        dialog().cancel();
        idle();
        click(f, "pref_sprache");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1/1 1/2 2/1", abi(2));
        assertEquals("1/3 2/15", abi(1));
    }
}
