/*
 * Builds an HTML overview of every subject's achievements and half-year results from
 * LogicManager.subjectList, loads it into an off-screen WebView and hands that view's print
 * adapter to the system print service. doPrint starts the load, and the WebViewClient's
 * onPageFinished callback calls createWebPrintJob and then drops the static reference.
 * generateHtml first scans all achievement dates to find how many half-year rows to print, then
 * writes one row group per subject, plus an Abitur row where one applies. The static printView
 * field is shared by every call, so only the most recently started print is held there.
 */
package de.bellerio.abicalc.app.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AchievementsPrinter {

    /**
     * Name passed to PrintManager.print for the job.
     */
    private static final String JOB_NAME = "AbiCalc Notenübersicht";

    /**
     * begin_s and begin_e enclose the formatted current date: begin_s writes the head with the
     * styles and opens the date div, begin_e closes it and writes the title and the two header
     * rows.
     */
    private static final String begin_s = "<html>" +
            "<head>" +
            "<meta name='viewport' content='width=device-width'>" +
            "<style type='text/css'>" +
            "body{font-family:Roboto,sans-serif;}" +
            "h1{clear: both;}" +
            "table{border-collapse:collapse;}" +
            "td,th{border: 1px solid black;padding:5px;}" +
            ".empty{border:0px;}" +
            ".center{text-align:center;}" +
            "#date{float:right;}" +
            "</style>" +
            "</head>" +
            "<body>" +
            "<div id='date'>";
    private static final String begin_e = "</div>" +
            "<div class='center'><h1>Notenübersicht</h1></div>" +
            "<table width='100%'><tr>" +
            "<th class='empty'></th>" +
            "<th class='empty'></th>" +
            "<th>Großer Leistungsnachweis</th>" +
            "<th colspan='2'>Kleiner Leistungsnachweis</th>" +
            "<th class='empty'></th>" +
            "<th class='empty'></th></tr>" +
            "<tr><th>Fach</th>" +
            "<th>Halbjahr</th>" +
            "<th>schriftlich</th>" +
            "<th>mündlich</th>" +
            "<th>schriftlich</th>" +
            "<th>HJL</th>" +
            "</tr>";
    /**
     * The %d is the rowspan (half-year rows, plus one for an Abitur row) and the %s the subject
     * name.
     */
    private static final String subject = "<tr><td rowspan='%d' class='center'>%s</td>";
    /**
     * Five cells for one half-year row: name, large written points, oral points, small written
     * points and the HJL cell.
     */
    private static final String line = "<td class='center'>%s</td><td>%s</td><td>%s</td><td>%s</td><td class='center'>%s</td>";
    /**
     * The three point columns stay empty in the Abitur row and only the result is shown.
     */
    private static final String abi_line = "<td class='center'>Abitur</td><td colspan='3'></td><td class='center'>%s</td>";
    private static final String end = "</table></body></html>";
    /**
     * The WebView of the running print, held until its page has loaded, so that it is not
     * collected before.
     */
    private static WebView printView;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void doPrint(final Context context) {
        final WebView webView = new WebView(context);
        printView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The adapter is created only once the page has loaded, so the print holds the
                // finished content.
                createWebPrintJob(context, view);
                printView = null;
            }
        });

        // Generate an HTML document on the fly:
        String htmlDocument = generateHtml();
        // Loaded as data with no base URL, declared as UTF-8 so the umlauts in the markup arrive
        // intact.
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void createWebPrintJob(Context context, WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        printManager.print(JOB_NAME, printAdapter, new PrintAttributes.Builder().build());
    }

    private static String generateHtml() {

        // Date in the default locale's default date format.
        String date = SimpleDateFormat.getDateInstance().format(new Date());

        String msg = begin_s + date + begin_e;

        // The scan starts at the beginning of Q11_1, so last is never earlier; getHJ turns the
        // latest achievement date into hjs, the last row index printed for an ordinary subject.
        Calendar last = DateManager.beg_hj[DateManager.Q11_1];
        for (Subject sub : LogicManager.subjectList) {
            for (Achievement a : sub.getAchievements()) {
                if (a.getDate().getTimeInMillis() > last.getTimeInMillis()) {
                    last = a.getDate();
                }
            }
        }
        int hjs = DateManager.getHJ(last);

        for (Subject sub : LogicManager.subjectList) {
            // Index 4 holds the Abitur result, printed only when set (not negative) and not a
            // prognosis.
            boolean abiturSubject = sub.hjl[4] >= 0 && !sub.prognosis[4];
            int end = hjs;
            int start = 0;
            // Belegung 0 prints rows 0 to 1 and belegung 1 starts at row 2, and gets that row
            // also while the latest achievement lies before it. A P-seminar gets row 0 only and a
            // W-seminar ends at row 2.
            if (sub.getBelegung() == SubjectInfo.BEL_A) {
                end = 1;
            } else if (sub.getBelegung() == SubjectInfo.BEL_B) {
                start = 2;
                // Example: hjs 1 gives end max(1, 2) = 2, so only row 2 is printed.
                end = Math.max(end, start);
            }
            if (sub.isPSeminar()) {
                end = 0;
            } else if (sub.isWSeminar()) {
                end = 2;
            }
            // start and end are inclusive, so semesters is one less than the row count. Example:
            // start 0, end 3 with an Abitur result gives rowspan 3 + 2 = 5, four half-year rows
            // and the Abitur row.
            int semesters = end - start;
            // The text before " (" and the parenthesised part go on separate lines in the cell.
            msg += String.format(subject, semesters + (abiturSubject ? 2 : 1), sub.toString().replace(" (", "<br />("));
            for (int i = start; i <= end; i++) {
                String name = DateManager.getHJName(i);
                if (sub.isPSeminar()) {
                    name = "Gesamt";
                } else if (sub.isWSeminar() && i == 2) {
                    name = "Seminararbeit";
                }
                String bigWritten = "";
                String smallOral = "";
                String smallWritten = "";
                for (Achievement a : sub.getAchievements()) {
                    // A P-seminar lists all its achievements in its single row whatever their
                    // date; other subjects only those inside half-year i.
                    if (!sub.isPSeminar() && !DateManager.isInHJ(i, a.getDate())) {
                        continue;
                    }
                    // A Klausur goes to the large-assessment column, oral ones to the oral column,
                    // and other types below BIG to the small written column. Anything else is not
                    // printed.
                    if (a.getTyp() == Achievement.BIG) {
                        // Points are joined with commas, e.g. 12 then 9 gives "12, 9".
                        bigWritten += (bigWritten.equals("") ? "" : ", ") + a.getPoints();
                    } else if (a.isOral()) {
                        smallOral += (smallOral.equals("") ? "" : ", ") + a.getPoints();
                    } else if (a.getTyp() < Achievement.BIG) {
                        smallWritten += (smallWritten.equals("") ? "" : ", ") + a.getPoints();
                    }
                }
                // "-" when there is no result or only a prognosis; a result that does not count is
                // struck through.
                String hjls = "-";
                if (sub.hjl[i] >= 0 && !sub.prognosis[i]) {
                    if (sub.contribution[i]) {
                        hjls = "" + sub.hjl[i];
                    } else {
                        hjls = "<s>" + sub.hjl[i] + "</s>";
                    }
                }
                msg += String.format(line, name, bigWritten, smallOral, smallWritten, hjls);
                // The first row shares the tr opened by the subject cell, so a break is added only
                // between half-year rows, not after the last.
                if (i < end) {
                    msg += "</tr><tr>";
                }
            }
            if (abiturSubject) {
                msg += "</tr><tr>";
                msg += String.format(abi_line, "" + sub.hjl[4]);
            }
            msg += "</tr>";
        }
        // Outside the loop, end is the closing-tags field again, not the local row index.
        msg += end;
        return msg;
    }
}
