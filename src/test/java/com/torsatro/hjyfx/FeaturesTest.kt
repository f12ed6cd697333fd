/*
 * Runs the whole app under Robolectric through AppHarness. Each test either logs in through the
 * WeChat flow or calls the JS bridge directly. It then checks what the user sees (dialogs, toasts,
 * saved files, the floating ball) and what reached PortalServer or WeChat. Tests that log in stop
 * the timers first, so that their tasks cannot fire partway through. NATIVE graphics mode lets
 * bitmaps be drawn, encoded and read back pixel by pixel.
 */
package com.torsatro.hjyfx

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.smtt.sdk.WebView
import com.torsatro.hjyfx.utils.BitmapUtil
import com.torsatro.hjyfx.widget.CustomWebView
import com.torsatro.hjyfx.widget.FloatingManager
import com.torsatro.hjyfx.widget.PaymentWebClient
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeaturesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own harness, and with it a
     * freshly launched StarUpActivity.
     */
    private val h = AppHarness()

    private val imageUrl = "https://img.gameportal.example/poster.png"

    // A 100x50 red picture, as the page sends it in base64.
    private val base64 = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).let {
        // PNG at quality 100 is lossless, so decoding this base64 gives back exactly 100x50 red
        // pixels.
        it.eraseColor(Color.RED)
        Base64.encodeToString(ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Null while no dialog with a web view is shown, otherwise that web view's last loaded URL.
     */
    private fun floatingUrl() = h.dialogView<WebView>(R.id.web_view)?.let { h.web(it).lastLoadedUrl }

    @Test
    fun newUserRewardOpensWithTheAmountAndGoesToCash() {
        val user = h.login("reward-a")
        // Login starts the timers, so they are stopped only after it returns.
        h.stopTimers()
        h.activity.rewardDialog!!.customView.performClick()
        h.waitFor("the opened envelope") { h.dialogView<TextView>(R.id.tv_money)?.text == "0.88" }
        assertTrue(user.receivedRed)
        h.dialogView<View>(R.id.tv_go_to_cash)!!.performClick()
        h.waitFor("the floating page") { floatingUrl() == "https://sdk-float-a.gameportal.example/?isNeedGoToCash=true" }
        // containsAll ignores the order and any other events, and only needs both reports to have
        // arrived.
        h.waitFor("events 2 and 3") { h.server.events.containsAll(listOf(user.userId to "2", user.userId to "3")) }
    }

    @Test
    fun eventsOneToNineGoUpOncePerUserTenAndAboveEveryTime() {
        val user = h.login("events-a")
        h.stopTimers()
        fun sent(type: Int) = h.server.events.count { it == user.userId to "$type" }
        fun row() = runBlocking { h.viewModel.repository.queryEventInfo(user.userId) }
        h.bridge.uploadUserEvent(1)
        // The test waits for the first event to be counted before repeating it, so the repeat
        // meets an existing count. Types 1 to 9 are then sent only once and types 10 and above
        // every time.
        h.waitFor("event 1 counted") { row().stepOne == 1L }
        h.bridge.uploadUserEvent(1)
        h.bridge.uploadUserEvent(10)
        h.waitFor("event 10 counted") { row().stepTen == 1L }
        h.bridge.uploadUserEvent(10)
        h.waitFor("event 10 counted again") { row().stepTen == 2L }
        assertEquals(1, sent(1))
        assertEquals(2, sent(10))
    }

    @Test
    fun shareSendsTheCombinedImageToWeChat() {
        h.installWeChat()
        shadowOf(h.app).clearNextStartedActivities()
        h.bridge.wxShare(1, imageUrl, base64)
        var sent: Intent? = null
        h.waitFor("the request to WeChat") { sent = shadowOf(h.app).nextStartedActivity; sent != null }
        assertEquals("com.tencent.mm", sent!!.component!!.packageName)
        val req = SendMessageToWX.Req().apply { fromBundle(sent!!.extras) }
        // wxShare type 1 means Moments, which is WXSceneTimeline in the request.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        val image = (req.message.mediaObject as WXImageObject).imageData.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 300x400 rather than 100x50 shows that the page's picture was laid over the image fetched
        // from imageUrl.
        assertEquals(300, image.width)
        assertEquals(400, image.height)
        val thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.size)
        assertEquals(150, thumb.width)
        assertEquals(150, thumb.height)
    }

    @Test
    fun saveImageWritesToPicturesAndToasts() {
        @Suppress("DEPRECATION")
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Decodes every file in the pictures folder into its size; files that are not images drop
        // out through mapNotNull.
        fun saved() = pictures.listFiles().orEmpty().mapNotNull { it.readBytes().let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.let { b -> b.width to b.height } }
        h.bridge.saveImage(0, imageUrl, base64)
        // Saving alone is checked without waiting, whereas the combined save at 862 waits because
        // the background image must be fetched first.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(100 to 50), saved())
        h.bridge.saveImage(1, imageUrl, base64)
        h.waitFor("the combined image") { saved().contains(300 to 400) }
    }

    @Test
    fun combinedImageKeepsTheBackgroundWithTheForegroundAtItsBottomCentre() {
        val background = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val foreground = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val combined = BitmapUtil.combineBitmap(background, foreground)
        assertEquals(300 to 400, combined.width to combined.height)
        // The 100x50 foreground is centred at the bottom of 300x400, so it covers x 100..199 and y
        // 350..399. These four pixels test the inside bottom, the top-left corner, the column just
        // left of it and the row just above it.
        assertEquals(Color.RED, combined.getPixel(150, 399))
        assertEquals(Color.RED, combined.getPixel(100, 350))
        assertEquals(Color.BLUE, combined.getPixel(99, 399))
        assertEquals(Color.BLUE, combined.getPixel(150, 349))
    }

    @Test
    fun floatingBallShowsHidesOpensThePageAndComesBack() {
        h.login("ball-a")
        h.stopTimers()
        h.activity.rewardDialog!!.dismiss()
        val ball = h.activity.findViewById<View>(R.id.iv_icon)
        h.bridge.setFloatingViewState(1)
        assertEquals(View.VISIBLE, ball.visibility)
        h.bridge.setFloatingViewState(0)
        assertEquals(View.GONE, ball.visibility)
        h.bridge.setFloatingViewState(1)
        // Lets the ball be laid out before it is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        touch(ball.parent as View, 10f, 10f)
        // A touch with a small move is taken as a click, which opens the floating page and hides
        // the ball.
        h.waitFor("the floating page") { floatingUrl() == "https://sdk-float-a.gameportal.example/?isNeedGoToCash=false" }
        assertEquals(View.GONE, ball.visibility)
        h.bridge.dismissPopupWindow()
        h.waitFor("the ball back") { floatingUrl() == null && ball.visibility == View.VISIBLE }
    }

    @Test
    fun ballSnapsToTheNearerEdgeAndTucksHalfAway() {
        h.bridge.setFloatingViewState(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val floating = h.activity.findViewById<View>(R.id.iv_icon).parent as View
        val width = h.activity.resources.displayMetrics.widthPixels
        touch(floating, width * 0.7f, 10f)
        assertNull(floatingUrl())
        // A drag to 70% of the width leaves the ball past the middle, so it snaps to the right
        // edge at width minus its own width.
        assertEquals((width - floating.width).toFloat(), floating.x)
        touch(floating, -width * 0.5f, 10f)
        assertEquals(0f, floating.x)
        // The idle task is run directly rather than waiting for its timer; the 3 seconds let the
        // tuck-away animation finish.
        val task = FloatingManager.javaClass.getDeclaredField("idleTask").apply { isAccessible = true }.get(FloatingManager) as TimerTask
        task.run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, h.activity.findViewById<View>(R.id.iv_half_icon).visibility)
        assertEquals(View.GONE, h.activity.findViewById<View>(R.id.iv_icon).visibility)
    }

    // Presses the view, moves it by dx, dy and lets go; then lets the snap animation run.
    private fun touch(view: View, dx: Float, dy: Float) {
        val time = SystemClock.uptimeMillis()
        val x = view.x + 5
        val y = view.y + 5
        // ACTION_MOVE and ACTION_UP use the full offset (f = 1), and ACTION_DOWN uses none.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (action, f) ->
            val event = MotionEvent.obtain(time, time, action, x + dx * f, y + dy * f, 0)
            // obtain sets raw screen coordinates, and setLocation gives the view-relative ones
            // that the view's touch handling reads.
            event.setLocation(5 + dx * f, 5 + dy * f)
            view.dispatchTouchEvent(event)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun paymentOpensTheUrlAndReportsSuccessToThePortal() {
        shadowOf(h.activity).clearNextStartedActivities()
        h.bridge.evokePayment(1, "https://pay.gameportal.example/order/1")
        h.waitFor("the payment page") { floatingUrl() == "https://pay.gameportal.example/order/1" }
        val payment = h.activity.window.decorView.findViewById<WebView>(R.id.web_view)
        val client = payment.webViewClient as PaymentWebClient
        assertFalse(client.shouldOverrideUrlLoading(payment, "https://pay.gameportal.example/order/2"))
        assertNull(shadowOf(h.app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(payment, "weixin://wap/pay?prepayid=1"))
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(h.activity).nextStartedActivity.dataString)
        h.bridge.onPaymentSuccess("{\"order\":1}")
        // The JSON's quotes are escaped, so it reaches the page as one JavaScript string argument.
        assertEquals("javascript:onPaymentSuccess(\"{\\\"order\\\":1}\")", h.portal.lastEvaluatedJavascript)
        h.waitFor("the closed dialog") { floatingUrl() == null }
    }

    @Test
    fun customWebViewScrollsHorizontallyOnly() {
        val web = CustomWebView(h.activity)
        web.scrollTo(30, 40)
        // scrollY stays 0 whatever is asked, while scrollX follows the request.
        assertEquals(30 to 0, web.scrollX to web.scrollY)
    }
}
