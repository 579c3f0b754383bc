/*
 * Builds a date picker dialog from its fragment arguments: a serialized Calendar gives the start
 * date, and two longs give the lower and upper bounds in milliseconds. The chosen date goes
 * straight to the hosting activity, which must implement DatePickerDialog.OnDateSetListener.
 */
package de.bellerio.abicalc.app.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    public static final String ARG_CURRENT_DATE = "current_date";
    public static final String ARG_MIN_DATE = "min_date";
    public static final String ARG_MAX_DATE = "max_date";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = (Calendar) getArguments().getSerializable(ARG_CURRENT_DATE);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Bundle.getLong returns 0 for a missing key, so an absent bound becomes the epoch.
        long min = getArguments().getLong(ARG_MIN_DATE);
        long max = getArguments().getLong(ARG_MAX_DATE);

        // The cast throws ClassCastException if the activity does not implement the listener.
        DatePickerDialog.OnDateSetListener listener = (DatePickerDialog.OnDateSetListener) getActivity();

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        // setMinDate and setMaxDate exist only from Honeycomb on, so older devices get an
        // unbounded picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog.getDatePicker().setMinDate(min);
            dialog.getDatePicker().setMaxDate(max);
        }
        return dialog;
    }
}
