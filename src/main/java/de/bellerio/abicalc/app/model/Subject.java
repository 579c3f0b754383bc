/*
 * Tracks one subject, identified by art and num, together with its date-sorted achievements and
 * the grades derived from them. updateHJL fills five slots, four half-years and the Abitur result,
 * by asking getAveragePoints for each slot. It then fills missing slots with a prognosis and pairs
 * zero grades across half-years, writing results to hjl, hjlCombined, hjlTrend and prognosis.
 * Changing the achievements, belegung or abitur raises the changed flag, which only setChanged
 * clears. Several checks read the shared LogicManager.subjectList and
 * LogicManager.createPrognosis.
 */
package de.bellerio.abicalc.app.model;

import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Subject implements Serializable
{
    public int[] code, codeCombined;
    /**
     * Indices 0 to 3 are half-years and index 4 the Abitur result; hjlCombined is a copy of hjl
     * taken after prognosis and zero pairing.
     */
    public int[] hjl = new int[5], hjlCombined = new int[5];
    /**
     * contribution flags per half-year, of which only the first four are counted; prognosis marks
     * slots that updateHJL filled from getPrognosis instead of real grades.
     */
    public boolean[] contribution = new boolean[5], prognosis = new boolean[5];
    /**
     * Unrounded average behind each hjl slot, or the prognosis value when one was used.
     */
    public float[] hjlTrend = new float[5];
    public boolean show;

    private static final long serialVersionUID = -1581650441855864504L;
    private ArrayList<Achievement> achievements;
    private int art, num, belegung, abitur;
    private boolean changed, fixedBel;

    public Subject(int art, int num)
    {
        this.art = art;
        this.num = num;
        achievements = new ArrayList<>();
        changed = true;
        // Only PROFIL subjects start with a changeable belegung; the three-argument constructor
        // chain can override this.
        fixedBel = art != SubjectInfo.PROFIL;
        belegung = SubjectInfo.BEL_X;

        if (isTyp(1, 10))
            show = false;
        else if (art == SubjectInfo.ADDITUM)
            show = false;
        else
            show = true;

        // An ADDITUM subject starts with all four half-years marked as contributing.
        if (art == SubjectInfo.ADDITUM) {
            for (int i = 0; i < 4; i++) {
                contribution[i] = true;
            }
        }
    }

    public Subject(int art, int num, int abi)
    {
        this(art, num);
        abitur = abi;
    }

    public Subject(int art, int num, int abi, boolean fixedBel)
    {
        this(art, num, abi);
        this.fixedBel = fixedBel;
    }

    public void addAchievement(Achievement a)
    {
        // Sorting after each add keeps the list in date order, which getAveragePoints relies on
        // when a later seminar paper or presentation overrides an earlier one.
        achievements.add(a);
        Collections.sort(achievements);
        changed = true;
    }

    public void removeAchievement(Achievement a)
    {
        // Achievement does not override equals, so this removes the very instance passed in; the
        // int overload below removes by index.
        achievements.remove(a);
        changed = true;
    }

    public void removeAchievement(int i)
    {
        achievements.remove(i);
        changed = true;
    }

    /**
     * Call after editing an achievement's date so the list is re-sorted and the grades are flagged
     * for recomputation.
     */
    public void achievementChanged()
    {
        Collections.sort(achievements);
        changed = true;
    }

    /**
     * Averages hjl slots 0 to 3 from the start and stops at the first slot with no grade or with a
     * prognosis, so a prognosis is never built on another prognosis. Negative slots are skipped
     * without ending the scan. Integer division truncates, for example 10 and 13 give 11. When
     * nothing is counted, the shared Achievement.prognosis is returned.
     */
    public int getPrognosis()
    {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < 4 && hjl[i] != SubjectInfo.HJL_NO_GRADE && !prognosis[i]; i++) {
            if (hjl[i] >= 0) {
                sum += hjl[i];
                count++;
            }
        }
        return count == 0 ? Achievement.prognosis : sum / count;
    }

    public boolean hasAlreadyThree()
    {
        // Only subject (1,7) and PROFIL subjects are limited; the result is true once three of the
        // first four half-years are marked as contributing.
        return (isTyp(1, 7) || getArt() == SubjectInfo.PROFIL) && einbringungCount() >= 3;
    }

    private int einbringungCount()
    {
        int c = 0;
        for (int i = 0; i < 4; i++) {
            c += contribution[i] ? 1 : 0;
        }
        return c;
    }

    /**
     * Must run after the achievements change; getPrognosis reads the hjl slots already computed
     * earlier in this same loop.
     */
    public void updateHJL()
    {
        for (int i = 0; i <= 4; i++) {
            float avgPoints = getAveragePoints(i);
            hjl[i] = Utils.round(avgPoints);
            hjlTrend[i] = avgPoints;

            prognosis[i] = false;
            // A double-points seminar slot gets twice the prognosis so it stays on the same scale
            // as its real grade.
            if (hjl[i] == SubjectInfo.HJL_NO_GRADE && LogicManager.createPrognosis) {
                if (isDoublePoints(i)) {
                    hjl[i] = getPrognosis() * 2;
                    hjlTrend[i] = hjl[i];
                } else {
                    hjl[i] = getPrognosis();
                    hjlTrend[i] = hjl[i];
                }
                prognosis[i] = true;
            }

            hjlCombined[i] = hjl[i];
            // a real zero in one half-year also zeroes its partner half-year
            if (hjl[i] == 0 && !prognosis[i]) {
                if (i == 0) {
                    hjl[1] = 0;
                    hjlCombined[1] = 0;
                    prognosis[1] = false;
                    i++;
                } else if (i == 1) {
                    hjl[0] = 0;
                    hjlCombined[0] = 0;
                    prognosis[0] = false;
                } else if (i == 2) {
                    hjl[3] = 0;
                    hjlCombined[3] = 0;
                    prognosis[3] = false;
                    i++;
                } else if (i == 3) {
                    hjl[2] = 0;
                    hjlCombined[2] = 0;
                    prognosis[2] = false;
                }
            }
        }
    }

    public boolean isDoublePoints(int hj)
    {
        // A seminar with num above 200 doubles half-year 0 and one below 200 doubles half-year 2;
        // num 200 doubles neither.
        return art == SubjectInfo.SEMINAR && (num > 200 && hj == 0 || num < 200 && hj == 2);
    }

    private float getAveragePoints(int hj)
    {
        // Stays HJL_NO_BEL for slots the subject does not take: a P-seminar's half-years 1 to 3, a
        // W-seminar's half-year 3, half-years 2 and 3 under BEL_A, half-years 0 and 1 under BEL_B,
        // and slot 4 for seminars or subjects without Abitur.
        float f = SubjectInfo.HJL_NO_BEL;
        int kln = 0;
        int kln_count = 0;
        int gln = 0;
        int gln_count = 0;
        if (hj == 4) {
            // index 4 holds the Abitur exam result
            if (art != SubjectInfo.SEMINAR && abitur != SubjectInfo.NO_ABI) {
                f = SubjectInfo.HJL_NO_GRADE;
                // The first ABITUR achievement wins; without one, slot 4 reports HJL_NO_GRADE.
                for (Achievement a : achievements) {
                    if (a.getTyp() == Achievement.ABITUR) {
                        f = a.getPoints();
                        break;
                    }
                }

            }
        } else if ((art == SubjectInfo.SEMINAR) && (num > 200)) {
            if (hj == 0) {
                // Every achievement counts regardless of date or type, and the doubled sum is
                // passed with the count to Utils.div.
                for (Achievement a : achievements) {
                    kln += a.getPoints();
                    kln_count++;
                }
                f = kln_count > 0 ? Utils.div(kln * 2, kln_count) : SubjectInfo.HJL_NO_GRADE;
            }
        } else if (art == SubjectInfo.SEMINAR) {
            if (hj == 0) {
                for (Achievement a : achievements) {
                    if (DateManager.isInHJ(0, a.getDate()) && a.getTyp() < Achievement.BIG) {
                        kln += a.getPoints();
                        kln_count++;
                    }
                }
                f = kln_count == 0 ? SubjectInfo.HJL_NO_GRADE : Utils.div(kln, kln_count);
            } else if (hj == 1) {
                for (Achievement a : achievements) {
                    // Anything not dated in half-year 0 is counted for half-year 1.
                    if (!DateManager.isInHJ(0, a.getDate()) && a.getTyp() < Achievement.BIG) {
                        kln += a.getPoints();
                        kln_count++;
                    }
                }
                f = kln_count == 0 ? SubjectInfo.HJL_NO_GRADE : Utils.div(kln, kln_count);
            } else if (hj == 2) {
                // Plain assignment means that in a date-sorted list the latest paper and the
                // latest presentation are the ones used.
                for (Achievement a : achievements) {
                    if (a.getTyp() == Achievement.SEMINARARBEIT) {
                        gln = a.getPoints();
                        gln_count++;
                    } else if (a.getTyp() == Achievement.SEMINARARBEITSPRAESENTATION) {
                        kln = a.getPoints();
                        kln_count++;
                    }
                }
                // With both present, the result is Utils.div(paper*3 + presentation, 2), for
                // example paper 10 and presentation 12 give Utils.div(42, 2); with only one
                // present, that one is doubled; with neither, the result is HJL_NO_GRADE.
                f = (gln_count == 0) || (kln_count == 0) ? ((gln_count == 0) && (kln_count != 0) ? kln * 2
                        : gln_count != 0 ? gln * 2 : SubjectInfo.HJL_NO_GRADE) : Utils
                        .div(gln * 3 + kln, 2);
            }
        } else if ((hj < 2 || belegung != SubjectInfo.BEL_A) && (hj > 1 || belegung != SubjectInfo.BEL_B)) {
            // Only achievements dated in this half-year count; BIG entries are exams, types below
            // BIG are small assessments, and Abitur or seminar types are ignored.
            for (Achievement a : achievements) {
                if (DateManager.isInHJ(hj, a.getDate())) {
                    if (a.getTyp() == Achievement.BIG) {
                        gln += a.getPoints();
                        gln_count++;
                    } else if (a.getTyp() < Achievement.BIG) {
                        kln += a.getPoints();
                        kln_count++;
                    }
                }
            }
            // With both kinds present, the small-assessment average counts as one extra exam, for
            // example small grades 8 and 10 with one exam of 12 give Utils.div(9 + 12, 2).
            f = kln_count == 0 ? Utils.div(gln, gln_count)
                    : gln_count == 0 ? Utils.div(kln, kln_count)
                    : Utils.div((float) kln / kln_count + gln,
                    gln_count + 1);
        }
        return f;
    }

    public int getArt()
    {
        return art;
    }

    public int getNum()
    {
        return num;
    }

    public ArrayList<Achievement> getAchievements()
    {
        return achievements;
    }

    public int getAbitur()
    {
        return abitur;
    }

    public String getAbiturTypeText()
    {
        // Any value other than COLLOQIUM, including NO_ABI, reads as schriftlich.
        return abitur == SubjectInfo.COLLOQIUM ? "mündlich" : "schriftlich";
    }

    public int getBelegung()
    {
        return belegung;
    }

    public boolean hasFixedBel()
    {
        return fixedBel;
    }

    public boolean hasChanged()
    {
        return changed;
    }

    /**
     * The list is stored as given, without sorting.
     */
    public void setAchievements(ArrayList<Achievement> achievements)
    {
        this.achievements = achievements;
        changed = true;
    }

    public void setBelegung(int belegung)
    {
        this.belegung = belegung;
        changed = true;
    }

    public void setAbitur(int abi)
    {
        // The changed flag is raised only when the value actually differs.
        if (abi != abitur) {
            abitur = abi;
            changed = true;
        }
    }

    public Subject setFixedBel(boolean b)
    {
        // Returns this so the call can be chained after construction; it does not touch the
        // changed flag.
        fixedBel = b;
        return this;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public int getTyp()
    {
        return SubjectInfo.getTyp(art, num);
    }

    public int getIcon()
    {
        return SubjectInfo.getIcon(art, num);
    }


    @Override
    public String toString()
    {
        return SubjectInfo.getName(art, num);
    }

    public String toSplitString()
    {
        // Subject (1,11) is shown under the name of (1,4).
        return isTyp(1, 11) ? SubjectInfo.getName(1, 4) : SubjectInfo.getName(art, num);
    }

    public String reviewString()
    {
        return getAbitur() != SubjectInfo.NO_ABI ? toString() + " (" + getAbiturTypeText() + ")" : toString();
    }

    public boolean isWSeminar()
    {
        return art == SubjectInfo.SEMINAR && num < 200;
    }

    public boolean isTyp(int art, int num)
    {
        return this.num == num && this.art == art;
    }

    public boolean isPSeminar()
    {
        return art == SubjectInfo.SEMINAR && num > 200;
    }

    public boolean isOnliestNW()
    {
        // True only when this is a SCIENCE subject and no other SCIENCE subject is in the shared
        // list; the check compares by reference, so another instance equal to this one still
        // counts as a different subject.
        if (getTyp() == SubjectInfo.SCIENCE) {
            for (Subject fach : LogicManager.subjectList) {
                if (fach.getTyp() == SubjectInfo.SCIENCE && fach != this) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public ArrayList<String> getTypChoices(Achievement selected) {
        // The first five labels line up with type codes 0 to 4, and for non-seminar subjects
        // Klausur sits at position BIG.
        ArrayList<String> choices = new ArrayList<>();
        choices.add("Extemporale");
        choices.add("Ausfrage");
        choices.add("Mitarbeit");
        choices.add("Referat");
        choices.add("Kurzarbeit");
        if (art != SubjectInfo.SEMINAR) {
            choices.add("Klausur");
            // An Abitur entry is offered only when no achievement other than the selected one
            // already holds it, so editing the existing entry keeps its choice.
            if (!exists(Achievement.ABITUR, selected)) {
                if (abitur == SubjectInfo.COLLOQIUM) {
                    choices.add("Mündliche Abiturprüfung");
                } else if (abitur == SubjectInfo.WRITTEN_ABI) {
                    choices.add("Schriftliche Abiturprüfung");
                }
            }
        } else {
            if (num < 200) {
                if (!exists(Achievement.SEMINARARBEIT, selected))
                    choices.add("Seminararbeit");
                if (!exists(Achievement.SEMINARARBEITSPRAESENTATION, selected))
                    choices.add("Präsentation der SA");
            }
        }
        return choices;
    }

    public boolean existsKlausurIn(int hj, Achievement achievement) {
        boolean back = false;
        // Seminars never report an exam; the passed achievement is excluded so that editing an
        // exam does not count itself.
        if (art != SubjectInfo.SEMINAR) {
            for (Achievement a : achievements) {
                if (DateManager.isInHJ(hj, a.getDate()) && a.getTyp() == Achievement.BIG) {
                    if (a != achievement) {
                        back = true;
                        break;
                    }
                }
            }
        }
        return back;
    }

    public boolean exists(int typ, Achievement achievement) {
        boolean b = false;
        for (Achievement a : achievements) {
            // The comparison is by reference, so only the passed instance is excluded, not one
            // equal to it.
            if (a.getTyp() == typ && a != achievement) {
                b = true;
                break;
            }
        }
        return b;
    }

    @Override
    public boolean equals(Object s)
    {
        // Equality depends only on art and num, matching hashCode below, so subject (2,16) hashes
        // to 2016 whatever its achievements.
        return !(s == null || !(s instanceof Subject)) && ((Subject) s).art == art && ((Subject) s).num == num;
    }

    @Override
    public int hashCode()
    {
        return art * 1000 + num;
    }

    public void resetHJL()
    {
        // hjlTrend and contribution are left untouched.
        for (int i = 0; i < 5; i++) {
            hjl[i] = SubjectInfo.HJL_NO_GRADE;
            hjlCombined[i] = SubjectInfo.HJL_NO_GRADE;
            prognosis[i] = false;
        }
    }


    public static boolean existsTyp(int art, int num)
    {
        // Scans the shared LogicManager.subjectList, so the result depends on its current
        // contents.
        for (Subject sub : LogicManager.subjectList) {
            if (sub.isTyp(art, num)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDMFS()
    {
        // Subjects (1,1) and (1,2) count, and so does any subject of type LANGUAGE.
        return isTyp(1, 1) || isTyp(1, 2) || getTyp() == SubjectInfo.LANGUAGE;
    }

    /**
     * Maps art 4 subjects to fresh art 2 subjects that have only default state. Any other art
     * returns this, as do 46 and 53 (GW subjects of their own); an unmapped art 4 num returns null.
     */
    public Subject getAlias()
    {
        Subject subject = this;
        if (art == SubjectInfo.PROFIL) {
            switch (num) {
                case 46:
                case 53:
                    break;
                case 6:
                    subject = new Subject(2, 16);
                    break;
                case 9:
                    subject = new Subject(2, 17);
                    break;
                case 11:
                    subject = new Subject(2, 8);
                    break;
                case 13:
                    subject = new Subject(2, 1);
                    break;
                case 16:
                    subject = new Subject(2, 3);
                    break;
                case 18:
                    subject = new Subject(2, 20);
                    break;
                case 20:
                    subject = new Subject(2, 7);
                    break;
                case 22:
                    subject = new Subject(2, 18);
                    break;
                case 25:
                    subject = new Subject(2, 5);
                    break;
                case 26:
                    subject = new Subject(2, 9);
                    break;
                case 27:
                    subject = new Subject(2, 21);
                    break;
                case 29:
                    subject = new Subject(2, 2);
                    break;
                case 33:
                    subject = new Subject(2, 22);
                    break;
                case 34:
                    subject = new Subject(2, 14);
                    break;
                case 38:
                    subject = new Subject(2, 15);
                    break;
                case 39:
                    subject = new Subject(2, 10);
                    break;
                case 40:
                    subject = new Subject(2, 11);
                    break;
                case 45:
                    subject = new Subject(2, 6);
                    break;
                case 47:
                    subject = new Subject(2, 4);
                    break;
                case 48:
                    subject = new Subject(2, 12);
                    break;
                case 49:
                    subject = new Subject(2, 13);
                    break;
                case 51:
                    subject = new Subject(2, 19);
                    break;
                default:
                    subject = null;
                    break;
            }
        }
        return subject;
    }
}
