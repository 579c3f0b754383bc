package de.bellerio.abicalc.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.bellerio.abicalc.app.fragment.OverviewAbiFragment;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.manager.OverviewDataHandler;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertEquals;

/** The overview's figures: Abitur grade, points to the next grade and the nine hurdles. */
@RunWith(RobolectricTestRunner.class)
public class OverviewRulesTest {

    @Before
    public void setUp() {
        TestData.store();
    }

    @Test
    public void gradeAndPointsMissingToTheNextGrade() {
        assertEquals(1.0f, LogicManager.getAbiGrade(900), 0);
        assertEquals(1.0f, LogicManager.getAbiGrade(823), 0);
        assertEquals(1.1f, LogicManager.getAbiGrade(822), 0);
        assertEquals(2.5f, LogicManager.getAbiGrade(553), 0);
        assertEquals(2.6f, LogicManager.getAbiGrade(552), 0);
        assertEquals(4.0f, LogicManager.getAbiGrade(300), 0);

        // Every result prognosed with 9 points: 60 x 9.
        OverviewDataHandler data = load();
        assertEquals(540, data.abi_points);
        assertEquals(2.6f, data.abinote, 0);
        assertEquals(2.5f, data.better_abinote, 0);
        assertEquals(13, data.needed_points);
        // An oral exam of 12 adds 4 x 3: one point short of 2.5.
        TestData.find(2, 15).addAchievement(new Achievement(12, Achievement.ABITUR, TestData.dateIn(4)));
        LogicManager.updateAllHJL();
        data = load();
        assertEquals(552, data.abi_points);
        assertEquals(1, data.needed_points);
        assertEquals(2.5f, data.better_abinote, 0);
    }

    @Test
    public void eachHurdleFailsOnlyBelowItsLimit() {
        // 5 points everywhere: every limit met exactly.
        assertEquals(Arrays.asList(), failedWithPrognosis(5));
        // 4 points: exams 20, half-years 160 / 80, none at 5; DMFS 48 and seminars 24 still pass.
        assertEquals(Arrays.asList(0, 2, 3, 4, 6), failedWithPrognosis(4));
        // a profile Physik as oral exam is a science, no language: DMFS 3 x 4 x 3 < 48
        Subject physics = new Subject(4, 38, 1);
        physics.setBelegung(2);
        LogicManager.subjectList.set(LogicManager.subjectList.indexOf(TestData.find(2, 15)), physics);
        assertEquals(Arrays.asList(0, 2, 3, 4, 5, 6, 7), failedWithPrognosis(3));
        // 0 points in Deutsch Q11/1 zeroes Q11/2 and leaves its exam prognosed at 0.
        TestData.find(1, 2).addAchievement(new Achievement(0, Achievement.BIG, TestData.dateIn(0)));
        assertEquals(Arrays.asList(1, 8), failedWithPrognosis(9));
    }

    private static List<Integer> failedWithPrognosis(int points) {
        Achievement.prognosis = points;
        LogicManager.forceReCalc();
        LogicManager.updateAllHJL();
        OverviewDataHandler data = load();
        List<Integer> failed = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (data.admissionRequirementFailed[i]) {
                failed.add(i);
            }
        }
        assertEquals(failed.size(), data.huerdenCount);
        return failed;
    }

    private static OverviewDataHandler load() {
        return new OverviewAbiFragment.AsyncOverviewCalc(RuntimeEnvironment.getApplication()).loadInBackground();
    }
}
