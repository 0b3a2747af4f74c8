// Stand-in for the interstitial of Google's ads SDK (com.google.android.gms.ads), which is not
// served here: a plain full-screen placeholder that serves no ad and reports every request as loaded.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd {

    private final Context m_context;
    private AdListener m_listener;

    public InterstitialAd(Context context) {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    /** Reports the request as loaded once the caller's code has run, as a network answer would. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) {
                    m_listener.onAdLoaded();
                }
            }
        });
    }

    /** Covers the screen with the placeholder; a tap or Back closes it. */
    public void show() {
        // Shows even when no ad has loaded, unlike the SDK, which then shows nothing.
        final Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(m_context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFFFFE082);
        view.setTextColor(0xFF3E2723);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
