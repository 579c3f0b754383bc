package de.bellerio.abicalc.app.wizard.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pages of a wizard and passes their data changes on to the registered listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;
    private List<ModelCallbacks> mListeners = new ArrayList<>();
    private PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
        // Built once; the pages keep their values in Page.mData anyway.
        mRootPageList = onNewRootPageList();
    }

    /**
     * Builds the pages of this wizard in the order they are shown.
     */
    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    /**
     * Returns null if no page has this key.
     */
    public Page findByKey(String key) {
        for (Page page : mRootPageList) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    public List<Page> getCurrentPageSequence() {
        return mRootPageList;
    }
}
