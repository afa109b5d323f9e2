/*
 * Switches a ViewPager's swiping on and off with one flag. While the flag is set, both touch hooks
 * return false: the pager neither takes a gesture from its pages nor scrolls on one, so pages
 * change only from code.
 */
package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can be kept from swiping; pages then change only through setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean mNoScroll = false;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.mNoScroll = noScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mNoScroll) return false;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves the gesture with the child views, so the buttons and lists
        // inside a page still get their touches.
        if (mNoScroll) return false;
        return super.onInterceptTouchEvent(ev);
    }
}
