// Stand-in for Google's ads SDK (com.google.android.gms.ads), which is not served here.
package com.google.android.gms.ads;

public class AdSize {
    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int m_widthDp;
    final int m_heightDp;

    public AdSize(int widthDp, int heightDp) {
        m_widthDp = widthDp;
        m_heightDp = heightDp;
    }
}
