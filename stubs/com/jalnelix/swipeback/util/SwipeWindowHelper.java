/*
 * Stand-in for the maker's swipe-back library: a swipe that starts at the window's left edge and
 * crosses a third of its width finishes the activity and consumes the event; other events are
 * not consumed.
 */
package com.jalnelix.swipeback.util;

import android.app.Activity;
import android.view.MotionEvent;

import com.jalnelix.swipeback.ISwipeBack;

public class SwipeWindowHelper {
    private Activity activity;
    private final ISwipeBack swipeBack;
    private float startX = -1;

    public SwipeWindowHelper(Activity activity, ISwipeBack swipeBack) {
        this.activity = activity;
        this.swipeBack = swipeBack;
    }

    public boolean processTouchEvent(MotionEvent event) {
        if (activity == null || !swipeBack.supportSlideBack()) {
            return false;
        }
        int width = activity.getWindow().getDecorView().getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX() <= width / 20f ? event.getX() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (startX >= 0 && event.getX() - startX > width / 3f) {
                    startX = -1;
                    activity.finish();
                    return true;
                }
                return false;
            default:
                startX = -1;
                return false;
        }
    }

    public void destroy() {
        activity = null;
    }
}
