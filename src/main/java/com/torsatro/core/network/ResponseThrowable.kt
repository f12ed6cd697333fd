package com.torsatro.core.network

/**
 * A failed call: the HTTP status or the server's result code, with its message.
 */
class ResponseThrowable(val code: Int, val errMsg: String) : Exception(errMsg) {

    /**
     * errMsg is also the Exception's message, so e.message and logs show it.
     */
    companion object {
        /**
         * Code for a call that failed before any answer came back (no network, a broken body).
         */
        const val ERROR_CODE = -1
    }
}
