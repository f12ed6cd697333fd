/*
 * Runs the start-up screen's login, new-user reward, real-name check, image fetch and event-report
 * actions as coroutines through the base view model's launch helpers, and publishes their outcomes
 * through the LiveData fields. Each action reads the user's token, miniId or userId from the first
 * value of the repository's userInfo flow. A per-user database record keeps a daily countdown
 * value, and initUserInfoToDB creates the record or resets it when the day changes. The same
 * method starts two tasks on one shared Timer: one posts the countdown every second and the other
 * runs the heartbeat every minute.
 */
package com.torsatro.hjyfx.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.MutableLiveData
import com.torsatro.core.base.viewmodel.BaseViewModel
import com.torsatro.hjyfx.data.MainRepository
import com.torsatro.hjyfx.data.bean.LoginBean
import com.torsatro.hjyfx.db.entity.EventEntity
import com.torsatro.hjyfx.db.entity.UserEntity
import com.torsatro.hjyfx.utils.FileUtil
import com.torsatro.hjyfx.utils.TimeUtils
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StarUpViewModel(val repository: MainRepository) : BaseViewModel() {

    val loginResult = MutableLiveData<LoginBean>()
    val loginFailed = MutableLiveData<Boolean>()

    /**
     * 新人红包领取数额
     */
    val newUserRewardNumber = MutableLiveData<Double>()

    /**
     * 实名认证请求状态
     */
    val realNameAuthenticationSuccess = MutableLiveData<Boolean>()

    /**
     * 获取的图片
     */
    val imageBitmap = MutableLiveData<Bitmap?>()

    /**
     * 倒计时
     */
    val currentCountDown = MutableLiveData<Int>()

    /**
     * 账号已在其他设备登录
     */
    val accountOffline = MutableLiveData<Boolean>()

    val needAuthentication = MutableLiveData<Int>()

    fun wxLogin(code: String) {
        launchOnlyResult(
            block = {
                repository.wxLogin(code, "1", "1")
            },
            success = WxLoginSuccess(this),
            error = WxLoginFailure(this)
        )
    }

    /**
     * A missing stored token is sent as an empty string, so the request is still made and its
     * outcome goes to the failure or success handler.
     */
    fun autoLogin() {
        launchOnlyResult(
            block = {
                val token = repository.userInfo.first().userToken
                repository.autoLogin(token ?: "")
            },
            success = AutoLoginSuccess(this),
            error = AutoLoginFailure(this)
        )
    }

    /**
     * 获取用户token
     */
    fun getToken(): String {
        // runBlocking holds the calling thread until the userInfo flow yields its first value.
        return runBlocking {
            repository.userInfo.first().userToken
        }
    }

    /**
     * 清空用户信息
     */
    fun clearUser() {
        launchUI {
            repository.saveUserInfo("", "")
        }
    }

    /**
     * 获取用户miniId
     */
    @Throws(InterruptedException::class)
    fun getMiniId(): String {
        return runBlocking {
            repository.userInfo.first().userMiniId
        }
    }


    /**
     * 获取新人现金
     */
    fun getNewUserReward() {
        // A null token is sent as an empty string. Only a successful result posts a value, because
        // no error handler is passed here.
        launchOnlyResult(
            block = {
                val token = repository.userInfo.first().userToken
                repository.getNewUserReward(token ?: "")
            },
            success = {
                newUserRewardNumber.postValue(it.raward_money)
            }
        )
    }

    /**
     * 实名认证
     * @param identify String 身份信息 id
     * @param realName String 用户名
     */
    fun realNameAuthentication(identify: String, realName: String) {
        // Only success is handled, so on failure realNameAuthenticationSuccess keeps its old value
        // and observers see no change.
        launchOnlyResult(block = {
            val token = repository.userInfo.first().userToken
            val miniId = repository.userInfo.first().userMiniId
            repository.realNameAuthentication(miniId, identify, realName, token)
        }, success = {
            realNameAuthenticationSuccess.postValue(true)
        })
    }

    /**
     * 获取图片
     * @param url String 连接地址
     * @param isNeedSave Boolean 图片是否需要保存到本地
     */
    fun getImageBitmap(url: String, isNeedSave: Boolean) {
        // The whole response body is read into memory and then decoded. When isNeedSave is true,
        // the bitmap goes only to FileUtil and is not posted to imageBitmap.
        launchGo(block = {
            val bs = repository.getImageBitmap(url).bytes()
            val bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size)
            if (isNeedSave) {
                FileUtil.saveBitmapToFile(bitmap)
            } else {
                imageBitmap.postValue(bitmap)
            }
        })
    }

    /**
     * 设置倒计时
     * @param count Int 倒计时时间
     */
    fun setCountDown(count: Int) {
        launchUI {
            // Nothing is written if the user has no local record. The Int count is widened to Long
            // for storage.
            repository.queryUserInfo(repository.userInfo.first().userId)?.let {
                it.nextCanGetCountDown = count.toLong()
                repository.updateUserInfo(it)
            }
        }
    }


    /**
     * 用户操作事件上报
     * @param eventType Int
     */
    fun uploadUserEvent(eventType: Int) {
        // Event types 1 to 9 are skipped once their stored step value is nonzero. For example,
        // type 3 with stepThree = 1 returns without uploading. Types 10 and above bypass this
        // check and upload every time. A blank userId is sent as "0", but the database lookup
        // still uses the blank id.
        launchGo(block = {
            var userId = repository.userInfo.first().userId
            val eventInfo = repository.queryEventInfo(userId)
            if (eventInfo != null && eventType < 10) {
                val isUploaded = when (eventType) {
                    1 -> eventInfo.stepOne != 0L
                    2 -> eventInfo.stepTwo != 0L
                    3 -> eventInfo.stepThree != 0L
                    4 -> eventInfo.stepFour != 0L
                    5 -> eventInfo.stepFive != 0L
                    6 -> eventInfo.stepSix != 0L
                    7 -> eventInfo.stepSeven != 0L
                    8 -> eventInfo.stepEight != 0L
                    9 -> eventInfo.stepNine != 0L
                    else -> false
                }
                if (isUploaded) {
                    return@launchGo
                }
            }
            if (userId.isBlank()) {
                userId = "0"
            }
            val result =
                repository.uploadUserEvent(
                    userId, eventType.toString(),
                    System.currentTimeMillis().toString()
                )
            if (result.isSuccess) {
                // The local count is updated only after a successful upload and only when an event
                // record exists.
                if (eventInfo != null) {
                    updateEventCount(eventInfo, eventType)
                }
            }
        }, isShowDialog = false)
    }

    /**
     * 数据上报成功，更新数据库
     * @param event EventEntity
     * @param eventType Int
     */
    private fun updateEventCount(
        event: EventEntity,
        eventType: Int
    ) {
        // The entity read before the upload is mutated and saved in a separate coroutine. Types 10
        // to 13 are counted here even though uploadUserEvent never checks them. Any other type
        // saves the record unchanged.
        launchUI {
            when (eventType) {
                1 -> event.stepOne++
                2 -> event.stepTwo++
                3 -> event.stepThree++
                4 -> event.stepFour++
                5 -> event.stepFive++
                6 -> event.stepSix++
                7 -> event.stepSeven++
                8 -> event.stepEight++
                9 -> event.stepNine++
                10 -> event.stepTen++
                11 -> event.stepEleven++
                12 -> event.stepTwelve++
                13 -> event.stepThirteen++
                else -> {}
            }
            repository.updateEventInfo(event)
        }
    }


    fun getCurrentCountDown() {
        launchUI {
            val userId = repository.userInfo.first().userId
            repository.queryUserInfo(userId)?.let {
                // The stored Long is narrowed with toInt before it is posted.
                currentCountDown.postValue(it.nextCanGetCountDown.toInt())
            }
        }
    }

    // ---------------------------------------------- 定时器方法 -----------------------------------------------


    private var countDownTimerTask: CountDownTimerTask? = null

    /**
     * Each current task is kept in a field so that a later initUserInfoToDB call can cancel it
     * before scheduling a replacement.
     */
    private var heartBeatTimerTask: HeartBeatTimerTask? = null

    // Both tasks share one Timer thread, which ends when the view model is cleared.
    private val timer = Timer()

    /**
     * Cancelling the Timer stops both tasks. Any later schedule call on it throws
     * IllegalStateException, so initUserInfoToDB must not run after the view model is cleared.
     */
    override fun onCleared() {
        timer.cancel()
        super.onCleared()
    }

    /**
     * 初始化本地缓存倒计时器、和心跳定时器
     */
    internal fun initUserInfoToDB() {
        // Creates a user record stamped with the current time if none exists. If one exists but
        // its dateTime falls on another calendar day in the default time zone, it clears the
        // accumulated time and the countdown. For example, a record stamped 23:59 and checked at
        // 00:01 the next day is reset.
        launchUI {
            val userId = repository.userInfo.first().userId
            val userInfo = repository.queryUserInfo(userId)
            val currentTimeMillis = System.currentTimeMillis()
            if (userInfo == null) {
                repository.insertUserInfo(
                    UserEntity(
                        userId,
                        currentTimeMillis,
                        0,
                        0,
                        currentTimeMillis
                    )
                )
            } else {
                if (!TimeUtils.isSameDay(
                        currentTimeMillis,
                        userInfo.dateTime,
                        TimeZone.getDefault()
                    )
                ) {
                    userInfo.accumulatedGameTime = 0
                    userInfo.nextCanGetCountDown = 0
                    userInfo.dateTime = currentTimeMillis
                    repository.updateUserInfo(userInfo)
                }
            }
            repository.insertEventInfo(EventEntity(userId))
            // A java.util.TimerTask cannot be scheduled twice. Each call therefore cancels the old
            // tasks and creates new instances before scheduling them.
            countDownTimerTask?.cancel()
            countDownTimerTask = CountDownTimerTask()
            heartBeatTimerTask?.cancel()
            heartBeatTimerTask = HeartBeatTimerTask()
            // 每一秒更新缓存
            timer.schedule(countDownTimerTask, 0, 1000)
            // 每分钟执行一次心跳
            timer.schedule(heartBeatTimerTask, 60 * 1000, 60 * 1000)
        }
    }

    inner class HeartBeatTimerTask : TimerTask() {
        val viewModel get() = this@StarUpViewModel

        /**
         * This runs on the Timer's thread and only launches a coroutine, so the Timer does not
         * wait for the heartbeat work to finish.
         */
        override fun run() {
            // Play time is counted by the countdown task, one second per tick.
            launchUI { runHeartBeatTimerTask() }
        }
    }

    inner class CountDownTimerTask : TimerTask() {
        val viewModel get() = this@StarUpViewModel

        /**
         * A new coroutine is launched every second without waiting for the previous one, so slow
         * database reads can overlap across ticks.
         */
        override fun run() {
            launchUI {
                runCountDownTimerTask()
                val userId = repository.userInfo.first().userId
                repository.queryUserInfo(userId)?.let {
                    // The current value is posted every second so observers refresh.
                    // Converted with toInt, so a value past Int range would wrap; setCountDown
                    // only stores values that came from an Int.
                    currentCountDown.postValue(it.nextCanGetCountDown.toInt())
                }
            }
        }
    }
}
