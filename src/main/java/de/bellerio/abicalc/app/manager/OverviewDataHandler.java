/*
 * Checks admission thresholds against the grades and contribution flags that LogicManager leaves
 * in its shared subject list, so it must run after contributions are computed.
 * updateAdmissionRequirement sums the abitur grades and the contributed half-year grades of each
 * shown subject. It then records nine pass/fail flags in admissionRequirementFailed and their
 * count in huerdenCount.
 */
package de.bellerio.abicalc.app.manager;

import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;

public class OverviewDataHandler {
    public float abinote;
    public float better_abinote;
    public int abi_points;
    public int needed_points;
    public int huerdenCount;
    public boolean[] admissionRequirementFailed = new boolean[9];

    public void updateAdmissionRequirement() {
        huerdenCount = 0;
        int count_abi_p = 0;
        int count_abi_a = 0;
        boolean no_zero = true;
        int dmfs_20_c = 0;
        int dmfs_16_c = 0;
        int abi_20_c = 0;
        int count_quali = 0;
        int count_quali_abi = 0;
        int dmfs_quali_count = 0;
        int min_5_p = 0;
        int seminar_p = 0;

        Subject g_split = null;
        Subject sk_split = null;
        for (Subject subject : LogicManager.subjectList) {
            if (subject.isTyp(1, 10)) {
                g_split = subject;
            } else if (subject.isTyp(1, 11)) {
                sk_split = subject;
            }
        }

        boolean g_split_abi, sg_is_abi;
        for (Subject s : LogicManager.subjectList) {
            if (!s.show) {
                continue;
            }
            // sk_split counts as an abitur subject when g_split holds the abitur status, in the
            // same way LogicManager assigns the split pair's contributions.
            g_split_abi = s.equals(sk_split) && g_split.getAbitur() != SubjectInfo.NO_ABI;
            sg_is_abi = s.getAbitur() != SubjectInfo.NO_ABI || g_split_abi;
            if (sg_is_abi) {
                // Negative grades mean no grade and are skipped. A zero still adds to the sum but
                // not to count_abi_a.
                if (s.hjlCombined[4] >= 0) {
                    count_abi_p += s.hjlCombined[4];
                    if (s.hjlCombined[4] > 0) {
                        count_abi_a++;
                    }
                }
                if (s.isDMFS()) {
                    dmfs_20_c += (s.hjlCombined[4] >= 5) ? 1 : 0;
                    dmfs_16_c += (s.hjlCombined[4] >= 4) ? 1 : 0;
                } else {
                    abi_20_c += (s.hjlCombined[4] >= 5) ? 1 : 0;
                }
            }
            for (int i = 0; i < 4; i++) {
                // Only half years that are flagged as contributions and already graded count, so
                // ungraded or dropped half years add nothing to any sum.
                if (s.hjlCombined[i] >= 0 && s.contribution[i]) {
                    count_quali += s.hjlCombined[i];
                    if (s.hjlCombined[i] == 0) {
                        no_zero = false;
                    }
                    min_5_p += (s.hjlCombined[i] < 5) ? 1 : 0;
                    if (sg_is_abi) {
                        count_quali_abi += s.hjlCombined[i];
                        if (s.isDMFS()) {
                            dmfs_quali_count += s.hjlCombined[i];
                        }
                    }
                    if (s.getArt() == SubjectInfo.SEMINAR) {
                        seminar_p += s.hjlCombined[i];
                    }
                }
            }
        }
        admissionRequirementFailed[0] = count_abi_p < 25;
        admissionRequirementFailed[1] = count_abi_a != 5;
        // Fails unless at least three abitur grades reach 5, with at least one of them in a DMFS
        // subject, and at least two DMFS grades reach 4.
        admissionRequirementFailed[2] = (dmfs_20_c + abi_20_c < 3 || dmfs_20_c < 1 || dmfs_16_c < 2);
        admissionRequirementFailed[3] = count_quali < 200;
        admissionRequirementFailed[4] = count_quali_abi < 100;
        admissionRequirementFailed[5] = dmfs_quali_count < 48;
        admissionRequirementFailed[6] = min_5_p > 8;
        admissionRequirementFailed[7] = seminar_p < 24;
        admissionRequirementFailed[8] = !no_zero;

        // huerdenCount is reset at the start, so it always equals the number of failed flags.
        for (boolean inc : admissionRequirementFailed) {
            if (inc) {
                huerdenCount++;
            }
        }
    }
}
