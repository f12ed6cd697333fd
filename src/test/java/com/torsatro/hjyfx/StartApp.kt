package com.torsatro.hjyfx

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (mvn -q test -Dtest=StartApp): starts the app as Android would, against the
 * portal stand-in, prints what it loaded, logs in as the page and WeChat would, and saves
 * screenshots of its window under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val h = AppHarness()
        println("portal: ${h.portal.lastLoadedUrl}")
        // The Tencent WebView wraps a platform WebView, and the user agent is read from that inner
        // view.
        println("user agent: ${(h.activity.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView).view as android.webkit.WebView).settings.userAgentString}")
        println("JS bridge \"android\": ${h.portal.getJavascriptInterface("android")?.javaClass?.interfaces?.map { it.name }}")
        screenshot(h, "start-screen.png")
        h.login("start-command")
        println("after a WeChat login: ${h.portal.lastLoadedUrl}")
        screenshot(h, "login-screen.png")
    }

    private fun screenshot(h: AppHarness, name: String) {
        // Bitmap.createBitmap throws on a zero width or height, so wait until the window is laid
        // out.
        h.waitFor("the window") { h.activity.window.decorView.width > 0 }
        val view = h.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        // PNG is lossless, so the quality argument is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
