/*
 * A WebView that allows only horizontal scrolling: every scroll change is followed by a scroll
 * back to vertical offset zero at the same horizontal offset.
 */
package com.torsatro.hjyfx.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class CustomWebView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    /**
     * scrollTo(l, 0) triggers this callback again with t equal to 0, and that second scrollTo
     * changes nothing, so the recursion stops after one extra call.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Keep the content pinned vertically; only horizontal scrolling is allowed
        scrollTo(l, 0)
    }
}
