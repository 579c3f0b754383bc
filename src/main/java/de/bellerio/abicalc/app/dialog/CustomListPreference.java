/*
 * A list preference that can save its dialog's state into a Bundle and reopen from it, reporting
 * false from isShowing when no dialog exists.
 */
package de.bellerio.abicalc.app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.michaelflisar.licenses.SupportDialogFragment;

public class CustomListPreference extends ListPreference implements SupportDialogFragment {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    private static final String BUNDLE_KEY = "std_vorhersage";

    @Override
    public void show(Bundle instance) {
        showDialog(instance.getBundle(BUNDLE_KEY));
    }

    @Override
    public void onSaveDialogInstanceState(Bundle out) {
        // The dialog's state is nested under BUNDLE_KEY, the same key show reads. getDialog() must
        // exist when this runs.
        out.putBundle(BUNDLE_KEY, getDialog().onSaveInstanceState());
    }

    @Override
    public boolean isShowing() {
        return getDialog() != null ? getDialog().isShowing() : false;
    }
}
