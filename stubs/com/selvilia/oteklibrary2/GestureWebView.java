// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports a horizontal fling to its swipe handler: a Message with arg1 1 for a
 * swipe to the left (next lesson) and 2 for a swipe to the right (previous lesson).
 */
public class GestureWebView extends WebView {

    private Handler m_swipeHandler;
    private float m_density = 1;

    private final GestureDetector m_detector;

    public GestureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (m_swipeHandler == null || e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) < 80 * m_density || Math.abs(dx) < 2 * Math.abs(dy)) {
                    return false;
                }
                Message msg = Message.obtain();
                msg.arg1 = dx < 0 ? 1 : 2;
                m_swipeHandler.sendMessage(msg);
                return true;
            }
        });
    }

    public void setSwipeHandler(Handler handler, float density) {
        m_swipeHandler = handler;
        m_density = density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
