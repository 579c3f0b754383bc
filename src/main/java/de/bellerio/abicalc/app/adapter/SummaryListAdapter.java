/*
 * Feeds a list view with one row per subject whose show flag is set. The constructor and each
 * notifyDataSetChanged call copy those subjects from LogicManager.subjectList into a private list,
 * and all positions and items refer to that copy. getView inflates summary_row only when no view
 * is passed in for reuse, keeps its six text views in a ViewHolder stored as the view's tag, and
 * fills the name and the five result views on every call. Changes to subjectList or to show flags
 * reach the rows only after notifyDataSetChanged.
 */
package de.bellerio.abicalc.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.utils.LabelAnimation;

import java.util.ArrayList;

/**
 * One row per shown subject of LogicManager.subjectList with its five combined results
 * (hjlCombined), formatted and animated by LabelAnimation.
 */
public class SummaryListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * A filtered copy, so position 2 is the third shown subject, which lies further down in
     * LogicManager.subjectList when hidden subjects come before it.
     */
    private final ArrayList<Subject> subjects = new ArrayList<>();

    public SummaryListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        loadSubjects();
    }

    private void loadSubjects() {
        // Clearing first keeps a reload from appending the shown subjects a second time.
        subjects.clear();
        for (Subject sub : LogicManager.subjectList) {
            if (sub.show) {
                subjects.add(sub);
            }
        }
    }

    /**
     * Reads the shown subjects again before redrawing, so every row shows the current results.
     */
    @Override
    public void notifyDataSetChanged() {
        loadSubjects();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return subjects.size();
    }

    @Override
    public Subject getItem(int position) {
        return subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, not subjects, so after a reload the same id can stand for another
        // subject.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row looks its views up; a reused row gets its ViewHolder back
        // through the tag set below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.summary_row, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.summary_name);
            // Same order as hjlCombined: q11_1, q11_2, q12_1, q12_2, abi
            holder.results = new TextView[5];
            holder.results[0] = (TextView) convertView.findViewById(R.id.summary_q11_1);
            holder.results[1] = (TextView) convertView.findViewById(R.id.summary_q11_2);
            holder.results[2] = (TextView) convertView.findViewById(R.id.summary_q12_1);
            holder.results[3] = (TextView) convertView.findViewById(R.id.summary_q12_2);
            holder.results[4] = (TextView) convertView.findViewById(R.id.summary_abi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Subject sub = subjects.get(position);
        holder.name.setText(sub.toSplitString());
        LabelAnimation.animateKombAchievement(holder.results, sub);
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        TextView name;
        TextView[] results;
    }
}
