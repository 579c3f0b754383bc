/*
 * Collects the W-seminar, the P-seminar, up to three profile subjects and an optional additum on a
 * setup wizard page, stored in the shared Bundle Page.mData. The inner PageFragment rebuilds the
 * spinner lists and restores choices from that Bundle in onResume. Each selection turns a spinner
 * position back into a Subject or an int, writes it, reruns isValid and stores the result in the
 * static isValid flag that isCompleted returns. Spinner positions and stored numbers are tied by
 * fixed offsets, so the lists built in onResume must change together with the arithmetic in
 * onItemSelected and getReviewItems.
 */
package de.bellerio.abicalc.app.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.utils.SetupUtil;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;

public class PageProfil extends Page {
    public static final String ADDITUM = "additum";
    static final String W_SEMINAR = "w_seminar";
    static final String P_SEMINAR = "p_seminar";
    static final String PROFIL_1 = "profil_1";
    static final String PROFIL_2 = "profil_2";
    static final String PROFIL_3 = "profil_3";
    /**
     * Static and shared by every instance. It starts true, so the page counts as completed until a
     * selection is checked.
     */
    public static boolean isValid = true;

    public PageProfil(ModelCallbacks callbacks) {
        super(callbacks, "Profilbereich");
        // Defaults are written only when W_SEMINAR is missing, so a rebuilt page keeps earlier
        // choices. The seminars start at numbers 101 and 201, which onResume maps to spinner
        // position 0.
        if (!mData.containsKey(W_SEMINAR)) {
            mData.putSerializable(W_SEMINAR, new Subject(3, 101));
            mData.putSerializable(P_SEMINAR, new Subject(3, 201));
            mData.putSerializable(PROFIL_1, null);
            mData.putSerializable(PROFIL_2, null);
            mData.putSerializable(PROFIL_3, null);
            mData.putInt(ADDITUM, 0);
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Both seminars must be present, which the constructor defaults ensure.
        Subject w_seminar = (Subject) mData.getSerializable(W_SEMINAR);
        Subject p_seminar = (Subject) mData.getSerializable(P_SEMINAR);
        Subject profil_1 = (Subject) mData.getSerializable(PROFIL_1);
        Subject profil_2 = (Subject) mData.getSerializable(PROFIL_2);
        Subject profil_3 = (Subject) mData.getSerializable(PROFIL_3);
        int additum = mData.getInt(ADDITUM);

        // A seminar is named by its number minus 100 for W and minus 200 for P, so the default 101
        // gives SubjectInfo.getName(3, 1). Profile subjects get a row only when set, and the
        // additum only when its position is above 0, where position n is named by
        // SubjectInfo.getName(5, n).
        dest.add(new ReviewItem("W-Seminar", SubjectInfo.getName(3, w_seminar.getNum() - 100), getKey()));
        dest.add(new ReviewItem("P-Seminar", SubjectInfo.getName(3, p_seminar.getNum() - 200), getKey()));
        if (profil_1 != null) {
            dest.add(new ReviewItem("Profil", profil_1.toString(), getKey()));
        }
        if (profil_2 != null) {
            dest.add(new ReviewItem("Profil", profil_2.toString(), getKey()));
        }
        if (profil_3 != null) {
            dest.add(new ReviewItem("Profil", profil_3.toString(), getKey()));
        }
        if (additum > 0) {
            dest.add(new ReviewItem("Additum", SubjectInfo.getName(5, additum), getKey()));
        }
    }

    @Override
    public boolean isCompleted() {
        return isValid;
    }

    /**
     * Compares the three profile slots in pairs 1-2, 2-3 and 3-1, and each comparison runs only
     * when its left slot is set. Example: profil_1 null with profil_2 and profil_3 equal fails the
     * middle check and shows the Snackbar. The result depends on Subject.equals.
     */
    public boolean isValid(View rootView) {
        Subject profil_1 = (Subject) mData.getSerializable(PROFIL_1);
        Subject profil_2 = (Subject) mData.getSerializable(PROFIL_2);
        Subject profil_3 = (Subject) mData.getSerializable(PROFIL_3);
        if ((profil_1 != null && profil_1.equals(profil_2)) ||
                (profil_2 != null && profil_2.equals(profil_3)) ||
                (profil_3 != null && profil_3.equals(profil_1))) {
            Snackbar.make(rootView, "Sie können das gleiche Profilfach nicht zweifach belegen!", Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static class PageFragment extends BasePageFragment implements AdapterView.OnItemSelectedListener {
        private Spinner w_seminar_spin;
        private Spinner p_seminar_spin;
        private Spinner profil_1_spin;
        private Spinner profil_2_spin;
        private Spinner profil_3_spin;
        private Spinner additum_spin;
        private View rootView;

        /**
         * The framework needs a public no-argument constructor to re-create the fragment. State is
         * passed through the arguments set in create.
         */
        public PageFragment() {
        }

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
            rootView = inflater.inflate(R.layout.setup_page5, container, false);

            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            w_seminar_spin = (Spinner) rootView.findViewById(R.id.w_seminar);
            p_seminar_spin = (Spinner) rootView.findViewById(R.id.p_seminar);
            profil_1_spin = (Spinner) rootView.findViewById(R.id.profil_1);
            profil_2_spin = (Spinner) rootView.findViewById(R.id.profil_2);
            profil_3_spin = (Spinner) rootView.findViewById(R.id.profil_3);
            additum_spin = (Spinner) rootView.findViewById(R.id.additum);

            ImageView profil_info = (ImageView) rootView.findViewById(R.id.profil_info);
            // Returns true to consume every touch, and opens the info dialog only on ACTION_DOWN,
            // so one tap shows one dialog.
            profil_info.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_message_profil).setTitle("Profilfächer");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    }
                    return true;
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            Bundle data = Page.mData;
            Subject ws = (Subject) data.getSerializable(W_SEMINAR);
            Subject ps = (Subject) data.getSerializable(P_SEMINAR);
            Subject p1 = (Subject) data.getSerializable(PROFIL_1);
            Subject p2 = (Subject) data.getSerializable(PROFIL_2);
            Subject p3 = (Subject) data.getSerializable(PROFIL_3);
            int addi = data.getInt(ADDITUM);
            int branch = data.getInt("branch");

            // The 29 seminar names use indexes 1 to 29, so position p matches seminar number p +
            // 101 or p + 201.
            ArrayList<String> seminar_arr = new ArrayList<>();
            for (int i = 1; i < 30; ++i) {
                seminar_arr.add(SubjectInfo.getName(3, i));
            }
            // Index 0 of both lists is "<Keine>", meaning no choice. Profile names 1 to 53 are
            // listed, except 46 unless branch is 4 and 53 unless branch is 3. When 46 is left out,
            // every position after it is one lower than its subject number.
            ArrayList<String> profil_arr = new ArrayList<>();
            ArrayList<String> additas_arr = new ArrayList<>();
            profil_arr.add("<Keine>");
            additas_arr.add("<Keine>");
            for (int i = 1; i < 54; ++i) {
                if ((i != 46 || branch == 4) && (i != 53 || branch == 3)) {
                    profil_arr.add(SubjectInfo.getName(4, i));
                }
            }
            for (int i = 1; i < 4; ++i) {
                additas_arr.add(SubjectInfo.getName(5, i));
            }

            SetupUtil.populateSpinner(w_seminar_spin, seminar_arr);
            SetupUtil.populateSpinner(p_seminar_spin, seminar_arr);
            SetupUtil.populateSpinner(profil_1_spin, profil_arr);
            SetupUtil.populateSpinner(profil_2_spin, profil_arr);
            SetupUtil.populateSpinner(profil_3_spin, profil_arr);
            SetupUtil.populateSpinner(additum_spin, additas_arr);

            // Inverse of the offsets used in onItemSelected; for example, number 101 selects
            // position 0.
            w_seminar_spin.setSelection(ws.getNum() - 101, false);
            p_seminar_spin.setSelection(ps.getNum() - 201, false);
            // A set profile is found by comparing p.toString() with the listed names, and indexOf
            // returns -1 when nothing matches. An empty slot selects "<Keine>".
            if (p1 != null) {
                profil_1_spin.setSelection(profil_arr.indexOf(p1.toString()), false);
            } else {
                profil_1_spin.setSelection(0, false);
            }
            if (p2 != null) {
                profil_2_spin.setSelection(profil_arr.indexOf(p2.toString()), false);
            } else {
                profil_2_spin.setSelection(0, false);
            }
            if (p3 != null) {
                profil_3_spin.setSelection(profil_arr.indexOf(p3.toString()), false);
            } else {
                profil_3_spin.setSelection(0, false);
            }
            // The additum is stored as the spinner position, so it restores without conversion.
            additum_spin.setSelection(addi, false);

            // Attached after the restore so the setSelection calls above run with no listener
            // registered.
            w_seminar_spin.setOnItemSelectedListener(this);
            p_seminar_spin.setOnItemSelectedListener(this);
            profil_1_spin.setOnItemSelectedListener(this);
            profil_2_spin.setOnItemSelectedListener(this);
            profil_3_spin.setOnItemSelectedListener(this);
            additum_spin.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Bundle data = Page.mData;
            int branch = data.getInt("branch");
            switch (parent.getId()) {
                case R.id.w_seminar:
                    Page.mData.putSerializable(W_SEMINAR, new Subject(3, position + 101));
                    break;
                case R.id.p_seminar:
                    Page.mData.putSerializable(P_SEMINAR, new Subject(3, position + 201));
                    break;
                case R.id.profil_1:
                    // subject 46 is only listed for branch 4
                    if (position >= 46 && branch != 4) {
                        ++position;
                    }
                    // Position 0 is "<Keine>" and clears the slot; the shift above never changes
                    // it. Example: with branch 0, position 46 shows name 47 and becomes Subject(4,
                    // 47). Leaving out 53 needs no shift because it is the last entry.
                    if (position == 0) {
                        Page.mData.putSerializable(PROFIL_1, null);
                    } else {
                        Subject p = new Subject(4, position);
                        p.setBelegung(SubjectInfo.BEL_A);
                        Page.mData.putSerializable(PROFIL_1, p);
                    }
                    break;
                case R.id.profil_2:
                    if (position >= 46 && branch != 4) {
                        ++position;
                    }
                    if (position == 0) {
                        Page.mData.putSerializable(PROFIL_2, null);
                    } else {
                        Subject p = new Subject(4, position);
                        p.setBelegung(SubjectInfo.BEL_A);
                        Page.mData.putSerializable(PROFIL_2, p);
                    }
                    break;
                case R.id.profil_3:
                    if (position >= 46 && branch != 4) {
                        ++position;
                    }
                    if (position == 0) {
                        Page.mData.putSerializable(PROFIL_3, null);
                    } else {
                        Subject p = new Subject(4, position);
                        p.setBelegung(SubjectInfo.BEL_A);
                        Page.mData.putSerializable(PROFIL_3, p);
                    }
                    break;
                case R.id.additum:
                    // The position is boxed to an Integer, and onResume and getReviewItems read it
                    // back with getInt.
                    Page.mData.putSerializable(ADDITUM, position);
                    break;
                // Any other spinner id returns before validation and notification.
                default:
                    return;
            }
            // Revalidates after every handled change, which may show the duplicate Snackbar, then
            // notifies the page's callbacks.
            PageProfil.isValid = ((PageProfil) mPage).isValid(rootView);
            mPage.notifyDataChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
