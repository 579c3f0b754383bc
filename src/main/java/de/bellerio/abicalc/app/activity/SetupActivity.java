package de.bellerio.abicalc.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.fragment.PageAbitur;
import de.bellerio.abicalc.app.fragment.PageYear;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.WizardModel;
import de.bellerio.abicalc.app.wizard.model.ModelCallbacks;
import de.bellerio.abicalc.app.wizard.model.Page;
import de.bellerio.abicalc.app.wizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The setup wizard. Shows the pages of WizardModel one at a time, then a review of all choices,
 * and finally stores the new subject list and starts MainActivity.
 */
public class SetupActivity extends AppCompatActivity implements ModelCallbacks {
    private static final String STEP = "step";
    /* Set by WizardModel while it builds its pages */
    public static Context context;
    private WizardModel mWizardModel;
    private List<Page> mPages;
    /* Index of the shown page; mPages.size() is the review step */
    private int mStep;
    private View mContainer;
    private View mReview;
    private ListView mReviewList;
    private Button mPrevButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fresh start begins with empty data, so a second setup after a reset starts clean.
        if (savedInstanceState == null) {
            Page.mData = new Bundle();
        }
        // The model is built before super.onCreate, which recreates saved page fragments that look
        // up their page in it.
        mWizardModel = new WizardModel(this);
        mPages = mWizardModel.getCurrentPageSequence();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        mContainer = findViewById(R.id.setup_container);
        mReview = findViewById(R.id.setup_review);
        mReviewList = (ListView) findViewById(R.id.setup_review_list);
        mPrevButton = (Button) findViewById(R.id.setup_prev);
        mNextButton = (Button) findViewById(R.id.setup_next);

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStep < mPages.size()) {
                    mStep++;
                    showStep();
                } else {
                    finishSetup();
                }
            }
        });

        mWizardModel.registerListener(this);

        if (savedInstanceState == null) {
            mStep = 0;
            showStep();
        } else {
            // The fragment manager has already restored the page fragment of this step.
            mStep = savedInstanceState.getInt(STEP);
            if (mStep == mPages.size()) {
                fillReview();
            }
            updateViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STEP, mStep);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    /**
     * Back goes to the previous step; on the first page it leaves the wizard.
     */
    @Override
    public void onBackPressed() {
        if (mStep > 0) {
            mStep--;
            showStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        updateViews();
    }

    public WizardModel getWizardModel() {
        return mWizardModel;
    }

    /**
     * Puts a fresh fragment of the current page into the container, so its onResume reads what the
     * earlier pages stored. The review step removes the last page fragment and lists all choices.
     */
    private void showStep() {
        FragmentManager fm = getSupportFragmentManager();
        if (mStep < mPages.size()) {
            fm.beginTransaction().replace(R.id.setup_container, mPages.get(mStep).createFragment()).commitNow();
        } else {
            Fragment current = fm.findFragmentById(R.id.setup_container);
            if (current != null) {
                fm.beginTransaction().remove(current).commitNow();
            }
            fillReview();
        }
        updateViews();
    }

    /**
     * Next is enabled only while the shown page is completed; on the review step it finishes.
     */
    private void updateViews() {
        boolean review = mStep == mPages.size();
        mContainer.setVisibility(review ? View.GONE : View.VISIBLE);
        mReview.setVisibility(review ? View.VISIBLE : View.GONE);
        mPrevButton.setVisibility(mStep > 0 ? View.VISIBLE : View.INVISIBLE);
        if (review) {
            mNextButton.setText("Fertig");
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setText("Weiter");
            mNextButton.setEnabled(mPages.get(mStep).isCompleted());
        }
    }

    private void fillReview() {
        ArrayList<ReviewItem> items = new ArrayList<>();
        for (Page page : mPages) {
            page.getReviewItems(items);
        }
        mReviewList.setAdapter(new ArrayAdapter<ReviewItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ReviewItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDisplayValue());
                return row;
            }
        });
    }

    /**
     * Stores the setup: the first year, the subject list built and validated on the Abitur page
     * (with its Abitur values and additum), then saves and starts MainActivity with its first
     * start tutorial.
     */
    private void finishSetup() {
        DateManager.init(Page.mData.getInt(PageYear.FIRST_YEAR));
        LogicManager.subjectList = (ArrayList<Subject>) Page.mData.getSerializable(PageAbitur.SUBJECT_LIST);
        // DataManager.reset() leaves no instance, so the setup after a reset needs a new one.
        if (DataManager.get() == null) {
            DataManager.init(getApplicationContext());
        }
        // save() recalculates all grades and contributions (LogicManager.updateAllHJL) first.
        DataManager.get().save();
        DataManager.first_start = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
