package de.bellerio.abicalc.app.wizard.model;

/**
 * Told by a page whenever its data in Page.mData changed.
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);
}
