package de.bellerio.abicalc.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Lists the achievements of one subject, newest first. List positions therefore run against the
 * achievement indices of the subject; getItemIndex converts. In multi mode checked positions are
 * kept and drawn on a coloured background.
 */
public class DetailListAdapter extends BaseAdapter {
    private static final int CHECKED_COLOR = 0xFFB3E5FC;
    private final LayoutInflater inflater;
    private final Subject subject;
    /**
     * Checked list positions, in ascending order.
     */
    private final TreeSet<Integer> checked = new TreeSet<>();
    private boolean multiMode = false;

    public DetailListAdapter(Context context, Subject subject) {
        inflater = LayoutInflater.from(context);
        this.subject = subject;
    }

    @Override
    public int getCount() {
        return subject.getAchievements().size();
    }

    /**
     * Maps a list position to the index of the achievement in Subject.getAchievements().
     */
    public int getItemIndex(int pos) {
        return getCount() - 1 - pos;
    }

    @Override
    public Achievement getItem(int position) {
        return subject.getAchievements().get(getItemIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    /**
     * Keeps the positions checked so far, so a long press or a restore can check before entering.
     */
    public void enterMultiMode() {
        multiMode = true;
        notifyDataSetChanged();
    }

    public void exitMultiMode() {
        multiMode = false;
        checked.clear();
        notifyDataSetChanged();
    }

    public void toggleChecked(int pos) {
        setChecked(pos, !checked.contains(pos));
    }

    public void setChecked(int pos, boolean check) {
        if (check) {
            checked.add(pos);
        } else {
            checked.remove(pos);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the checked positions by the given ones, as returned by getCheckedItems.
     */
    public void setChecked(int[] positions) {
        checked.clear();
        for (int pos : positions) {
            checked.add(pos);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the checked list positions in ascending order.
     */
    public int[] getCheckedItems() {
        int[] positions = new int[checked.size()];
        int i = 0;
        for (int pos : checked) {
            positions[i++] = pos;
        }
        return positions;
    }

    public int getCheckedItemCount() {
        return checked.size();
    }

    /**
     * Returns the lowest checked list position, or -1 if none is checked.
     */
    public int getFirstCheckedItem() {
        return checked.isEmpty() ? -1 : checked.first();
    }

    public ArrayList<Achievement> getCheckedAchievements() {
        ArrayList<Achievement> list = new ArrayList<>();
        for (int pos : checked) {
            list.add(getItem(pos));
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.detail_row, parent, false);
        }
        TextView description = (TextView) convertView.findViewById(R.id.detail_row_description);
        TextView topic = (TextView) convertView.findViewById(R.id.detail_row_topic);
        TextView date = (TextView) convertView.findViewById(R.id.detail_row_date);
        TextView points = (TextView) convertView.findViewById(R.id.detail_row_points);

        Achievement a = getItem(position);
        description.setText(a.getDescription());
        // An empty topic takes no space.
        if (TextUtils.isEmpty(a.getTopic())) {
            topic.setVisibility(View.GONE);
        } else {
            topic.setVisibility(View.VISIBLE);
            topic.setText(a.getTopic());
        }
        date.setText(a.getDateString());
        points.setText(Integer.toString(a.getPoints()));

        convertView.setBackgroundColor(checked.contains(position) ? CHECKED_COLOR : Color.TRANSPARENT);
        return convertView;
    }
}
