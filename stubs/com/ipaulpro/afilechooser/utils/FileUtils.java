/*
 * Small working stand-in, written for this project, for a library that no registry serves.
 * It holds only the members this app calls.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * An intent to pick any openable file, for Intent.createChooser.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
