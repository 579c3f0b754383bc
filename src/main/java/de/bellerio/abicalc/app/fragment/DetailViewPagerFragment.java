package de.bellerio.abicalc.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.utils.OnSubjectChangedListener;

/**
 * Pages one DetailFragment per subject. Page i shows LogicManager.subjectList.get(i), so pager
 * positions are indices into that list. The host activity must implement
 * OnSubjectChangedListener, or onAttach throws.
 */
public class DetailViewPagerFragment extends Fragment {
    /**
     * Index into LogicManager.subjectList of the first page shown.
     */
    public static final String ARG_ITEM_ID = "item_id";
    private ViewPager mPager;
    private OnSubjectChangedListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnSubjectChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSubjectChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_pager, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.detail_pager);
        mPager.setAdapter(new DetailPagerAdapter(getChildFragmentManager()));
        // A position saved with the pager's view state replaces this one on restore.
        mPager.setCurrentItem(getArguments().getInt(ARG_ITEM_ID, 0));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSubject(position);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the back stack, the host learns again which subject is shown.
        showSubject(mPager.getCurrentItem());
    }

    public void setPagerPosition(int position) {
        mPager.setCurrentItem(position);
    }

    /**
     * Tells the host the subject of the given page and shows its name as title.
     */
    private void showSubject(int position) {
        Subject sub = LogicManager.subjectList.get(position);
        getActivity().setTitle(sub.toString());
        mListener.onSubjectChanged(sub);
    }

    private static class DetailPagerAdapter extends FragmentStatePagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putInt(DetailFragment.ARG_ITEM_ID, position);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return LogicManager.subjectList.size();
        }
    }
}
