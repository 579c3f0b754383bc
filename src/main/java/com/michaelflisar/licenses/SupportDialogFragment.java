package com.michaelflisar.licenses;

import android.os.Bundle;

/**
 * Contract for a dialog that can be shown from, and saved to, a Bundle.
 */
public interface SupportDialogFragment
{
    void show(Bundle savedInstanceState);

    void onSaveDialogInstanceState(Bundle outState);

    String getKey();

    boolean isShowing();
}
