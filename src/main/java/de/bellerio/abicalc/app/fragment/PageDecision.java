/*
 * Chooses five subjects, one per spinner, and keeps the picked Subject objects in mData under
 * FOREIGN_LANG, SCIENCE, OTHER_LANG_SCIENCE, WIRTSCHAFT_GEOGRAPHY and ARTS_MUSIC. The page
 * constructor seeds defaults the first time. The fragment's onResume rebuilds every spinner list
 * from the languages, profile language and branch stored by other pages, then selects the stored
 * subject in each. Each selection stores the picked subject and re-runs the duplicate check in
 * isValid(View). The result goes into the class-wide isValid flag, which isCompleted reports.
 * getReviewItems lists all five choices.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.adapter.SubjectSelectionAdapter;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;

public class PageDecision extends Page {

    /**
     * Shared by every PageDecision instance and fragment, and starts true. onItemSelected
     * overwrites it with each check result, and isCompleted returns it.
     */
    public static boolean isValid = true;
    static final String FOREIGN_LANG = "foreign_lang";
    final static String SCIENCE = "science";
    final static String OTHER_LANG_SCIENCE = "other_lang_science";
    final static String WIRTSCHAFT_GEOGRAPHY = "wirtschaft_geography";
    final static String ARTS_MUSIC = "arts_music";

    public PageDecision(ModelCallbacks callbacks) {
        super(callbacks, "Wahlpflichtbereich");

        // Defaults are written only when FOREIGN_LANG is missing, so values already in mData are
        // kept. All five keys are written together, so FOREIGN_LANG's presence stands for the
        // whole set. The foreign language starts as whatever first_lang holds, which is null if
        // that key is unset.
        if (!mData.containsKey(FOREIGN_LANG)) {
            Subject first_lang = (Subject) mData.getSerializable("first_lang");
            mData.putSerializable(FOREIGN_LANG, first_lang);
            // Each default appears in the matching spinner list: Subject(2,15) heads science_list,
            // 19 and 21 head their two-item lists, and Subject(2,16) is offered for
            // other_lang_science when there is no fourth_lang.
            mData.putSerializable(SCIENCE, new Subject(2, 15));
            Subject sub = new Subject(2, 16);
            // Marked not fixed, so PageConfig leaves the Q12 box for this subject enabled.
            sub.setFixedBel(false);
            mData.putSerializable(OTHER_LANG_SCIENCE, sub);
            mData.putSerializable(WIRTSCHAFT_GEOGRAPHY, new Subject(2, 19));
            mData.putSerializable(ARTS_MUSIC, new Subject(2, 21));
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        Subject foreign_lang = (Subject) mData.getSerializable(FOREIGN_LANG);
        Subject science = (Subject) mData.getSerializable(SCIENCE);
        Subject other_lang_science = (Subject) mData.getSerializable(OTHER_LANG_SCIENCE);
        Subject wirtschaft_geography = (Subject) mData.getSerializable(WIRTSCHAFT_GEOGRAPHY);
        Subject arts_music = (Subject) mData.getSerializable(ARTS_MUSIC);

        // One review line per key, each labelled and pointing back to this page's key.
        dest.add(new ReviewItem("Sprache", foreign_lang, getKey()));
        dest.add(new ReviewItem("NTW", science, getKey()));
        dest.add(new ReviewItem("Weiteres", other_lang_science, getKey()));
        dest.add(new ReviewItem("WR/Geo", wirtschaft_geography, getKey()));
        dest.add(new ReviewItem("Kunst/Musik", arts_music, getKey()));
    }

    @Override
    public boolean isCompleted() {
        return isValid;
    }

    /**
     * Rejects a choice where other_lang_science repeats the chosen language or science subject. A
     * Snackbar is shown on rootView in that case.
     */
    public boolean isValid(View rootView) {
        // Becomes true only when other_lang_science differs from both subjects by Subject.equals.
        // Example: if the foreign language is first_lang and the same language is picked in the
        // third spinner, the check matches, a Snackbar appears and false is returned.
        boolean valid = false;
        final Subject foreign_lang = (Subject) mData.getSerializable(FOREIGN_LANG);
        final Subject science = (Subject)mData.getSerializable(SCIENCE);
        Subject other_lang_science = (Subject) mData.getSerializable(OTHER_LANG_SCIENCE);

        if (other_lang_science.equals(foreign_lang) || other_lang_science.equals(science)) {
            Snackbar.make(rootView, "Sie haben ein Fach doppelt ausgewählt!", Snackbar.LENGTH_LONG).show();
        } else  {
            valid = true;
        }

        return valid;
    }

    public static class PageFragment extends BasePageFragment implements AdapterView.OnItemSelectedListener {
        private Spinner foreign_lang_spin, science_spin, other_lang_science_spin, wirtschaft_geography_spin, arts_music_spin;
        /**
         * Kept as a field so isValid can anchor its Snackbar on the page's view.
         */
        private View rootView;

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
            rootView = inflater.inflate(
                    R.layout.setup_page4, container, false);

            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            foreign_lang_spin = (Spinner) rootView.findViewById(R.id.foreign_lang);
            science_spin = (Spinner) rootView.findViewById(R.id.science);
            other_lang_science_spin = (Spinner) rootView.findViewById(R.id.other_lang_science);
            wirtschaft_geography_spin = (Spinner) rootView.findViewById(R.id.wirtschaft_geography);
            arts_music_spin = (Spinner) rootView.findViewById(R.id.arts_music);

            // One listener serves all five spinners, and onItemSelected tells them apart by view
            // id.
            foreign_lang_spin.setOnItemSelectedListener(this);
            science_spin.setOnItemSelectedListener(this);
            other_lang_science_spin.setOnItemSelectedListener(this);
            wirtschaft_geography_spin.setOnItemSelectedListener(this);
            arts_music_spin.setOnItemSelectedListener(this);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            Subject foreign_lang = (Subject) mData.getSerializable(FOREIGN_LANG);
            Subject science = (Subject) mData.getSerializable(SCIENCE);
            Subject other_lang_science = (Subject) mData.getSerializable(OTHER_LANG_SCIENCE);
            Subject wirtschaft_geography = (Subject) mData.getSerializable(WIRTSCHAFT_GEOGRAPHY);
            Subject arts_music = (Subject) mData.getSerializable(ARTS_MUSIC);

            // Keys written by other pages. first_lang and second_lang are added to the list as
            // they are, while third_lang, profil_lang and fourth_lang are optional.
            Subject first_lang = (Subject) mData.getSerializable("first_lang");
            Subject second_lang = (Subject) mData.getSerializable("second_lang");
            Subject third_lang = (Subject) mData.getSerializable("third_lang");
            Subject profil_lang = (Subject) mData.getSerializable("profil_lang");
            int profil_lang_until = mData.getInt("profil_lang_until");
            Subject fourth_lang = (Subject) mData.getSerializable("fourth_lang");
            int branch = mData.getInt("branch");

            ArrayList<Subject> foreign_list = new ArrayList<>();

            ArrayList<Subject> science_list = new ArrayList<>();
            ArrayList<Subject> other_list = new ArrayList<>();
            foreign_list.add(first_lang);
            foreign_list.add(second_lang);
            if (third_lang != null) foreign_list.add(third_lang);

            // Science choices are Subject(2,15) to Subject(2,17), since the bound 18 is exclusive.
            for (int i = 15; i < 18; i++) {
                science_list.add(new Subject(2, i));
            }

            // Without a fourth_lang, other_list offers fresh copies of each foreign language, the
            // profile language when profil_lang_until is 1, the three science subjects, and
            // Subject(2,18) for branch 1 (the second row of PageFaculty's table). Every entry is
            // marked not fixed. Example: two languages, no profile language and branch 0 give 2 +
            // 3 = 5 choices.
            if (fourth_lang == null) {
                for (Subject lang : foreign_list) {
                    other_list.add(new Subject(lang.getArt(), lang.getNum()).setFixedBel(false));
                }

                if (profil_lang != null && profil_lang_until == 1)
                    other_list.add(profil_lang.setFixedBel(false));

                for (int i = 15; i < 18; i++)
                    other_list.add(new Subject(2, i).setFixedBel(false));

                if (branch == 1) other_list.add(new Subject(2, 18).setFixedBel(false));
            } else {
                // With a fourth_lang it is the only choice and is marked fixed. setFixedBel
                // returns the subject, so the result can be added directly.
                other_list.add(fourth_lang.setFixedBel(true));
            }

            ArrayList<Subject> wirtschaft_geo = new ArrayList<>();
            wirtschaft_geo.add(new Subject(2, 19));
            wirtschaft_geo.add(new Subject(2, 20));

            ArrayList<Subject> arts_music_list = new ArrayList<>();
            arts_music_list.add(new Subject(2, 21));
            arts_music_list.add(new Subject(2, 22));

            // Adapters are rebuilt on every resume, so the lists follow changes made on other
            // pages since the last visit.
            foreign_lang_spin.setAdapter(new SubjectSelectionAdapter(getContext(), foreign_list));
            science_spin.setAdapter(new SubjectSelectionAdapter(getContext(), science_list));
            other_lang_science_spin.setAdapter(new SubjectSelectionAdapter(getContext(), other_list));
            wirtschaft_geography_spin.setAdapter(new SubjectSelectionAdapter(getContext(), wirtschaft_geo));
            arts_music_spin.setAdapter(new SubjectSelectionAdapter(getContext(), arts_music_list));

            // Positions come from indexOf, which compares with Subject.equals and gives -1 when
            // the stored subject is not in the list. The false argument turns off the selection
            // animation.
            foreign_lang_spin.setSelection(foreign_list.indexOf(foreign_lang), false);
            science_spin.setSelection(science_list.indexOf(science), false);
            other_lang_science_spin.setSelection(other_list.indexOf(other_lang_science), false);
            wirtschaft_geography_spin.setSelection(wirtschaft_geo.indexOf(wirtschaft_geography), false);
            arts_music_spin.setSelection(arts_music_list.indexOf(arts_music), false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        /**
         * Stores the subject at pos under the key matching the spinner's id, then re-runs the
         * duplicate check on every change, so the flag and any Snackbar follow the latest state.
         * The cast requires SubjectSelectionAdapter to be an ArrayAdapter of Subject.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            ArrayAdapter<Subject> adapter = (ArrayAdapter<Subject>) adapterView.getAdapter();
            Subject selected = adapter.getItem(pos);
            switch (adapterView.getId()) {
                case R.id.foreign_lang:
                    mData.putSerializable(FOREIGN_LANG, selected);
                    break;
                case R.id.science:
                    mData.putSerializable(SCIENCE, selected);
                    break;
                case R.id.other_lang_science:
                    mData.putSerializable(OTHER_LANG_SCIENCE, selected);
                    break;
                case R.id.wirtschaft_geography:
                    mData.putSerializable(WIRTSCHAFT_GEOGRAPHY, selected);
                    break;
                case R.id.arts_music:
                    mData.putSerializable(ARTS_MUSIC, selected);
                    break;
            }
            isValid = ((PageDecision) mPage).isValid(rootView);
            mPage.notifyDataChanged();
        }

    }
}
