/*
 * Fills a Spinner with strings and selects a position clamped to its item count.
 */
package de.bellerio.abicalc.app.utils;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

public class SetupUtil {

    public static void populateSpinner(Spinner spin, List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spin.getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
    }

    public static void setSel(Spinner spin, int pos) {
        int max = spin.getAdapter().getCount();
        // A position past the end selects the last item: pos 7 with 5 items selects 4. False turns
        // off the selection animation.
        if (pos < max) {
            spin.setSelection(pos, false);
        } else {
            spin.setSelection(max - 1, false);
        }
    }
}
