package de.bellerio.abicalc.app.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of the setup wizard. All pages keep their values in the shared static mData bundle,
 * so later pages read what earlier pages stored.
 */
public abstract class Page {
    /**
     * Shared by all pages. Never null: the page constructors already read and write it.
     */
    public static Bundle mData = new Bundle();

    protected ModelCallbacks mCallbacks;
    protected String mTitle;

    protected Page(ModelCallbacks callbacks, String title) {
        mCallbacks = callbacks;
        mTitle = title;
    }

    /**
     * The title serves as key, so it must be unique within the wizard.
     */
    public String getKey() {
        return mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    /**
     * A page without checks is always completed.
     */
    public boolean isCompleted() {
        return true;
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }
}
