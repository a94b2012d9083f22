// Stand-in for aFileChooser's FileUtils, which no registry here serves: only the member that
// MainActivity calls.
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public class FileUtils {

    /**
     * An intent that asks the system for any openable content; the caller narrows its type.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
