package de.bellerio.abicalc.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Which half-years count (LogicManager), on the stored NTG student of TestData. */
@RunWith(RobolectricTestRunner.class)
public class ContributionRulesTest {

    @Before
    public void setUp() {
        TestData.store();
    }

    @Test
    public void obligatoryOptionAndFillRulesPickFortyHalfYears() {
        for (Subject s : LogicManager.subjectList) {
            grades(s, 7, 7, 7, 7, s.getAbitur() != 0 ? 7 : -2);
        }
        grades(TestData.find(3, 101), 7, 7, 14, -2, -2);
        grades(TestData.find(3, 201), 14, -2, -2, -2, -2);
        grades(TestData.find(1, 7), 15, 15, 15, 15, -2);
        grades(TestData.find(2, 16), 4, 9, 9, 4, -2);
        grades(TestData.find(2, 19), 8, 6, 6, 7, -2);
        LogicManager.calculateContributions();

        // Abitur subjects: all four half-years and the exam.
        assertArrayEquals(new boolean[]{true, true, true, true, true}, TestData.find(2, 15).contribution);
        // Sport: never more than three, even with 15 points.
        assertArrayEquals(new boolean[]{true, true, true, false, false}, TestData.find(1, 7).contribution);
        // Biologie (free Belegung): its best one, then the next best through the fill-up.
        assertArrayEquals(new boolean[]{false, true, true, false, false}, TestData.find(2, 16).contribution);
        // Wirtschaft und Recht: three of four, the later 6 dropped, the other 6 swapped out.
        assertArrayEquals(new boolean[]{true, false, false, true, false}, TestData.find(2, 19).contribution);
        // Seminars: W half-years 1, 2 and the doubled paper, P its doubled half-year.
        assertArrayEquals(new boolean[]{true, true, true, false, false}, TestData.find(3, 101).contribution);
        assertArrayEquals(new boolean[]{true, false, false, false, false}, TestData.find(3, 201).contribution);
        // 5 x 28 + 5 x 28 (exams) + Sk 28 + Sport 45 + Bio 18 + WR 15 + Kunst 21 + W 28 + P 14
        assertEquals(449, LogicManager.getAbiPoints());
    }

    @Test
    public void historyAndSocialStudiesCombineAndStayCombinedOnEveryPass() {
        Subject g = TestData.find(1, 10);
        Subject sk = TestData.find(1, 11);
        g.addAchievement(new Achievement(12, Achievement.BIG, TestData.dateIn(0)));
        g.addAchievement(new Achievement(13, Achievement.BIG, TestData.dateIn(1)));
        sk.addAchievement(new Achievement(6, 0, TestData.dateIn(1)));
        for (int pass = 0; pass < 3; pass++) {
            LogicManager.updateAllHJL();
            // Sozialkunde missing: Geschichte alone; both: (2 x 13 + 6) / 3 rounded; after that
            // the prognosis from Geschichte's grades.
            assertArrayEquals(new int[]{12, 11, 12, 12, -2}, sk.hjlCombined);
            assertArrayEquals(new boolean[]{false, false, true, true, false}, sk.prognosis);
            assertArrayEquals(sk.contribution, g.contribution);
        }
    }

    private static void grades(Subject s, int... g) {
        s.hjlCombined = g;
        s.contribution = new boolean[5];
    }
}
