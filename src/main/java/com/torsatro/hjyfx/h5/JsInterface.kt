package com.torsatro.hjyfx.h5

/**
 * What the portal page calls through the JS bridge "android".
 */
interface JsInterface {

    fun getToken(): String

    fun wxLogin()

    fun autoLogin()

    /**
     * @param type 0 a WeChat chat, 1 Moments
     */
    fun wxShare(type: Int, url: String, base64: String)

    /**
     * @param isNeedCombine 1 lays base64 over the image at url, else base64 is saved alone
     */
    fun saveImage(isNeedCombine: Int, url: String, base64: String)

    /**
     * @param state 1 shows the floating ball, 0 hides it
     */
    fun setFloatingViewState(state: Int)

    fun getExtInfo(): String

    fun logout()

    fun getMiniId(): String

    fun startNextTimerTask(count: Int)

    fun realNameAuthentication()

    fun getNextCountDown()

    fun dismissPopupWindow()

    fun evokePayment(type: Int, url: String)

    /**
     * Hands json to the page's onPaymentSuccess and closes the payment dialog.
     */
    fun onPaymentSuccess(json: String)

    /**
     * Types 1 to 9 reach the server once per user, while 10 and above go up on every call.
     */
    fun uploadUserEvent(eventType: Int)
}
