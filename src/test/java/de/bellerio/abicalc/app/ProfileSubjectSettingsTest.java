/*
 * Drives the settings screen of a stored test profile under Robolectric to add, change and delete
 * profile subjects, using the helpers statically imported from SettingsDisplayTest. Each test
 * opens the main screen and then settings, and keeps the activity controller and fragment in
 * fields so the private helpers can reach them. Entries are found by their shown title, because an
 * entry's key follows its subject's position in LogicManager.subjectList. reload() then checks
 * that each change also reached storage.
 */
package de.bellerio.abicalc.app;

import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.bellerio.abicalc.app.activity.SettingsActivity;
import de.bellerio.abicalc.app.fragment.SettingsFragment;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;

import static de.bellerio.abicalc.app.SettingsDisplayTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job 14: adding, changing and deleting profile subjects in the settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSubjectSettingsTest {
    /**
     * Kept so the test can reach the activity's window, where the undo Snackbar appears.
     */
    private ActivityController<SettingsActivity> sc;
    private SettingsFragment f;

    @Before
    public void setUp() {
        // Runs before any screen is built, so the screens load the same subjects in every test.
        TestData.store();
        sc = openSettings(main());
        f = fragment(sc);
    }

    /** Key of the profile list entry with this title, or null. */
    private String key(String title) {
        // Walks the adapter rather than using findPreference, since only the title is known and
        // the key shifts with the subject's index, as the second test asserts.
        ListAdapter a = f.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Preference p = (Preference) a.getItem(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p.getKey();
            }
        }
        return null;
    }

    /**
     * The subject's entry opens one list dialog that holds both the Belegung choices and "Fach
     * löschen".
     */
    private void belegung(String title, String entry) {
        click(f, key(title));
        choose(entry);
    }

    private void add(String name) {
        // The "pref_new_profil" row opens a list of subject names; choosing one adds that subject.
        click(f, "pref_new_profil");
        choose(name);
    }

    @Test
    public void addChangeDeleteAndUndo() {
        add("Astrophysik");
        // A newly added subject starts as "Belegung nur in Q12".
        assertEquals("Belegung nur in Q12", summary(f, key("Astrophysik")));
        belegung("Astrophysik", "Belegung in Q11 und Q12");
        assertEquals("Belegung in Q11 und Q12", summary(f, key("Astrophysik")));
        belegung("Astrophysik", "Fach löschen");
        assertNull(key("Astrophysik"));
        assertNull(TestData.find(4, 5));
        // The Snackbar hangs off the activity window, not the fragment's list, so it is searched
        // from the decor view.
        View bar = sc.get().getWindow().getDecorView();
        assertNotNull(find(bar, "Astrophysik wurde gelöscht"));
        find(bar, "Rückgängig").performClick();
        idle();
        assertEquals("Belegung in Q11 und Q12", summary(f, key("Astrophysik")));
        // After undo the restored Belegung must also be in storage, where it reads as 2.
        reload();
        assertEquals(2, TestData.find(4, 5).getBelegung());
    }

    @Test
    public void belegungReachesTheSubjectOfItsEntry() {
        // Wahlpflicht subjects offer Q11 only or both years
        belegung("Biologie", "Belegung nur in Q11");
        assertEquals("Belegung nur in Q11", summary(f, key("Biologie")));
        assertEquals(0, TestData.find(2, 16).getBelegung());
        // after a delete the later entries follow their subjects
        add("Astrophysik");
        add("Architektur");
        // Astrophysik was added before Architektur, so deleting it moves Architektur's entry; the
        // test checks the change still reaches Architektur and its key matches its new index.
        belegung("Astrophysik", "Fach löschen");
        belegung("Architektur", "Belegung nur in Q11");
        Subject arch = TestData.find(4, 4);
        assertEquals(0, arch.getBelegung());
        assertEquals("pref_profil_" + LogicManager.subjectList.indexOf(arch), key("Architektur"));
        reload();
        assertEquals(0, TestData.find(4, 4).getBelegung());
        assertEquals(0, TestData.find(2, 16).getBelegung());
        assertNull(TestData.find(4, 5));
    }
}
