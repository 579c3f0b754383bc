/*
 * Shows sixteen buttons for grades 0 to 15 in a MaterialDialog and colours the one given in
 * ARG_GRADE with the accent colour. Tapping a button sends its index to a GradeChangedListener and
 * dismisses. The listener is the hosting activity if it implements the interface, otherwise the
 * target fragment.
 */
package de.bellerio.abicalc.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.model.Achievement;

public class GradeSelectDialog extends DialogFragment {

    public static final String ARG_GRADE = "grade";
    /**
     * The array position is the grade reported, so the ids must stay in order from 0 to 15.
     */
    int[] ids = new int[]{R.id.button0, R.id.button1, R.id.button2,
            R.id.button3, R.id.button4, R.id.button5, R.id.button6,
            R.id.button7, R.id.button8, R.id.button9,
            R.id.button10, R.id.button11, R.id.button12,
            R.id.button13, R.id.button14, R.id.button15};
    private int grade;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. Without ARG_GRADE, grade stays 0 and button0 is
        // highlighted.
        if (getArguments().containsKey(ARG_GRADE)) {
            grade = getArguments().getInt(ARG_GRADE, Achievement.prognosis);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Button[] button = new Button[ids.length];

        // Get the layout inflater
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_grade_pick, null);
        for (int i = 0; i < ids.length; i++) {
            button[i] = (Button) view.findViewById(ids[i]);
            if (grade == i) {
                button[i].setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                button[i].setTextColor(getResources().getColor(R.color.material_blue_grey_950));
            }
            // Captures the loop index for the click listener; a tap on button7 reports 7.
            final int g = i;
            button[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GradeChangedListener listener;
                    try {
                        // A fragment host such as PlayHJLDialog sets itself as target, so a failed
                        // cast to the activity falls back to getTargetFragment().
                        listener = (GradeChangedListener) getActivity();
                    } catch (ClassCastException e) {
                        listener = (GradeChangedListener) getTargetFragment();
                    }
                    listener.onGradeChanged(g);
                    dismiss();
                }
            });
        }

        MaterialDialog.Builder b = new MaterialDialog.Builder(getActivity()).cancelable(true);
        b.customView(view, true);
        return b.build();
    }

    public interface GradeChangedListener {
        void onGradeChanged(int grade);
    }
}
