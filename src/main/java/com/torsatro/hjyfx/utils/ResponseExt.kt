/*
 * Runs the request on the calling thread and returns the body for a 2xx status; otherwise it
 * throws ResponseThrowable with the HTTP code and message.
 */
package com.torsatro.hjyfx.utils

import com.torsatro.core.network.ResponseThrowable
import com.torsatro.hjyfx.base.BaseResult

import retrofit2.Response

fun <T> processApiResponse(request: () -> Response<BaseResult<T>>): BaseResult<T> {
    val response = request()
    if (response.isSuccessful) {
        return response.body()!!
    } else {
        throw ResponseThrowable(response.code(), response.message())
    }
}
