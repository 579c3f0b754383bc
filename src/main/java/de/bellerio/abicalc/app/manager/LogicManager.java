package de.bellerio.abicalc.app.manager;

import android.util.Log;

import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.utils.Utils;

import java.util.ArrayList;

public class LogicManager {
    public static ArrayList<Subject> subjectList;
    public static boolean hidePrognosis;
    public static boolean createPrognosis;
    /* Statistics of the current subject list */
    private static int contributionCount = 0;
    /* counter for ntw subjects in contribution */
    private static int ntwContributionCount = 0;

    public static void updateAllHJL() {
        updateAllHJL(true);
    }

    public static void updateAllContributions() {
        updateAllHJL(false);
    }

    /**
     * With update=true, changed subjects are recomputed and split grades are recombined first.
     * With false, only the additum combination and the contributions are redone from the current
     * grades.
     */
    private static void updateAllHJL(boolean update) {
        Subject g_split = null;
        Subject sk_split = null;
        Subject additum = null;
        // Search special subjects
        for (Subject subject : subjectList) {
            if (subject.isTyp(1, 10)) {
                g_split = subject;
            } else if (subject.isTyp(1, 11)) {
                sk_split = subject;
            } else if (subject.getArt() == SubjectInfo.ADDITUM) {
                additum = subject;
            }
        }
        // Synchronize abitur status of the split subjects
        if (sk_split != null && sk_split.getAbitur() != SubjectInfo.NO_ABI) {
            // When sk_split exists, g_split must exist too, or this throws a NullPointerException.
            // The same holds wherever g_split.getAbitur() is read for sk_split below.
            g_split.setAbitur(sk_split.getAbitur());
        }

        if (update) {
            //update all groups
            for (Subject subject : subjectList) {
                // sk_split is always recomputed: the combination below overwrites its prognosis
                // flags, which the next pass reads again.
                if (subject.hasChanged() || subject == sk_split) {
                    subject.updateHJL();
                    //reset flag only when we really update
                    subject.setChanged(false);
                }
            }
        }

        // Combined grades must be set before contributions are calculated, since contributions
        // read only hjlCombined.
        calculateCombinedGrades(update, g_split, sk_split, additum);
        //Calculate Contributions using hjlCombined[]
        calculateContributions();

        // Copy the contributions of the combined split subject
        if (g_split != null && sk_split != null) {
            // Index 4 is the abitur slot, so it is copied as well.
            for (int i = 0; i <= 4; i++) {
                g_split.contribution[i] = sk_split.contribution[i];
            }
            // The abitur status copied onto g_split at the top is only used during this
            // calculation. It is cleared here so that afterwards only sk_split carries it.
            if (sk_split.getAbitur() != SubjectInfo.NO_ABI) {
                g_split.setAbitur(SubjectInfo.NO_ABI);
            }
        }
    }

    // Calculate contributions of all subjects
    public static void calculateContributions() {
        /* Reset statistics of the current subject list */
        contributionCount = 0;
        ntwContributionCount = 0;
        /*################ Apply obligatory Contributions ################*/
        applyObligatoryContributions();
        /*################ Apply option rule ################*/
        applyOptionRule();
        /*################ Fill up with good grades ################*/
        fillUpContributions();
    }

    // Calculate combined grades of additum and splitted subjects
    private static void calculateCombinedGrades(boolean update,
                                                Subject g_split, Subject sk_split, Subject additum) {
        if (g_split != null && sk_split != null && update) {
            //include the abitur grade if the split subject is an abitur subject
            int hj;
            // Index 4, the abitur grade, is combined only when sk_split is an abitur subject.
            if (sk_split.getAbitur() == SubjectInfo.NO_ABI) {
                hj = 4;
            } else {
                hj = 5;
            }
            //Fill hjlCombined[] for split groups

            //Combines for each half year the grades of both
            //subjects or uses the grade of the other one
            //if this one is missing or prognosed
            for (int i = 0; i < hj; i++) {
                // sk_split also takes g_split's prognosis flag, so a prognosed g grade stays
                // marked as prognosed.
                if (sk_split.hjl[i] == SubjectInfo.HJL_NO_GRADE || sk_split.prognosis[i]) {
                    sk_split.hjlCombined[i] = g_split.hjl[i];
                    sk_split.prognosis[i] = g_split.prognosis[i];
                } else if (g_split.hjl[i] > SubjectInfo.HJL_NO_GRADE && !g_split.prognosis[i]) {
                    sk_split.hjlCombined[i] = Utils.round((g_split.hjl[i] * 2 + sk_split.hjl[i]) / 3.0f);
                }
            }
            if (sk_split.getAbitur() == SubjectInfo.NO_ABI && g_split.getAbitur() != SubjectInfo.NO_ABI) {
                sk_split.hjlCombined[4] = g_split.hjl[4];
                sk_split.prognosis[4] = g_split.prognosis[4];
            }

        }

        if (additum != null) {
            // combine additum with its matching subject
            for (Subject sp : subjectList) {
                // && binds before ||, so each subject type pairs with one additum number. Only the
                // first match in list order is combined.
                if ((sp.isTyp(2, 21))
                        && additum.getNum() == 1 || (sp.isTyp(2, 22))
                        && additum.getNum() == 2 || (sp.isTyp(1, 7))
                        && additum.getNum() == 3) {
                    //Use additum if there is no grade, otherwise average both
                    for (int i = 0; i < 4; i++) {
                        // An empty half year takes the additum grade as is, even if that is -1 or
                        // prognosed. Otherwise both are averaged, e.g. 11 and 8 give 9.5 before
                        // rounding. The abitur slot is never touched.
                        if (sp.hjl[i] == SubjectInfo.HJL_NO_GRADE) {
                            sp.hjlCombined[i] = additum.hjl[i];
                        } else if ((additum.hjl[i] > SubjectInfo.HJL_NO_GRADE && !additum.prognosis[i])) {
                            sp.hjlCombined[i] = Utils.round((sp.hjl[i] + additum.hjl[i]) / 2.0f);
                        }
                    }
                    break;
                }
            }
        }
    }

    private static void fillUpContributions() {
        // Each pass adds exactly one half year: the highest remaining grade, taken from the first
        // matching subject in list order.
        while (contributionCount < 40) {
            // finde mit Schleife die besten noch nicht gezaehlten Noten
            int Greatest = -1;
            for (Subject subject : subjectList) {
                if (subject.show) {
                    for (int j = 0; j < 4; j++) {
                        // only search in not already contributed half years
                        // only if not already three hj of this group selected add points to total sum
                        if (subject.hjlCombined[j] > Greatest && !subject.contribution[j]
                                && !subject.hasAlreadyThree()) {
                            Greatest = subject.hjlCombined[j];
                        }
                    }
                }
            }
            if (Greatest == -1) {
                //kein freikommen in 40 einbringungen moeglich
                return;
            }

            for (Subject subject : subjectList) {
                if (subject.show) {
                    for (int j = 0; j < 4; j++) {
                        if (subject.hjlCombined[j] == Greatest && !subject.contribution[j]
                                && !subject.hasAlreadyThree()) {
                            contributionCount++;
                            subject.contribution[j] = true;
                            Log.v("logic_einbr", "Bringe Einbringung(" + Greatest + "/" + (j + 1) + "HJ)"
                                    + " von " + subject + " ein");
                            // -3 matches no grade, so no further subject is contributed in this
                            // pass.
                            Greatest = -3;
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void applyOptionRule() {
        boolean g_split_abi;
        Subject g_split = null;
        Subject sk_split = null;
        // Search split subjects
        for (Subject subject : subjectList) {
            if ((subject.isTyp(1, 10))) {
                g_split = subject;
            } else if ((subject.isTyp(1, 11))) {
                sk_split = subject;
            }
        }
        Subject used = null;
        // At most two swaps are made. used keeps the subject that lost a half year out of the next
        // round.
        for (int counter = 0; counter < 2; counter++) {
            //Find best deleted contribution
            int LowestEinbr = 15;
            int GreatestP = -1;
            for (Subject subject : subjectList) {
                g_split_abi = subject.equals(sk_split) && g_split.getAbitur() != SubjectInfo.NO_ABI;

                // search for the best grade deleted from contributions
                // but not in g if abitur gained
                // dont search in seminars
                if (subject.getAbitur() != SubjectInfo.NO_ABI || g_split_abi || !subject.show
                        || used == subject
                        || subject.getArt() == SubjectInfo.SEMINAR) {
                    continue;
                }

                for (int i = 0; i < 4; i++) {
                    //Lowest used grade only if not used too much ntws
                    if (subject.contribution[i]) {
                        // Only freely chosen half years may be dropped: belegung 2 with fixed bel,
                        // and for typ 4 not while ntwContributionCount is exactly 4.
                        if (subject.hjlCombined[i] < LowestEinbr && (subject.getTyp() != SubjectInfo.SCIENCE || ntwContributionCount != 4)
                                && subject.getBelegung() == SubjectInfo.BEL_X &&
                                subject.hasFixedBel()) {
                            LowestEinbr = subject.hjlCombined[i];
                        }
                    } else {
                        //Highest grade not used only if not used too much
                        //from this subject
                        if (subject.hjlCombined[i] > GreatestP && !subject.hasAlreadyThree()) {
                            GreatestP = subject.hjlCombined[i];
                        }
                    }
                }
            }

            // Swap only for a strict gain. Equal grades would leave the point sum unchanged.
            if (GreatestP <= LowestEinbr) {
                // if GE not higher than LA we never would have to use GE
                break;
            }

            // Delete LA and use GE
            for (Subject subject : subjectList) {
                g_split_abi = subject.equals(sk_split) && g_split.getAbitur() != SubjectInfo.NO_ABI;
                if (subject.getAbitur() != SubjectInfo.NO_ABI || g_split_abi
                        || !subject.show || used == subject
                        || subject.getArt() == SubjectInfo.SEMINAR) {
                    continue;
                }

                // Searching from the last half year drops the latest one holding the lowest grade.
                for (int i = 3; i >= 0; i--) {
                    if (subject.contribution[i]
                            && subject.hjlCombined[i] == LowestEinbr && (subject.getTyp() != SubjectInfo.SCIENCE || ntwContributionCount != 4) && subject.getBelegung() == SubjectInfo.BEL_X
                            && subject.hasFixedBel()) {
                        contributionCount--;
                        subject.contribution[i] = false;

                        Log.v("logic_einbr", "Streiche Einbringung(" + LowestEinbr + "/"
                                + (i + 1) + "HJ) in " + subject
                        );
                        // -3 and 65 match no grade, so at most one half year is dropped and one
                        // added per round. contributionCount stays the same overall.
                        LowestEinbr = -3;
                        used = subject;
                        break;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    if (!subject.contribution[i] && subject.hjlCombined[i] == GreatestP
                            && !subject.hasAlreadyThree()) {
                        contributionCount++;
                        subject.contribution[i] = true;
                        Log.v("logic_einbr", "Bringe stattdessen Einbringung(" + GreatestP + "/" + (i + 1) + "HJ)"
                                + " von " + subject
                        );
                        GreatestP = 65;
                        break;
                    }
                }
            }
        }
    }

    private static void applyObligatoryContributions() {
        Subject g_split = null;
        Subject sk_split = null;
        for (Subject subject : subjectList) {
            if (subject.isTyp(1, 10)) {
                g_split = subject;
            } else if (subject.isTyp(1, 11)) {
                sk_split = subject;
            }
        }
        for (Subject subject : subjectList) {
            //Bringe alle unconditional contributions ein
            if (subject.show) {
                boolean g_split_abi = subject.equals(sk_split) && g_split.getAbitur() != SubjectInfo.NO_ABI;
                // These subjects always bring in all four half years. The abitur slot is set only
                // for abitur ones.
                if (subject.getAbitur() != SubjectInfo.NO_ABI || subject.isOnliestNW() || g_split_abi) {
                    //Bringe vier Halbjahre ein
                    for (int j = 0; j < 4; j++) {
                        contributionCount++;
                        subject.contribution[j] = true;
                    }
                    if (subject.getTyp() == SubjectInfo.SCIENCE) {
                        ntwContributionCount += 4;
                    }
                    Log.v("logic_einbr", "Vier Einbringungen in " + subject);
                    //If it's abitur the user can't change this (Illegal)
                    //If it's g_split and user selected g_split that abitur is forced (Not Illegal)
                    subject.contribution[4] = subject.getAbitur() != SubjectInfo.NO_ABI || g_split_abi;
                } else if ((subject.isTyp(1, 7)) || subject.getArt() == SubjectInfo.PROFIL) {
                    // no contribution for these subjects
                    Log.v("logic_einbr", "Keine Einbringung in " + subject);
                    for (int j = 0; j < 5; j++) {
                        // delete half year contribution
                        subject.contribution[j] = false;
                    }
                } else if (subject.hasFixedBel() && subject.getBelegung() == SubjectInfo.BEL_X) {
                    if (subject.getArt() == SubjectInfo.SEMINAR) {
                        // seminare bringen vier oder zwei
                        subject.contribution[0] = true; // 1. half year
                        // A num above 200 adds 2 to contributionCount; otherwise 4 is added.
                        if (subject.getNum() > 200) {
                            // only 2 half year seminars are counted
                            Log.v("logic_einbr", "Zwei Einbringungen in " + subject);
                            contributionCount += 2;
                        } else {
                            Log.v("logic_einbr", "Vier Einbringungen in " + subject);
                            contributionCount += 4;
                            subject.contribution[1] = true;
                            subject.contribution[2] = true;
                        }
                    } else {
                        //for all other abi didnt gained subjects
                        //search lowest 4 grade and drop it
                        int smallest = subject.hjlCombined[0];
                        for (int j = 1; j < 4; j++) {
                            if ((subject.hjlCombined[j] < smallest)) {
                                smallest = subject.hjlCombined[j];
                            }
                        }
                        for (int j = 3; j >= 0; j--) {
                            if (subject.hjlCombined[j] > smallest) {
                                // select 3 hj in subject
                                contributionCount++;
                                subject.contribution[j] = true;
                            } else {
                                //there are 3 or more equal marks
                                //only if there are more equal as 3 we drop more than 1 hj

                                Log.v("logic_einbr", "Drei Einbringungen(nicht " + smallest + "/"
                                        + (j + 1) + "HJ) in " + subject);
                                smallest = -2;
                                subject.contribution[j] = false;
                            }
                        }

                        if (subject.getTyp() == SubjectInfo.SCIENCE) {
                            ntwContributionCount += 3;
                        }
                    }
                    subject.contribution[4] = false;
                } else {
                    // Only the single best half year counts, the earliest on ties. If all are -1,
                    // the first half year is still flagged.
                    int greatest = -1;
                    for (int j = 0; j < 4; j++) {
                        subject.contribution[j] = false;
                        //this works because empty have grade = -1
                        if (subject.hjlCombined[j] > greatest) {
                            greatest = subject.hjlCombined[j];
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        // select best grade
                        if (subject.hjlCombined[j] == greatest) {
                            contributionCount++;
                            subject.contribution[j] = true;

                            Log.v("logic_einbr", "Eine Einbringung(" + greatest + "/" + (j + 1) + "HJ)"
                                    + " in " + subject);
                            break;
                        }
                    }
                    subject.contribution[4] = false;
                    if (subject.getTyp() == SubjectInfo.SCIENCE) {
                        ntwContributionCount++;
                    }
                }
            }
        }
    }

    //calculates abipoints
    public static int getAbiPoints() {
        int points = 0;
        for (Subject subject : subjectList) {
            if (!subject.show) {
                continue;
            }
            // Half years count once and the abitur grade four times. Negative (empty) grades are
            // skipped. For example, 40 half years of 10 plus five exams of 10 give 400 + 200 =
            // 600.
            for (int j = 0; j < 4; j++) {
                if (subject.hjlCombined[j] >= 0
                        && subject.contribution[j]) {
                    points += subject.hjlCombined[j];
                }
            }
            if (subject.hjlCombined[4] >= 0 && subject.contribution[4]) {
                points += (subject.hjlCombined[4] * 4);
            }
        }
        return points;
    }

    public static float getAbiGrade(int points) {
        // Grade = floor((17/3 - points/180) * 10) / 10, cut off at 1.0. For example, 600 points
        // give 5.667 - 3.333 = 2.333, so 2.3; 900 points give 0.6, raised to 1.0.
        float grade = (float) (Math.floor(((17 / 3.0) - points / 180.0) * 10.0) / 10.0f);
        if (grade < 1.0f) {
            grade = 1.0f;
        }
        return grade;
    }

    /**
     * Marks every subject as changed so the next updateAllHJL() recomputes all of them.
     */
    public static void forceReCalc() {
        for (Subject subject : subjectList) {
            subject.setChanged(true);
        }
    }
}
