package com.torsatro.hjyfx.base

/**
 * The servers' answer: {"code": 200, "msg": "...", "data": ...}; code 200 means success.
 */
data class BaseResult<T>(
    val code: Int,
    val msg: String,
    val data: T
) {
    /**
     * Only 200 counts. Any other code, even another 2xx, is a failure.
     */
    val isSuccess: Boolean
        get() = code == 200
}
