/*
 * Lets the setup wizard pick the first school year and stores it as an int under FIRST_YEAR in the
 * page's data bundle, defaulting to the current calendar year. The page turns the stored year into
 * a review line. Its PageFragment fills a spinner with four three-year spans on every resume and
 * selects the one that matches the stored year. Each selection writes the matching start year back
 * and tells the page that its data changed.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.utils.SetupUtil;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.Calendar;

public class PageYear extends Page {
    public final static String FIRST_YEAR = "first_year";
    /**
     * Read once when the class loads, so the default year and every spinner offset are relative to
     * that moment's year for the life of the process.
     */
    private static int curYear = Calendar.getInstance().get(Calendar.YEAR);

    public PageYear(ModelCallbacks callbacks) {
        super(callbacks, "Ersteinrichtung");
        // Seeds the default only when the key is absent, so an existing value is not overwritten.
        if (!mData.containsKey(FIRST_YEAR)) {
            mData.putInt(FIRST_YEAR, curYear);
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Shown as a three-year span, e.g. a stored 2024 gives "2024-2026".
        int first_year = mData.getInt(FIRST_YEAR);
        dest.add(new ReviewItem("Besuch in ",
                String.format("%d-%d", first_year, first_year + 2),
                getKey()));
    }

    public static class PageFragment extends BasePageFragment implements AdapterView.OnItemSelectedListener {
        protected Spinner spin_year;

        /**
         * The page key travels in the argument bundle under "key", so it is kept when the fragment
         * is recreated.
         */
        public static PageFragment create(String key) {
            Bundle args = new Bundle();
            args.putString("key", key);
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.setup_page1, container, false);
            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
            // Kept in a field because the spinner is filled later, in onResume.
            spin_year = (Spinner) rootView.findViewById(R.id.first_year);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            int first_year = mData.getInt(FIRST_YEAR);

            // Entry y lists curYear-2+y and the next two years; with curYear 2024 the entries run
            // from "2022/2023/2024" to "2025/2026/2027".
            ArrayList<String> array_spinner = new ArrayList<>(4);
            for (int y = 0; y < 4; ++y) {
                array_spinner.add(String.format("%d/%d/%d",
                        curYear - 2 + y, curYear - 1 + y, curYear + y));
            }


            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    spin_year.getContext(),
                    android.R.layout.simple_spinner_item,
                    array_spinner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin_year.setAdapter(adapter);
            // Inverts the entry formula to get an index: a stored 2024 with curYear 2024 gives
            // index 2, the entry starting in 2024.
            SetupUtil.setSel(spin_year, first_year - curYear + 2);
            // Attached only after the new adapter and the initial selection are in place; a fresh
            // adapter is built on every resume.
            spin_year.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(AdapterView<?> list, View view, int pos, long id) {
            if (list.getId() == R.id.first_year) {
                // Position pos maps back to start year curYear-2+pos, e.g. pos 3 with curYear 2024
                // stores 2025.
                mData.putInt(FIRST_YEAR, curYear - 2 + pos);
                mPage.notifyDataChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
