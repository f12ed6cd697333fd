package com.torsatro.hjyfx

import android.util.Base64
import android.view.View
import androidx.datastore.core.DataStoreFactory
import com.tencent.smtt.sdk.WebView
import com.torsatro.hjyfx.data.http.interceptor.BasicAuthInterceptor
import com.torsatro.hjyfx.repository.UserInfoRepository
import com.torsatro.hjyfx.repository.UserPreferencesSerializer
import com.torsatro.hjyfx.utils.URLCode
import com.torsatro.stubs.PortalServer
import java.io.File
import java.util.TreeMap
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * JUnit 4 creates a new LoginTest for every test method, so each test starts from a new
     * harness.
     */
    private val h = AppHarness()

    /**
     * The page the app opens at start and reopens after a logout or a refused login.
     */
    private val portalUrl = "https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER"

    @Test
    fun weChatLoginSavesSessionRowsAndShowsTheReward() {
        val user = h.login("login-a")
        // The token and miniId reach the page as a JSON string quoted inside a javascript: URL, so
        // the escaped quotes must match exactly.
        assertEquals(
            "javascript:androidWxLoginCallback('{\"token\":\"${user.token}\",\"miniId\":\"${user.miniId}\"}')",
            h.portal.lastLoadedUrl
        )
        assertEquals(user.token, h.bridge.getToken())
        val repository = h.activity.viewModel.repository
        // The user and event rows are written off the main thread, so the test waits for both
        // rather than querying once.
        h.waitFor("the local rows") {
            runBlocking { repository.queryUserInfo(user.userId) as Any? != null && repository.queryEventInfo(user.userId) as Any? != null }
        }
        assertTrue(h.activity.rewardDialog!!.isShow)
        // A non-null countdown is the sign that the play-time timers have started after login.
        h.waitFor("the timers") { h.activity.viewModel.currentCountDown.value != null }
    }

    @Test
    fun autoLoginUsesTheStoredToken() {
        val user = h.login("auto-a")
        // Loading a blank page first means the wait below can only be met by a callback from the
        // autoLogin call, not the one from the login above.
        h.activity.findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        h.bridge.autoLogin()
        h.waitFor("the login callback") { h.portal.lastLoadedUrl.startsWith("javascript:androidWxLoginCallback") }
        // The last autoLogin request must carry the token the WeChat login issued.
        assertEquals(user.token, h.server.calls.last { it.path == "/v1/user/autoLogin" }.fields["token"])
    }

    @Test
    fun sessionReads() {
        val user = h.login("reads-a")
        assertEquals(user.miniId, h.bridge.getMiniId())
        val ext = JSONObject(h.bridge.getExtInfo())
        assertEquals("android", ext.getString("rom_platform"))
        assertEquals("lxhy", ext.getString("channel_id"))
        assertEquals("v1.0.0", ext.getString("sdk_version"))
        // Under Robolectric both Build.MANUFACTURER and Build.MODEL read robolectric, hence the
        // doubled value joined by an underscore.
        assertEquals("robolectric_robolectric", ext.getString("phone_model"))
        // These values depend on the test machine, so only their presence is checked.
        listOf("device_id", "network", "app_id").forEach { assertTrue(it, ext.has(it)) }
    }

    @Test
    fun logoutClearsSessionHidesBallAndReloads() {
        h.login("logout-a")
        // Showing the ball first makes the GONE check after logout meaningful.
        h.bridge.setFloatingViewState(1)
        h.bridge.logout()
        h.waitFor("the cleared token") { h.bridge.getToken().isEmpty() }
        assertEquals(portalUrl, h.portal.lastLoadedUrl)
        assertEquals(View.GONE, h.activity.findViewById<View>(R.id.iv_icon).visibility)
        assertFalse(h.activity.rewardDialog!!.isShow)
    }

    @Test
    fun refusedLoginsToastClearTheTokenAndReload() {
        // No login has happened, so no stored token matches a server user; the server answers 401
        // and the app toasts code and message joined by a colon.
        h.bridge.autoLogin()
        h.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "401:token invalid" }
        assertEquals(portalUrl, h.portal.lastLoadedUrl)
        h.login("refused-a")
        // With an empty WeChat code, the pause and resume below are expected to send a blank code,
        // which the server refuses with 400 invalid code.
        h.app.wxCode = ""
        h.controller.pause().resume()
        h.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "400:invalid code" }
        h.waitFor("the cleared token") { h.bridge.getToken().isEmpty() }
        assertEquals(portalUrl, h.portal.lastLoadedUrl)
    }

    @Test
    fun loginWithoutWeChatToasts() {
        // No login happened and Robolectric has no WeChat app installed, so the app only toasts
        // and sends nothing.
        h.bridge.wxLogin()
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun secondLoginOfTheSameUser() {
        h.login("again-a")
        // The same code gives the same server user with a new token, and the bridge must hold that
        // newest token.
        val user = h.login("again-a")
        assertEquals(user.token, h.bridge.getToken())
        assertNotNull(runBlocking { h.activity.viewModel.repository.queryEventInfo(user.userId) })
    }

    @Test
    fun everyPostIsSignedAndSentToTheHostItsHeaderNames() {
        h.login("signed-a")
        val call = h.server.calls.last { it.path == "/v1/user/wxLogin" }
        assertEquals(PortalServer.USER_HOST, call.host)
        assertEquals("0", call.fields["is_rsa"])
        // The ext_info field is JSON and must carry the same app_id as the bridge reports.
        assertEquals(JSONObject(h.bridge.getExtInfo()).getString("app_id"), JSONObject(call.fields["ext_info"]!!).getString("app_id"))
        // The sign is the URL-encoded sorted query, RSA-encrypted in 53-byte blocks of 64 bytes each.
        val signed = URLCode.toURLEncoded(TreeMap(call.fields - "sign").entries.joinToString("&"))
        // Worked example: a 120-character signed string takes (120 + 52) / 53 = 3 blocks, so the
        // decoded sign is 3 * 64 = 192 bytes.
        assertEquals((signed.length + 52) / 53 * 64, Base64.decode(call.fields["sign"], Base64.DEFAULT).size)

        // A separate client holding only BasicAuthInterceptor, with a DataStore in its own file,
        // shows that the url_name header, not the URL, decides the host.
        val client = OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor(UserInfoRepository(DataStoreFactory.create(UserPreferencesSerializer) { File(h.app.filesDir, "signed.pb") }))).build()
        // The response is closed unread; a 404 does not make execute throw, so both posts below
        // complete.
        fun post(urlName: String) = client.newCall(
            Request.Builder().url("https://sdk-user-android.example/v1/reward/log/dataLog").header("url_name", urlName)
                .post(FormBody.Builder().add("user_id", "7").build()).build()
        ).execute().close()
        post("url_2")
        // url_2 sends the request to the reward host even though the URL names the user host.
        assertEquals(PortalServer.REWARD_HOST, h.server.calls.last().host)
        post("url_9")
        // On the user host the server has no dataLog route and answers 404, but it records the
        // Call before routing, so the host is still checked.
        assertEquals(PortalServer.USER_HOST, h.server.calls.last().host)
    }
}
