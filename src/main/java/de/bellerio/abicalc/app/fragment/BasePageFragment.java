package de.bellerio.abicalc.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.bellerio.abicalc.app.activity.SetupActivity;
import de.bellerio.abicalc.app.wizard.model.Page;

/**
 * Superclass of the wizard page fragments. It finds its page through the "key" argument in the
 * model of the hosting SetupActivity. It declares no mData, so mData inside the nested page
 * fragments still means the static Page.mData of the enclosing page class.
 */
public class BasePageFragment extends Fragment {
    protected Page mPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which already reads the page title.
        String key = getArguments().getString("key");
        mPage = ((SetupActivity) getActivity()).getWizardModel().findByKey(key);
    }
}
