/*
 * Holds one graded entry of a subject: its points, a type code, a date, and an optional custom
 * label and topic. Type codes 0 to 4 are ordinary assessments, BIG marks a Klausur, and the named
 * constants mark Abitur and seminar work. getDescription turns a code into a German label, and
 * isOral picks out codes 1 to 3. Entries order by date, which keeps a subject's list chronological
 * when it sorts.
 */
package de.bellerio.abicalc.app.model;

import java.io.Serializable;
import java.util.Calendar;

public class Achievement implements Comparable<Achievement>, Serializable {
    public static final int ABITUR = 6;
    public static final int BIG = 5;
    public static final int SEMINARARBEIT = 7;
    public static final int SEMINARARBEITSPRAESENTATION = 8;
    private static final long serialVersionUID = -2605860996201495943L;
    /**
     * Grade a subject reports as its prognosis when it has no earlier half-year grade to average;
     * it is mutable and shared by all instances.
     */
    public static int prognosis = 9;

    private int typ;
    private String topic, custom;
    private int points;
    private Calendar date;
    private long id;

    public Achievement(int points, int typ, Calendar date) {
        this.points = points;
        this.typ = typ;
        this.date = date;
        topic = "";
        custom = "";
    }

    public String getDescription() {
        // A null custom label is replaced with an empty string so the equals check below cannot
        // fail on it; only type 0 uses the label, and it falls back to Extemporale when the label
        // is empty.
        if (custom == null) {
            custom = "";
        }
        String s;
        switch (typ) {
            case 0:
                s = custom.equals("") ? "Extemporale" : custom;
                break;
            case 1:
                s = "Ausfrage";
                break;
            case 2:
                s = "Mitarbeit";
                break;
            case 3:
                s = "Referat";
                break;
            case 4:
                s = "Kurzarbeit";
                break;
            case BIG:
                s = "Klausur";
                break;
            case ABITUR:
                s = "Abitur";
                break;
            case SEMINARARBEIT:
                s = "Seminararbeit";
                break;
            case SEMINARARBEITSPRAESENTATION:
                s = "SA Präsentation";
                break;
            default:
                s = "<Fehler>";
                break;
        }
        return s;
    }

    public boolean isOral() {
        return typ == 1 || typ == 2 || typ == 3;
    }

    public int getPoints() {
        return points;
    }

    public Calendar getDate() {
        return date;
    }

    public String getDateString() {
        // Calendar months are zero-based, so MONTH 2 on day 5 prints as 5.3. followed by the year.
        return date.get(Calendar.DAY_OF_MONTH) + "."
                + (date.get(Calendar.MONTH) + 1) + "."
                + date.get(Calendar.YEAR);
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setDate(Calendar cal) {
        date = cal;
    }

    @Override
    public int compareTo(Achievement another) {
        return date.compareTo(another.date);
    }

    public String getCustom() {
        return custom == null ? "" : custom;
    }

    public void setCustom(String custom) {
        // A null argument is ignored and the previous label is kept.
        if (custom != null) {
            this.custom = custom;
        }
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setId(long id) {
        this.id = id;
    }
}
