/*
 * Keeps the app's subjects, their achievements and a few settings in a SQLite database, and moves
 * data from older storage formats into it. A single shared instance is created by init and reached
 * through get. load fills LogicManager.subjectList and the static settings from the database; save
 * recomputes through LogicManager.updateAllHJL and writes everything back in one transaction. If
 * reading the database throws, load falls back to a private file, first as a line-based key/value
 * text format and then as a Java-serialized object stream, and saves what it got into the
 * database. Import and Backup move whole files in and out.
 */
package de.bellerio.abicalc.app.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Extends SQLiteOpenHelper, so onCreate or onUpgrade runs when the constructor opens the database
 * with getWritableDatabase.
 */
public class DataManager extends SQLiteOpenHelper {

    /**
     * The helper opens this file, and Backup and Import(InputStream) locate the database file by
     * the same name.
     */
    public static final String DATABASE_NAME = "database.db";
    /**
     * Private app file that load reads as the older text or object format; reset deletes it.
     */
    public static final String FILE_NAME = "subjects";
    /**
     * Subfolder of external storage that Backup writes into.
     */
    protected static final String FOLDER_NAME = "AbiCalc";
    /**
     * When this is higher than the stored version, the helper calls onUpgrade with the stored
     * version as oldVersion.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Subjects are keyed by the pair (art, num), so writeSubject's replace overwrites a row with
     * the same pair. readSubject reads columns by index 0 to 5, so their order must stay.
     */
    private static final String DATABASE_SUBJECTS_CREATE = "CREATE TABLE IF NOT EXISTS subjects " +
            "(art INTEGER NOT NULL, " +
            "num INTEGER NOT NULL, " +
            "abitur INTEGER NOT NULL, " +
            "belegung INTEGER NOT NULL, " +
            "profil BOOLEAN NOT NULL," +
            "fixed BOOLEAN NOT NULL, " +
            "PRIMARY KEY (art, num));";
    /**
     * readAchievement reads by index in the order id, parent_art, parent_num, typ, custom, points,
     * day, month, year. month holds the zero-based Calendar.MONTH value.
     */
    private static final String DATABASE_ACHIEVEMENTS_CREATE = "CREATE TABLE IF NOT EXISTS achievements " +
            "( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "parent_art references subjects(art), " +
            "parent_num references subjects(num), " +
            "typ INTEGER NOT NULL, " +
            "custom TEXT, " +
            "points INTEGER NOT NULL, " +
            "day INTEGER NOT NULL, " +
            "month INTEGER NOT NULL, " +
            "year INTEGER NOT NULL, " +
            "topic TEXT);";
    /**
     * Settings are stored as text under a unique key; readKeyPairInt and readKeyPairBool parse
     * them back.
     */
    private static final String DATABASE_PREFS = "CREATE TABLE IF NOT EXISTS prefs " +
            "(key TEXT PRIMARY KEY, val TEXT);";
    public static boolean first_start = false;
    /**
     * Set to true by save and by a successful Import(Activity, Uri).
     */
    public static boolean changed = false;
    /**
     * Set by init, replaced during the database fallback in Import(InputStream), and cleared by
     * reset.
     */
    private static DataManager instance;
    protected Context context = null;
    /**
     * Shared by all reads and writes in this class.
     */
    private SQLiteDatabase db;

    public DataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Any onCreate or onUpgrade runs before this returns, so the tables exist for every later
        // query.
        db = getWritableDatabase();
    }

    /**
     * Must run before get, load, save or Import(InputStream), which all use the shared instance.
     */
    public static void init(Context c) {
        instance = new DataManager(c);
    }

    /**
     * Returns null before init and after reset.
     */
    public static DataManager get() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS lets onUpgrade call this again without failing on tables that already
        // exist.
        database.execSQL(DATABASE_SUBJECTS_CREATE);
        database.execSQL(DATABASE_ACHIEVEMENTS_CREATE);
        database.execSQL(DATABASE_PREFS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.w(DataManager.class.getName(), "Upgrading database from version " +
                oldVersion + " to " + newVersion + ", which will destroy all old data");
        // During an upgrade the constructor has not yet assigned db, because getWritableDatabase
        // has not returned. Pointing db at the database being upgraded lets writeKeyPair in
        // loadSettingsFromPrefs write into it.
        this.db = db;
        // Versions below 3 have no prefs table and keep their settings in SharedPreferences.
        if (oldVersion < 3) {
            db.execSQL(DATABASE_PREFS);
            loadSettingsFromPrefs();
        }
        if (oldVersion < 4) {
            // The old achievements table has no id column; copy all other columns into the new table.
            db.execSQL("ALTER TABLE achievements RENAME TO achievements_old");
            db.execSQL(DATABASE_ACHIEVEMENTS_CREATE);
            // SELECT * fills the nine listed columns by position, so the old table needs exactly
            // those columns in that order. AUTOINCREMENT gives each copied row a new id.
            db.execSQL("INSERT INTO achievements (parent_art , parent_num, typ, custom, points, day, month, year, topic) SELECT * FROM achievements_old");
        }
        // Creates any table still missing; existing tables are left unchanged.
        onCreate(db);
    }

    private void loadSettingsFromPrefs() {
        // Migrating to db version 3
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // 0 is the default when no first_year was ever stored; in that case nothing is copied.
        int year = prefs.getInt("first_year", 0);
        if (year != 0) {
            writeKeyPair("version", Utils.getAppVersionInfo(context).versionCode);
            writeKeyPair("first_year", year);
            writeKeyPair("create_prognosis", prefs.getBoolean("create_prognosis", true));
            // Keys missing from SharedPreferences take defaults: create_prognosis true,
            // prognosis_with 9, hide_prognosis false.
            writeKeyPair("prognosis_with", prefs.getInt("prognosis_with", 9));
            writeKeyPair("hide_prognosis", prefs.getBoolean("hide_prognosis", false));
        }
    }

    /**
     * Rewrites everything: both tables are emptied and refilled from LogicManager.subjectList.
     * Achievements are inserted without an id, so they get new ids on every save.
     */
    private void SaveToDatabase() {
        db.beginTransaction();
        writeSettings();
        db.execSQL("DELETE FROM subjects");
        db.execSQL("DELETE FROM achievements");
        for (Subject sub : LogicManager.subjectList) {
            writeSubject(sub);
            for (Achievement a : sub.getAchievements()) {
                writeAchievement(sub, a);
            }
        }
        // endTransaction commits only when the transaction has been marked successful here.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Throws when settings are missing or out of range, or when no subject is stored. load relies
     * on that exception to fall back to the older file formats.
     */
    protected void LoadFromDatabase() {
        loadSettings();
        // Read subjects
        ArrayList<Subject> list = new ArrayList<Subject>();
        // The static list is replaced before any row is read, so a later throw leaves it partly
        // filled.
        LogicManager.subjectList = list;
        Cursor res = db.rawQuery("SELECT * FROM subjects", null);
        if (res != null && res.moveToFirst()) {
            do {
                Subject subject = readSubject(res);
                list.add(subject);
            } while (res.moveToNext());
        }
        res.close();
        // An empty subjects table counts as no data, so load goes on to the older file.
        if (list.size() == 0) {
            throw new IllegalStateException();
        }
        // Read achievements
        res = db.rawQuery("SELECT * FROM achievements", null);
        if (res != null && res.moveToFirst()) {
            do {
                readAchievement(list, res);
            } while (res.moveToNext());
        }
        res.close();
        // Update p and w seminar
        for (Subject subject : list) {
            if (subject.isPSeminar() && subject.getAchievements().size() == 1) {
                Achievement a = subject.getAchievements().get(0);
                if (a.getCustom().equals("Halbjahresleistung")) {
                    a.setCustom("Gesamtleistung");
                    a.setPoints(a.getPoints() / 2);
                }
            } else if (subject.isWSeminar() && subject.getAchievements().size() == 3) {
                Achievement a = subject.getAchievements().get(2);
                if (a.getCustom().equals("Halbjahresleistung")) {
                    a.setTyp(Achievement.SEMINARARBEIT);
                    a.setCustom("Seminararbeit");
                    a.setPoints(a.getPoints() / 2);
                }
            }
        }
        // Runs only after all achievements are attached, so the recomputed values see every
        // achievement.
        LogicManager.updateAllHJL();
    }

    /**
     * Needs a cursor from SELECT * on subjects, because columns are read by position.
     */
    private Subject readSubject(Cursor c) {
        int art = c.getInt(0);
        int num = c.getInt(1);
        int abi = c.getInt(2);
        int bel = c.getInt(3);
        int temp = c.getInt(4); // Profil
        if (temp != 0) {
            // TODO profil
        }
        boolean fixed = c.getInt(5) != 0;
        Subject sub = new Subject(art, num, abi, fixed);
        sub.setBelegung(bel);
        sub.resetHJL();
        return sub;
    }

    private long writeSubject(Subject sub) {
        ContentValues values = new ContentValues();
        values.put("art", sub.getArt());
        values.put("num", sub.getNum());
        values.put("abitur", sub.getAbitur());
        values.put("belegung", sub.getBelegung());
        // profil is always written as the inverse of the fixed flag.
        values.put("profil", !sub.hasFixedBel());
        values.put("fixed", sub.hasFixedBel());
        // replace overwrites an existing row with the same (art, num) key instead of failing.
        return db.replace("subjects", null, values);
    }

    private void readAchievement(ArrayList<Subject> subs, Cursor cursor) {
        // The stored id is kept on the Achievement; writeAchievement does not write it back.
        long id = cursor.getLong(0);
        int art = cursor.getInt(1);
        int num = cursor.getInt(2);
        int typ = cursor.getInt(3);
        String custom = cursor.getString(4);
        int points = cursor.getInt(5);
        int day = cursor.getInt(6);
        int month = cursor.getInt(7);
        int year = cursor.getInt(8);
        String topic = cursor.getString(9);
        // GregorianCalendar takes a zero-based month, which matches the value writeAchievement
        // stores.
        Achievement a = new Achievement(points, typ, new GregorianCalendar(year, month, day));
        a.setId(id);
        a.setCustom(custom);
        a.setTopic(topic);
        // Because (art, num) is the subjects key, at most one loaded subject normally matches.
        for (Subject s : subs) {
            if (s.isTyp(art, num)) {
                s.addAchievement(a);
            }
        }
    }

    /**
     * No id is written, so AUTOINCREMENT assigns a new one.
     */
    private long writeAchievement(Subject sub, Achievement a) {
        ContentValues values = new ContentValues();
        values.put("parent_art", sub.getArt());
        values.put("parent_num", sub.getNum());
        values.put("typ", a.getTyp());
        values.put("custom", a.getCustom());
        values.put("points", a.getPoints());
        Calendar d = a.getDate();
        values.put("day", d.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, so January is stored as 0.
        values.put("month", d.get(Calendar.MONTH));
        values.put("year", d.get(Calendar.YEAR));
        values.put("topic", a.getTopic());
        return db.replace("achievements", null, values);
    }

    private void writeSettings() {
        // Stores the installed app's version code together with the current static settings.
        writeKeyPair("version", Utils.getAppVersionInfo(context).versionCode);
        writeKeyPair("first_year", DateManager.getFirstYear());
        writeKeyPair("create_prognosis", LogicManager.createPrognosis);
        writeKeyPair("prognosis_with", Achievement.prognosis);
        writeKeyPair("hide_prognosis", LogicManager.hidePrognosis);
    }

    private void writeKeyPair(
            String key, boolean val) {
        // Booleans are stored as "true" or "false", which Boolean.parseBoolean reads back.
        writeKeyPair(key, Boolean.toString(val));
    }

    private void writeKeyPair(
            String key, int val) {
        writeKeyPair(key, Integer.toString(val));
    }

    private void writeKeyPair(
            String key, String val) {
        // REPLACE keeps one row per key and overwrites its old value; key and value are passed as
        // bound arguments.
        db.execSQL("REPLACE INTO prefs(key,val) VALUES (?,?)", new String[]{key, val});
    }

    private void loadSettings() {
        // A missing key makes readKeyPair return null, and parseInt(null) throws
        // NumberFormatException. A year outside 2010 to 2050, e.g. 2009, throws
        // IllegalStateException. load catches both.
        int firstYear = readKeyPairInt("first_year");
        if (firstYear < 2010 || firstYear > 2050) {
            throw new IllegalStateException();
        }
        // Init DateManager with loaded values
        DateManager.init(firstYear);
        // A missing boolean key reads as false, because parseBoolean(null) is false.
        LogicManager.createPrognosis = readKeyPairBool("create_prognosis");
        Achievement.prognosis = readKeyPairInt("prognosis_with");
        LogicManager.hidePrognosis = readKeyPairBool("hide_prognosis");
    }

    private int readKeyPairInt(String key) {
        return Integer.parseInt(readKeyPair(key));
    }

    private boolean readKeyPairBool(String key) {
        return Boolean.parseBoolean(readKeyPair(key));
    }

    /**
     * Returns null when no row has the key.
     */
    private String readKeyPair(String key) {
        String val = null;
        Cursor res = db.rawQuery("SELECT val FROM prefs WHERE key=?", new String[]{key});
        if (res.moveToFirst()) {
            val = res.getString(0);
        }
        res.close();
        return val;
    }

    /**
     * Reads the older text format: lines alternate between key and value until an empty line or
     * the end of the stream. A value may span several lines. Any line that startsWithKey rejects
     * is appended to the previous value. Numbers go into prefs, with 0 for non-numbers, and raw
     * text goes into prefStrings. Afterwards it builds the subjects and settings and saves them
     * through the shared instance. If a required key is missing, unboxing its null throws
     * NullPointerException, which callers catch. It returns false whenever it does not throw.
     */
    protected static boolean LoadFromTextStream(BufferedInputStream in) throws IOException {
        HashMap<String, Integer> prefs = new HashMap<String, Integer>();
        HashMap<String, String> prefStrings = new HashMap<String, String>();

        // Last real key and its value, kept so that continuation lines can be appended to it.
        String pkey = "";
        String pval = "";
        while (true) {
            String key = readLine(in).trim();
            // trim makes a whitespace-only line end the loop as well.
            if (key.equals("")) {
                break;
            }
            String val = readLine(in).trim();
            int intVal = 0;
            try {
                intVal = Integer.parseInt(val.trim());
            } catch (NumberFormatException e) {
            }

            if (startsWithKey(key)) {
                prefs.put(key, intVal);
                prefStrings.put(key, val);
                pkey = key;
                pval = val;
            } else if (startsWithKey(val)) {
                // Val is the continued pval
                prefs.put(pkey, 0);
                prefStrings.put(pkey, pval + "\n" + key);

                key = val;
                val = readLine(in);
                intVal = 0;
                try {
                    intVal = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                }

                prefs.put(key, intVal);
                prefStrings.put(key, val);
                pkey = key;
                pval = val;
            } else {
                // Both key and val are the continued pval
                prefs.put(pkey, 0);
                pval += "\n" + key + "\n" + val;
                prefStrings.put(pkey, pval);
            }
        }

        int temp;

        // A missing first_year throws NullPointerException on unboxing; a year outside 2010 to
        // 2050 throws IllegalStateException.
        int firstYear = prefs.get("first_year");
        if (firstYear < 2010 || firstYear > 2050) {
            throw new IllegalStateException();
        }

        // A version entry must be present, or unboxing throws.
        temp = prefs.get("version");

        if (!prefs.containsKey("hide_prognosis")) {
            // Files without hide_prognosis get 0, which later reads as not hidden.
            prefs.put("hide_prognosis", 0);
        }

        ArrayList<Subject> list = new ArrayList<Subject>();
        // Subjects are numbered 0 to countSubs-1, and each field key is a prefix followed by that
        // number, e.g. "suba0".
        int count = prefs.get("countSubs");
        for (int i = 0; i < count; i++) {
            int art = prefs.get("suba" + i);
            int num = prefs.get("subn" + i);
            int abi = prefs.get("subt" + i);
            int bel = prefs.get("subb" + i);
            temp = prefs.get("subp" + i);
            boolean profil = false;
            if (temp == 1) {// Profil
                profil = true;
            }// Else do not set any profile

            temp = prefs.get("subf" + i);

            boolean fixed = false;
            if (temp == 1) {
                fixed = true;
            }

            Subject sub = new Subject(art, num, abi, fixed);
            sub.setBelegung(bel);
            sub.resetHJL();
            list.add(sub);

            // Achievement keys combine the subject and achievement numbers, e.g.
            // "achievementp_2_0" holds the points of the first achievement of the third subject.
            int counta = prefs.get("count_achievements_" + i);
            for (int j = 0; j < counta; j++) {
                Integer typ = prefs.get("achievementt_" + i + "_" + j);
                if (typ == null) {
                    throw new IllegalStateException();
                }
                // custom and topic are null when their keys are absent.
                String custom = prefStrings.get("achievementc_" + i + "_" + j);
                int points = prefs.get("achievementp_" + i + "_" + j);
                int day = prefs.get("achievementd_" + i + "_" + j);
                int month = prefs.get("achievementm_" + i + "_" + j);
                int year = prefs.get("achievementy_" + i + "_" + j);
                String topic = prefStrings.get("achievementto_" + i + "_" + j);

                Achievement a = new Achievement(points, typ, new GregorianCalendar(year, month, day));
                a.setCustom(custom);
                a.setTopic(topic);
                sub.addAchievement(a);
            }
        }

        // Only the stored value 1 means true; any other number means false.
        LogicManager.createPrognosis = prefs.get("create_prognosis") == 1;
        Achievement.prognosis = prefs.get("prognosis_with");
        LogicManager.hidePrognosis = prefs.get("hide_prognosis") == 1;

        // Copy the Abitur value of subject (1, 11) to subject (1, 10)
        for (Subject subject : list) {
            // Only the first subject of type (1, 11) that has an Abitur value is used, because of
            // the break.
            if (subject.isTyp(1, 11) && subject.getAbitur() != SubjectInfo.NO_ABI) {
                for (Subject g : list) {
                    if (g.isTyp(1, 10)) {
                        g.setAbitur(subject.getAbitur());
                    }
                }
                break;
            }
        }

        DateManager.init(firstYear);
        // The subject list is published only after every entry has parsed; the three settings
        // above are already set by then.
        LogicManager.subjectList = list;
        // Needs init to have run, otherwise get returns null.
        DataManager.get().save();
        return false;
    }

    /**
     * Decides by prefix only, so any line beginning with one of these, e.g. "subject notes", is
     * taken as a key.
     */
    private static boolean startsWithKey(String val) {
        return val.startsWith("sub")
                || val.startsWith("count")
                || val.startsWith("achievement")
                || val.startsWith("first_year")
                || val.startsWith("version")
                || val.startsWith("prognosis")
                || val.startsWith("create")
                || val.startsWith("hide");
    }

    /**
     * Reads up to '\n' or end of stream in 1024-byte chunks, without the newline. Returns "" at
     * end of stream, which ends the key loop in LoadFromTextStream.
     */
    private static String readLine(BufferedInputStream in) throws IOException {
        // Reads bytes into this buffer until a newline or the end of the stream.
        byte buf[] = new byte[1024];
        int ch = 0;
        String val = "";
        do {
            int i;
            // The inner loop fills at most 1024 bytes, and the outer loop keeps appending chunks,
            // so longer lines are joined. The newline itself is consumed but not stored.
            for (i = 0; i < buf.length && ((ch = in.read()) != -1 && ch != '\n'); ) {
                if (ch == 195) {// 'Ã'
                    buf[i++] = '\n';
                } else if (ch == 191) {// '¿'
                } else {
                    buf[i++] = (byte) ch;
                }
            }
            // The bytes are decoded with the platform default charset.
            val = val + new String(buf, 0, i);
        } while (ch != -1 && ch != '\n');
        return val;

    }

    /**
     * Reads the oldest format: a serialized first year, an int that is read and discarded, the
     * createPrognosis flag, the prognosis int, then the subject list. Returns true only when all
     * of these are read. A first year of 0 returns false without reading further. Any exception is
     * printed and gives false. Closing objectIn in finally also closes fileIn. Nothing is saved
     * here; load saves afterwards.
     */
    protected static boolean LoadFromObjectStream(FileInputStream fileIn) throws IOException {
        ObjectInputStream objectIn = null;
        try {
            objectIn = new ObjectInputStream(fileIn);
            int firstYear = objectIn.readInt();
            if (firstYear != 0) {
                objectIn.readInt();
                LogicManager.createPrognosis = objectIn.readBoolean();
                Achievement.prognosis = objectIn.readInt();
                // This format has no hide flag, so it is reset to false.
                LogicManager.hidePrognosis = false;

                LogicManager.subjectList = (ArrayList<Subject>) objectIn.readObject();
                if (LogicManager.subjectList == null) {
                    throw new NullPointerException();
                }
                DateManager.init(firstYear);
                // Recomputes only after DateManager has the first year.
                LogicManager.updateAllHJL();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Opens the picked document, imports it through Import(InputStream), then reloads everything
     * through load. A missing file and every other failure get separate messages in an OK dialog,
     * and false is returned.
     */
    public static boolean Import(Activity activity, Uri uri) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        try {
            InputStream input = activity.getContentResolver().openInputStream(uri);
            // A false result ends in the generic read error dialog, after the input is closed.
            boolean imported = Import(input);
            input.close();
            if (!imported) {
                // This turns a false result into the generic read error, after the input has been
                // closed.
                throw new IllegalStateException();
            }
            changed = true;
            // Reloads from the database, so the static state reflects what the import just wrote.
            DataManager.get().load();
            Toast.makeText(activity, "Import erfolgreich!", Toast.LENGTH_SHORT).show();
            return true;
        } catch (FileNotFoundException e) {
            builder.title("Import gescheitert!");
            builder.content("Datei nicht gefunden!");
        } catch (Exception e) {
            builder.title("Import gescheitert!");
            builder.content("Fehler beim Einlesen der Datei!");
        }
        builder.negativeText("");
        builder.positiveText(android.R.string.ok).show();
        return false;
    }

    /**
     * Copies the database file to a folder on external storage, in a file named after the current
     * year, month and day. The month has 1 added, because Calendar months are zero-based; month
     * index 2 is written as 3. The outcome is shown in an OK dialog.
     */
    public static void Backup(Activity a) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(a);
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            GregorianCalendar now = new GregorianCalendar();
            String dir = Environment.getExternalStorageDirectory().toString() + "/" + FOLDER_NAME + "/";
            String file = dir + "backup_" + now.get(Calendar.YEAR)
                    + "_" + (now.get(Calendar.MONTH) + 1)
                    + "_" + now.get(Calendar.DAY_OF_MONTH) + ".db";
            try {
                File f = new File(dir);
                // The result of mkdir is not used; the check below also accepts a folder that
                // already existed.
                f.mkdir();
                if (f.exists() && f.isDirectory()) {
                    File db = a.getDatabasePath(DATABASE_NAME);
                    Utils.copy(db, new File(file));
                    builder.title("Backup erfolgreich!");
                    builder.content("Backup wurde unter '" + file + "' gespeichert.");
                } else {
                    throw new IOException("Ein Ordner konnte nicht erstellt werden!");
                }
            } catch (IOException e) {
                builder.title("Backup gescheitert!");
                builder.content("Beim Erstellen des Backups ist ein Fehler aufgetreten:\n" + e.getMessage());
            }
        } else {
            builder.title("SD Karte nicht verfügbar!");
            builder.content("Bitte mounten Sie ihre SD Karte und versuchen Sie es anschließend erneut!");
        }
        builder.negativeText("");
        builder.positiveText(android.R.string.ok).show();
    }

    /**
     * Tries the text format first; LoadFromTextStream saves to the database on success. On any
     * exception, the temp copy is treated as a SQLite database file: the shared helper is closed,
     * the file is copied over the database, a new helper is opened and load runs. Returns false if
     * that copy or load fails. The temp file is deleted in every case.
     */
    public static boolean Import(InputStream input) {
        File tmp = null;
        BufferedInputStream in = null;
        try {
            // The input is copied to a temp file so it can be read twice: as the text format and,
            // if that fails, as a raw database file. The temp file is deleted at the end.
            tmp = File.createTempFile("import", ".db");
            Utils.copy(input, tmp);
            in = new BufferedInputStream(new FileInputStream(tmp));
            LoadFromTextStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
                // The path is taken while the instance is still open; closing it releases the
                // database before its file is overwritten.
                File db_file = instance.context.getDatabasePath(DATABASE_NAME);
                instance.close();
                Utils.copy(tmp, db_file);
                // Opening the copied file runs onUpgrade if it has an older schema version.
                instance = new DataManager(instance.context);
                // load may itself fall back to the private old-format file.
                if (!instance.load()) {
                    return false;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            }
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
        // Also reached when the text import succeeded.
        return true;
    }

    /**
     * Tries the database, then the private file as text, then the same file as a serialized object
     * stream. Returns false when the file does not exist, when the text parse fails with an
     * IOException, when the object stream fails, or when reopening the file for it throws an
     * IOException.
     */
    public boolean load() {
        try {
            LoadFromDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
            // load from database failed
            // try to load from old file format
            FileInputStream in = null;
            try {
                in = context.openFileInput(FILE_NAME);
                BufferedInputStream bi = new BufferedInputStream(in);
                LoadFromTextStream(bi);
                bi.close();
                if (LogicManager.subjectList != null) {
                    // Writes the migrated data into the database, so the next load reads it from
                    // there.
                    save();
                }
            } catch (IOException e) {
                // no old data exists
                return false;
            } catch (Exception exc) {
                // Other exceptions, such as NullPointerException or NumberFormatException from a
                // missing or malformed key, mean the file is not in the text format.
                exc.printStackTrace();
                try {
                    if (in != null) {
                        in.close();
                    }
                    // Reopens the file, because the first stream has already been partly read.
                    if (!LoadFromObjectStream(context.openFileInput(FILE_NAME))) {
                        return false;
                    }
                    if (LogicManager.subjectList != null) {
                        save();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    public void save() {
        // Half-year values are recomputed before they are written.
        LogicManager.updateAllHJL();
        SaveToDatabase();
        changed = true;
    }

    public void reset() {
        context.deleteFile(FILE_NAME);
        context.deleteDatabase(DATABASE_NAME);
        // get returns null afterwards, so init must run again before the instance is used.
        instance = null;
    }
}
