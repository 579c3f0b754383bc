/*
 * Collects the student's earlier foreign languages on a setup wizard page and keeps them in the
 * Bundle Page.mData that the Page classes share. The inner PageFragment fills its spinners from
 * that Bundle in onResume. Each selection writes back to the Bundle in onItemSelected, reruns
 * isValid and stores the outcome in the static isValid flag that isCompleted reports. The "branch"
 * entry in the same Bundle decides whether a third language is offered at all. A fourth language
 * can be chosen, and is required, only while one of the first two languages has duration position
 * 0.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.adapter.SubjectSelectionAdapter;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.HashSet;

public class PageForeignLang extends Page {
    static final String FIRST_LANG = "first_lang";
    static final String SECOND_LANG = "second_lang";
    static final String THIRD_LANG = "third_lang";
    static final String PROFIL_LANG = "profil_lang";
    static final String FOURTH_LANG = "fourth_lang";
    static final String FIRST_LANG_UNTIL = "first_lang_until";
    static final String SECOND_LANG_UNTIL = "second_lang_until";
    static final String PROFIL_LANG_UNTIL = "profil_lang_until";
    /**
     * Static, so every instance and fragment share one result. It starts true, so the page counts
     * as completed until a selection has been checked.
     */
    public static boolean isValid = true;

    /**
     * Defaults are written only when FIRST_LANG is absent, so rebuilding the page keeps choices
     * already in the shared Bundle. The until values are spinner positions. FIRST and SECOND start
     * at 1, which leaves the fourth language disabled at first.
     */
    public PageForeignLang(ModelCallbacks callbacks) {
        super(callbacks, "Bisherige Sprachen");
        if (!mData.containsKey(FIRST_LANG)) {
            mData.putSerializable(FIRST_LANG, new Subject(2, 1));
            mData.putSerializable(SECOND_LANG, new Subject(2, 2));
            mData.putSerializable(THIRD_LANG, new Subject(2, 3));
            mData.putSerializable(PROFIL_LANG, null);
            mData.putSerializable(FOURTH_LANG, null);
            mData.putInt(FIRST_LANG_UNTIL, 1);
            mData.putInt(SECOND_LANG_UNTIL, 1);
            mData.putInt(PROFIL_LANG_UNTIL, 0);
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    /**
     * Adds no review items, so this page's choices do not appear on the review list.
     */
    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {

    }

    @Override
    public boolean isCompleted() {
        return isValid;
    }

    /**
     * Returns false at the first rule that is broken and shows that rule's message as a Snackbar
     * on rootView.
     */
    public boolean isValid(View rootView) {
        final Subject first_lang = (Subject) mData.getSerializable(FIRST_LANG);
        Subject second_lang = (Subject) mData.getSerializable(SECOND_LANG);
        Subject third_lang = (Subject) mData.getSerializable(THIRD_LANG);
        Subject profil_lang = (Subject) mData.getSerializable(PROFIL_LANG);
        Subject fourth_lang = (Subject) mData.getSerializable(FOURTH_LANG);
        int first_lang_until = mData.getInt(FIRST_LANG_UNTIL);
        int second_lang_until = mData.getInt(SECOND_LANG_UNTIL);

        // A duplicate shows up when HashSet.add returns false because an equal element is already
        // present, so this depends on Subject's equals and hashCode. The third and profile
        // languages are checked only when set, and the fourth language is not part of this check.
        // Example: first and profile language both Subject(2, 1) makes the profile add return
        // false, so the method returns false.
        HashSet<Subject> container = new HashSet<>();
        container.add(first_lang);
        if (!container.add(second_lang) ||
                (third_lang != null && !container.add(third_lang)) ||
                (profil_lang != null && !container.add(profil_lang))) {
            Snackbar.make(rootView, "Sie haben eine Sprache doppelt ausgewählt!", Snackbar.LENGTH_LONG).show();
            return false;
        }
        // Duration position 0 on either of the first two languages makes a fourth language
        // mandatory. Example: first_lang_until 0 with fourth_lang null fails, while positions 1
        // and 1 pass whatever fourth_lang holds.
        if ((first_lang_until == 0 || second_lang_until == 0) && fourth_lang == null) {
            Snackbar.make(rootView, "Sie müssen eine spät beginnende neu einsetzende Fremdsprache auswählen!", Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * View references are looked up in onCreateView and used from onResume and onItemSelected,
     * which run after the views exist.
     */
    public static class PageFragment extends BasePageFragment implements AdapterView.OnItemSelectedListener {
        protected Spinner first_lang_spin;
        protected Spinner second_lang_spin;
        protected Spinner third_lang_spin;
        protected Spinner profil_lang_spin;
        protected Spinner fourth_lang_spin;
        protected Spinner first_lang_until_spin;
        protected Spinner second_lang_until_spin;
        protected Spinner profil_lang_until_spin;
        protected View third_dur_row;
        protected View third_line_view;
        protected View txt_nesbfs;
        protected View fourth_lang_txt_until;
        protected View third_lang_row;
        private View rootView;
        private ArrayList<Subject> lang3_arr;

        /**
         * The page key goes into the arguments Bundle under "key", which the framework keeps when
         * it re-creates the fragment.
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
            // Only inflates and looks up views. Binding data is left to onResume, so it reruns
            // each time the page resumes and picks up the current branch value.
            rootView = inflater.inflate(R.layout.setup_page3, container, false);

            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            first_lang_spin = (Spinner) rootView.findViewById(R.id.first_lang);
            second_lang_spin = (Spinner) rootView.findViewById(R.id.second_lang);
            third_lang_spin = (Spinner) rootView.findViewById(R.id.third_lang);
            profil_lang_spin = (Spinner) rootView.findViewById(R.id.profil_lang);
            fourth_lang_spin = (Spinner) rootView.findViewById(R.id.fourth_lang);
            third_lang_row = rootView.findViewById(R.id.third_lang_row);
            third_dur_row = rootView.findViewById(R.id.third_dur_row);
            third_line_view = rootView.findViewById(R.id.third_line_view);
            first_lang_until_spin = (Spinner) rootView.findViewById(R.id.first_lang_until);
            second_lang_until_spin = (Spinner) rootView.findViewById(R.id.second_lang_until);
            profil_lang_until_spin = (Spinner) rootView.findViewById(R.id.profil_lang_until);
            txt_nesbfs = rootView.findViewById(R.id.txt_nesbfs);
            fourth_lang_txt_until = rootView.findViewById(R.id.fourth_lang_txt_until);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            Bundle data = Page.mData;
            int branch = data.getInt("branch");
            Subject fl = (Subject) data.getSerializable(FIRST_LANG);
            int fluntil = data.getInt(FIRST_LANG_UNTIL);
            Subject sl = (Subject) data.getSerializable(SECOND_LANG);
            int sluntil = data.getInt(SECOND_LANG_UNTIL);
            Subject tl = (Subject) data.getSerializable(THIRD_LANG);
            Subject pl = (Subject) data.getSerializable(PROFIL_LANG);
            int pluntil = data.getInt(PROFIL_LANG_UNTIL);
            Subject fol = (Subject) data.getSerializable(FOURTH_LANG);

            // Outside branch 0 the third language is cleared and its rows are hidden. On branch 0
            // an earlier pick is kept, and without one it starts as Subject(2, 3).
            if (branch != 0) {
                Page.mData.putSerializable(THIRD_LANG, null);
                third_dur_row.setVisibility(View.GONE);
                third_lang_row.setVisibility(View.GONE);
                third_line_view.setVisibility(View.GONE);
            } else {
                if (tl == null) tl = new Subject(2, 3);
                Page.mData.putSerializable(THIRD_LANG, tl);
                third_lang_row.setVisibility(View.VISIBLE);
                third_dur_row.setVisibility(View.VISIBLE);
                third_line_view.setVisibility(View.VISIBLE);
            }

            // lang_arr holds Subject(2, 1) to (2, 3) for the first two languages and tlang_arr
            // holds (2, 1) to (2, 7) for the third. lang3_arr holds a leading null followed by (2,
            // 3) to (2, 14), 13 entries in all. The null at index 0 stands for no choice, so
            // indexOf(null) selects it.
            ArrayList<Subject> lang_arr = new ArrayList<>();
            for (int i = 1; i < 4; ++i) {
                lang_arr.add(new Subject(2, i));
            }
            ArrayList<Subject> tlang_arr = new ArrayList<>();
            for (int i = 1; i < 8; ++i) {
                tlang_arr.add(new Subject(2, i));
            }
            lang3_arr = new ArrayList<>();
            lang3_arr.add(null);
            for (int i = 3; i < 15; ++i) {
                lang3_arr.add(new Subject(2, i));
            }

            first_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), lang_arr));
            second_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), lang_arr));
            if (branch == 0) {
                third_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), tlang_arr));
            }
            profil_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), lang3_arr));
            fourth_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), lang3_arr));
            // Stored subjects are located with indexOf, which uses Subject.equals, and a subject
            // missing from the list yields -1. The until spinners take the stored int positions
            // directly. Passing false turns off the selection animation.
            first_lang_spin.setSelection(lang_arr.indexOf(fl), false);
            first_lang_until_spin.setSelection(fluntil, false);
            second_lang_spin.setSelection(lang_arr.indexOf(sl), false);
            second_lang_until_spin.setSelection(sluntil, false);
            if (branch == 0) {
                third_lang_spin.setSelection(tlang_arr.indexOf(tl), false);
            }
            profil_lang_spin.setSelection(lang3_arr.indexOf(pl), false);
            profil_lang_until_spin.setSelection(pluntil, false);
            // Mirrors the rule in isValid. When both durations are nonzero, the fourth language
            // shows the null entry and its label, spinner and until text are disabled. The Bundle
            // value is not cleared here; onItemSelected clears it when a duration changes.
            if (fluntil != 0 && sluntil != 0) {
                fourth_lang_spin.setSelection(0, false);
                txt_nesbfs.setEnabled(false);
                fourth_lang_spin.setEnabled(false);
                fourth_lang_txt_until.setEnabled(false);
            } else {
                fourth_lang_spin.setSelection(lang3_arr.indexOf(fol), false);
                txt_nesbfs.setEnabled(true);
                fourth_lang_spin.setEnabled(true);
                fourth_lang_txt_until.setEnabled(true);
            }
            // Listeners are registered only after every selection is restored, so the setSelection
            // calls above run with no listener attached. third_lang_spin gets a listener only on
            // branch 0, the only case where it has an adapter.
            first_lang_until_spin.setOnItemSelectedListener(this);
            second_lang_until_spin.setOnItemSelectedListener(this);
            profil_lang_until_spin.setOnItemSelectedListener(this);
            first_lang_spin.setOnItemSelectedListener(this);
            second_lang_spin.setOnItemSelectedListener(this);
            if (branch == 0) {
                third_lang_spin.setOnItemSelectedListener(this);
            }
            profil_lang_spin.setOnItemSelectedListener(this);
            fourth_lang_spin.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // For language spinners the adapter item is the Subject, including null from
            // lang3_arr's first entry. For duration spinners only the position is used.
            Object sub = parent.getAdapter().getItem(position);
            switch (parent.getId()) {
                case R.id.first_lang:
                    Page.mData.putSerializable(FIRST_LANG, (Subject) sub);
                    break;
                case R.id.first_lang_until:
                    Page.mData.putInt(FIRST_LANG_UNTIL, position);
                    // falls through: both durations decide whether a fourth language is needed
                case R.id.second_lang_until:
                    // Keeps the fall-through from first_lang_until from overwriting
                    // SECOND_LANG_UNTIL.
                    if (parent.getId() == R.id.second_lang_until) {
                        Page.mData.putInt(SECOND_LANG_UNTIL, position);
                    }
                    // Reads both spinners instead of the Bundle, so the position just chosen and
                    // the other spinner's current position decide together. Example: first set to
                    // 0 while second is 1 enables the fourth language and reselects its stored
                    // subject. With both nonzero it is set to the null entry and FOURTH_LANG is
                    // cleared.
                    if (first_lang_until_spin.getSelectedItemPosition() != 0 && second_lang_until_spin.getSelectedItemPosition() != 0) {
                        fourth_lang_spin.setSelection(0, false);
                        Page.mData.putSerializable(FOURTH_LANG, null);
                        txt_nesbfs.setEnabled(false);
                        fourth_lang_spin.setEnabled(false);
                        fourth_lang_txt_until.setEnabled(false);
                    } else {
                        Subject fol = (Subject) Page.mData.getSerializable(FOURTH_LANG);
                        fourth_lang_spin.setSelection(lang3_arr.indexOf(fol), false);
                        txt_nesbfs.setEnabled(true);
                        fourth_lang_spin.setEnabled(true);
                        fourth_lang_txt_until.setEnabled(true);
                    }
                    break;
                case R.id.second_lang:
                    Page.mData.putSerializable(SECOND_LANG, (Subject) sub);
                    break;
                case R.id.third_lang:
                    Page.mData.putSerializable(THIRD_LANG, (Subject) sub);
                    break;
                case R.id.profil_lang:
                    Page.mData.putSerializable(PROFIL_LANG, (Subject) sub);
                    break;
                case R.id.profil_lang_until:
                    Page.mData.putInt(PROFIL_LANG_UNTIL, position);
                    break;
                case R.id.fourth_lang:
                    Page.mData.putSerializable(FOURTH_LANG, (Subject) sub);
                    break;
            }
            // Every handled selection revalidates the whole page, which may show a Snackbar, and
            // then notifies the page's callbacks.
            PageForeignLang.isValid = ((PageForeignLang) mPage).isValid(rootView);
            mPage.notifyDataChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
