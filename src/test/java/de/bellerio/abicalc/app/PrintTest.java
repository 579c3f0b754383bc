/*
 * Checks the grade table handed to printing. print() saves the data, restarts MainActivity and
 * picks the print item; the HTML loaded into the WebView is then split back into rows per subject.
 * Two Robolectric shadows replace system parts: Spooler keeps the job name that PrintManager
 * receives, and PageView reports each page as loaded and remembers the last WebView. setUp clears
 * their static fields, which would otherwise carry over from one test to the next.
 */
package de.bellerio.abicalc.app;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.bellerio.abicalc.app.activity.MainActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the grade table handed to the print framework, from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintTest.Spooler.class, PrintTest.PageView.class})
public class PrintTest {

    @Before
    public void setUp() {
        TestData.store();
        Spooler.job = null;
        PageView.last = null;
        // Mathematik gets a BIG 12 and small 10 and 6 in Q11/1; Deutsch gets an 8 in Q11/2.
        add(1, 1, 12, Achievement.BIG, 0);
        add(1, 1, 10, 0, 0);
        add(1, 1, 6, 1, 0);
        add(1, 2, 8, 2, 1);
    }

    @Test
    public void printsGradeTableThroughPrintManager() {
        TestData.find(2, 19).setBelegung(1);
        String html = print();
        // Mathematik spans two rows; its Q11/1 result is (12 + (10 + 6) / 2) / 2 = 10, and the
        // empty Q11/2 shows '-'.
        assertEquals(Arrays.asList("2", "Q11/1|12|6|10|10|", "Q11/2||||-|"), rows(html, TestData.find(1, 1)));
        assertEquals(Arrays.asList("2", "Q11/1||||-|", "Q11/2||8||8|"), rows(html, TestData.find(1, 2)));
        // a Q12-only subject, printed before Q12, gets its first row
        assertEquals(Arrays.asList("1", "Q12/1||||-|"), rows(html, TestData.find(2, 19)));
        // Right after the menu action the job has not reached the spooler; it arrives only once
        // Launch.idle has run the queued work.
        assertNull(Spooler.job);
        // The spooler gets the job once the WebView has loaded the page.
        Launch.idle();
        assertEquals("AbiCalc Notenübersicht", Spooler.job);
    }

    @Test
    public void rowsFollowBelegungSeminarsAndAbitur() {
        TestData.find(2, 16).setBelegung(0);
        TestData.find(2, 19).setBelegung(1);
        add(1, 1, 11, Achievement.ABITUR, 4);
        for (int hj = 0; hj < 4; hj++) {
            // Sport gets a 1 in each of the four half-years.
            add(1, 7, 1, 2, hj);
        }
        add(3, 201, 10, 3, 0);
        add(3, 201, 12, 0, 1);
        add(3, 101, 9, 0, 0);
        add(3, 101, 12, Achievement.SEMINARARBEIT, 2);
        String html = print();
        assertEquals(Arrays.asList("5", "Q11/1|12|6|10|10|", "Q11/2||||-|", "Q12/1||||-|", "Q12/2||||-|",
                "Abitur||11|"), rows(html, TestData.find(1, 1)));
        assertEquals(Arrays.asList("2", "Q11/1||||-|", "Q11/2||||-|"), rows(html, TestData.find(2, 16)));
        assertEquals(Arrays.asList("2", "Q12/1||||-|", "Q12/2||||-|"), rows(html, TestData.find(2, 19)));
        // Sport counts three half-years at most; the one not counted is struck through.
        Subject sport = TestData.find(1, 7);
        List<String> sportRows = rows(html, sport);
        for (int hj = 0; hj < 4; hj++) {
            // The result cell of each Sport row is plain when contribution counts it and wrapped
            // in <s> otherwise.
            assertEquals(DateManager.getHJName(hj) + "||1||" + (sport.contribution[hj] ? "1" : "<s>1</s>") + "|",
                    sportRows.get(hj + 1));
        }
        assertTrue(html.contains("<s>1</s>"));
        // The P-seminar prints a single Gesamt row: 10 + 12 = 22.
        assertEquals(Arrays.asList("1", "Gesamt||10|12|22|"), rows(html, TestData.find(3, 201)));
        // The W-seminar's Seminararbeit of 12 prints doubled, as 24.
        assertEquals(Arrays.asList("3", "Q11/1|||9|9|", "Q11/2||||-|", "Seminararbeit||||24|"),
                rows(html, TestData.find(3, 101)));
    }

    private void add(int art, int num, int points, int typ, int hj) {
        TestData.find(art, num).addAchievement(new Achievement(points, typ, TestData.dateIn(hj)));
    }

    /** Saves the data, starts the app and picks print from its menu; returns the page loaded. */
    private String print() {
        DataManager.get().save();
        // Clearing subjectList makes MainActivity load the saved data, so the printout shows what
        // was stored.
        LogicManager.subjectList = null;
        MainActivity main = Launch.start(MainActivity.class, null);
        // performIdentifierAction returns true only if some handler took the item.
        assertTrue(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_print, 0));
        // The page is the data string last passed to loadDataWithBaseURL on the WebView that
        // PageView kept.
        return shadowOf(PageView.last).getLastLoadDataWithBaseURL().data;
    }

    /** A subject's rowspan, then each of its rows as the cell texts, each followed by "|". */
    private static List<String> rows(String html, Subject sub) {
        // Matches a subject's first cell, with its rowspan and its name with ' (' turned into a
        // line break. It then lazily takes everything up to a </tr> that is followed by the next
        // subject's first row or by the table's end.
        Matcher m = Pattern.compile("<tr><td rowspan='(\\d+)' class='center'>"
                + Pattern.quote(sub.toString().replace(" (", "<br />(")) + "</td>(.*?)</tr>(?=<tr><td rowspan|</table>)")
                .matcher(html);
        assertTrue(sub.toString(), m.find());
        List<String> rows = new ArrayList<>();
        rows.add(m.group(1));
        for (String row : m.group(2).split("</tr><tr>")) {
            // Drops opening td tags with their attributes and turns each </td> into '|', so
            // '<td>Q11/1</td><td>12</td>' reads 'Q11/1|12|'.
            rows.add(row.replaceAll("<td[^>]*>", "").replace("</td>", "|"));
        }
        return rows;
    }

    /** The print spooler, the app's host: takes the job handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class Spooler {
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // No PrintJob is created; only the name is kept for the assertions.
            job = name;
            return null;
        }
    }

    /** The system WebView: loads each page successfully; remembers the last one that loaded. */
    @Implements(WebView.class)
    public static class PageView extends ShadowWebView {
        static WebView last;
        @RealObject
        WebView real;

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            // Calls the clients' success callbacks for the page, which the job's arrival at
            // Spooler waits on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            // Set after super has recorded the data, so getLastLoadDataWithBaseURL on this
            // WebView's shadow returns the page.
            last = real;
        }
    }
}
