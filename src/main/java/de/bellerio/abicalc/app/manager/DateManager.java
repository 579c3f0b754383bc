/*
 * Computes the half-year boundaries of a two-year course from its starting year and classifies
 * dates against them. init must run first: it fills the shared static beg_hj array with the begin
 * of each half year plus the Abitur begin, and isInHJ, isValid and getHJ read those entries. Two
 * boundaries shift with the Easter date through getZwischenzeugnis. Each span is half-open: its
 * own begin counts as inside and the next begin as outside.
 */
package de.bellerio.abicalc.app.manager;

import de.bellerio.abicalc.app.model.SubjectInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateManager {
    public static final int Q11_1 = 0;
    public static final int Q11_2 = 1;
    public static final int Q12_1 = 2;
    public static final int Q12_2 = 3;
    public static final int ABITUR = 4;
    public static final int ALL = -1;
    /* Beginn der jeweiligen Halbjahre ( 1. Halbjahr Q11 ... 4. Halbjahr Q12 ) */
    public static Calendar[] beg_hj;
    /* Das Jahr in dem Q11/1 beginnt */
    private static int first_year;

    /**
     * Months are zero-based in GregorianCalendar. So for fy = 2020, Q11/1 starts 1 Sep 2020, Q12/1
     * starts 20 Aug 2021 and ABITUR starts 1 Jul 2022. Q11/2 and Q12/2 start 7 and 21 days before
     * the February Friday of 2021 and 2022.
     */
    public static void init(int fy) {
        first_year = fy;
        beg_hj = new Calendar[5];
        beg_hj[Q11_1] = new GregorianCalendar(first_year, 8, 1);
        beg_hj[Q11_2] = getZwischenzeugnis(first_year + 1);
        beg_hj[Q11_2].add(Calendar.DAY_OF_MONTH, -7);
        beg_hj[Q12_1] = new GregorianCalendar(first_year + 1, 7, 20);
        beg_hj[Q12_2] = getZwischenzeugnis(first_year + 2);
        beg_hj[Q12_2].add(Calendar.DAY_OF_MONTH, -21);
        beg_hj[ABITUR] = new GregorianCalendar(first_year + 2, 6, 1);
    }

    /* Berechnung des Zwischenzeugnisses
     * (Osterdatum nach der Gaussschen Osterformel)
	 */
    static Calendar getZwischenzeugnis(int jahr) {
        int p = jahr / 100;
        int q = p / 3;
        int r = p / 4;
        int x = (p + 15 - q - r) % 30;
        int y = (p + 4 - r) % 7;

        int a = jahr % 19;
        int b = jahr % 4;
        int c = jahr % 7;
        int d = (19 * a + x) % 30;
        int e = (2 * b + 4 * c + 6 * d + y) % 7;
        int tag, monat;

        // The two April cases are the fixed exceptions of the Gauss formula. Otherwise Easter
        // falls on March d+22+e, or on April d+e-9 once that sum passes 31.
        if (d == 29 && e == 6) {
            tag = 19;
            monat = 4;
        } else if (d == 28 && e == 6) {
            tag = 18;
            monat = 4;
        } else if (d + 22 + e < 32) {
            tag = d + 22 + e;
            monat = 3;
        } else {
            tag = d + e - 9;
            monat = 4;
        }
        //Easter sunday
        Calendar ostern = new GregorianCalendar(jahr, monat - 1, tag);

        //48 days before easter sunday
        ostern.add(Calendar.DAY_OF_MONTH, -48);

        //Calculate the friday between 12 and 18 february for that year.
        Calendar zwischenzeugnis = new GregorianCalendar(jahr, 1, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this gives 0 to 6 days up to the
        // Friday. If February 1 is a Sunday, (9 - 1) % 7 = 1 and the Friday is February 13.
        int wdays = (9 - zwischenzeugnis.get(Calendar.DAY_OF_WEEK)) % 7;
        zwischenzeugnis.set(jahr, 1, 12 + wdays);
        //one week later if it falls after that date
        if (ostern.before(zwischenzeugnis)) {
            zwischenzeugnis.add(Calendar.DAY_OF_MONTH, 7);
        }
        return zwischenzeugnis;
    }

    public static boolean isInHJ(int hj, Calendar c) {
        // hj must lie in 0..3, because hj + 1 indexes the next begin, up to ABITUR.
        return (beg_hj[hj].before(c) || beg_hj[hj].equals(c)) && c.before(beg_hj[hj + 1]);
    }

    /**
     * BEL_A covers Q11 (Q11/1 up to Q12/1). BEL_B covers Q12 up to ABITUR. Any other value covers
     * the whole span.
     */
    public static boolean isValid(Calendar c, int bel) {
        if (bel == SubjectInfo.BEL_A) {
            if ((beg_hj[Q11_1].before(c) || beg_hj[Q11_1].equals(c)) && c.before(beg_hj[Q12_1])) {
                return true;
            }
        } else if (bel == SubjectInfo.BEL_B) {
            if ((beg_hj[Q12_1].before(c) || beg_hj[Q12_1].equals(c)) && c.before(beg_hj[ABITUR])) {
                return true;
            }
        } else {
            if ((beg_hj[Q11_1].before(c) || beg_hj[Q11_1].equals(c)) && c.before(beg_hj[ABITUR])) {
                return true;
            }
        }
        return false;
    }

    public static int getHJ(Calendar cal) {
        int i;
        for (i = 0; i <= 3; i++) {
            if (isInHJ(i, cal)) {
                return i;
            }
        }
        // Dates on or after the ABITUR begin still map to Q12/2; only dates before Q11/1 give -1.
        if (beg_hj[DateManager.Q12_2].before(cal)) {
            return DateManager.Q12_2;
        }
        return -1;
    }

    public static int getFirstYear() {
        return first_year;
    }

    public static String getHJName(int hj) {
        switch (hj) {
            case Q11_1:
                return "Q11/1";
            case Q11_2:
                return "Q11/2";
            case Q12_1:
                return "Q12/1";
            case Q12_2:
                return "Q12/2";
            case ABITUR:
                return "Abitur";
        }
        return null;
    }
}
