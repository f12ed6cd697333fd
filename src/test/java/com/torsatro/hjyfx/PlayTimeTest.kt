/*
 * Robolectric tests of the play-time countdown, the daily reset, the trial-time verification
 * dialogs, real-name verification and being signed in elsewhere. After each login the test stops
 * the app's timers and runs CountDownTimerTask or HeartBeatTimerTask by hand, so each tick is one
 * step it controls. It reads and edits the user's stored row through h.row and finds dialog views
 * through h.dialogView. Effects are asynchronous, so each check waits on the row, the dialog or
 * the bridge.
 */
package com.torsatro.hjyfx

import android.widget.EditText
import android.widget.TextView
import android.view.View
import com.torsatro.stubs.PortalServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayTimeTest {

    private val h = AppHarness()

    private val minute = 60 * 1000L

    /**
     * One manual tick: as countdownReachesTheFloatingPageAndAddsPlayTime shows, it lowers the
     * countdown by one and adds 1000 ms of play time.
     */
    private fun tick() = h.viewModel.CountDownTimerTask().run()

    /**
     * Null when no dialog with a title is on screen, which the tests read as the dialog having
     * closed.
     */
    private fun title() = h.dialogView<TextView>(R.id.tv_title)?.text?.toString()

    @Test
    fun countdownReachesTheFloatingPageAndAddsPlayTime() {
        val user = h.login("count-a")
        // With the timers stopped, only the manual ticks below change the row.
        h.stopTimers()
        h.bridge.startNextTimerTask(100)
        h.waitFor("the stored countdown") { h.row(user).nextCanGetCountDown == 100L }
        val played = h.row(user).accumulatedGameTime
        tick()
        // Worked example: a countdown of 100 becomes 99, and play time grows by exactly 1000 ms.
        h.waitFor("a tick") { h.row(user).let { it.nextCanGetCountDown == 99L && it.accumulatedGameTime == played + 1000 } }
        h.activity.showFloatingWebDialog()
        h.waitFor("the floating page") { h.dialogView<View>(R.id.web_view) != null }
        h.bridge.getNextCountDown()
        val floating = h.web(h.activity.window.decorView.findViewById(R.id.web_view))
        // The floating page must be sent the stored countdown, 99, by evaluated JavaScript.
        h.waitFor("the countdown on the floating page") { floating.lastEvaluatedJavascript == "javascript:getNowCountDown('99')" }
    }

    @Test
    fun countdownStopsAtZeroAndANewDayResetsPlayTime() {
        val user = h.login("day-a")
        h.stopTimers()
        // The row's date is moved two days back, so the next tick finds a new day, with 10 minutes
        // already played and the countdown at 0.
        h.row(user) { nextCanGetCountDown = 0; accumulatedGameTime = 10 * minute; dateTime -= 2 * 24 * 60 * minute }
        tick()
        // The check is below a minute rather than zero, so it still holds if the tick counts its
        // own second after the reset.
        h.waitFor("the reset") { h.row(user).accumulatedGameTime < minute }
        // The countdown stays at 0 and does not go below it.
        assertEquals(0, h.row(user).nextCanGetCountDown)
        tick()
        h.waitFor("play time counted on the new day") { h.row(user).accumulatedGameTime >= 1000 }
    }

    @Test
    fun unverifiedPlayAskForVerificationAtThirtyAndSixtyMinutes() {
        val user = h.login("trial-a")
        h.stopTimers()
        // Exactly 30 minutes of unverified play is expected to open the half-hour dialog on the
        // next tick.
        h.row(user) { accumulatedGameTime = 30 * minute }
        tick()
        h.waitFor("dialog 1001") { title() == h.activity.getString(R.string.trial_time_half_hour) }
        h.dialogView<View>(R.id.tv_no_certification)!!.performClick()
        h.waitFor("1001 closed") { title() == null }
        // Declining at the half hour keeps the session.
        assertEquals(user.token, h.bridge.getToken())

        h.row(user) { accumulatedGameTime = 60 * minute }
        tick()
        h.waitFor("dialog 1002") { title() == h.activity.getString(R.string.trial_time_one_hour) }
        h.dialogView<View>(R.id.tv_no_certification)!!.performClick()
        // Declining at the hour logs the user out.
        h.waitFor("the logout") { h.bridge.getToken().isEmpty() && title() == null }
    }

    @Test
    fun loginAfterAnHourOfPlayTodayDemandsVerification() {
        val user = h.login("over-a")
        h.stopTimers()
        h.row(user) { accumulatedGameTime = 70 * minute }
        // Logging in again with the same code keeps today's row, so the 70 minutes already played
        // make the login open the trial-over dialog.
        h.login("over-a")
        h.waitFor("dialog 1003") { title() == h.activity.getString(R.string.trial_time_over) }
    }

    @Test
    fun verificationFromThePage() {
        val user = h.login("verify-a")
        h.stopTimers()
        h.bridge.realNameAuthentication()
        // The page-initiated dialog has a back button, no decline button and no title.
        h.waitFor("dialog 1004") { h.dialogView<View>(R.id.iv_back) != null }
        assertNull(h.dialogView<View>(R.id.tv_no_certification))
        assertNull(title())
        // Worked example against the server's check: the weighted sum of the first 17 digits is
        // 167, and 167 % 11 = 2 selects X, so a number ending in 1 is refused.
        h.dialogView<EditText>(R.id.et_id_card)!!.setText("110105194912310021")
        h.dialogView<EditText>(R.id.et_real_name)!!.setText("张三")
        h.dialogView<View>(R.id.tv_certification_now)!!.performClick()
        h.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "400:身份信息有误" }
        // After a refusal the dialog stays open for another try.
        assertNotNull(h.dialogView<View>(R.id.et_id_card))

        // Ending the same number in X passes the check, so the server marks the user verified.
        h.dialogView<EditText>(R.id.et_id_card)!!.setText("11010519491231002X")
        h.dialogView<View>(R.id.tv_certification_now)!!.performClick()
        h.waitFor("the page told") { h.portal.lastEvaluatedJavascript == "javascript:androidVerifyCallback()" }
        h.waitFor("the dialog closed") { h.dialogView<View>(R.id.et_id_card) == null }
        assertTrue(user.realName)
        assertEquals("张三", h.server.calls.last { it.path == "/v1/user/userRealName" }.fields["real_name"])
    }

    @Test
    fun tokenTakenOverElsewhereGoesOffline() {
        h.login("sso-a")
        h.stopTimers()
        // A second wxLogin with the same code gives the server user a new token, which replaces
        // the one the app holds.
        OkHttpClient().newCall(
            Request.Builder().url("https://${PortalServer.USER_HOST}/v1/user/wxLogin")
                .post(FormBody.Builder().add("code", "sso-a").build()).build()
        ).execute().close()
        // One heartbeat sends the old token, which now matches no user, so the server answers 101;
        // the app should then show the offline dialog and log out.
        h.viewModel.HeartBeatTimerTask().run()
        h.waitFor("the offline dialog") { h.dialogView<View>(R.id.tv_confirm) != null }
        h.waitFor("the logout") { h.bridge.getToken().isEmpty() }
    }
}
