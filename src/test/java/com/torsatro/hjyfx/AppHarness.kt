package com.torsatro.hjyfx

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.smtt.sdk.WebView
import com.torsatro.hjyfx.activity.StarUpActivity
import com.torsatro.hjyfx.base.BaseApplication
import com.torsatro.hjyfx.db.entity.UserEntity
import com.torsatro.hjyfx.h5.JsInterface
import com.torsatro.hjyfx.wxapi.WXEntryActivity
import com.torsatro.stubs.PortalServer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * StarUpActivity launched as Android would, against the portal stand-in; the test plays the page
 * through the bridge and WeChat through the SDK's own intents.
 */
class AppHarness {

    val server = PortalServer.shared

    // What would crash the app on a device: an exception that reaches the main thread's handler.
    private var crash: Throwable? = null

    init {
        // Keeps only the first exception, since later ones often follow from it.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = crash ?: e }
    }

    val controller: ActivityController<StarUpActivity> =
        Robolectric.buildActivity(StarUpActivity::class.java, launcherIntent()).setup()
    val activity: StarUpActivity get() = controller.get()
    val app: BaseApplication get() = BaseApplication.INSTANCE

    val portal: ShadowWebView get() = web(activity.findViewById(R.id.webView))
    val bridge: JsInterface get() = portal.getJavascriptInterface("android") as JsInterface

    fun web(view: WebView): ShadowWebView = shadowOf(view.view as android.webkit.WebView)

    /** Runs the main looper until condition holds, as the app's background work comes back. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Gives up after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Idles the main looper each turn, so results posted from background threads run as
            // they would in the app.
            shadowOf(Looper.getMainLooper()).idle()
            crash?.let { throw AssertionError("the app crashed", it) }
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    val viewModel get() = activity.viewModel

    /** Stops the timers that login started, so that a test drives their tasks itself. */
    fun stopTimers() {
        // The private fields are read by name, so renaming them in the view model breaks this. It
        // waits until login has set each one.
        listOf("countDownTimerTask", "heartBeatTimerTask").forEach { name ->
            val field = viewModel.javaClass.getDeclaredField(name).apply { isAccessible = true }
            waitFor("the $name") { field.get(viewModel) != null }
            (field.get(viewModel) as TimerTask).cancel()
        }
        // One more idle, so a tick that was already posted runs before the test goes on.
        waitFor("the last tick") { true }
    }

    /** The user's local row, changed by change when it is given. */
    fun row(user: PortalServer.User, change: (UserEntity.() -> Unit)? = null): UserEntity = runBlocking {
        val row = viewModel.repository.queryUserInfo(user.userId)
        // The changed row is written back, so the app's next query sees it.
        change?.let { row.it(); viewModel.repository.updateUserInfo(row) }
        row
    }

    /** A view of the dialog showing now, or null. */
    fun <T : View> dialogView(id: Int): T? = activity.window.decorView.findViewById<T>(id)?.takeIf { it.isShown }

    /** Makes a WeChat app, signed as the SDK expects, known to the package manager. */
    fun installWeChat() {
        // ISO_8859_1 maps each byte to one char, so the regex sees the class file's bytes
        // unchanged. The SDK only talks to a WeChat carrying the signature found there.
        val sdk = javaClass.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes().toString(Charsets.ISO_8859_1)
        val signature = Regex("308202eb[0-9a-f]+").find(sdk)!!.value
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
        })
    }

    /** WeChat's answer to a request, as WeChat sends it to the app's WXEntryActivity. */
    fun wechatAnswers(resp: BaseResp) {
        // The SDK checks the sender's package, so the message comes from a context that reports
        // WeChat's package.
        val weChat = object : ContextWrapper(app) {
            override fun getPackageName() = "com.tencent.mm"
        }
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            bundle = Bundle().also {
                resp.toBundle(it)
                it.putString("wx_token_key", "com.tencent.mm.openapi.token")
            }
        })
        // send only starts the activity. Robolectric records the intent, which is then run by
        // hand.
        val intent = shadowOf(app).nextStartedActivity
        // It answers and finishes in onCreate, so Android destroys it at once.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().destroy()
        // StarUpActivity uses wxCode when it resumes, so it is paused and resumed as if coming
        // back from WeChat.
        controller.pause().resume()
    }

    /** A WeChat login as the page starts it, granted with code; returns the user once the page is told. */
    fun login(code: String): PortalServer.User {
        // The previous token, so a second login with the same code waits for a new token rather
        // than matching the old one.
        val before = server.user(code)?.token
        installWeChat()
        bridge.wxLogin()
        wechatAnswers(SendAuth.Resp().apply { this.code = code; errCode = 0 })
        // Done once the server holds a new token and the portal page has been loaded with it.
        waitFor("the login callback") { server.user(code)?.token.let { it != before && portal.lastLoadedUrl.contains(it!!) } }
        return server.user(code)!!
    }

    // The manifest's launcher, as Android starts the app.
    private fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let {
        it.packageManager.getLaunchIntentForPackage(it.packageName)!!
    }
}
