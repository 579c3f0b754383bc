/*
 * Checks the five-slot results that Subject.updateHJL derives from a subject's achievements,
 * including the prognosis and seminar cases. Each test builds subjects from (points, typ,
 * half-year) triples, runs updateHJL and compares hjl with values worked out by hand. In hjl, -1
 * marks an empty half-year and -2 a slot outside the subject's Belegung. setUp clears the shared
 * static data and sets the first year before each test.
 */
package de.bellerio.abicalc.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static de.bellerio.abicalc.app.model.Achievement.*;
import static org.junit.Assert.*;

/** The half-year results a subject's achievements give (Subject.updateHJL). */
@RunWith(RobolectricTestRunner.class)
public class HalfYearAverageTest {

    @Before
    public void setUp() {
        TestData.reset();
        DateManager.init(2024);
    }

    /** The subject with one achievement per triple (points, typ, half-year), results computed. */
    private static Subject subject(Subject s, int... a) {
        // Steps through the varargs three at a time, so the array length must be a multiple of
        // three or a[i + 1] runs past the end; i itself goes on to SubjectDetailTest.ach as its
        // fourth argument.
        for (int i = 0; i < a.length; i += 3) {
            s.addAchievement(SubjectDetailTest.ach(a[i], a[i + 1], a[i + 2], i, ""));
        }
        // updateHJL runs once, after every achievement is added; hjl is only read after it.
        s.updateHJL();
        return s;
    }

    @Test
    public void klausurCountsAsMuchAsTheAverageOfSmallWorkWithinTheBelegung() {
        Subject math = subject(new Subject(1, 1, 2), 8, 0, 0, 10, 1, 0, 12, BIG, 0, 7, BIG, 1,
                13, 2, 2, 14, 3, 2, 11, ABITUR, 3);
        // Q11/1 has small works 8 and 10 (average 9) and a BIG 12 weighing as much: (9 + 12) / 2 =
        // 10.5, kept in hjlTrend and shown as 11. Q12/1 averages 13 and 14 to 14, and the empty
        // Q12/2 gives -1.
        assertArrayEquals(new int[]{11, 7, 14, -1, 11}, math.hjl);
        assertEquals(10.5f, math.hjlTrend[0], 0.001f);

        // Subject (1, 7) has -2 in its Abitur slot even with an achievement in Q11/1.
        assertEquals(-2, subject(new Subject(1, 7), 9, 0, 0).hjl[4]);
        Subject q11 = new Subject(4, 6);
        q11.setBelegung(0);
        // Belegung 0 fills only Q11/1 and Q11/2: the 9 placed in Q12/1 is dropped as -2 and the
        // empty Q11/2 is -1. Belegung 1 mirrors this for Q12.
        assertArrayEquals(new int[]{9, -1, -2, -2, -2}, subject(q11, 9, 0, 0, 9, 0, 2).hjl);
        Subject q12 = new Subject(4, 6);
        q12.setBelegung(1);
        assertArrayEquals(new int[]{-2, -2, 9, -1, -2}, subject(q12, 9, 0, 0, 9, 0, 2).hjl);

        // a date as stored (midnight) on the first day of Q11/2 belongs to Q11/2
        Calendar b = DateManager.beg_hj[1];
        Subject first = new Subject(1, 1, 2);
        first.addAchievement(new Achievement(9, 0, new GregorianCalendar(b.get(Calendar.YEAR), b.get(Calendar.MONTH), b.get(Calendar.DATE))));
        first.updateHJL();
        assertArrayEquals(new int[]{-1, 9}, Arrays.copyOf(first.hjl, 2));
    }

    @Test
    public void prognosisAveragesLeadingResultsAndZeroSpreadsToThePartner() {
        LogicManager.createPrognosis = true;
        Achievement.prognosis = 7;
        Subject s = subject(new Subject(1, 1, 2), 10, 0, 0, 13, 0, 1);
        // The leading results 10 and 13 give 11 in each later slot, and only those three slots are
        // flagged as prognosed.
        assertArrayEquals(new int[]{10, 13, 11, 11, 11}, s.hjl);
        assertArrayEquals(new boolean[]{false, false, true, true, true}, s.prognosis);

        // a gap stops the average: nothing before Q11/1, so the fallback points
        assertArrayEquals(new int[]{7, 13, 7, 7, 7}, subject(new Subject(1, 1, 2), 13, 0, 1).hjl);

        // a real 0 in Q12/1 also zeroes Q12/2, whatever it holds; a 0 in Q11/2 zeroes Q11/1
        Subject zero = subject(new Subject(1, 1, 2), 12, 0, 0, 0, 0, 1, 0, 0, 2, 12, 0, 3);
        // Both 12s give way to the zeros of their partners, so all four half-years read 0.
        assertArrayEquals(new int[]{0, 0, 0, 0}, Arrays.copyOf(zero.hjl, 4));

        LogicManager.createPrognosis = false;
        // With prognoses off, the empty slots stay -1 instead of taking a value.
        assertArrayEquals(new int[]{10, -1, -1, -1, -1}, subject(new Subject(1, 1, 2), 10, 0, 0).hjl);
    }

    @Test
    public void seminarsSplitAndDoubleTheirPoints() {
        Subject w = subject(new Subject(3, 101), 10, 0, 0, 12, 1, 0, 9, 0, 1, 7, 3, 2,
                12, SEMINARARBEIT, 2, 10, SEMINARARBEITSPRAESENTATION, 3);
        assertArrayEquals(new int[]{11, 8, 23, -2, -2}, w.hjl);
        // A lone Seminararbeit of 12 is doubled to 24 in slot 2.
        assertEquals(24, subject(new Subject(3, 101), 12, SEMINARARBEIT, 2).hjl[2]);
        // Subject (3, 201) collects into slot 0: 10 + 11 = 21, and the other slots stay -2.
        assertArrayEquals(new int[]{21, -2, -2, -2, -2}, subject(new Subject(3, 201), 10, 0, 0, 11, 3, 2).hjl);

        LogicManager.createPrognosis = true;
        assertArrayEquals(new int[]{10, 12, 22, -2, -2}, subject(new Subject(3, 101), 10, 0, 0, 12, 0, 1).hjl);
        // An empty subject (3, 201) takes twice the fallback points.
        assertEquals(2 * Achievement.prognosis, subject(new Subject(3, 201)).hjl[0]);
    }
}
