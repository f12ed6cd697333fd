/*
 * Success callback for automatic login: saves the returned ids and token, then, for a user without
 * real-name verification, checks the locally stored play time and requests verification once it
 * reaches an hour, before publishing the result.
 */
package com.torsatro.hjyfx.viewmodel

import com.torsatro.hjyfx.data.bean.LoginBean

class AutoLoginSuccess(val viewModel: StarUpViewModel) : (LoginBean) -> Unit {
    override fun invoke(loginBean: LoginBean) {
        viewModel.launchUI {
            viewModel.repository.saveUserInfo(loginBean.user_id, loginBean.token, loginBean.user_id_mini)
            //判断用户是否已认证
            if (loginBean.is_real_name) {
                viewModel.loginResult.postValue(loginBean)
            } else {
                //如果登录成功，但并没有实名认证，检测本地有没有上次游戏的时长信息，
                //如果上次登录信息中的累计游戏时长超过一小时，强制用户进行实名认证
                val userInfo = viewModel.repository.queryUserInfo(loginBean.user_id)
                if (userInfo != null) {
                    val accumulatedMinutes =
                        userInfo.accumulatedGameTime / 1000f / 60f
                    if (accumulatedMinutes >= 60) {
                        viewModel.needAuthentication.postValue(1003)
                    }
                }
                viewModel.loginResult.postValue(loginBean)
            }
            viewModel.initUserInfoToDB()
        }
    }
}
