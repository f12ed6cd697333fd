package com.torsatro.core.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsatro.core.network.ResponseThrowable
import com.torsatro.hjyfx.base.BaseResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {

    /**
     * What the view model asks its activity to show: a toast, the loading dialog.
     */
    class UIChange {
        val toastEvent = MutableLiveData<String>()
        val loading = MutableLiveData<Boolean>()
    }

    val defUI = UIChange()

    /**
     * Shows "code:message", for example "-1:timeout". postValue works from any thread.
     */
    private val toastError: (ResponseThrowable) -> Unit = {
        defUI.toastEvent.postValue("${it.code}:${it.errMsg}")
    }

    /**
     * Runs block on the main thread in the view model's scope.
     */
    fun launchUI(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch { block() }

    /**
     * Runs block; an error it throws reaches error as a ResponseThrowable (toasted unless given).
     * The loading dialog shows while it runs when isShowDialog is set and the call is not a
     * background one (start false, as for the timers).
     */
    fun launchGo(
        error: suspend CoroutineScope.(ResponseThrowable) -> Unit = { toastError(it) },
        isShowDialog: Boolean = true,
        start: Boolean = true,
        block: suspend CoroutineScope.() -> Unit
    ): Job = launchUI {
        // Background calls (start false) never touch the dialog, so timer ticks do not flash it.
        // The finally block reads the same flag, so a dialog shown here is always hidden again.
        val showLoading = isShowDialog && start
        if (showLoading) defUI.loading.value = true
        try {
            block()
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cleared view model ends its work quietly instead of
            // toasting an error.
            if (e is CancellationException) throw e
            error(toResponseThrowable(e))
        } finally {
            if (showLoading) defUI.loading.value = false
        }
    }

    /**
     * Calls block for a BaseResult: a successful one hands its data to success; a failed one, or
     * an error thrown on the way, reaches error as a ResponseThrowable.
     */
    fun <T> launchOnlyResult(
        block: suspend CoroutineScope.() -> BaseResult<T>,
        success: (T) -> Unit,
        error: (ResponseThrowable) -> Unit = toastError
    ): Job = launchUI {
        val result = try {
            block()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            error(toResponseThrowable(e))
            // Returns before the result check, so success never runs after a thrown error.
            return@launchUI
        }
        if (result.isSuccess) success(result.data) else error(ResponseThrowable(result.code, result.msg))
    }

    /**
     * Any other exception gets ERROR_CODE with its message, or with its toString when the message
     * is null.
     */
    private fun toResponseThrowable(e: Throwable): ResponseThrowable =
        e as? ResponseThrowable ?: ResponseThrowable(ResponseThrowable.ERROR_CODE, e.message ?: e.toString())
}
