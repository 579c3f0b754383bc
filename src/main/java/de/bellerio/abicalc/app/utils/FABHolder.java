/*
 * Exposes a floating action button and a hook that attaches it to a ListView.
 */
package de.bellerio.abicalc.app.utils;

import android.support.design.widget.FloatingActionButton;
import android.widget.ListView;

public interface FABHolder {

    FloatingActionButton getFAB();

    void onAttachFabToListView(ListView list);
}
