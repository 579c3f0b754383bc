/*
 * Builds a single overview list and keeps it up to date. The list has a header with the abinote,
 * the points out of 900 and a hurdle count, then the SummaryListAdapter rows, a second header and
 * nine display-only checkboxes, all joined in one MergeAdapter. The figures are computed off the
 * main thread by the nested AsyncOverviewCalc loader under id 10 and applied in onLoadFinished.
 * That loader is restarted when DataManager.changed is set, when an activity result is OK, or when
 * either action mode ends. Two action modes, a test mode and a fast input mode, share the
 * actionMode and fastInputMode fields; while one is open, a row tap opens PlayHJLDialog instead of
 * switching the subject. The host activity must implement OnSubjectChangedListener and FABHolder.
 */
package de.bellerio.abicalc.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.commonsware.cwac.merge.MergeAdapter;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.adapter.SummaryListAdapter;
import de.bellerio.abicalc.app.dialog.PlayHJLDialog;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.manager.OverviewDataHandler;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.utils.FABHolder;
import de.bellerio.abicalc.app.utils.LabelAnimation;
import de.bellerio.abicalc.app.utils.OnSubjectChangedListener;

import java.util.Calendar;

public class OverviewAbiFragment extends ListFragment implements LoaderManager.LoaderCallbacks<OverviewDataHandler>,
   AdapterView.OnItemClickListener {
   /**
    * Used both as an argument key and as a saved-state key; it is public so callers can open the
    * fragment directly in fast input mode.
    */
   public final static String FAST_INPUT_MODE = "fast_input_mode";
   private final static String LISTVIEW_STATE = "listview_state";
   private final static String ACTION_MODE = "action_mode";
   private ListView listView;
   private OnSubjectChangedListener mListener;
   private SummaryListAdapter summaryAdapter;
   private TextView txtAbiNote;
   private TextView txtAbiNoteDetail;
   private TextView txtOverviewHuerden;
   /**
    * The last abinote shown; -1 marks that nothing has been shown yet, so the first result is set
    * without animation.
    */
   private float prevAbiNote;
   /**
    * One checkbox per entry of R.array.huerde; cb[i] is checked when admissionRequirementFailed[i]
    * is false.
    */
   private CheckBox[] cb;
   private FABHolder mFabHolder;

   /**
    * Non-null only while one of the two action modes is open; onItemClick and onSaveInstanceState
    * both test it.
    */
   private ActionMode actionMode = null;
   private boolean fastInputMode = false;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FrameLayout rootView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
      listView = (ListView) rootView.findViewById(android.R.id.list);
      listView.setDividerHeight(0);

      boolean start_action_mode = false;
      if (getArguments() != null) {
         // Check the mode in which the activity is loaded first.
         fastInputMode = getArguments().getBoolean(FAST_INPUT_MODE);
         start_action_mode = fastInputMode;
         // Reset arguments
         getArguments().putBoolean(FAST_INPUT_MODE, false);
      }
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey(LISTVIEW_STATE)) {
            // Restore ListView state (scroll position)
            listView.onRestoreInstanceState(savedInstanceState.getParcelable(LISTVIEW_STATE));
         }
         // Restore fast input mode state
         fastInputMode = savedInstanceState.getBoolean(FAST_INPUT_MODE);
         // Saved state is read after the arguments, so its values win when both are present.
         start_action_mode = savedInstanceState.getBoolean(ACTION_MODE);
      }

      // Mode choice: with the action flag set, fastInputMode false opens test mode and true opens
      // fast input mode. For example, saved ACTION_MODE true and FAST_INPUT_MODE true reopen fast
      // input mode.
      if (start_action_mode && !fastInputMode) {
         startActionMode();
      } else if (start_action_mode) {
         startFastInputMode();
      }

      return rootView;
   }

   /**
    * Casts the host to AppCompatActivity; onAttach checks only the two listener interfaces, not
    * this type.
    */
   public void startActionMode() {
      ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
   }

   public void startFastInputMode() {
      ((AppCompatActivity) getActivity()).startSupportActionMode(new FastHJLInputModeCallback());
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      AppCompatActivity context = (AppCompatActivity) getActivity();

      getListView().setVerticalScrollBarEnabled(false);
      // The order in which pieces are added to the MergeAdapter sets their list positions: header,
      // subject rows, hurdle header, checkbox block.
      MergeAdapter mergeAdapter = new MergeAdapter();

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.abi_overview_header, null, false);

      txtAbiNote = (TextView) headerView.findViewById(R.id.abinote);
      txtAbiNoteDetail = (TextView) headerView.findViewById(R.id.abinote_detail);
      txtOverviewHuerden = (TextView) headerView.findViewById(R.id.overview_huerden);
      mergeAdapter.addView(headerView);

      // Reset on every view creation, so the first result after a rotation is shown without
      // animation.
      prevAbiNote = -1;
      summaryAdapter = new SummaryListAdapter(context);
      mergeAdapter.addAdapter(summaryAdapter);

      LinearLayout headerHuerden = (LinearLayout) inflater.inflate(R.layout.huerden_header, null, false);
      mergeAdapter.addView(headerHuerden);

      String[] txtHuerden = getResources().getStringArray(R.array.huerde);
      int c = getResources().getColor(android.R.color.primary_text_light);
      LinearLayout hu = new LinearLayout(context);
      hu.setOrientation(LinearLayout.VERTICAL);
      hu.setPadding(48, 16, 16, 16);
      // Exactly nine checkboxes are built, so R.array.huerde needs at least nine entries or the
      // loop fails on txtHuerden[i].
      cb = new CheckBox[9];
      for (int i = 0; i < 9; i++) {
         cb[i] = new CheckBox(context);
         // All interaction is switched off, so the checkboxes only display state set in
         // onLoadFinished and never take taps from the list.
         cb[i].setClickable(false);
         cb[i].setFocusable(false);
         cb[i].setFocusableInTouchMode(false);
         cb[i].setLongClickable(false);
         cb[i].setText(txtHuerden[i]);
         cb[i].setTextAppearance(context, android.R.style.TextAppearance_Small);
         cb[i].setTextColor(c);
         hu.addView(cb[i]);
      }
      mergeAdapter.addView(hu);

      setListAdapter(mergeAdapter);
      listView.setOnItemClickListener(this);

      // restartLoader discards a cached result after data changed elsewhere; initLoader otherwise
      // reuses the existing loader's last result, for example after rotation. The flag is cleared
      // first so onResume does not reload again.
      if (DataManager.changed) {
         DataManager.changed = false;
         context.getSupportLoaderManager().restartLoader(10, null, this);
      } else {
         context.getSupportLoaderManager().initLoader(10, null, this);
      }

      // Attached after the adapter is set, so the FAB binds to the list in its final state.
      mFabHolder.onAttachFabToListView(listView);
   }

   @Override
   public void onResume() {
      super.onResume();
      getActivity().setTitle("Übersicht");
      // Passing null tells the host that no single subject is selected on this screen.
      mListener.onSubjectChanged(null);
      if (DataManager.changed) {
         DataManager.changed = false;
         getActivity().getSupportLoaderManager().restartLoader(10, null, this);
      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      try {
         // Set the OnSubjectChangedListener
         mListener = (OnSubjectChangedListener) context;
         // Set the FABHolder
         mFabHolder = (FABHolder) context;
      } catch (ClassCastException e) {
         // The container activity does not implement the required interfaces
         throw new ClassCastException(context.toString()
            + " must implement OnSubjectChangedListener and FABHolder");
      }
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      // Both flags are stored so that onCreateView can reopen the same action mode after
      // recreation.
      super.onSaveInstanceState(bundle);
      // Store whether an action mode is active
      bundle.putBoolean(ACTION_MODE, actionMode != null);
      bundle.putBoolean(FAST_INPUT_MODE, fastInputMode);
      // Store current listfragment state (scroll_position)
      if (listView != null) {
         bundle.putParcelable(LISTVIEW_STATE, listView.onSaveInstanceState());
      }
   }

   @Override
   public Loader<OverviewDataHandler> onCreateLoader(int id, Bundle args) {
      // forceLoad starts the background computation right away, so the loader does not wait for a
      // separate start request.
      AsyncOverviewCalc loader = new AsyncOverviewCalc(getActivity());
      loader.forceLoad();
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<OverviewDataHandler> loader, OverviewDataHandler data) {
      // The value is animated only when a previous value exists and differs. For example, 2.3
      // followed by 2.1 animates, while a previous value of -1 sets the text directly.
      if (prevAbiNote != -1.0f && prevAbiNote != data.abinote)
         LabelAnimation.animateAbi(txtAbiNote, "" + data.abinote);
      else
         txtAbiNote.setText("" + data.abinote);
      prevAbiNote = data.abinote;
      String text = "Mit " + data.abi_points + "P von 900P. ";

      // A better grade is only reported above 1.0; at 1.0 the text ends after the points. A gap of
      // one point uses the singular wording.
      if (data.abinote > 1.0) {
         if (data.needed_points == 1)
            text += "1P fehlt zur " + data.better_abinote + ".";
         else
            text += data.needed_points + "P fehlen zur " + data.better_abinote + ".";
      }

      txtAbiNoteDetail.setText(text);

      // More than one hurdle gives the plural text, exactly one gives the singular text, and zero
      // hides the label.
      if (data.huerdenCount > 1) {
         txtOverviewHuerden.setVisibility(View.VISIBLE);
         txtOverviewHuerden.setText(data.huerdenCount + " Hürden → Nicht bestanden!");
      } else if (data.huerdenCount == 1) {
         txtOverviewHuerden.setVisibility(View.VISIBLE);
         txtOverviewHuerden.setText("Eine Hürde → Nicht bestanden!");
      } else {
         txtOverviewHuerden.setVisibility(View.GONE);
      }
      // The summary rows read their data from the adapter itself; notifying it redraws them with
      // the recalculated values.
      summaryAdapter.notifyDataSetChanged();
      for (int i = 0; i < 9; i++)
         cb[i].setChecked(!data.admissionRequirementFailed[i]);
   }

   @Override
   public void onLoaderReset(Loader<OverviewDataHandler> loader) {
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position counts across the whole merged list, and the item found there is cast to
      // Subject.
      Subject sub = (Subject) parent.getAdapter().getItem(position);
      // With no action mode open, the host switches to the subject; in either mode the subject's
      // values are entered through the dialog.
      if (actionMode == null) {
         mListener.onSubjectShouldChange(sub);
      } else {
         showPlayDialog(sub, this);
      }
   }

   /**
    * For each subject and each of five half-years, a value that is not a prognosis and is not
    * negative becomes an achievement. It is dated seven days after DateManager.beg_hj[i] and named
    * Halbjahresleistung unless the double-points rules below change it.
    */
   public void saveEnteredHJL() {
      for (Subject sub : LogicManager.subjectList) {
         for (int i = 0; i < 5; i++) {
            // Add new achievement
            if (!sub.prognosis[i] && sub.hjlCombined[i] >= 0) {
               int p = sub.hjlCombined[i];
               // The calendar is cloned so that adding seven days does not shift the shared
               // half-year start date.
               Calendar cal = (Calendar) DateManager.beg_hj[i].clone();
               cal.add(Calendar.DATE, 7);
               Achievement ach = new Achievement(p, 0, cal);
               ach.setCustom("Halbjahresleistung");
               if (sub.isDoublePoints(i)) {
                  // Double points in some subjects
                  if (sub.isPSeminar()) {
                     ach.setCustom("Gesamtleistung");
                  } else {
                     ach.setTyp(Achievement.SEMINARARBEIT);
                     ach.setCustom("Seminararbeit");
                  }
                  // half rounds down. For an even p only one achievement of p / 2 is added; for
                  // example, p = 12 gives a single achievement of 6 points.
                  int half = p / 2;
                  ach.setPoints(half);
                  // For an odd p, the first part is added here and the second part is added by the
                  // shared call below. For a P-Seminar, p = 13 gives 6 and 7 points; for a W-Seminar,
                  // p = 25 gives 12 and 14, as (3 * 12 + 14) / 2 = 25.
                  if ((p % 2) == 1) {
                     if (sub.isPSeminar()) {
                        sub.addAchievement(ach);
                        ach = new Achievement(p - half, 0, cal);
                     } else {
                        sub.addAchievement(ach);
                        ach = new Achievement(p * 2 - half * 3, 0, cal);
                        ach.setTyp(Achievement.SEMINARARBEITSPRAESENTATION);
                        ach.setCustom("Seminararbeitspräsentation");
                     }
                  }
               }
               // Adds either the single achievement or, for an odd double-points value, the second
               // part built above.
               sub.addAchievement(ach);
            }
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only an OK result recalculates contributions and reloads; a cancelled result leaves the
      // list unchanged.
      if (resultCode == Activity.RESULT_OK) {
         LogicManager.updateAllContributions();
         getActivity().getSupportLoaderManager().restartLoader(10, null, this);
      }
   }

   private void showPlayDialog(Subject sub, Fragment fragment) {
      // Create an instance of the dialog fragment and show it
      int cur_shown_id = LogicManager.subjectList.indexOf(sub);

      Bundle arguments = new Bundle();
      arguments.putInt("item_id", cur_shown_id);
      arguments.putBoolean(FAST_INPUT_MODE, fastInputMode);
      PlayHJLDialog play = new PlayHJLDialog();
      play.setTargetFragment(fragment, 0);
      play.setArguments(arguments);
      play.show(getActivity().getSupportFragmentManager(), "fragment_play_hjl");
   }

   /**
    * Fast input mode: values entered through the dialog are turned into achievements on save, and
    * data is persisted when the mode closes.
    */
   private final class FastHJLInputModeCallback implements ActionMode.Callback {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         actionMode = mode;
         fastInputMode = true;
         mode.setTitle("HJL Eingabemodus");
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = getActivity().getMenuInflater();
         inflater.inflate(R.menu.new_achievement_action_bar, menu);
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         switch (item.getItemId()) {
            case R.id.action_save:
               // Saving before finish matters, because finish triggers onDestroyActionMode, which
               // recalculates and saves with the new achievements.
               saveEnteredHJL();
               // Action picked, so close the CAB
               actionMode.finish();
               return true;
            default:
               return false;
         }
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Order: recalculate, refresh half-year values, persist, then reload the overview from
         // the updated state.
         LogicManager.forceReCalc();
         LogicManager.updateAllHJL();
         DataManager.get().save();
         // Reload list
         getActivity().getSupportLoaderManager().restartLoader(10, null, OverviewAbiFragment.this);
         // A null actionMode means no mode is active. onItemClick and onSaveInstanceState rely on
         // this, and a test mode started later is no fast input.
         actionMode = null;
         fastInputMode = false;
      }
   }

   /**
    * Test mode: values can be tried out through the dialog. Closing it recalculates and reloads
    * but, unlike fast input mode, does not call DataManager.save.
    */
   private final class ActionModeCallback implements ActionMode.Callback {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         actionMode = mode;
         mode.setTitle("Testmodus");
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         MenuInflater inflater = getActivity().getMenuInflater();
         inflater.inflate(R.menu.info, menu);
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         switch (item.getItemId()) {
            case R.id.action_info:
               showPlayExpl();
               return true;
            default:
               return false;
         }
      }

      private void showPlayExpl() {
         new MaterialDialog.Builder(getActivity())
            .content(R.string.dialog_message_play_mode)
            .title(R.string.play_mode)
            .positiveText(android.R.string.ok)
            .show();
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         LogicManager.forceReCalc();
         LogicManager.updateAllHJL();
         // Reload list
         getActivity().getSupportLoaderManager().restartLoader(10, null, OverviewAbiFragment.this);
         actionMode = null;
      }
   }

   /**
    * Static nested class, so it holds no reference to the fragment. Each loader keeps one
    * OverviewDataHandler and overwrites that same object on every load.
    */
   public static class AsyncOverviewCalc extends AsyncTaskLoader<OverviewDataHandler> {
      OverviewDataHandler mDataHandler = new OverviewDataHandler();

      public AsyncOverviewCalc(Context context) {
         super(context);
      }

      @Override
      public OverviewDataHandler loadInBackground() {
         mDataHandler.abi_points = LogicManager.getAbiPoints();
         mDataHandler.abinote = LogicManager.getAbiGrade(mDataHandler.abi_points);

         // Find the number of points needed for the next better grade
         mDataHandler.better_abinote = 0f;
         // Tries abi_points + 1, + 2, … until a grade lower than the current one appears, stopping
         // before the sum reaches 900. For example, with 600 points, if 601 to 617 give the same
         // grade and 618 a lower one, needed_points is 18. If abi_points is 899 or more, no point
         // total is tried and better_abinote stays 0.
         mDataHandler.needed_points = 1;
         while (mDataHandler.needed_points + mDataHandler.abi_points < 900) {
            mDataHandler.better_abinote = LogicManager.getAbiGrade(mDataHandler.abi_points
               + mDataHandler.needed_points);
            if (mDataHandler.better_abinote < mDataHandler.abinote)
               break;
            mDataHandler.needed_points++;
         }
         // Runs after the points and grade are set, on the same handler instance that is returned.
         mDataHandler.updateAdmissionRequirement();
         return mDataHandler;
      }

      @Override
      public void deliverResult(OverviewDataHandler data) {
         super.deliverResult(data);
      }
   }
}
