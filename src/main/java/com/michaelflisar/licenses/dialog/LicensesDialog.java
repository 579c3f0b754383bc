package com.michaelflisar.licenses.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.michaelflisar.licenses.SupportDialogFragment;
import com.michaelflisar.licenses.licenses.LicenseEntry;
import com.michaelflisar.licensesdialog.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference that opens a dialog listing the licences set by setLicences. Tapping a row shows or
 * hides its licence text. The dialog state (open rows, scroll position) round-trips through a
 * Bundle, so it can be reopened after recreation.
 */
public class LicensesDialog extends Preference implements SupportDialogFragment
{
    private static final String BUNDLE_KEY = "licenses_key";
    private static final String EXPANDED = "licenses_expanded";
    private List<LicenseEntry> licences = new ArrayList<>();
    private AlertDialog dialog;
    private LicenseAdapter adapter;

    public LicensesDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPersistent(false);
    }

    public void setLicences(List<LicenseEntry> list)
    {
        licences = list;
    }

    @Override
    protected void onClick()
    {
        showDialog(null);
    }

    @Override
    public void show(Bundle instance)
    {
        showDialog(instance.getBundle(BUNDLE_KEY));
    }

    @Override
    public void onSaveDialogInstanceState(Bundle out)
    {
        // Only valid while the dialog exists; dialog is null before the first show.
        Bundle state = dialog.onSaveInstanceState();
        state.putBooleanArray(EXPANDED, adapter.expanded);
        out.putBundle(BUNDLE_KEY, state);
    }

    @Override
    public boolean isShowing()
    {
        return dialog != null ? dialog.isShowing() : false;
    }

    /**
     * Builds and shows the dialog. state is null for a fresh dialog, otherwise the bundle that
     * onSaveDialogInstanceState stored.
     */
    private void showDialog(Bundle state)
    {
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.view_main, null);
        ListView lvLicenses = (ListView) view.findViewById(R.id.lvLicenses);
        adapter = new LicenseAdapter(context, licences);
        if (state != null)
        {
            // The rows that were open are opened again (the list is the same one).
            boolean[] expanded = state.getBooleanArray(EXPANDED);
            for (int i = 0; i < expanded.length; i++)
            {
                if (expanded[i])
                    adapter.toggle(i);
            }
        }
        lvLicenses.setAdapter(adapter);
        lvLicenses.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                adapter.toggle(position);
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.ld_licenses)
                .setView(view)
                // A button without listener just closes the dialog.
                .setPositiveButton(R.string.ld_back, null)
                .create();
        if (state != null)
            dialog.onRestoreInstanceState(state);
        dialog.show();
    }

    /**
     * One row_license per entry; llData with the licence text is visible for the open rows.
     */
    private static class LicenseAdapter extends BaseAdapter
    {
        private final Context context;
        private final List<LicenseEntry> entries;
        final boolean[] expanded;

        LicenseAdapter(Context context, List<LicenseEntry> entries)
        {
            this.context = context;
            this.entries = entries;
            expanded = new boolean[entries.size()];
        }

        /**
         * Opens or closes a row. Opening a row whose text is not read yet shows ld_loading and
         * reads the text in the background.
         */
        void toggle(int position)
        {
            expanded[position] = !expanded[position];
            LicenseEntry entry = entries.get(position);
            if (expanded[position] && entry.getLicense() == null)
                new LoadTask().execute(entry);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public LicenseEntry getItem(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.row_license, parent, false);
            LicenseEntry entry = entries.get(position);
            ((TextView) convertView.findViewById(R.id.tvLibrary)).setText(entry.getName());
            ((TextView) convertView.findViewById(R.id.tvAuthor)).setText(entry.getAuthor());
            // Some libraries have no version; the line stays empty then.
            ((TextView) convertView.findViewById(R.id.tvVersion)).setText(
                    entry.getVersion().length() > 0 ? "Version " + entry.getVersion() : "");
            ((TextView) convertView.findViewById(R.id.tvLicenseType)).setText(entry.getLicenseType());
            ((TextView) convertView.findViewById(R.id.tvLink)).setText(entry.getLink());

            View llData = convertView.findViewById(R.id.llData);
            if (expanded[position])
            {
                TextView tvLicense = (TextView) convertView.findViewById(R.id.tvLicense);
                String license = entry.getLicense();
                if (license == null)
                    tvLicense.setText(R.string.ld_loading);
                else if (entry.getCopyright().length() > 0)
                    tvLicense.setText(entry.getCopyright() + "\n\n" + license);
                else
                    tvLicense.setText(license);
                llData.setVisibility(View.VISIBLE);
            }
            else
            {
                llData.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Reads a licence text off the main thread, then redraws the rows.
         */
        private class LoadTask extends AsyncTask<LicenseEntry, Void, Void>
        {
            @Override
            protected Void doInBackground(LicenseEntry... params)
            {
                params[0].loadLicense();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                notifyDataSetChanged();
            }
        }
    }
}
