/*
 * A singleton that overlays a draggable floating ball on an activity's content FrameLayout and,
 * after a quiet period, slides it into a half-visible tab at the nearest side edge. add must run
 * first because it fills the lateinit views and the screen size that every other member reads. A
 * drag moves the view, and the release snaps it to the left or right edge. The snap's last frame
 * restarts a 3000 ms timer whose FloatingTimerTask runs the slide animation on the UI thread. The
 * isShow, idleTask and anim fields are shared between show, hide, the touch listener and that
 * task.
 */
package com.torsatro.hjyfx.widget

import android.animation.ValueAnimator
import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.torsatro.hjyfx.R
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.roundToInt

object FloatingManager {

    /**
     * Calling show, hide or touching before add throws UninitializedPropertyAccessException.
     */
    private lateinit var floatingView: View
    private lateinit var floatingHalfView: ImageView
    private lateinit var floatingBall: ImageView
    /**
     * Read both when the timer fires and on every slide frame, so a hide stops the icon swap.
     */
    private var isShow = false
    private var idleTask: TimerTask? = null
    // One Timer thread serves every idle countdown; show and release only swap its task.
    private val idleTimer = Timer()
    private var anim: ValueAnimator? = null
    /**
     * Physical display size in pixels, including system bars, used for edge choice and vertical
     * clamping.
     */
    private var width = 0
    private var height = 0


    fun add(activity: Activity, onClick: () -> Unit) {
        val metrics = DisplayMetrics()
        activity.windowManager.run {
            defaultDisplay.getRealMetrics(metrics)
        }
        width = metrics.widthPixels
        height = metrics.heightPixels
        val window = activity.window
        val decorView: View = window.decorView
        val layout = decorView.findViewById<FrameLayout>(
            android.R.id.content
        )
        // Inflated without a parent, so the XML root's layout params are dropped; getParams
        // supplies them below.
        floatingView = LayoutInflater.from(activity).inflate(
            R.layout.layout_floating_view,
            null
        )
        floatingHalfView = floatingView.findViewById(R.id.iv_half_icon)
        floatingBall = floatingView.findViewById(R.id.iv_icon)
        floatingView.layoutParams = getParams()
        floatingView.setOnTouchListener(OnFloatingTouchListener())
        floatingView.setOnClickListener {
            onClick()
        }
        layout.addView(floatingView)
    }

    /**
     * A TimerTask cannot be scheduled twice, so each countdown needs a fresh instance; cancelling
     * first leaves at most one pending.
     */
    fun show() {
        isShow = true
        floatingBall.visibility = View.VISIBLE
        idleTask?.cancel()
        idleTask = FloatingTimerTask()
        // The task runs off the main thread, so view work inside it is posted back.
        idleTimer.schedule(idleTask, 3000)
    }

    fun hide() {
        isShow = false
        anim?.cancel()
        idleTask?.cancel()
        // Only x is reset, so the ball reappears at the left edge at its last dragged height.
        floatingView.x = 0f
        floatingBall.visibility = View.GONE
        floatingHalfView.visibility = View.GONE
    }

    /**
     * mFirst* hold the gesture's start point for the click threshold; mLast* hold the previous
     * point for incremental moves.
     */
    private class OnFloatingTouchListener : View.OnTouchListener {
        private var mLastX = 0f
        private var mLastY = 0f
        private var mFirstX = 0f
        private var mFirstY = 0f
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val rawX = event?.rawX ?: 0f
            val rawY = event?.rawY ?: 0f
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    anim?.cancel()
                    idleTask?.cancel()
                    mFirstX = rawX
                    mLastX = rawX
                    mFirstY = rawY
                    mLastY = rawY
                    floatingBall.visibility = View.VISIBLE
                    floatingHalfView.visibility = View.GONE
                    // Returning false lets the clickable view's own touch handling see DOWN, which
                    // it needs to fire a click later.
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Each move adds the rounded delta since the last event: for example, last
                    // 100.4 and raw 103.0 give a delta of 2.6, which rounds to 3 px.
                    floatingView.x =
                        floatingView.x + (rawX - mLastX).roundToInt()
                    floatingView.y =
                        floatingView.y + (rawY - mLastY).roundToInt()

                    // Only y is clamped, to between 0 and height minus view height (2400 − 150
                    // gives a maximum of 2250). x may leave the screen until the release snap.
                    if (floatingView.y < 0) {
                        floatingView.y = 0f
                    } else if (floatingView.y > height - floatingView.height) {
                        floatingView.y = (height - floatingView.height).toFloat()
                    }

                    mLastX = rawX
                    mLastY = rawY
                }
                else -> {
                    // Covers UP, CANCEL and any other action. With DOWN at 200 and UP at 210, both
                    // offsets stay under 16, so false is returned and the click fires.
                    startMoveToEdgeAnim()
                    // A drag consumes the release so it is not treated as a click
                    Log.d("Test", (abs(mFirstX - rawX) >= 16 || abs(mFirstY - rawY) >= 16).toString())
                    return abs(mFirstX - rawX) >= 16 || abs(mFirstY - rawY) >= 16
                }
            }
            return true
        }
    }

    // After a period of inactivity, slides the ball half out of view at the nearest edge
    private class FloatingTimerTask : TimerTask() {
        override fun run() {
            if (!isShow) return
            // Posting also delays the check of which side is nearer until the UI thread runs it.
            floatingView.post {
                val floatingStartX: Int
                val floatingEndX: Int
                // Integer halves: with width 1080, a view 150 wide and x = 400, the center is 475,
                // which is below 540, so the ball heads to −150.
                if (floatingView.x + floatingView.width / 2 < width / 2) {
                    floatingStartX = floatingView.x.toInt()
                    floatingEndX = -floatingView.width
                } else {
                    floatingStartX = floatingView.x.toInt()
                    floatingEndX = width
                }
                anim?.cancel()
                // The first half of the 2500 ms run moves the ball fully off-screen. With start
                // 400, end −150 and fraction 0.25, x is 400 − 550 × 0.5 = 125.
                anim = ValueAnimator.ofFloat(0f, 1f)
                anim?.apply {
                    addUpdateListener {
                        val fraction = it.animatedValue as Float
                        if (fraction <= 0.5) {
                            floatingView.x =
                                floatingStartX + (floatingEndX - floatingStartX) * fraction * 2
                        } else {
                            // Just past 0.5, x sits at −width or screen width, so this test picks
                            // the same side as before.
                            if (floatingView.x + floatingView.width / 2 < width / 2) {
                                if (isShow) {
                                    floatingBall.visibility = View.GONE
                                    floatingHalfView.setBackgroundResource(
                                        R.drawable.ic_floating_start
                                    )
                                    floatingHalfView.visibility = View.VISIBLE
                                    // The half icon slides back in from −width to x = 0 as the
                                    // fraction goes from 0.5 to 1.
                                    floatingView.x =
                                        -floatingView.width * (1 - (fraction - 0.5f) * 2)
                                }
                            } else {
                                if (isShow) {
                                    floatingBall.visibility = View.GONE
                                    floatingHalfView.setBackgroundResource(R.drawable.ic_floating_end)
                                    floatingHalfView.visibility = View.VISIBLE
                                    // x goes from the screen width to width minus view width,
                                    // which leaves the tab flush with the right edge.
                                    floatingView.x =
                                        width - floatingView.width * (fraction - 0.5f) * 2
                                }
                            }

                        }
                    }
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 2500
                    start()
                }
            }
        }
    }

    private fun startMoveToEdgeAnim() {
        val startX = floatingView.x.toInt()
        val endX: Int
        val centerX = floatingView.x + floatingView.width / 2
        // With width 1080 and a view 150 wide, a center at or above 540 snaps to 930.
        endX = if (centerX < width / 2) {
            0
        } else {
            width - floatingView.width
        }
        ValueAnimator.ofInt(startX, endX).apply {
            addUpdateListener {
                val value = it.animatedValue as Int
                floatingView.x = value.toFloat()
                // Every frame at endX restarts the countdown. Because startSwitchState cancels
                // first, only the last one stays pending.
                if (value == endX) {
                    startSwitchState()
                }
            }
            interpolator = AccelerateDecelerateInterpolator()
            duration = 150
            start()
        }
    }

    /**
     * Restarts the idle countdown like show, without touching visibility or isShow.
     */
    internal fun startSwitchState() {
        idleTask?.cancel()
        idleTask = FloatingTimerTask()
        idleTimer.schedule(idleTask, 3000)
    }

    private fun getParams(): FrameLayout.LayoutParams {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.START or Gravity.BOTTOM
        // Bottom-start gravity with a 500 px bottom margin starts the ball 500 px above the
        // content's bottom-left corner.
        params.setMargins(0, params.topMargin, params.rightMargin, 500)
        return params
    }
}
