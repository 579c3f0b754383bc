/*
 * Robolectric tests of the about entries in the settings: the version summary, the licence dialog
 * and its rows, and what rate, share, contact and donate start or show. Before each test, setUp
 * calls TestData.store and opens SettingsActivity through BackupImportTest. The tests click
 * preferences by key and inspect the started intents, toasts and latest dialog through Robolectric
 * shadows. The licence check waits for a background load before it reads the expanded row.
 */
package de.bellerio.abicalc.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.michaelflisar.licenses.licenses.LicenseEntry;
import com.michaelflisar.licensesdialog.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.bellerio.abicalc.app.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings "Über": version, licences, rate, share, contact, donate. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * The application of the test run; its shadow and the shadow of its package manager decide
     * which intents resolve.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestData.store();
        settings = BackupImportTest.openSettings();
    }

    /**
     * Returns the text of the TextView with this id inside a row that the licence adapter built.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void versionAndLicences() throws Exception {
        // versionName of the manifest, read through the package info
        assertEquals("Version 1.0", BackupImportTest.fragment(settings).findPreference("pref_version").getSummary());

        BackupImportTest.click(settings, "pref_licence");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(BackupImportTest.dialogText().startsWith("Lizenzen\nWizardPager\nTechFreak\nVersion 1.0\nApache License 2.0"));
        ListView list = (ListView) dialog.findViewById(R.id.lvLicenses);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built straight from the adapter with no view to reuse, so the names come
            // out in adapter order.
            names.add(text(adapter.getView(i, null, list), R.id.tvLibrary));
        }
        assertEquals(Arrays.asList("WizardPager", "UndoBar", "ShowcaseView", "NineOldAndroids", "aFileChooser",
                "LicensesDialog", "FloatingActionButton"), names);

        // Tapping a row shows its licence text, read in the background.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Waits at most 500 × 10 ms, about five seconds, for the background load to set the
        // licence of entry 1.
        for (int i = 0; i < 500 && ((LicenseEntry) adapter.getItem(1)).getLicense() == null; i++) {
            Thread.sleep(10);
        }
        // Runs pending main-thread work, so the row built next shows the loaded licence.
        Launch.idle();
        View row = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llData).getVisibility());
        String licence = text(row, R.id.tvLicense);
        assertTrue(licence.startsWith("Copyright 2011, 2014 Liao Kai\n\n"));
        assertTrue(licence.contains("Apache License"));
        // Only the tapped row expands; row 0 keeps its licence data hidden.
        assertEquals(View.GONE, adapter.getView(0, null, list).findViewById(R.id.llData).getVisibility());

    }

    @Test
    public void rateShareContactDonate() {
        String page = "http://play.google.com/store/apps/details?id=de.bellerio.abicalc.app";
        BackupImportTest.click(settings, "pref_share");
        // getNextStartedActivity takes the next intent from the shadow's queue, so each click is
        // checked against the intent it started.
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(page));

        BackupImportTest.click(settings, "pref_contact");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Without a store app the web page opens, with one the store.
        shadowOf(app).checkActivities(true);
        BackupImportTest.click(settings, "pref_contact");
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("Keine E-Mail-App gefunden", ShadowToast.getTextOfLatestToast());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        // Only the web page intent resolves so far, so rate falls back to the page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        BackupImportTest.click(settings, "pref_rate");
        assertEquals(Uri.parse(page), shadowOf(settings).getNextStartedActivity().getData());
        Uri market = Uri.parse("market://details?id=de.bellerio.abicalc.app");
        // Once the store intent resolves too, rate opens it instead of the page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), new ResolveInfo());
        BackupImportTest.click(settings, "pref_rate");
        assertEquals(market, shadowOf(settings).getNextStartedActivity().getData());

        BackupImportTest.click(settings, "pref_donate");
        // The whole donate dialog text: the title, the dialog_donate string and the OK button.
        assertEquals("Unterstützen\n" + app.getString(de.bellerio.abicalc.app.R.string.dialog_donate) + "\nOK",
                BackupImportTest.dialogText());
    }
}
