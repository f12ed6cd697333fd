/*
 * Failure callback for the Wx login, behaving like the automatic one: toasts code and message,
 * clears the saved token, flags failure.
 */
package com.torsatro.hjyfx.viewmodel

import com.torsatro.core.network.ResponseThrowable

class WxLoginFailure(val viewModel: StarUpViewModel) : (ResponseThrowable) -> Unit {
    override fun invoke(error: ResponseThrowable) {
        viewModel.defUI.toastEvent.postValue("${error.code}:${error.errMsg}")
        viewModel.launchUI { viewModel.repository.saveUserInfo(token = "") }
        viewModel.loginFailed.postValue(true)
    }
}
