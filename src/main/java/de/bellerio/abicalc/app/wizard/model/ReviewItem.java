package de.bellerio.abicalc.app.wizard.model;

import de.bellerio.abicalc.app.model.Subject;

/**
 * One line of the review step: a title and the chosen value of a page.
 */
public class ReviewItem {
    private String mTitle;
    private String mDisplayValue;
    /* Key of the page the item comes from */
    private String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }

    /**
     * A null subject means none was chosen.
     */
    public ReviewItem(String title, Subject value, String pageKey) {
        this(title, value != null ? value.toString() : "<Keine>", pageKey);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }
}
