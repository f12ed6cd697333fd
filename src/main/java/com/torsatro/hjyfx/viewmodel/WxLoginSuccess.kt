/*
 * Success callback for the Wx login: stores ids and token, then, if the user lacks real-name
 * verification, looks up the local record and requests verification only when that record is from
 * today and its accumulated play time reaches 60 minutes.
 */
package com.torsatro.hjyfx.viewmodel

import com.torsatro.hjyfx.data.bean.LoginBean
import com.torsatro.hjyfx.utils.TimeUtils

import java.util.TimeZone

class WxLoginSuccess(val viewModel: StarUpViewModel) : (LoginBean) -> Unit {
    override fun invoke(loginBean: LoginBean) {
        viewModel.launchUI {
            viewModel.repository.saveUserInfo(loginBean.user_id, loginBean.token, loginBean.user_id_mini)
            //判断用户是否已认证
            if (loginBean.is_real_name) {
                viewModel.loginResult.postValue(loginBean)
            } else {
                //如果是当天登录信息，且登录成功，但并没有实名认证，检测本地有没有上次游戏的时长信息
                val userInfo = viewModel.repository.queryUserInfo(loginBean.user_id)
                if (userInfo != null) {
                    // Compares the current time with the record's dateTime in the device's default
                    // time zone, so play time stored on an earlier day never triggers the request.
                    val isToday =
                        TimeUtils.isSameDay(
                            System.currentTimeMillis(),
                            userInfo.dateTime,
                            TimeZone.getDefault()
                        )
                    if (isToday) {
                        //如果上次登录信息中的累计游戏时长超过一小时，强制用户进行实名认证
                        val accumulatedMinutes =
                            userInfo.accumulatedGameTime / 1000f / 60f
                        if (accumulatedMinutes >= 60) {
                            viewModel.needAuthentication.postValue(1003)
                        }
                    }
                }
                // Posted whether or not verification was requested.
                viewModel.loginResult.postValue(loginBean)
            }
            viewModel.initUserInfoToDB()
        }
    }
}
