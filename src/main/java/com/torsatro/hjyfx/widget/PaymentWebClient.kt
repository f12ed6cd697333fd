package com.torsatro.hjyfx.widget

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Keeps the payment's web pages in the web view and hands a pay app's link (weixin://,
 * alipays:// ...) to that app.
 */
class PaymentWebClient(private val activity: Activity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Web links load in this view. Any other scheme goes to an outside app.
        if (url.startsWith("http://") || url.startsWith("https://")) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "未安装支付应用", Toast.LENGTH_SHORT).show()
        }
        // Returns true even when no app takes the link, so the view never tries to load a pay
        // app's scheme itself.
        return true
    }
}
