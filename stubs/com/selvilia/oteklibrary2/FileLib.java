// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2;

import android.content.Context;

import java.io.File;

public class FileLib {

    /** The app's external files folder, with no trailing "/", or "" when there is none. */
    public static String getExternalDataFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getPath();
    }

    public static boolean isFileExsist(String path) {
        return new File(path).isFile();
    }
}
