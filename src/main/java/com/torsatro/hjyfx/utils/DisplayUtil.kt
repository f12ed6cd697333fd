package com.torsatro.hjyfx.utils

import android.app.Activity
import android.content.Context

object DisplayUtil {

    interface OnNavigationStateListener {
        fun onNavigationState(show: Boolean, barHeight: Int)
    }

    /**
     * Tells listener, each time the window's insets are applied, whether a navigation bar takes
     * the bottom of the screen and how high it is.
     */
    fun isNavigationBarExist(activity: Activity, listener: OnNavigationStateListener) {
        activity.window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            @Suppress("DEPRECATION")
            val barHeight = insets.systemWindowInsetBottom
            // Any bottom inset above 0 counts as a shown bar of that height.
            listener.onNavigationState(barHeight > 0, barHeight)
            // Passes the insets on to the default handling, so the decor view still lays out with
            // them. A later call replaces this listener.
            view.onApplyWindowInsets(insets)
        }
    }

    /**
     * Height of the status bar, which content has to keep clear of.
     */
    fun getSafeTopHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // 0 when the system defines no such dimen.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
