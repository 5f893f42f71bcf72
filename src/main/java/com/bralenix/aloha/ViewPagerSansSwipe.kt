/*
 * A ViewPager with swipe paging off at first: while it is off, both touch handlers return false,
 * so drags never turn the page until setSwipePagingEnabled(true) is called.
 */
package com.bralenix.aloha

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ViewPagerSansSwipe
    (context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    // enable / disable pagination (swipe)
    private var swipeEnabled: Boolean = false

    init {
        this.swipeEnabled = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        return if (this.swipeEnabled) {
            super.onTouchEvent(event)
        } else false

    }

    // Returning false here lets touch events reach child views instead of being taken for paging.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        return if (this.swipeEnabled) {
            super.onInterceptTouchEvent(event)
        } else false

    }

    /**
     * (Dés)activer le swipe pour la pagination
     */
    fun setSwipePagingEnabled(swipeEnabled: Boolean) {
        // Both touch handlers read this flag, so the change applies from the next touch event.
        this.swipeEnabled = swipeEnabled
    }
}
