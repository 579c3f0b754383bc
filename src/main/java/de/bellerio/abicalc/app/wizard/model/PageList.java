package de.bellerio.abicalc.app.wizard.model;

import java.util.ArrayList;

/**
 * The pages of a wizard in the order they are shown.
 */
public class PageList extends ArrayList<Page> {

    public PageList(Page... pages) {
        for (Page page : pages) {
            add(page);
        }
    }
}
