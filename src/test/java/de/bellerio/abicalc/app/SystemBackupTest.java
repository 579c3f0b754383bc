/*
 * Creates the backup agent named in the manifest the way the backup service does: it reads the
 * class name from PackageManager, instantiates it by reflection, attaches the application and
 * calls onCreate. The test then reads the dispatcher's registered helpers through private fields.
 * It expects a preferences helper for the "settings" group and a file helper whose single path
 * resolves to the app's database.
 */
package de.bellerio.abicalc.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import de.bellerio.abicalc.app.manager.DataManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The backup agent the manifest registers, as the Android backup service creates it. The service
 * itself (the transport) is the host's.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBackupTest {

    @Test
    public void manifestAgentBacksUpTheSettingsPrefsAndTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        BackupAgentHelper agent = (BackupAgentHelper) Class.forName(info.backupAgentName).newInstance();
        agent.attach(app);
        agent.onCreate();

        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // Compared as a list, so the registration order matters as well as the keys.
        assertEquals(Arrays.asList("prefs", "sqlite"), Arrays.asList(helpers.keySet().toArray()));
        assertArrayEquals(new String[]{"settings"}, (String[]) ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups"));
        // A file helper names its files relative to the files folder.
        String[] files = ReflectionHelpers.getField(helpers.get("sqlite"), "mFiles");
        assertEquals(1, files.length);
        // Canonical forms let a path relative to the files folder compare equal to the database's
        // absolute path.
        assertEquals(app.getDatabasePath(DataManager.DATABASE_NAME).getCanonicalFile(),
                new File(app.getFilesDir(), files[0]).getCanonicalFile());
    }
}
