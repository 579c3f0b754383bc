/*
 * A confirmation dialog in settings. On the positive button it erases all data through
 * DataManager, starts FirstStartActivity in a fresh task and finishes the hosting activity. Its
 * dialog state is saved into a Bundle under one key and reopened from it, as in the other dialog
 * preferences.
 */
package de.bellerio.abicalc.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.michaelflisar.licenses.SupportDialogFragment;

import de.bellerio.abicalc.app.activity.FirstStartActivity;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.model.Subject;

import java.util.ArrayList;

public class ResetPicker extends DialogPreference implements SupportDialogFragment {
	RadioGroup abityp;
	ArrayList<Subject> list;
	RadioGroup rgs;

	public ResetPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText("Löschen");
		setNegativeButtonText("Abbrechen");
		setDialogMessage("Sind sie sicher, dass Sie alle eingegebenden Daten löschen wollen?\nDieser Vorgang kann NICHT rückgängig gemacht werden!");
		setDialogTitle("Fortfahren?");
		setDialogIcon(null);
		// No value is stored in SharedPreferences; the dialog only triggers the reset.
		setPersistent(false);
	}
	@SuppressLint("InlinedApi")
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			DataManager.get().reset();

			// Start first start activity
			Intent i = new Intent(getContext(), FirstStartActivity.class);
			// make sure to remove all activities from stack
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			getContext().startActivity(i);
			((Activity) getContext()).finish();
		}
	}
	//Save and restore dialog state during screen rotation
    private static final String BUNDLE_KEY = "reset_key";
    @Override
    public void show(Bundle instance) {
        showDialog(instance.getBundle(BUNDLE_KEY));
    }
    @Override
    public void onSaveDialogInstanceState(Bundle out) {
        // Nests the dialog's own state under BUNDLE_KEY, which show reads back. getDialog() must
        // be non-null here.
        out.putBundle(BUNDLE_KEY, getDialog().onSaveInstanceState());
    }
    @Override
    public boolean isShowing(){
        return getDialog() != null ? getDialog().isShowing() : false;
    }
}
