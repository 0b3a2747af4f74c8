// Play host's part: Google Play delivers this content database as the main expansion file.
package com.selvilia.icosmostravellibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class SampleContent {

    /** Builds the sample content database at the main expansion file path and returns that path. */
    public static String install(Context context) {
        // Any failure, such as an unreadable package, an absent script resource or a bad
        // statement, is rethrown unchecked with its cause.
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            File dir = new File(Helpers.getSaveFilePath(context));
            dir.mkdirs();
            // Named main.<versionCode>.<package>.obb, so a package at version code 5 gets
            // main.5.<package>.obb in the save folder.
            File file = new File(dir, "main." + versionCode + "." + context.getPackageName() + ".obb");
            // Deleting first means each install starts from an empty database instead of adding to
            // tables left by a previous run.
            SQLiteDatabase.deleteDatabase(file);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = SampleContent.class.getResourceAsStream("/sample_content.sql")) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            // Line endings are normalized because statements are split on ";\n"; with CRLF endings
            // no split would happen.
            String script = out.toString("UTF-8").replace("\r\n", "\n");

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
            // All statements run in one transaction, so a failing one leaves no partial content:
            // setTransactionSuccessful is then never reached.
            db.beginTransaction();
            try {
                // Each statement must end with a semicolon at line end; blank pieces, such as
                // after the final one, are skipped.
                for (String statement : script.split(";\n")) {
                    if (statement.trim().length() > 0) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // The transaction is ended before close, and both run even when a statement
                // throws.
                db.endTransaction();
                db.close();
            }
            return file.getPath();
        } catch (Exception e) {
            throw new RuntimeException("Cannot install the sample content database", e);
        }
    }
}
