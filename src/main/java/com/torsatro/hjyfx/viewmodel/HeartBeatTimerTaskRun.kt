package com.torsatro.hjyfx.viewmodel

import kotlinx.coroutines.flow.first

//心跳
internal suspend fun StarUpViewModel.HeartBeatTimerTask.runHeartBeatTimerTask() {
    // Without a token the heartbeat does nothing.
    val userMiniId = viewModel.repository.userInfo.first().userMiniId
    val userToken = viewModel.repository.userInfo.first().userToken

    if (userToken.isEmpty()) {
        return
    }

    // A failed result or an error with code 101 marks the account as offline.
    viewModel.launchGo(
        block = {

            val result = viewModel.repository.singleSignOn(userMiniId, userToken)

            if (!result.isSuccess) {
                // Token 失效
                viewModel.accountOffline.postValue(true)
            }
        },
        error = {
            when (it.code) {
                101 -> viewModel.accountOffline.postValue(true)
            }
        }, start = false
    )
}
