package de.bellerio.abicalc.app.manager;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

public class BackupManager extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "prefs";
    private static final String SQLITE_BACKUP_KEY = "sqlite";
    /**
     * Must match the SharedPreferences file name used elsewhere in the app.
     */
    public static final String PREFS = "settings";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefHelper =
                new SharedPreferencesBackupHelper(this,
                        PREFS);

        DbBackupHelper dbHelper = new DbBackupHelper(this, "database.db");

        addHelper(PREFS_BACKUP_KEY, prefHelper);
        addHelper(SQLITE_BACKUP_KEY, dbHelper);
    }


    static public class DbBackupHelper extends FileBackupHelper {

        public DbBackupHelper(Context ctx, String backupFiles) {
            // The helper names files relative to the files directory; the databases directory
            // lies beside it.
            super(ctx, "../databases/" + backupFiles);
        }
    }
}
