/*
 * Drives the settings screen's data actions under Robolectric: backup, import and reset.
 * openSettings reaches SettingsActivity through MainActivity's menu, and click taps a preference
 * row by key. Backup and import request the storage permission, which answerPermission settles by
 * calling onRequestPermissionsResult as the system would. The tests then check dialogs, toasts,
 * the copied database and which activity follows. Each test starts from TestData.store and mounted
 * external storage; tests that change the mount state or permissions do so themselves.
 */
package de.bellerio.abicalc.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import de.bellerio.abicalc.app.activity.FirstStartActivity;
import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.activity.SettingsActivity;
import de.bellerio.abicalc.app.activity.SetupActivity;
import de.bellerio.abicalc.app.fragment.SettingsFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings "Daten": backup to external storage, import of a chosen file, reset. */
@RunWith(RobolectricTestRunner.class)
public class BackupImportTest {

    /**
     * The only permission these flows request; answerPermission asserts it is the first one asked
     * for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestData.store();
        // Mounted by default, so only the failure test has to change the storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the settings from MainActivity's menu. */
    static SettingsActivity openSettings() {
        MainActivity main = Launch.start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return (SettingsActivity) Launch.next(main);
    }

    static SettingsFragment fragment(SettingsActivity settings) {
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key in the settings list. */
    static void click(SettingsActivity settings, String key) {
        ListView list = fragment(settings).getListView();
        // Preferences appear as adapter items, so the search runs over the adapter and matches
        // each Preference's key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A null view is enough for the item click listener to find the preference by
                // position; the idle lets any dialog or permission request it posts appear.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // An unknown key fails the test here rather than silently doing nothing.
        throw new AssertionError("no preference " + key);
    }

    static String dialogText() {
        // Joins every text of the latest dialog; callers check a prefix with startsWith, because
        // the message can continue past the checked part.
        return UiTexts.joined(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void idle() {
        Launch.idle();
    }

    /** Answers the app's last permission request as the user did. */
    private void answerPermission(SettingsActivity settings, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        if (grant) {
            // The grant goes into the shadow application before the callback, so a permission
            // check made inside the callback already sees it.
            shadowOf(app).grantPermissions(STORAGE);
        }
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private static long subjectRows(File db) {
        // Opened read-only so the count cannot alter the file under test.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = DatabaseUtils.queryNumEntries(d, "subjects");
        d.close();
        return n;
    }

    private static File backupFile() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added; month and day have no zero padding, so
        // March gives "3" in the name.
        return new File(Environment.getExternalStorageDirectory(), "AbiCalc/backup_" + now.get(Calendar.YEAR) + "_"
                + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.DAY_OF_MONTH) + ".db");
    }

    private File file(String name, String text) throws IOException {
        File f = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        // Written as UTF-8 into the cache directory, which the app can read without the storage
        // permission.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Picks a file in the chooser the import started. */
    private static void choose(SettingsActivity settings, File file) {
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        // The import must wrap an ACTION_GET_CONTENT intent in a chooser; the file is then handed
        // back as a RESULT_OK result carrying its file URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void backupAsksForThePermissionThenCopiesTheDatabase() {
        SettingsActivity settings = openSettings();
        click(settings, "pref_backup");
        // Before the permission is answered the backup shows nothing; it proceeds only from the
        // callback.
        assertNull(ShadowDialog.getLatestDialog());
        answerPermission(settings, true);

        assertTrue(dialogText().startsWith("Backup erfolgreich!\nBackup wurde unter '" + backupFile() + "' gespeichert."));
        // The copy is a complete database: its subjects table holds all 13 stored subjects.
        assertEquals(13, subjectRows(backupFile()));
    }

    @Test
    public void backupFailuresShowTheirDialogs() throws IOException {
        SettingsActivity settings = openSettings();
        click(settings, "pref_backup");
        answerPermission(settings, false);
        // A denied permission ends the backup without any dialog.
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(STORAGE);
        // With the permission granted, the backup now fails on the storage state instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(settings, "pref_backup");
        assertTrue(dialogText().startsWith("SD Karte nicht verfügbar!"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file named like the folder keeps the folder from being made.
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "AbiCalc")).close();
        // The folder cannot be created because a plain file holds its name, which yields the error
        // text below.
        click(settings, "pref_backup");
        assertTrue(dialogText().startsWith("Backup gescheitert!\nBeim Erstellen des Backups ist ein Fehler aufgetreten:\n"
                + "Ein Ordner konnte nicht erstellt werden!"));
    }

    @Test
    public void importOfABackupRestoresTheData() {
        shadowOf(app).grantPermissions(STORAGE);
        SettingsActivity settings = openSettings();
        click(settings, "pref_backup");
        // The change after the backup, saved to the live database, is what the import must undo.
        LogicManager.subjectList.remove(0);
        DataManager.get().save();

        // Denied again, so the import itself has to ask and wait for the answer.
        shadowOf(app).denyPermissions(STORAGE);
        click(settings, "pref_import");
        answerPermission(settings, true);
        choose(settings, backupFile());

        assertEquals("Import erfolgreich!", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        // The removed first subject is back, read from the backup file.
        assertEquals("Mathematik", LogicManager.subjectList.get(0).toString());
    }

    @Test
    public void importReadsTheOldTextFormatAndRejectsOtherFiles() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        SettingsActivity settings = openSettings();
        click(settings, "pref_import");
        // A text file in the old format, built by OldDataTest for the stored first year, is
        // accepted as well.
        choose(settings, file("subjects.txt", OldDataTest.oldText("" + TestData.firstYear())));
        assertEquals("Import erfolgreich!", ShadowToast.getTextOfLatestToast());
        assertEquals(12, TestData.find(1, 1).getAchievements().get(0).getPoints());

        settings = openSettings();
        click(settings, "pref_import");
        // A file that does not exist is reported as not found.
        choose(settings, new File(app.getCacheDir(), "missing.db"));
        assertTrue(dialogText().startsWith("Import gescheitert!\nDatei nicht gefunden!"));

        click(settings, "pref_import");
        choose(settings, file("notes.txt", "Einkaufsliste\nMilch\n"));
        assertTrue(dialogText().startsWith("Import gescheitert!\nFehler beim Einlesen der Datei!"));
        // A failed import keeps the settings open for another try.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void resetAsksThenDeletesEverythingAndStartsOver() {
        SettingsActivity settings = openSettings();
        click(settings, "pref_reset");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().startsWith("Fortfahren?\nSind sie sicher"));
        // Cancelling keeps both the database file and the settings screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.getDatabasePath(DataManager.DATABASE_NAME).exists());
        assertFalse(settings.isFinishing());

        click(settings, "pref_reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the database file, finishes settings and starts FirstStartActivity
        // with FLAG_ACTIVITY_CLEAR_TASK, whose button leads on to SetupActivity.
        assertFalse(app.getDatabasePath(DataManager.DATABASE_NAME).exists());
        assertTrue(settings.isFinishing());
        Activity first = Launch.next(settings);
        assertTrue(first instanceof FirstStartActivity);
        assertTrue((first.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        first.findViewById(R.id.start_setup).performClick();
        assertTrue(Launch.next(first) instanceof SetupActivity);
    }
}
