/*
 * Tests the prognosis and display settings end to end under Robolectric and holds static helpers
 * that the other settings tests import. The helpers follow the real flow: main() builds
 * MainActivity, openSettings() fires the toolbar menu entry and builds SettingsActivity from the
 * intent that was recorded, click() and choose() tap preference rows and list-dialog entries, and
 * back() returns to the stopped main screen. Each helper that causes UI work calls idle()
 * afterwards so queued work finishes before the next assertion. reload() makes later assertions
 * read what was written to storage rather than what is in memory.
 */
package de.bellerio.abicalc.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.SettingsActivity;
import de.bellerio.abicalc.app.fragment.SettingsFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.utils.LabelAnimation;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the prognosis and display settings; also holds the settings helpers of jobs 13, 14. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDisplayTest {

    @Before
    public void setUp() {
        TestData.store();
        // Mathematik 10 and 11 in Q11/1: average 10.5, shown as 11
        Subject m = TestData.find(1, 1);
        m.addAchievement(new Achievement(10, 0, TestData.dateIn(0)));
        m.addAchievement(new Achievement(11, 0, TestData.dateIn(0)));
        // Saved so that screens started later, and reload(), see the two grades.
        DataManager.get().save();
    }

    static void idle() {
        // Shared through static import by the other settings tests, so all of them wait on the
        // main thread in the same way.
        Launch.idle();
    }

    static ActivityController<MainActivity> main() {
        // setup() brings the activity to resumed and visible; idle then lets posted work finish
        // before the caller reads the screen.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mc;
    }

    /** Menu "Einstellungen" of the main screen; the main screen goes to the background. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> mc) {
        ((Toolbar) mc.get().findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Paused and stopped as when the settings screen covers it, so back() can later restart
        // and resume it.
        mc.pause().stop();
        // Robolectric records the started intent instead of launching it; building the settings
        // activity from that intent keeps whatever the menu action put into it.
        Intent i = shadowOf(mc.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, i).setup();
        idle();
        return sc;
    }

    static SettingsFragment fragment(ActivityController<SettingsActivity> sc) {
        return (SettingsFragment) sc.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Rotates the settings screen. */
    static SettingsFragment recreate(ActivityController<SettingsActivity> sc) {
        // recreate destroys and rebuilds the activity, so the old fragment is stale and callers
        // must use the one returned.
        sc.recreate();
        idle();
        return fragment(sc);
    }

    /** Taps the preference's row in the settings list. */
    static void click(SettingsFragment f, String key) {
        ListView lv = f.getListView();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Preference p = (Preference) a.getItem(i);
            if (key.equals(p.getKey())) {
                // The row view comes from the adapter, so the click works whether or not the row
                // has been laid out; the item id is taken from the adapter too.
                lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
                idle();
                return;
            }
        }
        // A missing key fails the test rather than doing nothing.
        throw new AssertionError("no preference " + key);
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the newest dialog is used, and it must still be showing, so a dialog that was
        // dismissed fails here.
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /** Taps the view showing this text in the dialog on top. */
    static void tap(String text) {
        find(dialog().getWindow().getDecorView(), text).performClick();
        idle();
    }

    static View find(View v, String text) {
        // Depth-first search returning the first match; views that are not shown are skipped even
        // if their text matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static String dialogText() {
        return UiTexts.joined(dialog().getWindow().getDecorView());
    }

    /** Chooses an entry of the list dialog that is showing. */
    static void choose(String entry) {
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getCount(); i++) {
            if (entry.equals(lv.getItemAtPosition(i).toString())) {
                // Same click as in click(), with the position used as item id.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static String summary(SettingsFragment f, String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary shows up as a failed comparison.
        return String.valueOf(f.findPreference(key).getSummary());
    }

    /** Leaves the settings screen and returns to the main screen. */
    static MainActivity back(ActivityController<SettingsActivity> sc, ActivityController<MainActivity> mc) {
        // finish() marks the activity as finishing before its lifecycle runs to destroy; the main
        // controller then goes through restart and resume as on returning to it.
        sc.get().finish();
        sc.pause().stop().destroy();
        mc.restart().resume();
        idle();
        return mc.get();
    }

    /** Texts of a subject's row in the overview; a tap opens its detail. */
    static String row(MainActivity main, String name, boolean tap) {
        ListView lv = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            // Rows are matched by the string form of their item.
            if (name.equals(String.valueOf(lv.getItemAtPosition(i)))) {
                View v = lv.getAdapter().getView(i, null, lv);
                if (tap) {
                    lv.performItemClick(v, i, i);
                    idle();
                }
                // Texts of the row joined by spaces, e.g. "Deutsch 9 9 9 9 9" for the name and
                // five values.
                return String.join(" ", UiTexts.of(v));
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The state a fresh process loads from storage. */
    static void reload() {
        // In-memory state is cleared first so load() has to read everything back; a load that
        // reports failure fails the test.
        TestData.reset();
        DataManager.init(RuntimeEnvironment.getApplication());
        assertTrue(DataManager.get().load());
    }

    @Test
    public void prognosisPointsAndCommaReachOverviewAndDetail() {
        ActivityController<MainActivity> mc = main();
        // Before any change each of Deutsch's five cells shows 9; after choosing "12 Punkte" each
        // shows 12.
        assertEquals("Deutsch 9 9 9 9 9", row(mc.get(), "Deutsch", false));
        ActivityController<SettingsActivity> sc = openSettings(mc);
        SettingsFragment f = fragment(sc);
        click(f, "create_prognosis_with");
        choose("12 Punkte");
        assertEquals("12 Punkte", summary(f, "create_prognosis_with"));
        click(f, "show_comma");
        MainActivity main = back(sc, mc);
        assertEquals("Deutsch 12 12 12 12 12", row(main, "Deutsch", false));
        row(main, "Mathematik", true);
        assertEquals("Mathematik", main.getTitle().toString());
        // The two setUp grades average 10.5, which the detail now shows with its decimal instead
        // of as 11.
        assertTrue(UiTexts.of(main.findViewById(R.id.content_container)).containsAll(Arrays.asList("10.5↓", "11.0")));
        reload();
        assertEquals(12, Achievement.prognosis);
    }

    @Test
    public void prognosisSwitchesAreSavedAndShownAgain() {
        ActivityController<MainActivity> mc = main();
        ActivityController<SettingsActivity> sc = openSettings(mc);
        SettingsFragment f = fragment(sc);
        click(f, "create_prognosis");
        // The click writes straight through to the static LogicManager.createPrognosis, so no save
        // is needed to see it.
        assertFalse(LogicManager.createPrognosis);
        click(f, "create_prognosis_with");
        // the open list comes back after a rotation
        f = recreate(sc);
        choose("5 Punkte");
        assertEquals("5 Punkte", summary(f, "create_prognosis_with"));
        MainActivity main = back(sc, mc);
        // With the prognosis off, Deutsch shows no values and Mathematik only its Q11/1 result of
        // 11.
        assertEquals("Deutsch", row(main, "Deutsch", false));
        assertEquals("Mathematik 11", row(main, "Mathematik", false));
        reload();
        assertFalse(LogicManager.createPrognosis);
        assertEquals(5, Achievement.prognosis);

        mc = main();
        sc = openSettings(mc);
        f = fragment(sc);
        // Reopened settings show the stored state again; the ListPreference holds the value as the
        // string "5".
        assertFalse(((CheckBoxPreference) f.findPreference("create_prognosis")).isChecked());
        assertEquals("5", ((ListPreference) f.findPreference("create_prognosis_with")).getValue());
        // Turns the prognosis back on and turns on hiding it.
        click(f, "create_prognosis");
        click(f, "hide_prognosis");
        main = back(sc, mc);
        // predicted, but hidden
        assertEquals(5, TestData.find(1, 2).hjl[0]);
        assertEquals("Deutsch", row(main, "Deutsch", false));
        reload();
        assertTrue(LogicManager.createPrognosis && LogicManager.hidePrognosis);
    }

    @Test
    public void trendArrowsAndCommaFollowTheirSettings() {
        Subject m = TestData.find(1, 1);
        // Three more half-years of grades for hj 1 to 3, added to the two setUp grades in hj 0.
        int[][] grades = {{12, 12, 11}, {11, 11, 12}, {10, 10}};
        for (int hj = 1; hj < 4; hj++) {
            for (int p : grades[hj - 1]) {
                m.addAchievement(new Achievement(p, 0, TestData.dateIn(hj)));
            }
        }
        m.updateHJL();
        TextView[] t = new TextView[5];
        for (int i = 0; i < 5; i++) {
            t[i] = new TextView(RuntimeEnvironment.getApplication());
        }
        LabelAnimation.animateAchievement(t, m);
        // The added half-years have plain means of 11.67, 11.33 and 10, shown rounded as 12, 11
        // and 10 beside the 11 of hj 0.
        assertEquals("11↓|12↓|11↑|10|11|", texts(t));
        // The display options are read from the default shared preferences, so writing there with
        // commit changes the next call without the settings screen.
        PreferenceManager.getDefaultSharedPreferences(t[0].getContext()).edit()
                .putBoolean("show_trend", false).putBoolean("show_comma", true).commit();
        LabelAnimation.animateAchievement(t, m);
        // With the comma on, 11.67 shows as 11.6 and 11.33 as 11.3, so the one decimal is cut, not
        // rounded.
        assertEquals("10.5|11.6|11.3|10.0|11.0|", texts(t));
        LogicManager.hidePrognosis = true;
        LabelAnimation.animateAchievement(t, m);
        // Hiding the prognosis empties only the fifth label.
        assertEquals("10.5|11.6|11.3|10.0||", texts(t));
    }

    private static String texts(TextView[] t) {
        StringBuilder sb = new StringBuilder();
        for (TextView v : t) {
            // Each text is followed by "|", so an empty label shows as "||".
            sb.append(v.getText()).append('|');
        }
        return sb.toString();
    }
}
