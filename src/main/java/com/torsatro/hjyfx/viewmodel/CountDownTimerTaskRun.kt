/*
 * Runs one tick of a per-second countdown: it reads the user's id, mini id and token from the
 * repository flow, loads the stored user row, lowers the red-packet countdown and adds to the game
 * time kept for the current day. On the same day, at exactly 30 or 60 minutes of game time, it
 * launches a real-name check and posts 1001 or 1002 to needAuthentication when the returned data
 * is 0. The changed row is saved on every tick that has a token.
 */
package com.torsatro.hjyfx.viewmodel

import android.util.Log

import com.torsatro.hjyfx.db.entity.UserEntity
import com.torsatro.hjyfx.utils.TimeUtils

import java.util.TimeZone

import kotlinx.coroutines.flow.first

internal suspend fun StarUpViewModel.CountDownTimerTask.runCountDownTimerTask() {
    val userId = viewModel.repository.userInfo.first().userId
    val userMiniId = viewModel.repository.userInfo.first().userMiniId
    val userToken = viewModel.repository.userInfo.first().userToken

    // With no token the stored row is left alone, so the countdown pauses too.
    if (userToken.isEmpty()) {
        return
    }

    val user: UserEntity = viewModel.repository.queryUserInfo(userId)

    // The value is clamped at zero, so a stored 0 gives -1 here and is saved as 0 again.
    var countDownSubCount = user.nextCanGetCountDown - 1

    if (countDownSubCount < 0) {

        countDownSubCount = 0
    }

    //每次递减1秒
    user.nextCanGetCountDown = countDownSubCount
    val nowDateTime = System.currentTimeMillis()

    val gameTime = user.accumulatedGameTime

    // Uses the total from before this tick's 1000 ms is added, so 1,800,000 ms gives 1800 s and 30
    // minutes.
    val second = gameTime / 1000f

    val minute = second / 60f

    val isSameDay = TimeUtils.isSameDay(
        user.dateTime,
        nowDateTime, TimeZone.getDefault()
    )

    if (isSameDay) {

        // Exact equality fires once per day, on the tick where the total is exactly 30 minutes.
        if (minute == 30f) {

            viewModel.launchGo {

                val result = viewModel.repository.isUserRealName(
                    userMiniId, userToken)

                //查询实名状态
                if (result.isSuccess) {
                    //是否实名
                    if (result.data == 0) {
                        viewModel.needAuthentication.postValue(1001)
                    }
                }
            }

        } else if (minute == 60f) {

            viewModel.launchGo {
                val result = viewModel.repository.isUserRealName(
                    userMiniId,
                    userToken
                )
                //查询实名状态
                if (result.isSuccess) {
                    //是否实名
                    if (result.data == 0) {
                        viewModel.needAuthentication.postValue(1002)
                    }
                }
            }
        }


        // Each tick counts as one second of game time.
        user.accumulatedGameTime = 1000 + gameTime

    } else {
        // A new day resets the accumulated game time and stamps the new day; this tick's second
        // is not counted.
        user.accumulatedGameTime = 0
        user.dateTime = nowDateTime
    }

    //更新红包信息
    viewModel.repository.updateUserInfo(user)



    // The minutes logged are the value from before this tick's increment.
    Log.d(
        "Test",
        "红包倒计时：" + countDownSubCount
                + "累计游戏时间 : " + minute + "分"
    )

}
