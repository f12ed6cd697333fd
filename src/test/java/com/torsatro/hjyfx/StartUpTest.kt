/*
 * Starts the app in a fresh harness and checks what it does at launch: the portal URL it loads,
 * the user agent suffix, the ext info from the bridge, the hidden floating ball, and its storage
 * permission request.
 */
package com.torsatro.hjyfx

import android.Manifest
import android.view.View
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun startOpensThePortalWithTheBridgeAndAHiddenBall() {
        val h = AppHarness()
        assertEquals("https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER", h.portal.lastLoadedUrl)
        val web = h.activity.findViewById<WebView>(R.id.webView).view as android.webkit.WebView
        // The app appends this marker to the WebView's own user agent.
        assertTrue(web.settings.userAgentString.endsWith(" lxhyAndroid"))
        assertTrue(h.bridge.getExtInfo().isNotEmpty())
        assertEquals(View.GONE, h.activity.findViewById<View>(R.id.iv_icon).visibility)
        // The storage permissions are requested at launch, in this order, as the last permission
        // request.
        assertEquals(
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(h.activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }
}
