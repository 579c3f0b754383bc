/*
 * A settings entry whose dialog lets the user choose one subject from list and whether it is a
 * COLLOQIUM or WRITTEN_ABI Abitur subject. On OK, onDialogClosed checks the pick and may open a
 * follow-up AlertDialog through showDialog(). That dialog either explains a rejection or asks
 * which of two other subjects (pos, neg) takes over prev_typ. Save writes the new types into the
 * Subject objects, refreshes pref and persists through DataManager. The closed and addDialog
 * flags, plus subjects saved as list indices, let show(Bundle) reopen whichever dialog was open
 * after a state loss.
 */
package de.bellerio.abicalc.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.michaelflisar.licenses.SupportDialogFragment;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.fragment.SettingsFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;

import java.util.ArrayList;

public class AbiSubjectTypPicker extends DialogPreference implements
		DialogInterface.OnClickListener, SupportDialogFragment {
	/**
	 * A null list makes the dialog message-only: onPrepareDialogBuilder shows a "cannot change"
	 * text and onCreateDialogView returns no view.
	 */
	ArrayList<Subject> list = null;
	Subject cur;
	/**
	 * Set to the preselected subject in onCreateDialogView; Save strips its type when another
	 * subject is chosen.
	 */
	private Subject prev;
	/**
	 * pos and neg are the first and the last extra subject found holding cur_typ, offered as the
	 * two follow-up buttons.
	 */
	Subject pos;
	Subject neg;
	RadioGroup rgs;
	RadioGroup abityp;
	int cur_typ, prev_typ;
	/**
	 * Radio button ids in the same order as list, so a position in IDs is also the position in
	 * list.
	 */
	private ArrayList<Integer> IDs;
	private boolean hasChoice = true;
	/**
	 * Must be assigned before Save runs, since Save calls it unconditionally.
	 */
	public SettingsFragment pref;
	/**
	 * addDialog is true while a follow-up or message dialog is up, and closed is true once OK or a
	 * follow-up button was handled; isShowing combines both.
	 */
	boolean addDialog;
	boolean closed;
	/**
	 * Restored state, kept only until onCreateDialogView has applied SEL1/SEL2.
	 */
	Bundle bundle;
	private static final String ADD = "add";
	private static final String CLOSED = "closed";
	private static final String SEL1 = "sel1";
	private static final String SEL2 = "sel2";
	private static final String TITLE = "title", MSG = "msg", POSBUT = "posBut",
			NEGBUT = "negBut", CUR_TYP = "cur_typ", PREV_TYP = "prev_typ",
			POS = "pos", NEG = "neg", CUR = "cur", PREV = "prev";
	String title, msg, posBut, negBut;

	@Override
	public void show(Bundle state) {
		// If closed is false the preference dialog itself was open and is reopened with the saved
		// state. Otherwise the follow-up dialog is rebuilt from its saved texts and subjects.
		bundle = state;
		addDialog = bundle.getBoolean(ADD);
		closed = bundle.getBoolean(CLOSED);
		if (!closed)
			showDialog(state);
		else {
			title = bundle.getString(TITLE);
			msg = bundle.getString(MSG);
			posBut = bundle.getString(POSBUT);
			negBut = bundle.getString(NEGBUT);
			// Subjects are saved as indices into LogicManager.subjectList. An index is -1 when that
			// subject was null at save time.
			if (bundle.getInt(POS) != -1) {
				cur_typ = bundle.getInt(CUR_TYP);
				prev_typ = bundle.getInt(PREV_TYP);
				pos = LogicManager.subjectList.get(bundle.getInt(POS));
				neg = bundle.getInt(NEG) == -1 ? null : LogicManager.subjectList.get(bundle.getInt(NEG));
				cur = LogicManager.subjectList.get(bundle.getInt(CUR));
				prev = bundle.getInt(PREV) == -1 ? null : LogicManager.subjectList.get(bundle.getInt(PREV));
			}
			showDialog();
		}
	}

	public AbiSubjectTypPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Nothing is written to SharedPreferences; the choice lives in the Subject objects
		// instead.
		setPersistent(false);
		pos = null;
		neg = null;
		addDialog = false;
		closed = false;
	}

	public void setList(ArrayList<Subject> l) {
		list = l;
	}

	public void setHasTypChoice(boolean c) {
		hasChoice = c;
	}

	@Override
	public void onSaveDialogInstanceState(Bundle b) {
		b.putBoolean(CLOSED, closed);
		b.putBoolean(ADD, addDialog);
		if (rgs != null) {
			// SEL1 stores the position within IDs, not the view id, because the recreated buttons
			// get new ids. SEL2 is a fixed layout id and is stored as is.
			b.putInt(SEL1, IDs.indexOf(rgs.getCheckedRadioButtonId()));
			b.putInt(SEL2, abityp.getCheckedRadioButtonId());
		}
		b.putString(TITLE, title);
		b.putString(MSG, msg);
		b.putString(NEGBUT, negBut);
		b.putString(POSBUT, posBut);
		b.putInt(CUR_TYP, cur_typ);
		b.putInt(PREV_TYP, prev_typ);
		// indexOf gives -1 for a null subject, which show() turns back into null.
		b.putInt(POS, LogicManager.subjectList.indexOf(pos));
		b.putInt(NEG, LogicManager.subjectList.indexOf(neg));
		b.putInt(CUR, LogicManager.subjectList.indexOf(cur));
		b.putInt(PREV, LogicManager.subjectList.indexOf(prev));
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setPositiveButton(android.R.string.ok, this);

		if (list == null) {
			// Marks a dialog as showing even though no radio groups exist.
			addDialog = true;
			builder.setTitle("Aktion nicht möglich");
			builder.setMessage("Sie können dieses Abiturfach nicht mehr ändern!");
			builder.setNegativeButton("", null);
		}
	}

	public void showDialog() {
		// The AlertDialog built here is not getDialog(), which is how onClick tells its buttons
		// apart from the preference dialog's OK.
		addDialog = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(posBut, this);
		builder.setNegativeButton(negBut, this);
		builder.create().show();
	}

	@Override
	protected View onCreateDialogView() {
		// Opening the preference dialog counts as not closed, so isShowing reports true.
		closed = false;
		View v;
		if (list == null)
			v = null;
		else {
			// Must precede super.onCreateDialogView, which inflates the layout set here.
			setDialogLayoutResource(R.layout.abi_subject_typ_dialog);

			v = super.onCreateDialogView();

			IDs = new ArrayList<>();

			rgs = (RadioGroup) v.findViewById(R.id.radioGroup_subjects);

			abityp = (RadioGroup) v.findViewById(R.id.radioGroup_abityp);

			if (!hasChoice) {
				// Without a type choice both type buttons stay visible and preselected but cannot
				// be changed.
				RadioButton rm = (RadioButton) v.findViewById(R.id.muendlich);
				RadioButton rs = (RadioButton) v.findViewById(R.id.schriftlich);
				rm.setEnabled(false);
				rs.setEnabled(false);
			}
			boolean abiset = false;
			RadioButton rb;
			// Every subject gets a button. The first subject with type 1 or 2 is preselected and
			// becomes prev. After that, only isTyp(1, 11) subjects can replace it. Without such a
			// subject nothing is preselected and prev stays null.
			prev = null;
			for (Subject sub : list) {
				rb = new RadioButton(getContext());
				rb.setText(sub.toSplitString());
				rgs.addView(rb);
				// Read after addView, because RadioGroup gives an id-less child a generated id
				// when it is added.
				IDs.add(rb.getId());
				if (abiset && !sub.isTyp(1, 11))
					continue;
				else if (sub.getAbitur() == SubjectInfo.COLLOQIUM) {
					rgs.check(rb.getId());
					abityp.check(R.id.muendlich);
					prev = sub;
					abiset = true;
				} else if (sub.getAbitur() == SubjectInfo.WRITTEN_ABI) {
					rgs.check(rb.getId());
					abityp.check(R.id.schriftlich);
					prev = sub;
					abiset = true;
				}
			}
			// A restored selection overrides the preselection above, once. SEL1 is -1 when no
			// subject was checked.
			if (bundle != null && bundle.containsKey(SEL1)) {
				if (bundle.getInt(SEL1) != -1)
					rgs.check(IDs.get(bundle.getInt(SEL1)));
				abityp.check(bundle.getInt(SEL2));
				// Cleared so that later openings use the preselection from list again.
				bundle = null;
			}
		}
		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// OK without a chosen subject changes nothing.
		if (list != null && positiveResult && rgs.getCheckedRadioButtonId() != -1) {
			closed = true;
			// Same position lookup as SEL1: the checked button's index in IDs picks the subject in
			// list.
			cur = list.get(IDs.indexOf(rgs.getCheckedRadioButtonId()));
			if (prev != null)
				prev_typ = prev.getAbitur();
			if (abityp.getCheckedRadioButtonId() == R.id.muendlich)
				cur_typ = SubjectInfo.COLLOQIUM;
			else
				cur_typ = SubjectInfo.WRITTEN_ABI;
			// Two rejected combinations only open a message dialog. Nothing is saved, and cur_typ
			// is not applied.
			if ((cur.isTyp(2, 5) || cur.isTyp(2, 22)) && cur_typ == SubjectInfo.WRITTEN_ABI) {
				title = "Umwahl nicht möglich";
				msg = "Sie können "
						+ cur.toString()
						+ " nicht als schriftliches Abiturfach wählen, da Sie das entsprechende Additum nicht belegt haben!";
				posBut = "OK";
				negBut = "";
				showDialog();
			} else if (cur.getArt() == SubjectInfo.WAHLPFLICHT
					&& cur.getNum() < 8 && cur.hasFixedBel()
					&& cur_typ == SubjectInfo.WRITTEN_ABI) {
				title = "Auswahl ungültig";
				msg = "Sie können die spät beginnende Sprache "
						+ cur.toString()
						+ " nicht als schriftliches Abiturfach wählen!";
				posBut = "OK";
				negBut = "";
				showDialog();
			} else {
				if (cur_typ != prev_typ) {
					// cur has not been given cur_typ yet, so it is counted only if it already held
					// that type. With matches A, B, C, pos is A and neg is C.
					pos = null;
					neg = null;
					for (Subject sub : LogicManager.subjectList)
						if (sub.getAbitur() == cur_typ && !sub.isTyp(1, 1)
								&& !sub.isTyp(1, 2) && !sub.isTyp(2, 21)
								&& !sub.isTyp(2, 22)) {
							if (pos == null)
								pos = sub;
							else
								neg = sub;
						}
					// Two or more matches need a user decision. The method returns here and Save
					// waits for onClick.
					if (neg != null) {
						title = "Umwahl";
						msg = "Sie haben gerade " + cur.toString() + " als ";
						msg += (cur_typ == SubjectInfo.COLLOQIUM ? "mündliches"
								: "schriftliches") + " Abiturfach ausgewählt."
								+ "\n";
						msg += "In welchem Fach wollen Sie stattdessen ";
						msg += (prev_typ == SubjectInfo.COLLOQIUM ? "mündliches"
								: "schriftliches")
								+ " Abitur machen?";
						posBut = pos.toString();
						negBut = neg.toString();
						showDialog();
						return;
					}
					// With exactly one match, that subject takes prev_typ without asking. With
					// none, only cur and prev change.
					if (pos != null && prev != null)
						pos.setAbitur(prev_typ);
				}
				Save();
			}
		}
	}

	public void Save() {
		cur.setAbitur(cur_typ);

		// Choosing an isTyp(1, 11) subject carries every isTyp(1, 10) subject along with the same
		// type.
		if (cur.isTyp(1, 11))
			for (Subject s : LogicManager.subjectList)
				if (s.isTyp(1, 10))
					s.setAbitur(cur_typ);

		// prev keeps its type only when it is isTyp(1, 10) and cur is isTyp(1, 11), because the
		// loop above has just set it. Otherwise it gets NO_ABI, and a departing isTyp(1, 11) prev
		// also clears the isTyp(1, 10) subjects.
		if (prev != null && prev != cur)
			if (!prev.isTyp(1, 10)
					|| !cur.isTyp(1, 11)) {
				prev.setAbitur(SubjectInfo.NO_ABI);
				if (prev.isTyp(1, 11)
						&& !cur.isTyp(1, 10))
					for (Subject s : LogicManager.subjectList)
						if (s.isTyp(1, 10))
							s.setAbitur(SubjectInfo.NO_ABI);
			}
		// Changes Profil
		pref.setOptionsForAbiSubjects();
		pref.setProfilSubjects();
		DataManager.get().save();
	}

	/**
	 * Serves both dialogs. pos and neg are both set while the choice dialog is open, and stay
	 * set when it was cancelled. Only a button of the choice dialog lets the chosen subject take
	 * prev_typ, then Save runs.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		addDialog = false;
		closed = true;
		title = "";
		msg = "";
		// Clicks on the preference dialog's own OK are ignored here. Only a follow-up dialog with
		// both choices set saves.
		if (pos != null && neg != null && dialog != getDialog()) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				neg.setAbitur(prev_typ);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				pos.setAbitur(prev_typ);
				break;
			}
			Save();
		}
		// Cleared after every click, so a pair from an earlier follow-up cannot trigger a later
		// Save.
		pos = null;
		neg = null;
		cur = null;
	}

	@Override
	public boolean isShowing() {
		return addDialog || !closed;
	}
}
