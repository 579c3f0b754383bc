package de.bellerio.abicalc.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;

import java.util.ArrayList;

/**
 * Entries of the navigation drawer: the overview first, then every subject of
 * LogicManager.subjectList, as the detail pager pages them. The current entry is drawn bold on a
 * grey background.
 */
public class SubjectListAdapter extends BaseAdapter {
    private static final String OVERVIEW = "Übersicht";
    private static final int SELECTED_COLOR = 0xFFDDDDDD;
    private final LayoutInflater inflater;
    private final ArrayList<Subject> subjects = new ArrayList<>();
    /**
     * The current subject, null while the overview is shown.
     */
    private Subject selected = null;

    public SubjectListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        loadSubjects();
    }

    /**
     * Reads the subjects again, so added or removed subjects appear after the next change.
     */
    private void loadSubjects() {
        subjects.clear();
        subjects.addAll(LogicManager.subjectList);
    }

    @Override
    public void notifyDataSetChanged() {
        loadSubjects();
        super.notifyDataSetChanged();
    }

    /**
     * Marks the entry of the given subject; null marks the overview.
     */
    public void setSelectedPos(Subject sub) {
        selected = sub;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return subjects.size() + 1;
    }

    /**
     * Position 0 is the overview and returns its text; every other position returns its Subject.
     */
    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return OVERVIEW;
        }
        return subjects.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_row, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_row_icon);
        TextView name = (TextView) convertView.findViewById(R.id.drawer_row_name);

        boolean isSelected;
        if (position == 0) {
            icon.setImageDrawable(null);
            name.setText(OVERVIEW);
            isSelected = selected == null;
        } else {
            Subject sub = subjects.get(position - 1);
            icon.setImageResource(sub.getIcon());
            name.setText(sub.toString());
            isSelected = sub.equals(selected);
        }
        name.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        convertView.setBackgroundColor(isSelected ? SELECTED_COLOR : Color.TRANSPARENT);
        return convertView;
    }
}
