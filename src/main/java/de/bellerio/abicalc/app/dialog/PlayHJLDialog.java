/*
 * Edits the five half-year values of one Subject from LogicManager.subjectList, found by
 * ARG_ITEM_ID. Edits go to the copies hjl and prognosis. Each visible button opens a
 * GradeSelectDialog with this fragment as target, and onGradeChanged writes the pick back into the
 * copy and relabels the buttons. Only OK copies the values into mItem, then both buttons report
 * RESULT_OK or RESULT_CANCELED to the target fragment through onActivityResult. In fast input
 * mode, later half years are hidden and slots left empty do not overwrite stored data.
 */
package de.bellerio.abicalc.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;

import java.util.Calendar;

public class PlayHJLDialog extends DialogFragment implements GradeSelectDialog.GradeChangedListener {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_FAST_INPUT_MODE = "fast_input_mode";

    /**
     * The subject this dialog edits.
     */
    private Subject mItem;
    /**
     * Working copies of mItem.hjlCombined and mItem.prognosis, indexed like lab and play_pick;
     * setTexts prints no number for values below zero.
     */
    int[] hjl;
    boolean[] prognosis;
    private int curSelected;
    private Button[] play_pick;

    private int[] lab = new int[]{
            R.string.q111, R.string.q112, R.string.q121, R.string.q122, R.string.abitur};
    private boolean fastInputMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARG_ITEM_ID is required in practice: without it mItem stays null and onCreateDialog
        // dereferences it.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            int itemId = getArguments().getInt(ARG_ITEM_ID, 0);
            fastInputMode = getArguments().getBoolean(ARG_FAST_INPUT_MODE);
            mItem = LogicManager.subjectList.get(itemId);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        play_pick = new Button[5];

        // Get the layout inflater
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_play_hjl, null);

        play_pick[0] = (Button) view.findViewById(R.id.hjl_q11_1);

        play_pick[1] = (Button) view.findViewById(R.id.hjl_q11_2);

        play_pick[2] = (Button) view.findViewById(R.id.hjl_q12_1);

        play_pick[3] = (Button) view.findViewById(R.id.hjl_q12_2);

        play_pick[4] = (Button) view.findViewById(R.id.hjl_abi);

        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity());
        if (mItem.isTyp(1, 10)) {
            b.title(SubjectInfo.getName(1, 4));
        } else {
            b.title(mItem.toSplitString());
        }
        b.positiveText("OK").negativeText("Abbrechen").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog materialDialog) {
                materialDialog.dismiss();
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
            }

            @Override
            public void onPositive(MaterialDialog materialDialog) {
                for (int i = 0; i < 5; i++) {
                    // Slots marked HJL_NO_BEL are never written. In fast input mode, a slot still
                    // at HJL_NO_GRADE is skipped too. A stored prognosis of 10, blanked for input
                    // and left untouched, therefore keeps 10 and its prognosis flag.
                    if (mItem.hjlCombined[i] != SubjectInfo.HJL_NO_BEL &&
                            !(hjl[i] == SubjectInfo.HJL_NO_GRADE && fastInputMode)) {
                        // Save new value
                        mItem.hjlCombined[i] = hjl[i];
                        mItem.prognosis[i] = prognosis[i];
                    }
                }
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
        }).cancelable(true);

        // 5 hides nothing by date. If getHJ returns 2, slots 2, 3 and 4 are hidden.
        int curHJ = 5;
        if (fastInputMode) {
            // Get current halfyear
            curHJ = DateManager.getHJ(Calendar.getInstance());
        }

        hjl = new int[5];
        prognosis = new boolean[5];
        for (int i = 0; i < 5; i++) {
            // We create a copy of the stored values
            hjl[i] = mItem.hjlCombined[i];
            // Negative stored values are always treated as a prognosis.
            prognosis[i] = mItem.prognosis[i] || hjl[i] < 0;

            // We give users who are in the fast input mode the possibility to enter a grade even
            // if it is a prognosis
            if (prognosis[i] && fastInputMode && hjl[i] > SubjectInfo.HJL_NO_GRADE)
                hjl[i] = SubjectInfo.HJL_NO_GRADE;

            // Decide visibility
            if (hjl[i] == SubjectInfo.HJL_NO_BEL || (i == 4 && !mItem.contribution[4]) ||
                    i >= curHJ) {
                // Not visible as there is no grade nor the Abitur would be taken into account
                play_pick[i].setVisibility(View.GONE);
            } else {
                if (hjl[i] == SubjectInfo.HJL_NO_GRADE) {
                    play_pick[i].setVisibility(View.VISIBLE);
                } else {
                    play_pick[i].setVisibility(View.VISIBLE);
                }
            }

            // Final copy of the slot index for the click listener.
            final int j = i;
            play_pick[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGradeDialog(j);
                }
            });
        }

        setTexts();

        b.customView(view, true);

        Dialog dialog = b.build();
        //noinspection ConstantConditions
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    private void setTexts() {
        for (int i = 0; i < 5; i++) {
            if (hjl[i] < 0) {
                play_pick[i].setText(getString(lab[i]));
            } else {
                play_pick[i].setText(getString(lab[i]) + ": " + hjl[i]);
            }
        }
    }

    private void showGradeDialog(int i) {
        // Remembered so that onGradeChanged knows which slot the picked grade belongs to.
        curSelected = i;
        int g = this.hjl[i];
		/* Get the stored grade.
         and divide it through 2 if neccessary */
        if (mItem.isDoublePoints(i))
            g /= 2;
        Bundle arguments = new Bundle();
        arguments.putInt(GradeSelectDialog.ARG_GRADE, g);
        GradeSelectDialog grade = new GradeSelectDialog();
        grade.setArguments(arguments);
        grade.setTargetFragment(this, 0);
        grade.show(getActivity().getSupportFragmentManager(), "fragment_grade_select");
    }


    @Override
    public void onGradeChanged(int grade) {
        int i = grade;
        // Multiply with 2 if neccessary
        if (mItem.isWSeminar() && curSelected == 2 || mItem.isPSeminar() && curSelected == 0)
            i *= 2;
        hjl[curSelected] = i;
        // A picked grade is a real grade, so the slot's prognosis flag is cleared.
        prognosis[curSelected] = false;
        setTexts();
    }

}
