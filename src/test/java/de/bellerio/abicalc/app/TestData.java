package de.bellerio.abicalc.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.robolectric.RuntimeEnvironment;

import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.wizard.model.Page;
import android.os.Bundle;

/**
 * Test helper: clears the app's static state between tests and stores a set-up student, as the
 * setup wizard leaves it, through DataManager.
 */
public final class TestData {

    private TestData() {
    }

    /** First year whose Q12/1 (or Q11/2) holds today, so earlier half-years lie in the past. */
    public static int firstYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -15);
        return c.get(Calendar.YEAR);
    }

    /** The state of a fresh process. */
    public static void reset() {
        LogicManager.subjectList = null;
        LogicManager.createPrognosis = false;
        LogicManager.hidePrognosis = false;
        Achievement.prognosis = 9;
        DataManager.first_start = false;
        DataManager.changed = false;
        Page.mData = new Bundle();
    }

    /**
     * Stores the default wizard result: Mathematik and Deutsch written, Englisch written, Religion
     * and Physik oral, with the other subjects of an NTG student.
     */
    public static ArrayList<Subject> store() {
        reset();
        DataManager.init(RuntimeEnvironment.getApplication());
        DateManager.init(firstYear());
        LogicManager.createPrognosis = true;
        ArrayList<Subject> subs = new ArrayList<>();
        subs.add(new Subject(1, 1, 2));
        subs.add(new Subject(1, 2, 2));
        subs.add(new Subject(1, 3, 1));
        subs.add(new Subject(1, 10));
        subs.add(new Subject(1, 11));
        subs.add(new Subject(1, 7));
        subs.add(new Subject(2, 1, 2));
        subs.add(new Subject(2, 15, 1));
        subs.add(new Subject(2, 16).setFixedBel(false));
        subs.add(new Subject(2, 19));
        subs.add(new Subject(2, 21));
        subs.add(new Subject(3, 101));
        subs.add(new Subject(3, 201));
        LogicManager.subjectList = subs;
        DataManager.get().save();
        return subs;
    }

    /** A date in half-year hj of the stored years. */
    public static Calendar dateIn(int hj) {
        Calendar c = (Calendar) DateManager.beg_hj[hj].clone();
        c.add(Calendar.DATE, 10);
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    public static Subject find(int art, int num) {
        for (Subject s : LogicManager.subjectList) {
            if (s.isTyp(art, num)) {
                return s;
            }
        }
        return null;
    }
}
