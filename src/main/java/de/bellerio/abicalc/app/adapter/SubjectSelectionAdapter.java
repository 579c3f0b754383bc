package de.bellerio.abicalc.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bellerio.abicalc.app.model.Subject;

import java.util.ArrayList;

/**
 * Spinner adapter showing subjects by name. A null entry stands for no subject and shows
 * "&lt;Keine&gt;".
 */
public class SubjectSelectionAdapter extends ArrayAdapter<Subject> {

    public SubjectSelectionAdapter(Context context, ArrayList<Subject> subjects) {
        super(context, android.R.layout.simple_spinner_item, subjects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * ArrayAdapter would call toString on a null entry, so the text is set here.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        Subject subject = getItem(position);
        view.setText(subject != null ? subject.toString() : "<Keine>");
        return view;
    }
}
