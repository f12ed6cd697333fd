/*
 * Failure callback for automatic login: shows the error code and message as a toast, clears the
 * stored token, then flags the failure.
 */
package com.torsatro.hjyfx.viewmodel

import com.torsatro.core.network.ResponseThrowable

class AutoLoginFailure(val viewModel: StarUpViewModel) : (ResponseThrowable) -> Unit {
    override fun invoke(error: ResponseThrowable) {
        viewModel.defUI.toastEvent.postValue("${error.code}:${error.errMsg}")
        viewModel.launchUI { viewModel.repository.saveUserInfo(token = "") }
        viewModel.loginFailed.postValue(true)
    }
}
