/*
 * Checks that a start with nothing stored by the test finishes MainActivity at once and leads to
 * FirstStartActivity, whose start_setup button then opens SetupActivity.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bellerio.abicalc.app.activity.FirstStartActivity;
import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.SetupActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FreshStartTest {

    @Test
    public void freshInstallLeadsThroughFirstStartIntoSetup() {
        Activity main = Launch.start(MainActivity.class, null);
        // MainActivity finishes in onCreate, so Launch.start skips its later lifecycle steps and
        // Launch.next starts the screen it asked for.
        assertTrue(main.isFinishing());
        Activity first = Launch.next(main);
        assertTrue(first instanceof FirstStartActivity);
        first.findViewById(R.id.start_setup).performClick();
        assertTrue(Launch.next(first) instanceof SetupActivity);
    }
}
