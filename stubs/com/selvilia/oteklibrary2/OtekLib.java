// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OtekLib {

    public OtekLib(Context context) {
    }

    /**
     * Splits on the separator taken literally (not as a regular expression). Empty fields are
     * kept, so "a^b^" gives {"a", "b", ""}; a string without the separator gives {s}.
     */
    public static String[] OtekStringSplit(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, pos));
            start = pos + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** Width and height of the screen in dp, for the current orientation. */
    public static Point getScreenSizeInDp(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return new Point(config.screenWidthDp, config.screenHeightDp);
    }

    public static int convDpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The text of an asset file, or "" when it cannot be read. */
    public static String getTextFromFileInResource(String assetPath, Context context) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes each span from startMark to endMark. With removeMarks the marks go too; without it
     * they stay and only the text between them goes.
     */
    public String removeTextWithingMarks(String text, String startMark, String endMark, boolean removeMarks) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = text.indexOf(startMark, pos)) >= 0) {
            int end = text.indexOf(endMark, start + startMark.length());
            if (end < 0) {
                break;
            }
            sb.append(text, pos, start);
            if (!removeMarks) {
                sb.append(startMark).append(endMark);
            }
            pos = end + endMark.length();
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }

    /**
     * The page head from the template asset, up to and including the body tag: the template's
     * %width, %height, %fontsize, %marginleft, %marginright, %margintop, %marginbottom and
     * %cssclass are filled in; extraHead and extraScript go in just before the head ends.
     */
    public String CreateHtmlHead(Context context, int widthDp, int heightDp, int fontSize, int marginLeft,
                                 int marginRight, int marginTop, int marginBottom, String templateAsset,
                                 String cssClass, String extraHead, String extraScript) {
        int[] fontSizesPx = {16, 20, 24};
        String head = getTextFromFileInResource(templateAsset, context);
        head = head.replace("%width", String.valueOf(widthDp))
                .replace("%height", heightDp < 0 ? "auto" : heightDp + "px")
                .replace("%fontsize", String.valueOf(fontSizesPx[Math.max(0, Math.min(2, fontSize))]))
                .replace("%marginleft", String.valueOf(marginLeft))
                .replace("%marginright", String.valueOf(marginRight))
                .replace("%margintop", String.valueOf(marginTop))
                .replace("%marginbottom", String.valueOf(marginBottom))
                .replace("%cssclass", cssClass)
                .replace("</head>", extraHead + extraScript + "</head>");
        return head;
    }

    public BitmapFactory.Options getBitmapOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    /** The size in pixels of a drawable's bitmap. */
    public Point getImageSize(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /** The drawable's bitmap stretched to widthDp x heightDp. */
    public Drawable getTailoredDrawable(Context context, int drawableRes, int widthDp, int heightDp, float factor) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, convDpToPx(context, widthDp)),
                Math.max(1, convDpToPx(context, heightDp)), true);
        return new BitmapDrawable(context.getResources(), scaled);
    }
}
