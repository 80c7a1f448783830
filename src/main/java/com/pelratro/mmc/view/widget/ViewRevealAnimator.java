/*
 * ViewAnimator that only moves forward and fades each page in and out with the platform
 * animations. showNext refuses to wrap around from the last page. The optional PageListener hears
 * once per forward move onto the last page, which the layout can use to show a final control.
 */
package com.pelratro.mmc.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

/**
 * Shows its children one page at a time; showNext fades the next page in and stops at the last
 * one, telling the PageListener when it gets there.
 */
public class ViewRevealAnimator extends ViewAnimator {

    private PageListener pageListener;

    public ViewRevealAnimator(Context context) {
        // Both constructors end in the two-argument one, so the fades are always set up.
        this(context, null);
    }

    public ViewRevealAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Does nothing on the last page, instead of wrapping round to the first as ViewAnimator does.
     */
    @Override
    public void showNext() {
        // With 3 pages: showing 0 moves to 1 with no callback; showing 1 moves to 2 and calls
        // lastPageReached; showing 2 does nothing. With no pages, -1 stops the call.
        if (getDisplayedChild() < getChildCount() - 1) {
            super.showNext();
            // Checked after the move, so the callback only fires when a call has just arrived at
            // the last page.
            if (getDisplayedChild() == getChildCount() - 1 && pageListener != null) {
                pageListener.lastPageReached();
            }
        }
    }

    public static interface PageListener {
        /** Called when the last page is shown. */
        public void lastPageReached();
    }
}
