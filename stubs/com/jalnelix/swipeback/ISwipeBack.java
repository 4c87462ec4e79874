/*
 * Stand-in for the maker's swipe-back library: an activity that can be swiped away.
 */
package com.jalnelix.swipeback;

import android.view.MotionEvent;

public interface ISwipeBack {
    boolean supportSlideBack();

    void superEventDispatch(MotionEvent event);
}
