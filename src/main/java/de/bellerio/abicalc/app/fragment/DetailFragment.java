/*
 * Shows the achievements of one subject in a list, plus five averages with their labels, and lets
 * the user select achievements in a contextual action mode to edit or delete them. The subject is
 * looked up once in LogicManager.subjectList by the index argument, and onResume redraws labels,
 * averages and list from it. Deletions are saved through DataManager and offered for undo in a
 * Snackbar. Deletions reported back by NewAchievementActivity with RESULT_UNDO get the same undo.
 * ActionModeCallback and the click handlers share the actionMode field and the adapter's multi
 * mode. The checked items and whether the mode is active survive recreation through the saved
 * state.
 */
package de.bellerio.abicalc.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.activity.NewAchievementActivity;
import de.bellerio.abicalc.app.adapter.DetailListAdapter;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.utils.FABHolder;
import de.bellerio.abicalc.app.utils.LabelAnimation;

import java.util.ArrayList;

public class DetailFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request code for NewAchievementActivity; a RESULT_UNDO reply carries the removed
     * achievements in the "achievements" extra.
     */
    public static final int REQUEST_UNDO = 12;
    public static final int RESULT_UNDO = 1;
    /**
     * Average views; onResume pairs index i with mItem.hjl[i] and avglab[i].
     */
    TextView[] avg;
    /**
     * Persistence constants
     */
    private static final String LISTVIEW_STATE = "listview_state";
    private static final String SELECTED_ITEMS = "selected_items";
    private static final String ACTION_MODE = "action_mode";
    /**
     * Activity/Fragment parameter
     */
    public static final String ARG_ITEM_ID = "item_id";
    TextView[] avglab;
    private ImageView info;
    private ListView lv;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; the click handlers call
     * invalidate on it whenever the adapter is in multi mode.
     */
    private ActionMode actionMode = null;
    private Subject mItem;
    /**
     * Index into LogicManager.subjectList, also passed to the edit screen as the "subject" extra.
     */
    private int mItemId;
    private FABHolder mFabHolder;
    private DetailListAdapter mAdapter;
    private View placeholder;
    private View.OnTouchListener onShowInfo;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItemId = getArguments().getInt(ARG_ITEM_ID, 0);
            mItem = LogicManager.subjectList.get(mItemId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_subject_detail, container, false);
        lv = (ListView) rootView.findViewById(R.id.detail_achievements);
        lv.setItemsCanFocus(false);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);

        mAdapter = new DetailListAdapter(getActivity(), mItem);
        lv.setAdapter(mAdapter);

        avg = new TextView[5];
        avg[0] = (TextView) rootView.findViewById(R.id.detail_q11_1);
        avg[1] = (TextView) rootView.findViewById(R.id.detail_q11_2);
        avg[2] = (TextView) rootView.findViewById(R.id.detail_q12_1);
        avg[3] = (TextView) rootView.findViewById(R.id.detail_q12_2);
        avg[4] = (TextView) rootView.findViewById(R.id.detail_abi);
        avglab = new TextView[5];
        avglab[0] = (TextView) rootView.findViewById(R.id.detail_label111);
        avglab[1] = (TextView) rootView.findViewById(R.id.detail_label112);
        avglab[2] = (TextView) rootView.findViewById(R.id.detail_label121);
        avglab[3] = (TextView) rootView.findViewById(R.id.detail_label122);
        avglab[4] = (TextView) rootView.findViewById(R.id.detail_labelabi);
        info = (ImageView) rootView.findViewById(R.id.detail_info);
        placeholder = rootView.findViewById(R.id.detail_place_holder);

        // Opens the dialog only on ACTION_DOWN, yet returns true for every event, so the icon
        // consumes the whole gesture.
        onShowInfo = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.dialog_message_p_seminar)
                            .title("P-Seminar")
                            .positiveText(android.R.string.ok)
                            .show();
                }
                return true;
            }
        };

        // For a seminar one label is renamed: the third one for a W-Seminar, otherwise the first.
        if (mItem.getArt() == SubjectInfo.SEMINAR) {
            if (mItem.isWSeminar()) {
                avglab[2].setText("Seminararbeit");
            } else {
                avglab[0].setText("Gesamt");
            }
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LISTVIEW_STATE)) {
                lv.onRestoreInstanceState(savedInstanceState.getParcelable(LISTVIEW_STATE));
            }
            // Checks are restored before the mode starts. Otherwise onPrepareActionMode would
            // count zero checked items and finish the mode at once.
            if (savedInstanceState.getBoolean(ACTION_MODE) &&
                    savedInstanceState.containsKey(SELECTED_ITEMS)) {
                mAdapter.setChecked(savedInstanceState.getIntArray(SELECTED_ITEMS));
                ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mFabHolder was set in onAttach, which runs before this, and the list exists since
        // onCreateView.
        mFabHolder.onAttachFabToListView(lv);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mItem != null) {
            // A label is hidden when its half-year has the value HJL_NO_BEL, and shown again
            // otherwise, since the view may be reused after data changes.
            for (int i = 0; i < 5; i++) {
                if (mItem.hjl[i] == SubjectInfo.HJL_NO_BEL) {
                    avglab[i].setVisibility(View.INVISIBLE);
                } else {
                    avglab[i].setVisibility(View.VISIBLE);
                }
            }

            LabelAnimation.animateAchievement(avg, mItem);

            // Seminars have no fifth (Abi) column; a P-Seminar also shows the info icon and its
            // spacer.
            if (mItem.getArt() == SubjectInfo.SEMINAR) {
                avg[4].setVisibility(View.GONE);
                avglab[4].setVisibility(View.GONE);

                if (mItem.isPSeminar()) {
                    info.setVisibility(View.VISIBLE);
                    placeholder.setVisibility(View.VISIBLE);
                    info.setOnTouchListener(onShowInfo);
                }
            }
            // Refreshes the list after adds, removals or undo, which all call onResume.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
        // In multi mode a tap toggles the check. invalidate reruns onPrepareActionMode, which
        // updates the title and menu, and ends the mode when the count drops to 0.
        if (mAdapter.isMultiMode()) {
            mAdapter.toggleChecked(pos);
            actionMode.invalidate();
        } else {
            openForEdit(pos);
        }
    }

    /**
     * Opens the edit screen for the achievement at list position pos, passing the adapter's index
     * for that position rather than the raw position. A reply comes back through onActivityResult.
     */
    private void openForEdit(int pos) {
        try {
            Intent edit = new Intent(getActivity(), NewAchievementActivity.class);
            edit.putExtra("subject", mItemId);
            edit.putExtra("achievement", mAdapter.getItemIndex(pos));
            startActivityForResult(edit, REQUEST_UNDO);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UNDO) {
            if (resultCode == RESULT_UNDO) {
                // The reply's "achievements" extra is the list of achievements removed on the edit
                // screen, passed on to showUndo.
                @SuppressWarnings("unchecked")
                ArrayList<Achievement> achievement = (ArrayList<Achievement>) data.getSerializableExtra("achievements");
                showUndo(achievement);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement FABHolder; the rethrown exception names the offending
            // context.
            mFabHolder = (FABHolder) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FABHolder");
        }
    }

    /**
     * Announces removed achievements and offers to restore them. One item shows its description,
     * and any other count shows the number, e.g. 3 items gives "3 Leistungen wurden gelöscht". The
     * undo action keeps the same list and re-adds every element.
     */
    public void showUndo(final ArrayList<Achievement> ach) {
        String message;
        if (ach.size() == 1) {
            message = ach.get(0).getDescription() + " wurde gelöscht";
        } else {
            message = ach.size() + " Leistungen wurden gelöscht";
        }
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction("Rückgängig", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Achievement a : ach) {
                            mItem.addAchievement(a);
                        }
                        // Order matters: values are recomputed, then saved, then the screen is
                        // redrawn from them.
                        LogicManager.updateAllHJL();
                        DataManager.get().save();
                        onResume(); // Update View!
                    }
                }).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View v, int pos, long id) {
        mAdapter.setChecked(pos, true);
        // A long press checks the item first. The action mode is started only when not already in
        // multi mode; a running one is updated, as after a tap.
        if (!mAdapter.isMultiMode()) {
            ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        } else {
            actionMode.invalidate();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only whether a mode was active is stored. The checked positions are saved whenever the
        // list exists, and onCreateView reads them only if this flag is true.
        bundle.putBoolean(ACTION_MODE, actionMode != null);
        if (lv != null) {
            bundle.putParcelable(LISTVIEW_STATE, lv.onSaveInstanceState());
            bundle.putIntArray(SELECTED_ITEMS, mAdapter.getCheckedItems());
        }
    }

    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Entering multi mode and publishing mode here lets onItemClick and onItemLongClick
            // invalidate it.
            mAdapter.enterMultiMode();
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is rebuilt on every prepare, so the edit entry exists only while exactly
            // one item is checked.
            menu.clear();
            int checked = mAdapter.getCheckedItemCount();
            mode.setTitle(checked + " ausgewählt");
            switch (checked) {
                case 0:
                    // Finishing is posted to the list's queue instead of done inside this prepare
                    // call; the mode ends once this callback has returned.
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            actionMode.finish();
                        }
                    });
                    break;
                case 1:
                    getActivity().getMenuInflater().inflate(R.menu.cab_edit_remove, menu);
                    break;
                default:
                    getActivity().getMenuInflater().inflate(R.menu.cab_edit_remove, menu);
                    menu.removeItem(R.id.action_edit);
                    break;
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    // The position is read before finish, because finishing exits multi mode. A
                    // negative value means nothing was checked, so the edit screen is not opened.
                    int pos = mAdapter.getFirstCheckedItem();
                    actionMode.finish();
                    if (pos >= 0)
                        openForEdit(pos);
                    return true;
                case R.id.action_delete:
                    // Removes every checked achievement, saves, redraws, then offers undo with the
                    // same list before ending the mode.
                    ArrayList<Achievement> ach = mAdapter.getCheckedAchievements();
                    for (Achievement a : ach) {
                        mItem.removeAchievement(a);
                    }
                    DataManager.get().save();
                    onResume(); // Update View!
                    showUndo(ach);
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode marks the mode as gone for onSaveInstanceState.
            mAdapter.exitMultiMode();
            actionMode = null;
        }
    }
}
