/*
 * Checks MainActivity's navigation drawer: one row per stored subject plus "Übersicht", each with
 * name and icon. Tapping a row swaps the content fragment, title, bold marker and play-mode menu
 * item. Back presses walk back through previously shown screens until the activity finishes. A
 * tablet configuration moves the title and some actions into the secondary toolbar. ListView only
 * has child views for rows it has laid out, so the tall screen qualifier lets getChildCount and
 * getChildAt reach every entry.
 */
package de.bellerio.abicalc.app;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.fragment.DetailViewPagerFragment;
import de.bellerio.abicalc.app.fragment.OverviewAbiFragment;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the navigation drawer, its back stack and the tablet toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class DrawerTest {

    @Before
    public void setUp() {
        TestData.store();
    }

    @Test
    public void drawerOpensSubjectsAndBackWalksTheStack() {
        MainActivity main = Launch.start(MainActivity.class, null);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The extra row is the overview at position 0, so subject i sits at row i + 1.
        assertEquals(LogicManager.subjectList.size() + 1, drawer.getChildCount());
        assertEquals("Übersicht", name(drawer.getChildAt(0)));
        for (int i = 0; i < LogicManager.subjectList.size(); i++) {
            Subject sub = LogicManager.subjectList.get(i);
            View row = drawer.getChildAt(i + 1);
            assertEquals(sub.toString(), name(row));
            // Icons are compared by the drawable resource they were created from, as
            // Subject.getIcon returns a resource id.
            assertEquals(sub.getIcon(), shadowOf(((ImageView) row.findViewById(R.id.drawer_row_icon)).getDrawable()).getCreatedFromResId());
        }
        // Only the overview offers the play-mode item; subject pages hide it.
        assertOn(main, "Übersicht", OverviewAbiFragment.class, true);

        choose(main, "Physik");
        assertOn(main, "Physik", DetailViewPagerFragment.class, false);
        // Geschichte, which the overview shows only within the combined row, has its own page.
        choose(main, "Geschichte");
        assertOn(main, "Geschichte", DetailViewPagerFragment.class, false);
        choose(main, "Übersicht");
        assertOn(main, "Übersicht", OverviewAbiFragment.class, true);

        // Three screens were opened, yet backing from the overview returns to Geschichte and then
        // straight to the overview, skipping Physik.
        main.onBackPressed();
        Launch.idle();
        assertOn(main, "Geschichte", DetailViewPagerFragment.class, false);
        main.onBackPressed();
        Launch.idle();
        assertOn(main, "Übersicht", OverviewAbiFragment.class, true);
        main.onBackPressed();
        // Back on the first overview has no earlier screen, so the activity finishes.
        assertTrue(main.isFinishing());
    }

    /**
     * On a tablet, print, play mode and stats move to the secondary toolbar, while settings stays
     * in the main toolbar.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h1280dp")
    public void tabletShowsTitleAndItemsInTheSecondaryToolbar() {
        MainActivity main = Launch.start(MainActivity.class, null);
        Toolbar second = (Toolbar) main.findViewById(R.id.secondary_toolbar);
        Menu primary = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        assertEquals("Übersicht", second.getTitle());
        assertNull(primary.findItem(R.id.action_print));
        assertTrue(primary.findItem(R.id.action_settings) != null);
        for (int id : new int[]{R.id.action_print, R.id.action_play_mode, R.id.action_stats}) {
            assertTrue(second.getMenu().findItem(id).isVisible());
        }
        choose(main, "Deutsch");
        assertEquals("Deutsch", second.getTitle());
        // As on phones, the play-mode item is hidden on a subject page.
        assertFalse(second.getMenu().findItem(R.id.action_play_mode).isVisible());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.drawer_row_name)).getText().toString();
    }

    /** Taps the drawer entry of that name (the drawer's slide is not run under Robolectric). */
    private static void choose(MainActivity main, String entry) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (name(drawer.getChildAt(i)).equals(entry)) {
                // The clicked row view is passed along, since the click listener may read it.
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                // Advances the main looper's clock by half a second, so work the click posts with
                // a delay runs before the checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }

    /** The shown screen, its title, the single marked drawer entry and the play mode item. */
    private static void assertOn(MainActivity main, String title, Class<?> screen, boolean play) {
        assertTrue(screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_container)));
        assertEquals(title, main.getSupportActionBar().getTitle());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            Typeface tf = ((TextView) drawer.getChildAt(i).findViewById(R.id.drawer_row_name)).getTypeface();
            // A row counts as marked when its name is drawn bold; the next assertion requires
            // exactly one such row, the one matching the title.
            if (tf != null && tf.getStyle() == Typeface.BOLD) {
                marked.add(name(drawer.getChildAt(i)));
            }
        }
        assertEquals(Arrays.asList(title), marked);
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        assertEquals(play, menu.findItem(R.id.action_play_mode).isVisible());
    }
}
