/*
 * Writes data in the formats older versions left behind, then checks that starting MainActivity
 * reads it, converts it and keeps it. The formats are SQLite databases at versions 2 and 3, a
 * key/value text file, and an object stream. Each test puts the old data at the database path and
 * file name DataManager uses before any activity starts. It then asserts on the restored subjects,
 * achievements and static settings. setUp clears the shared state and sets the first year.
 */
package de.bellerio.abicalc.app;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import de.bellerio.abicalc.app.activity.FirstStartActivity;
import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Data of older versions (databases before version 4, the file "subjects") is read on start. */
@RunWith(RobolectricTestRunner.class)
public class OldDataTest {

    /** art, num, abitur, fixed: the subjects of TestData.store(). */
    static final int[][] SUBJECTS = {{1, 1, 2, 1}, {1, 2, 2, 1}, {1, 3, 1, 1}, {1, 10, 0, 1}, {1, 11, 0, 1}, {1, 7, 0, 1},
            {2, 1, 2, 1}, {2, 15, 1, 1}, {2, 16, 0, 0}, {2, 19, 0, 1}, {2, 21, 0, 1}, {3, 101, 0, 1}, {3, 201, 0, 1}};
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used both for DateManager.init and as the first_year stored in each old format, so the
     * restored setting can be compared with it.
     */
    private final int year = TestData.firstYear();

    @Before
    public void setUp() {
        TestData.reset();
        DateManager.init(year);
    }

    /** A database as version 2 (settings in the prefs "settings") or 3 (table prefs) left it. */
    private SQLiteDatabase oldDatabase(int version) {
        File file = app.getDatabasePath(DataManager.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh test app, and openOrCreateDatabase
        // needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Old schema: subjects keyed by (art, num); achievements refer to both and keep day, month
        // and year as separate columns.
        db.execSQL("CREATE TABLE subjects (art INTEGER NOT NULL, num INTEGER NOT NULL, abitur INTEGER NOT NULL, "
                + "belegung INTEGER NOT NULL, profil BOOLEAN NOT NULL,fixed BOOLEAN NOT NULL, PRIMARY KEY (art, num));");
        db.execSQL("CREATE TABLE achievements (parent_art references subjects(art), parent_num references subjects(num), "
                + "typ INTEGER NOT NULL, custom TEXT, points INTEGER NOT NULL, day INTEGER NOT NULL, month INTEGER NOT NULL, "
                + "year INTEGER NOT NULL, topic TEXT);");
        for (int[] s : SUBJECTS) {
            // Each SUBJECTS row gives art, num and abitur, then profil as 1 - fixed and fixed
            // itself; belegung is 2 for every subject.
            db.execSQL("INSERT INTO subjects VALUES (?,?,?,2,?,?)", new Object[]{s[0], s[1], s[2], 1 - s[3], s[3]});
        }
        if (version == 3) {
            db.execSQL("CREATE TABLE prefs (key TEXT PRIMARY KEY, val TEXT);");
            // prognosis_with 7 is what the tests later find in Achievement.prognosis.
            db.execSQL("INSERT INTO prefs VALUES ('version','1'),('first_year',?),('create_prognosis','true'),"
                    + "('prognosis_with','7'),('hide_prognosis','false')", new Object[]{"" + year});
        } else {
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("first_year", year)
                    .putBoolean("create_prognosis", true).putInt("prognosis_with", 7).commit();
        }
        // The stored version is what the app finds when it next opens the file.
        db.setVersion(version);
        return db;
    }

    private static void achievement(SQLiteDatabase db, int art, int num, int typ, String custom, int points, int hj) {
        Calendar d = TestData.dateIn(hj);
        // The month is stored as Calendar.MONTH, which counts from 0, alongside DATE and YEAR;
        // every topic is 'Analysis'.
        db.execSQL("INSERT INTO achievements VALUES (?,?,?,?,?,?,?,?,'Analysis')", new Object[]{art, num, typ, custom,
                points, d.get(Calendar.DATE), d.get(Calendar.MONTH), d.get(Calendar.YEAR)});
    }

    /** Key and value lines of the old file "subjects": the subjects above, a Klausur in Mathematik. */
    static String oldText(String firstYear) {
        // Each entry is a key line followed by its value line. countSubs says how many subject
        // blocks follow, and each block has its own count_achievements_i, which is 1 only for
        // subject 0.
        StringBuilder sb = new StringBuilder("first_year\n" + firstYear + "\nversion\n5\ncountSubs\n" + SUBJECTS.length + "\n");
        for (int i = 0; i < SUBJECTS.length; i++) {
            int[] s = SUBJECTS[i];
            sb.append("suba" + i + "\n" + s[0] + "\nsubn" + i + "\n" + s[1] + "\nsubt" + i + "\n" + s[2] + "\nsubb" + i + "\n2\nsubp"
                    + i + "\n" + (1 - s[3]) + "\nsubf" + i + "\n" + s[3] + "\ncount_achievements_" + i + "\n" + (i == 0 ? 1 : 0) + "\n");
        }
        Calendar d = TestData.dateIn(1);
        // The topic value runs over two lines; oldTextFileIsReadAndMovedIntoTheDatabase expects
        // both lines back, joined by a newline.
        return sb + "achievementt_0_0\n5\nachievementc_0_0\n\nachievementp_0_0\n12\nachievementd_0_0\n" + d.get(Calendar.DATE)
                + "\nachievementm_0_0\n" + d.get(Calendar.MONTH) + "\nachievementy_0_0\n" + d.get(Calendar.YEAR)
                + "\nachievementto_0_0\nKurven\nund Flaechen\ncreate_prognosis\n1\nprognosis_with\n7\n";
    }

    private void writeFile(String text) throws IOException {
        OutputStream out = app.openFileOutput(DataManager.FILE_NAME, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static Achievement only(int art, int num) {
        ArrayList<Achievement> list = TestData.find(art, num).getAchievements();
        // Fails unless the subject holds exactly one achievement, so an import that runs twice and
        // duplicates data shows up here.
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    public void version3DatabaseIsUpgradedAndOldSeminarGradesConverted() {
        SQLiteDatabase db = oldDatabase(3);
        achievement(db, 1, 1, 5, "", 12, 1);
        // An old P-seminar total of 26 is expected back as a Gesamtleistung of 13, half the stored
        // value.
        achievement(db, 3, 201, 0, "Halbjahresleistung", 26, 2);
        // W-seminar results of 10, 17 and 24 go into Q11/1 to Q12/1; the third is expected back as
        // a Seminararbeit of 24 / 2 = 12.
        for (int hj = 0; hj < 3; hj++) {
            achievement(db, 3, 101, 0, "Halbjahresleistung", 10 + hj * 7, hj);
        }
        db.close();

        // Starting the activity is all it takes to read and upgrade the old database; the test
        // makes no separate migration call.
        Activity main = Launch.start(MainActivity.class, null);
        // Mathematik's 12 in Q11/2 sits between prognoses of 7, the prognosis_with value from the
        // prefs table.
        assertTrue(UiTexts.joined(main.getWindow().getDecorView()).contains("Mathematik\n7\n12\n7\n7"));
        Achievement p = only(3, 201);
        assertEquals("Gesamtleistung", p.getCustom());
        assertEquals(13, p.getPoints());
        // Index 2 relies on the converted achievements keeping their stored order.
        Achievement w = TestData.find(3, 101).getAchievements().get(2);
        assertEquals(Achievement.SEMINARARBEIT, w.getTyp());
        assertEquals(12, w.getPoints());
    }

    @Test
    public void version2DatabaseTakesItsSettingsFromThePrefs() {
        SQLiteDatabase db = oldDatabase(2);
        achievement(db, 2, 1, 5, "", 9, 0);
        db.close();
        // Overwrites the year so that the check below proves the first year came from the old
        // prefs.
        DateManager.init(2000);

        // A start that does not finish means the data was accepted; unusable data leads to the
        // first start screen instead.
        assertFalse(Launch.start(MainActivity.class, null).isFinishing());
        assertEquals(year, DateManager.getFirstYear());
        assertEquals(7, Achievement.prognosis);
        assertEquals(9, only(2, 1).getPoints());
    }

    @Test
    public void oldTextFileIsReadAndMovedIntoTheDatabase() throws IOException {
        writeFile(oldText("" + year));

        assertFalse(Launch.start(MainActivity.class, null).isFinishing());
        Achievement a = only(1, 1);
        assertEquals(12, a.getPoints());
        assertEquals("Kurven\nund Flaechen", a.getTopic());
        assertEquals(7, Achievement.prognosis);

        // With the old file gone and memory cleared, a second start must find the achievement in
        // the database alone, and still only once.
        app.deleteFile(DataManager.FILE_NAME);
        TestData.reset();
        assertFalse(Launch.start(MainActivity.class, null).isFinishing());
        assertEquals(12, only(1, 1).getPoints());
    }

    @Test
    public void oldObjectStreamIsReadWhenTheTextFormatFails() throws IOException {
        ArrayList<Subject> subs = new ArrayList<>();
        for (int[] s : SUBJECTS) {
            subs.add(new Subject(s[0], s[1], s[2], s[3] == 1));
        }
        // Index 6 of SUBJECTS is art 2, num 1, the subject only(2, 1) reads back.
        subs.get(6).addAchievement(new Achievement(14, 2, TestData.dateIn(2)));
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(DataManager.FILE_NAME, Context.MODE_PRIVATE));
        // Written in the order the old reader expects: first year, an int 1, createPrognosis, the
        // prognosis points, then the whole subject list as one object.
        out.writeInt(year);
        out.writeInt(1);
        out.writeBoolean(false);
        out.writeInt(11);
        out.writeObject(subs);
        out.close();
        // Overwritten so the assertions prove these values came from the stream.
        DateManager.init(2000);

        assertFalse(Launch.start(MainActivity.class, null).isFinishing());
        assertEquals(year, DateManager.getFirstYear());
        assertFalse(LogicManager.createPrognosis);
        assertEquals(11, Achievement.prognosis);
        assertEquals(14, only(2, 1).getPoints());
    }

    @Test
    public void unusableOldFileLeadsToTheFirstStart() throws IOException {
        // A first year outside 2010..2050 fails the text format, and it is no object stream.
        writeFile(oldText("1999"));
        Activity main = Launch.start(MainActivity.class, null);
        // MainActivity hands over to FirstStartActivity, and no subject list is kept in memory.
        assertTrue(Launch.next(main) instanceof FirstStartActivity);
        assertNull(LogicManager.subjectList);
    }
}
