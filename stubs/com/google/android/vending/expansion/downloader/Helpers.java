// Stand-in for the Play expansion-file downloader library, which is not served here.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {

    /** The folder where Google Play saves the app's expansion files. */
    public static String getSaveFilePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
    }
}
