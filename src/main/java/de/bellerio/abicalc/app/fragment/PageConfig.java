/*
 * Lets the user mark, for each subject stored by other wizard pages, whether it is taken in Q11,
 * Q12 or both, and stores this as the subject's Belegung code in the shared mData. The fragment's
 * onResume reads the Subject objects, hides rows whose subject is null and maps each code onto
 * checkboxes. The listeners are attached only after that. onCheckedChanged then turns each box
 * change back into a code and writes the subject back under the same key. The boxes read BEL_A as
 * Q11 only, BEL_B as Q12 only and BEL_X as both halves. Every change ends with notifyDataChanged
 * on the owning page.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;

/**
 * Wizard page titled "Belegung". Its constructor seeds no keys, so it works only on subjects that
 * other pages have already put into mData.
 */
public class PageConfig extends Page {
    public PageConfig(ModelCallbacks callbacks) {
        super(callbacks, "Belegung");
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    /**
     * Adds nothing to dest, so this page contributes no review lines.
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    /**
     * Keeps references to every row, label and checkbox so onResume and onCheckedChanged can reach
     * them. The other-language row and the WR row carry only a Q12 box, while each of the three
     * profile rows carries both Q11 and Q12.
     */
    public static class PageFragment extends BasePageFragment implements CompoundButton.OnCheckedChangeListener {
        /**
         * Label showing the other_lang_science subject through its toString.
         */
        private TextView other;
        private CheckBox other_bel_q12;

        private CheckBox wr_bel_q12;
        /**
         * Row holding wr_bel_q12. It is shown only when sk_extra is true.
         */
        private LinearLayout wr_bel;

        private TextView profil_1_bel_txt, profil_2_bel_txt, profil_3_bel_txt;
        private CheckBox profil_1_bel_q11, profil_1_bel_q12, profil_2_bel_q11, profil_2_bel_q12, profil_3_bel_q11, profil_3_bel_q12;
        /**
         * Containers for the three profile rows. Each is hidden when its subject key yields null.
         */
        private LinearLayout profil_1_bel, profil_2_bel, profil_3_bel;

        /**
         * Stores the page key under "key" in the fragment arguments. PageConfig.createFragment
         * builds the fragment this way.
         */
        public static PageFragment create(String key) {
            Bundle args = new Bundle();
            args.putString("key", key);

            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflated with attachToRoot false, so the container only supplies layout parameters.
            View rootView = inflater.inflate(
                    R.layout.setup_page6, container, false);

            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            // Only references are cached here. Every box is filled from mData in onResume, each
            // time the fragment resumes.
            other = (TextView) rootView.findViewById(R.id.other_bel_txt);
            other_bel_q12 = (CheckBox) rootView.findViewById(R.id.other_q12);

            wr_bel_q12 = (CheckBox) rootView.findViewById(R.id.wr_q12);
            wr_bel = (LinearLayout) rootView.findViewById(R.id.wr_bel);

            profil_1_bel = (LinearLayout) rootView.findViewById(R.id.profil_1_bel);
            profil_2_bel = (LinearLayout) rootView.findViewById(R.id.profil_2_bel);
            profil_3_bel = (LinearLayout) rootView.findViewById(R.id.profil_3_bel);
            profil_1_bel_txt = (TextView) rootView.findViewById(R.id.profil_1_bel_txt);
            profil_2_bel_txt = (TextView) rootView.findViewById(R.id.profil_2_bel_txt);
            profil_3_bel_txt = (TextView) rootView.findViewById(R.id.profil_3_bel_txt);
            profil_1_bel_q11 = (CheckBox) rootView.findViewById(R.id.profil_1_q11);
            profil_1_bel_q12 = (CheckBox) rootView.findViewById(R.id.profil_1_q12);
            profil_2_bel_q11 = (CheckBox) rootView.findViewById(R.id.profil_2_q11);
            profil_2_bel_q12 = (CheckBox) rootView.findViewById(R.id.profil_2_q12);
            profil_3_bel_q11 = (CheckBox) rootView.findViewById(R.id.profil_3_q11);
            profil_3_bel_q12 = (CheckBox) rootView.findViewById(R.id.profil_3_q12);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // A profile key that is absent or holds null yields null here, and the null subject
            // hides its row below.
            Subject profil_1 = (Subject) mData.getSerializable("profil_1");
            Subject profil_2 = (Subject) mData.getSerializable("profil_2");
            Subject profil_3 = (Subject) mData.getSerializable("profil_3");
            // other_lang_science is dereferenced without a null check, so the key must already
            // hold a Subject. PageDecision's constructor seeds it.
            Subject other_lang_science = (Subject) mData.getSerializable("other_lang_science");
            Subject wirtschaft_geography = (Subject) mData.getSerializable("wirtschaft_geography");
            // sk_extra is the flag PageFaculty keeps in step with its checkbox. Here it decides
            // whether the WR row appears.
            boolean gsk_w = mData.getBoolean("sk_extra");

            // A fixed Belegung locks the Q12 box, otherwise it is open. PageDecision marks the
            // subject fixed when a fourth language is the only choice offered.
            other_bel_q12.setEnabled(!other_lang_science.hasFixedBel());
            other.setText(other_lang_science.toString());
            // Q12 is ticked for every code except BEL_A, so BEL_B and BEL_X both show Q12 as
            // taken.
            other_bel_q12.setChecked(other_lang_science.getBelegung() != SubjectInfo.BEL_A);

            if (!gsk_w) {
                wr_bel.setVisibility(View.GONE);
            } else {
                wr_bel.setVisibility(View.VISIBLE);
                // The WR subject is only touched on this branch. With sk_extra false the row stays
                // hidden and its stored code is left unchanged.
                wr_bel_q12.setChecked(wirtschaft_geography.getBelegung() != SubjectInfo.BEL_A);
            }

            if (profil_1 == null) {
                profil_1_bel.setVisibility(View.GONE);
            } else {
                profil_1_bel.setVisibility(View.VISIBLE);
                profil_1_bel_txt.setText(profil_1.toString());
                // Q11 is ticked unless the code is BEL_B, and Q12 unless it is BEL_A. For example,
                // BEL_A gives Q11 on and Q12 off, while BEL_X gives both on.
                profil_1_bel_q11.setChecked(profil_1.getBelegung() != SubjectInfo.BEL_B);
                profil_1_bel_q12.setChecked(profil_1.getBelegung() != SubjectInfo.BEL_A);
            }

            if (profil_2 == null) {
                profil_2_bel.setVisibility(View.GONE);
            } else {
                profil_2_bel.setVisibility(View.VISIBLE);
                profil_2_bel_txt.setText(profil_2.toString());
                profil_2_bel_q11.setChecked(profil_2.getBelegung() != SubjectInfo.BEL_B);
                profil_2_bel_q12.setChecked(profil_2.getBelegung() != SubjectInfo.BEL_A);
            }

            if (profil_3 == null) {
                profil_3_bel.setVisibility(View.GONE);
            } else {
                profil_3_bel.setVisibility(View.VISIBLE);
                profil_3_bel_txt.setText(profil_3.toString());
                profil_3_bel_q11.setChecked(profil_3.getBelegung() != SubjectInfo.BEL_B);
                // Same test as the other rows, written as a negated equality.
                profil_3_bel_q12.setChecked(!(profil_3.getBelegung() == SubjectInfo.BEL_A));
            }

            // Listeners are attached only after every box has its state. Filling the boxes on a
            // fresh view therefore does not run onCheckedChanged or write the same codes back.
            other_bel_q12.setOnCheckedChangeListener(this);
            wr_bel_q12.setOnCheckedChangeListener(this);
            profil_1_bel_q11.setOnCheckedChangeListener(this);
            profil_1_bel_q12.setOnCheckedChangeListener(this);
            profil_2_bel_q11.setOnCheckedChangeListener(this);
            profil_2_bel_q12.setOnCheckedChangeListener(this);
            profil_3_bel_q11.setOnCheckedChangeListener(this);
            profil_3_bel_q12.setOnCheckedChangeListener(this);
        }

        /**
         * Turns one box change into a code and stores the subject back under its key. A profile
         * row can never lose both halves, because unchecking one box ticks the other. Example:
         * profil_1 is BEL_X and the user unchecks Q11. Q12 is already ticked, so nothing else
         * fires, and the code becomes BEL_B. onResume would later show Q11 off and Q12 on.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean state) {
            Subject sub;
            switch (buttonView.getId()) {
                case R.id.other_q12:
                    // Single-box rows: unticked stores BEL_A (Q11 only), ticked stores BEL_X (both
                    // halves).
                    sub = (Subject) mData.getSerializable("other_lang_science");
                    if (!state) {
                        sub.setBelegung(SubjectInfo.BEL_A);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    // Putting the changed subject back under the same key keeps the mData entry in
                    // step with the box.
                    mData.putSerializable("other_lang_science", sub);
                    break;
                case R.id.wr_q12:
                    sub = (Subject) mData.getSerializable("wirtschaft_geography");
                    if (!state) {
                        sub.setBelegung(SubjectInfo.BEL_A);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("wirtschaft_geography", sub);
                    break;
                case R.id.profil_1_q11:
                    sub = (Subject) mData.getSerializable("profil_1");
                    if (!state) {
                        // Q12 is forced on first. If that box changes, this handler runs for
                        // profil_1_q12 with state true and stores BEL_X. The BEL_B written just
                        // below then replaces it, so BEL_B is what remains.
                        profil_1_bel_q12.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_B);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_1", sub);
                    break;
                case R.id.profil_1_q12:
                    sub = (Subject) mData.getSerializable("profil_1");
                    if (!state) {
                        // Mirror of the Q11 case: with Q12 removed, Q11 is kept on and the code
                        // becomes BEL_A.
                        profil_1_bel_q11.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_A);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_1", sub);
                    break;
                case R.id.profil_2_q11:
                    sub = (Subject) mData.getSerializable("profil_2");
                    if (!state) {
                        // profil_2 follows the same two-box rule as profil_1.
                        profil_2_bel_q12.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_B);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_2", sub);
                    break;
                case R.id.profil_2_q12:
                    sub = (Subject) mData.getSerializable("profil_2");
                    if (!state) {
                        profil_2_bel_q11.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_A);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_2", sub);
                    break;
                case R.id.profil_3_q11:
                    sub = (Subject) mData.getSerializable("profil_3");
                    if (!state) {
                        profil_3_bel_q12.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_B);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_3", sub);
                    break;
                case R.id.profil_3_q12:
                    sub = (Subject) mData.getSerializable("profil_3");
                    if (!state) {
                        // profil_3 likewise keeps at least one half ticked.
                        profil_3_bel_q11.setChecked(true);
                        sub.setBelegung(SubjectInfo.BEL_A);
                    } else {
                        sub.setBelegung(SubjectInfo.BEL_X);
                    }
                    mData.putSerializable("profil_3", sub);
                    break;
            }
            // Runs after every case, including an id not listed above. It also runs once more
            // inside any nested change that a forced setChecked above triggers.
            mPage.notifyDataChanged();
        }
    }
}
