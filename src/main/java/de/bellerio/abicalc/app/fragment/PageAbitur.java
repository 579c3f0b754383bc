/*
 * Provides a wizard page where the user picks the language, GSW and special subject for the Abitur
 * and marks which of the three is written. On each resume the fragment rebuilds the full subject
 * list from entries in the page's shared bundle. It fills three spinners from that list and
 * restores the stored positions and checkboxes. Every spinner or checkbox change writes to the
 * bundle and reruns isValid, which marks the chosen subjects with their exam type, swaps in an
 * additum subject where one applies and stores the list for review. A static flag carries the last
 * result to isCompleted.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.adapter.SubjectSelectionAdapter;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;

public class PageAbitur extends Page {
    /**
     * Bundle key of the assembled subject list that isValid rewrites and getReviewItems reads.
     */
    public static final String SUBJECT_LIST = "subject_list";

    /**
     * Keys for the three spinner positions and the three written flags. Each position indexes that
     * spinner's choice list, counted over taken subjects of that kind in list order.
     */
    private static final String LANG_ABI = "lang_abi";
    private static final String GW_ABI = "gw_abi";
    private static final String OTHER_ABI = "other_abi";
    private static final String LANG_ABI_WRITTEN = "lang_abi_written";
    private static final String GW_ABI_WRITTEN = "gw_abi_written";
    private static final String OTHER_ABI_WRITTEN = "other_abi_written";

    /**
     * Static, so one result is shared by every instance of this page. Only the fragment's
     * listeners update it, and it starts as true.
     */
    private static boolean isValid = true;

    /**
     * Defaults are written only when the bundle has no language choice yet, so existing data is
     * kept. They tick only the language box, which meets the exactly-one rule in isValid.
     */
    public PageAbitur(ModelCallbacks callbacks) {
        super(callbacks, "Abiturfächer");
        if (!mData.containsKey(LANG_ABI)) {
            mData.putInt(LANG_ABI, 0);
            mData.putInt(GW_ABI, 0);
            mData.putInt(OTHER_ABI, 2);

            mData.putBoolean(LANG_ABI_WRITTEN, true);
            mData.putBoolean(GW_ABI_WRITTEN, false);
            mData.putBoolean(OTHER_ABI_WRITTEN, false);
            mData.putSerializable(SUBJECT_LIST, null);
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // The list is read by position: entries 2 to 4 are the candidates for the GW line, and
        // only the first with an abitur is shown. Entry 5 gives the third exam subject. Both
        // follow the fixed order in which onResume builds the list.
        ArrayList<Subject> subs = (ArrayList<Subject>) mData.getSerializable(SUBJECT_LIST);
        if (subs != null) {
            for (int i = 2; i < 5; i++) {
                if (subs.get(i).getAbitur() > SubjectInfo.NO_ABI) {
                    dest.add(new ReviewItem("GW Fach", subs.get(i).reviewString(), getKey()));
                    break;
                }
            }
            if (subs.get(5).getAbitur() > SubjectInfo.NO_ABI) {
                dest.add(new ReviewItem("3. Abifach", subs.get(5).reviewString(), getKey()));
            }
        }
    }

    @Override
    public boolean isCompleted() {
        return isValid;
    }

    /**
     * Applies the stored choices to the subject list and returns false, after showing a Snackbar,
     * at the first broken rule. SUBJECT_LIST is written back only when every check passes.
     */
    public boolean isValid(View rootView) {
        int lang_abi = mData.getInt(LANG_ABI);
        int gw_abi = mData.getInt(GW_ABI);
        int other_abi = mData.getInt(OTHER_ABI);
        boolean lang_abi_written = mData.getBoolean(LANG_ABI_WRITTEN);
        boolean gw_abi_written = mData.getBoolean(GW_ABI_WRITTEN);
        boolean other_abi_written = mData.getBoolean(OTHER_ABI_WRITTEN);
        ArrayList<Subject> subs = (ArrayList<Subject>) mData.getSerializable(SUBJECT_LIST);
        // Counts the ticked boxes. For example, language ticked with the other two unticked gives
        // 1 and passes, while two ticked boxes give 2 and fail.
        int checksum = (lang_abi_written ? 1 : 0) + (gw_abi_written ? 1 : 0) + (other_abi_written ? 1 : 0);
        if (checksum != 1) {
            Snackbar.make(rootView, "Sie müssen genau ein schriftliches Abiturfach wählen!", Snackbar.LENGTH_LONG).show();
            return false;
        }
        int lang = 0;
        int gsw = 0;
        int sonst = 0;
        // additum stays null unless the chosen special subject calls for one. gsw_abi keeps the
        // picked GSW subject for the Sport check further down.
        Subject additum = null;
        Subject gsw_abi = null;
        for (Subject subj : subs) {
            if (subj.getBelegung() == SubjectInfo.BEL_X) {
                // Subjects of type (1,1) and (1,2) keep whatever abitur they already have. Every
                // other taken subject is reset, so a choice from an earlier run cannot linger.
                if (subj.isTyp(1, 1) || subj.isTyp(1, 2)) {
                } else {
                    subj.setAbitur(SubjectInfo.NO_ABI);
                }
                // The lang_abi-th taken language gets the exam, so lang_abi 1 picks the second
                // one. The counter always advances so that later languages are skipped.
                if (subj.getTyp() == SubjectInfo.LANGUAGE) {
                    if (lang == lang_abi) {
                        subj.setAbitur(lang_abi_written ? SubjectInfo.WRITTEN_ABI : SubjectInfo.COLLOQIUM);
                    }
                    lang++;
                }
                if (subj.getTyp() == SubjectInfo.GSW) {
                    if (gsw == gw_abi) {
                        gsw_abi = subj;
                        subj.setAbitur(gw_abi_written ? SubjectInfo.WRITTEN_ABI : SubjectInfo.COLLOQIUM);
                    }
                    gsw++;
                }
                // This block runs after the language and GSW blocks. A subject already marked
                // there, or a kept (1,1)/(1,2) subject, therefore trips the duplicate check below.
                if ((subj.getArt() == SubjectInfo.WAHLPFLICHT && (subj.getNum() != 19 && subj.getNum() != 20)) || subj.isTyp(1, 7)) { // Sonderfächer
                    if (sonst == other_abi) {
                        if (subj.getAbitur() != SubjectInfo.NO_ABI) {
                            Snackbar.make(rootView, "Sie haben " + subj.toString() + " zwei mal ausgewählt!", Snackbar.LENGTH_LONG).show();
                            return false;
                        }
                        // Only a written (2,21) or (2,22) choice brings an additum. A (1,7) choice
                        // brings one whether written or not, and setAdditumText shows the same
                        // cases.
                        if (subj.isTyp(2, 21) && other_abi_written) {
                            additum = new Subject(5, 1);
                        } else if (subj.isTyp(2, 22) && other_abi_written) {
                            additum = new Subject(5, 2);
                        } else if (subj.isTyp(1, 7)) {
                            additum = new Subject(5, 3);
                        }
                        subj.setAbitur(other_abi_written ? SubjectInfo.WRITTEN_ABI : SubjectInfo.COLLOQIUM);
                    }
                    sonst++;
                }
            }
        }
        // Only one existing art-5 subject is removed, also when no additum applies any more. The
        // break right after remove avoids a ConcurrentModificationException from the for-each
        // iterator.
        for (Subject oldA : subs) {
            if (oldA.getArt() == SubjectInfo.ADDITUM) {
                subs.remove(oldA);
                break;
            }
        }
        if (additum != null) {
            // This check runs after the old additum has been removed but before the new one is
            // added. Without a GW subject at the stored position nothing clashes with Sport.
            if (additum.isTyp(5, 3) && gsw_abi != null && (gsw_abi.isTyp(4, 46) || gsw_abi.isTyp(4, 53))) {
                Snackbar.make(rootView, "Sie dürfen " + gsw_abi.toString() + " nicht gleichzeitig mit Sport als Abiturfach wählen!", Snackbar.LENGTH_LONG).show();
                return false;
            }
            subs.add(additum);
        }
        mData.putSerializable(SUBJECT_LIST, subs);
        return true;
    }

    public static class PageFragment extends BasePageFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
        /**
         * Built fresh in each onResume and walked by setAdditumText with the same counting that
         * isValid uses.
         */
        protected ArrayList<Subject> subs;
        private Spinner lang_abi;
        private Spinner gw_abi;
        private Spinner other_abi;
        private CheckBox lang_abi_written;
        private CheckBox gw_abi_written;
        private CheckBox other_abi_written;
        private View rootView;
        private TextView hinweis;

        public static PageFragment create(String key) {
            Bundle args = new Bundle();
            args.putString("key", key);
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only binds views here; values and listeners are set in onResume.
            rootView = inflater.inflate(R.layout.setup_page7, container, false);
            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
            lang_abi = (Spinner) rootView.findViewById(R.id.lang_abi);
            gw_abi = (Spinner) rootView.findViewById(R.id.gw_abi);
            other_abi = (Spinner) rootView.findViewById(R.id.other_abi);
            lang_abi_written = (CheckBox) rootView.findViewById(R.id.lang_abi_written);
            gw_abi_written = (CheckBox) rootView.findViewById(R.id.gw_abi_written);
            other_abi_written = (CheckBox) rootView.findViewById(R.id.other_abi_written);
            hinweis = (TextView) rootView.findViewById(R.id.additumNotify);
            ImageView abi_info = (ImageView) rootView.findViewById(R.id.abi_info);
            abi_info.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // The dialog opens only on the press, but returning true consumes every touch
                    // event on the icon.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_message_abi).setTitle("Abiturfächer");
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
            int lang_abi = mData.getInt(LANG_ABI);
            int gw_abi = mData.getInt(GW_ABI);
            int other_abi = mData.getInt(OTHER_ABI);
            boolean lang_abi_written = mData.getBoolean(LANG_ABI_WRITTEN);
            boolean gw_abi_written = mData.getBoolean(GW_ABI_WRITTEN);
            boolean other_abi_written = mData.getBoolean(OTHER_ABI_WRITTEN);
            // Nothing in this class writes these keys. getInt and getBoolean give 0 or false when
            // a key is absent, so without an additum the else branch below runs.
            boolean sk_extra = mData.getBoolean("sk_extra");
            int branch = mData.getInt("branch");
            int additum = mData.getInt("additum");

            // The order is fixed, because getReviewItems reads positions 2 to 5 and spinner
            // positions are counted in this order. With sk_extra set and branch above 2, (1,5) and
            // (1,6) take positions 3 and 4 instead of (1,10) and (1,11).
            subs = new ArrayList<>();
            subs.add(new Subject(1, 1, 2));
            subs.add(new Subject(1, 2, 2));
            subs.add(new Subject(1, 3));
            if (sk_extra && branch > 2) {
                subs.add(new Subject(1, 5));
                subs.add(new Subject(1, 6));
            } else {
                subs.add(new Subject(1, 10));
                subs.add(new Subject(1, 11));
            }
            subs.add(new Subject(1, 7));
            subs.add((Subject) mData.getSerializable("foreign_lang"));
            subs.add((Subject) mData.getSerializable("science"));
            subs.add((Subject) mData.getSerializable("other_lang_science"));
            Subject wr = (Subject) mData.getSerializable("wirtschaft_geography");
            // wr is dereferenced whenever sk_extra is set, so that entry must be present then.
            if (sk_extra) wr.setFixedBel(false);
            subs.add(wr);
            subs.add((Subject) mData.getSerializable("arts_music"));
            subs.add((Subject) mData.getSerializable("w_seminar"));
            subs.add((Subject) mData.getSerializable("p_seminar"));
            Subject profil_1 = (Subject) mData.getSerializable("profil_1");
            // The three profil entries are optional and skipped when absent, so the list length
            // varies.
            if (profil_1 != null) subs.add(profil_1);
            Subject profil_2 = (Subject) mData.getSerializable("profil_2");
            if (profil_2 != null) subs.add(profil_2);
            Subject profil_3 = (Subject) mData.getSerializable("profil_3");
            if (profil_3 != null) subs.add(profil_3);
            mData.putSerializable(SUBJECT_LIST, subs);

            // Locks from an earlier additum are lifted first.
            this.other_abi.setEnabled(true);
            this.lang_abi_written.setEnabled(true);
            this.gw_abi_written.setEnabled(true);
            this.other_abi_written.setEnabled(true);
            // A chosen additum forces the special-subject choice to the matching subject, using
            // the same counting as isValid. If nothing matches, pos ends one past the last special
            // subject, and setSaveSelection clamps it to the last entry, which is stored below.
            if (additum > 0) {
                int pos = 0;
                for (Subject subj : subs) {
                    if (subj.getBelegung() == SubjectInfo.BEL_X) {
                        if ((subj.getArt() == SubjectInfo.WAHLPFLICHT && (subj.getNum() != 19 && subj.getNum() != 20)) || subj.isTyp(1, 7)) { // Sonderfächer
                            if (subj.isTyp(2, 21) && additum == 1) {
                                other_abi = pos;
                                break;
                            } else if (subj.isTyp(2, 22) && additum == 2) {
                                other_abi = pos;
                                break;
                            } else if (subj.isTyp(1, 7) && additum == 3) {
                                other_abi = pos;
                                break;
                            }
                            pos++;
                        }
                    }
                }
                other_abi = pos;
                this.other_abi.setEnabled(false);

                // For any additum other than 3, the special subject must be the written one. All
                // three boxes are locked with only that one ticked.
                if (additum != 3) {
                    this.lang_abi_written.setEnabled(false);
                    this.gw_abi_written.setEnabled(false);
                    this.other_abi_written.setEnabled(false);
                    lang_abi_written = false;
                    gw_abi_written = false;
                    other_abi_written = true;
                    mData.putSerializable(LANG_ABI_WRITTEN, false);
                    mData.putSerializable(GW_ABI_WRITTEN, false);
                    mData.putSerializable(OTHER_ABI_WRITTEN, true);
                }
            } else {
                // Without an additum, the special subject is written exactly when neither other
                // box is ticked. Language ticked gives false here; both unticked gives true.
                other_abi_written = !(lang_abi_written || gw_abi_written);
                mData.putSerializable(OTHER_ABI_WRITTEN, other_abi_written);
            }
            // Each spinner lists only the choices SubjectInfo derives from the list just built, so
            // stored positions can exceed a shorter list.
            this.lang_abi.setAdapter(new SubjectSelectionAdapter(getContext(), SubjectInfo.getLanguageAbiturChoices(subs)));
            this.gw_abi.setAdapter(new SubjectSelectionAdapter(getContext(), SubjectInfo.getGswAbiturChoices(subs)));
            this.other_abi.setAdapter(new SubjectSelectionAdapter(getContext(), SubjectInfo.getOtherAbiturChoices(subs)));
            // Pick correct choice or last, if not available
            setSaveSelection(this.lang_abi, lang_abi);
            setSaveSelection(this.gw_abi, gw_abi);
            setSaveSelection(this.other_abi, other_abi);
            // The stored choices follow the clamped selections, so data and display agree.
            mData.putInt(LANG_ABI, this.lang_abi.getSelectedItemPosition());
            mData.putInt(GW_ABI, this.gw_abi.getSelectedItemPosition());
            mData.putInt(OTHER_ABI, this.other_abi.getSelectedItemPosition());
            this.lang_abi_written.setChecked(lang_abi_written);
            this.gw_abi_written.setChecked(gw_abi_written);
            this.other_abi_written.setChecked(other_abi_written);
            // Register listeners after using setSaveSelection()
            this.lang_abi.setOnItemSelectedListener(this);
            this.gw_abi.setOnItemSelectedListener(this);
            this.other_abi.setOnItemSelectedListener(this);
            this.lang_abi_written.setOnCheckedChangeListener(this);
            this.gw_abi_written.setOnCheckedChangeListener(this);
            this.other_abi_written.setOnCheckedChangeListener(this);
            ((PageAbitur) mPage).isValid(rootView);
        }

        /**
         * Clamps an out-of-range position to the last entry: index 4 with three choices selects 2.
         * The false argument turns off animation.
         */
        private void setSaveSelection(Spinner spinner, int index) {
            int adapterSize = spinner.getAdapter().getCount();
            spinner.setSelection(adapterSize <= index ? adapterSize - 1 : index, false);
        }

        @Override
        public void onItemSelected(AdapterView<?> list, View view, int pos, long id) {
            // Each spinner's position is stored before validation. An unknown view returns early
            // without validating or notifying.
            switch (list.getId()) {
                case R.id.lang_abi:
                    mData.putInt(LANG_ABI, pos);
                    break;
                case R.id.gw_abi:
                    mData.putInt(GW_ABI, pos);
                    break;
                case R.id.other_abi:
                    mData.putInt(OTHER_ABI, pos);
                    // The hint follows the special-subject spinner together with the current state
                    // of its written box.
                    setAdditumText(this.other_abi_written.isChecked(), pos);
                    break;
                default:
                    return;
            }
            // Recomputes the static flag that isCompleted returns, then tells the wizard the data
            // changed.
            isValid = ((PageAbitur) mPage).isValid(rootView);
            mPage.notifyDataChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ticking one box does not clear the others. isValid rejects any state in which the
            // number of ticked boxes is not exactly one.
            switch (buttonView.getId()) {
                case R.id.lang_abi_written:
                    mData.putSerializable(LANG_ABI_WRITTEN, isChecked);
                    break;
                case R.id.gw_abi_written:
                    mData.putSerializable(GW_ABI_WRITTEN, isChecked);
                    break;
                case R.id.other_abi_written:
                    mData.putSerializable(OTHER_ABI_WRITTEN, isChecked);
                    // Only the special-subject box affects the hint, using that spinner's current
                    // position.
                    setAdditumText(isChecked, other_abi.getSelectedItemPosition());
                    break;
                default:
                    return;
            }
            isValid = ((PageAbitur) mPage).isValid(rootView);
            mPage.notifyDataChanged();
        }

        /**
         * Finds the pos-th special subject with the same filter and counting as isValid, and shows
         * which additum it brings. The text is cleared first, so a choice without an additum
         * leaves it empty. The loop stops at the chosen subject either way.
         */
        private void setAdditumText(boolean isChecked, int pos) {
            hinweis.setText("");
            int sonst = 0;
            for (Subject subj : subs) {
                if (subj.getBelegung() == SubjectInfo.BEL_X) {
                    if ((subj.getArt() == SubjectInfo.WAHLPFLICHT && (subj.getNum() != 19 && subj.getNum() != 20)) || subj.isTyp(1, 7)) { // Sonderfächer
                        if (sonst == pos) {
                            if (subj.isTyp(2, 21) && isChecked) {
                                hinweis.setText("Bildnerische Praxis wird belegt!");
                            } else if (subj.isTyp(2, 22) && isChecked) {
                                hinweis.setText("Instrument/Gesang wird belegt!");
                            } else if (subj.isTyp(1, 7)) {
                                hinweis.setText("Sporttheorie wird belegt!");
                            }
                            break;
                        }
                        sonst++;
                    }
                }
            }
        }
    }
}
