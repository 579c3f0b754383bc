package de.bellerio.abicalc.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;

import java.util.ArrayList;

/**
 * Rows of {abbreviation, full name} for a single-choice ListView. The radio button of a row
 * follows the list's checked position, so the list calls notifyDataSetChanged after a click.
 */
public class SubItemList extends ArrayAdapter<String[]> {
    private int textViewId;

    public SubItemList(Context context, int textViewId, ArrayList<String[]> items) {
        super(context, R.layout.sub_item_row, textViewId, items);
        this.textViewId = textViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.sub_item_row, parent, false);
        }
        String[] item = getItem(position);
        ((TextView) row.findViewById(textViewId)).setText(item[0]);
        ((TextView) row.findViewById(R.id.sub_item_name)).setText(item[1]);
        ((RadioButton) row.findViewById(R.id.sub_item_radio)).setChecked(((ListView) parent).isItemChecked(position));
        return row;
    }
}
