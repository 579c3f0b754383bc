/*
 * Lets the user pick a branch from a five-row list and, for the last two rows, set the sk_extra
 * flag through a checkbox. The choice is kept in mData as the row index under "branch" and a
 * boolean under "sk_extra". The fragment's onResume fills the list, checks the stored row and
 * shows the checkbox only for index 3 or 4, clearing the flag otherwise. onItemClick and
 * onCheckedChanged write each change back and notify the page. PageConfig reads the flag, and
 * PageDecision reads the index.
 */
package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.adapter.SubItemList;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.Arrays;

public class PageFaculty extends Page {

    static final String BRANCH = "branch";
    static final String SK_EXTRA = "sk_extra";

    /**
     * Row i holds the abbreviation and full name for branch index i. The stored index 0 to 4
     * points into this table, and the tests branch > 2 here and branch == 1 in PageDecision depend
     * on this row order.
     */
    private static String[][] abrs = new String[][]{
            new String[]{"SG", "Sprachliches (einschließlich Humanistisches) Gymnasium"},
            new String[]{"NTG", "Naturwissenschaftlich-technologisches Gymnasium"},
            new String[]{"MuG", "Musisches Gymnasium"},
            new String[]{"WSG-W", "Wirtschafts- und Sozialwissenschaftliches Gymnasium (wirtschaftswissenschaftliches Profil)"},
            new String[]{"WSG-S", "Wirtschafts- und Sozialwissenschaftliches Gymnasium (sozialwissenschaftliches Profil)"}
    };

    public PageFaculty(ModelCallbacks callbacks) {
        super(callbacks, "Ausbildungsrichtung");

        // Written only on first creation: branch 1, the second row, with sk_extra false.
        if (!mData.containsKey(BRANCH)) {
            mData.putInt(BRANCH, 1);
            mData.putBoolean(SK_EXTRA, false);
        }
    }

    @Override
    public Fragment createFragment() {
        return PageFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        int branch = mData.getInt(BRANCH);
        // Shows the abbreviation only. Indices 3 and 4 add a second line; for example, branch 4
        // with sk_extra true gives "zweistündig".
        dest.add(new ReviewItem("Zweig", abrs[branch][0], getKey()));
        if (branch > 2) {
            boolean gsk = mData.getBoolean(SK_EXTRA);
            dest.add(new ReviewItem("Sozialkunde", gsk ? "zweistündig" : "einstündig", getKey()));
        }
    }

    public static class PageFragment extends BasePageFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
        protected CheckBox gsk;
        protected ListView sub;
        protected SubItemList abrAdapter;

        public static PageFragment create(String key) {
            Bundle args = new Bundle();
            args.putString("key", key);

            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.setup_page2, container, false);

            ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

            gsk = (CheckBox) rootView.findViewById(R.id.gsk_w);
            sub = (ListView) rootView.findViewById(R.id.abr);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            int branch = mData.getInt(BRANCH);
            boolean gsk_w = mData.getBoolean(SK_EXTRA);

            // subList(0, 5) covers all five rows, copied into a new list for the adapter.
            ArrayList<String[]> arr = new ArrayList<>(5);
            arr.addAll(Arrays.asList(abrs).subList(0, 5));
            abrAdapter = new SubItemList(getActivity(), R.id.title, arr);

            sub.setAdapter(abrAdapter);
            // Marks the stored row as checked; the default branch 1 checks the second row.
            sub.setItemChecked(branch, true);

            // SK Button
            if (branch > 2) {
                gsk.setVisibility(View.VISIBLE);
                gsk.setChecked(gsk_w);
            } else {
                gsk.setVisibility(View.GONE);
                // For rows 0 to 2 the flag is forced false in mData, so a value left from an
                // earlier pick of row 3 or 4 does not carry over.
                mData.putBoolean(SK_EXTRA, false);
                gsk.setChecked(false);
            }

            // Attached after the box has its state, so setting it above does not call
            // onCheckedChanged.
            gsk.setOnCheckedChangeListener(this);
            sub.setOnItemClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean state) {
            switch (buttonView.getId()) {
                case R.id.gsk_w:
                    mData.putBoolean(SK_EXTRA, state);
                    mPage.notifyDataChanged();
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.abr) {
                // Picking row 3 or 4 only reveals the box and keeps its current state and flag.
                // Any other row hides it and clears the flag before unchecking the box.
                if (position > 2) {
                    gsk.setVisibility(View.VISIBLE);
                } else {
                    gsk.setVisibility(View.GONE);
                    mData.putBoolean(SK_EXTRA, false);
                    gsk.setChecked(false);
                }
                mData.putInt(BRANCH, position);
                mPage.notifyDataChanged();
            }
            // Runs for every click, outside the id check, so the list refreshes to show the newly
            // checked row.
            abrAdapter.notifyDataSetChanged();
        }
    }
}
