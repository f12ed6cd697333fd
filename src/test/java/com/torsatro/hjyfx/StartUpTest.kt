package com.torsatro.hjyfx

import android.Manifest
import android.os.Looper
import com.tencent.smtt.sdk.WebView
import com.torsatro.hjyfx.activity.StarUpActivity
import com.torsatro.hjyfx.h5.JsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun startOpensPortalWithBridge() {
        val activity = Robolectric.buildActivity(StarUpActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val x5 = activity.findViewById<WebView>(R.id.webView)
        val web = shadowOf(x5.view as android.webkit.WebView)
        println("url=" + web.lastLoadedUrl + " ua=" + (x5.view as android.webkit.WebView).settings.userAgentString)
        println("bridge=" + web.getJavascriptInterface("android"))
        assertEquals("https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("android") is JsInterface)
        val requested = shadowOf(activity).lastRequestedPermission
        println("perm=" + requested?.requestedPermissions?.toList())
    }
}
