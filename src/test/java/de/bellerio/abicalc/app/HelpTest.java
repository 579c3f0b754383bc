/*
 * Opens the help screen from MainActivity's menu with stored data, checks how its text starts and
 * one of its headings, then checks that Up finishes only the help screen.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bellerio.abicalc.app.activity.HelpActivity;
import de.bellerio.abicalc.app.activity.MainActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void menuHelpShowsTheHelpTextAndUpReturns() {
        // Without stored data MainActivity would finish at once and go to the first start instead.
        TestData.store();
        MainActivity main = Launch.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_help);
        Activity help = Launch.next(main);
        assertTrue(help instanceof HelpActivity);
        String screen = UiTexts.joined(help.getWindow().getDecorView());
        assertTrue(screen.startsWith("AbiCalc verwaltet deine Leistungen"));
        // The heading must appear as a line of its own, after a blank line.
        assertTrue(screen.contains("\n\nTestmodus\n"));
        assertFalse(help.isFinishing());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
        assertFalse(main.isFinishing());
    }
}
