/*
 * Hosts the main H5 portal in a WebView and connects it to native features through a JsInterface
 * registered under the name "android". Bridge calls from the page set fields such as bitMapBase64,
 * shareOrDownload and wxShareType, then ask the view model for a background image. The imageBitmap
 * observer reads those fields back to merge the images, then shares or saves the result. Login,
 * reward, countdown, offline and real-name results arrive as view model streams observed in
 * initData, which answer the page through loadUrl or evaluateJavascript. The floating and payment
 * dialogs host their own WebViews that share the same bridge, and logout closes every tracked
 * dialog and reloads the portal.
 */
package com.torsatro.hjyfx.activity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.torsatro.core.ext.observe
import com.torsatro.hjyfx.R
import com.torsatro.hjyfx.base.BaseApplication
import com.torsatro.hjyfx.h5.JsInterface
import com.torsatro.hjyfx.utils.BitmapUtil
import com.torsatro.hjyfx.utils.DisplayUtil
import com.torsatro.hjyfx.utils.FileUtil
import com.torsatro.hjyfx.utils.ParamsUtil
import com.torsatro.hjyfx.utils.Util
import com.torsatro.hjyfx.viewmodel.StarUpViewModel
import com.torsatro.hjyfx.widget.FloatingManager
import com.torsatro.hjyfx.widget.PaymentWebClient
import com.torsatro.hjyfx.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Marked as a Hilt entry point so its view model and other dependencies can be injected.
 */
@AndroidEntryPoint
class StarUpActivity : BaseActivity<StarUpViewModel>() {

    override val layoutId: Int = R.layout.activity_start_up

    private lateinit var jsInterface: JsInterface

    private var realNameAuthDialog: CustomDialog? = null

    /**
     * Base64 foreground image sent by the page, kept until the imageBitmap observer decodes it
     * over the fetched background. Each wxShare call overwrites it, and so does each saveImage
     * call that asks for combining.
     */
    var bitMapBase64 = ""

    /**
     * Selects the share target: 0 sends to a chat session, and any other value posts to the
     * timeline.
     */
    var wxShareType = 0

    /**
     * Set by the bridge before each image request, so the single imageBitmap observer knows which
     * branch to take. The observer uses the value that is current when the image arrives.
     */
    var shareOrDownload = 0//0 share 1 download

    /**
     * Type last passed to showRealNameAuthDialog; only 1004 makes a successful verification call
     * back into the page.
     */
    private var realNameAuthType = 0

    var rewardDialog: CustomDialog? = null

    var openRewardDialog: CustomDialog? = null

    /**
     * Set by the page through setFloatingViewState. The floating dialog's dismiss callback shows
     * the floating button again only when this is true and a token exists.
     */
    var canShowFloating = false

    var floatingDialog: CustomDialog? = null

    var paymentDialog: CustomDialog? = null

    /**
     * WebView of the most recently built floating dialog, and the target of countdown pushes; it
     * stays null until that dialog is first shown.
     */
    private var floatingWebView: WebView? = null

    /**
     * Bottom padding for the floating and payment dialogs: the navigation bar height while the bar
     * is shown, otherwise 0.
     */
    private var sysNavBarHeight = 0

    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Permissions found not granted on the last check; it is rebuilt from empty on every
     * requestPermissions call.
     */
    private val mPermissionList = mutableListOf<String>()

    private val mRequestCode = 1001

    /**
     * Registers this activity with the application, asks for storage access and installs the
     * floating button. It then builds the bridge before the main WebView needs it.
     */
    override fun initView(savedInstanceState: Bundle?) {
        BaseApplication.INSTANCE.setMActivity(this)

        requestPermissions()

        // Tapping the floating button opens the floating web dialog and hides the button while the
        // dialog is up; the dialog's dismiss callback may show it again.
        FloatingManager.add(this) {
            showFloatingWebDialog()
            FloatingManager.hide()
        }


        // 初始化jsInterface
        initJsInterface()

        val webView = findViewById<WebView>(R.id.webView)

        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Appends the same marker that the floating and payment WebViews add to their user agent
        // strings.
        settings.userAgentString = settings.userAgentString + " lxhyAndroid"
        WebView.setWebContentsDebuggingEnabled(true)
        webView.setHorizontalScrollBarEnabled(false)
        webView.setVerticalScrollBarEnabled(false)
        // Exposes the bridge to page scripts as window.android. initJsInterface must run before
        // this line because jsInterface is lateinit.
        webView.addJavascriptInterface(jsInterface, "android")
        webView.loadUrl("https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER")


        // Records the navigation bar height, which is later used as bottom padding in the floating
        // and payment dialogs.
        DisplayUtil.isNavigationBarExist(this, object : DisplayUtil.OnNavigationStateListener {
            override fun onNavigationState(show: Boolean, barHeight: Int) {
                sysNavBarHeight = if (show) barHeight else 0
            }
        })
    }

    /**
     * A WX login finishes outside this activity and leaves its code on the application object. On
     * return, the code is passed once to the view model and then cleared, so a later resume does
     * not send it again.
     */
    override fun onResume() {
        super.onResume()
        val wxCode = (application as BaseApplication).wxCode
        wxCode?.let {
            viewModel.wxLogin(it)
        }
        (application as BaseApplication).wxCode = null
    }

    /**
     * Connects each view model stream to a UI reaction; every observer either pushes a result back
     * to the page or opens a dialog.
     */
    override fun initData() {
        observe(viewModel.loginResult) {
            // Builds an object like {"token": "...", "miniId": "..."} and passes its text inside
            // single quotes to androidWxLoginCallback, so the page receives a JSON string.
            val loginResultToken = JSONObject()
            loginResultToken.put("token", it.token)
            loginResultToken.put("miniId", it.user_id_mini)
            val webView = findViewById<WebView>(R.id.webView)
            webView.loadUrl("javascript:androidWxLoginCallback('$loginResultToken')")

            // Users whose received_red is false get a non-cancelable dialog. A tap anywhere in its
            // view requests the new-user reward and reports event 2.
            if (!it.received_red) {
                rewardDialog =
                    CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_red_envelopes) {
                        override fun onBind(dialog: CustomDialog?, v: View?) {
                            v?.setOnClickListener {
                                viewModel.getNewUserReward()
                                viewModel.uploadUserEvent(2)
                            }
                        }
                    }).setAutoUnsafePlacePadding(false).setCancelable(false)
            }

        }

        // A failed login reloads the portal from scratch, using the same URL that logout uses.
        observe(viewModel.loginFailed) {
            val webView = findViewById<WebView>(R.id.webView)
            webView?.loadUrl("https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER")
        }

        // Runs after wxShare or a combining saveImage has asked for the background image. Decoding
        // and merging happen on the IO dispatcher, so they stay off the main thread.
        observe(viewModel.imageBitmap) {
            lifecycleScope.launch(Dispatchers.IO) {
                val decodeByteArray = Base64.decode(bitMapBase64, Base64.DEFAULT)
                val foreground =
                    BitmapFactory.decodeByteArray(decodeByteArray, 0, decodeByteArray.size)
                val bitmap = BitmapUtil.combineBitmap(it, foreground)
                if (shareOrDownload == 0) {
                    // image share
                    WXEntryActivity.setWxType(202)
                    val imageObject = WXImageObject(bitmap)
                    val msg = WXMediaMessage()
                    msg.mediaObject = imageObject
                    // The 150x150 scaled copy becomes the message thumbnail, turned into bytes by
                    // bmpToByteArray.
                    val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                    bitmap.recycle()
                    msg.thumbData = Util.bmpToByteArray(thumbBmp, true)

                    val req = SendMessageToWX.Req()
                    req.transaction = Util.buildTransaction("imgshareappdata")
                    req.message = msg

                    if (wxShareType == 0) {
                        req.scene = SendMessageToWX.Req.WXSceneSession
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline
                    }

                    (application as BaseApplication).wxApi.sendReq(req)
                } else {
                    FileUtil.saveBitmapToFile(bitmap)
                    // The toast must be shown on the main thread, because this coroutine runs on
                    // the IO dispatcher.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@StarUpActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Replaces the claim dialog with the opened envelope. The amount arrives in hundredths and
        // is shown divided by 100, so 250 reads 2.5.
        observe(viewModel.newUserRewardNumber) {
            rewardDialog?.dismiss()
            openRewardDialog =
                CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_open_red_envelopes) {
                    override fun onBind(dialog: CustomDialog?, v: View?) {
                        v?.findViewById<TextView>(R.id.tv_money)?.apply {
                            text = (it.toDouble() / 100).toString()
                        }
                        // Going to cash hides the floating button, opens the floating dialog with
                        // isNeedGoToCash=true and reports event 3.
                        v?.findViewById<TextView>(R.id.tv_go_to_cash)?.setOnClickListener {
                            FloatingManager.hide()
                            showFloatingWebDialog(true)
                            viewModel.uploadUserEvent(3)
                            dialog?.dismiss()
                        }

                    }
                }).setAutoUnsafePlacePadding(false).apply {
                    setCancelable(false)
                }
        }

        // Pushes the current countdown into the floating page as a quoted string; nothing happens
        // while no floating dialog has been shown.
        observe(viewModel.currentCountDown) {
            floatingWebView?.evaluateJavascript("javascript:getNowCountDown('$it')") {}
        }

        // Logs the user out, calls CustomDialog.recycleDialog for this activity, and then shows a
        // non-cancelable notice that only its confirm button closes.
        observe(viewModel.accountOffline) {
            logout()
            CustomDialog.recycleDialog(this)
            CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_offline) {
                override fun onBind(dialog: CustomDialog?, v: View?) {
                    v?.findViewById<View>(R.id.tv_confirm)?.setOnClickListener {
                        dialog?.dismiss()
                    }
                }

            }).setAutoUnsafePlacePadding(false).apply {
                setCancelable(false)
            }
        }

        // Converts the type code to Int; showRealNameAuthDialog uses it to choose the dialog's
        // texts and cancel behaviour.
        observe(viewModel.needAuthentication) {
            showRealNameAuthDialog(it.toInt())
        }

        // Only a verification started by the page (type 1004) is reported back through
        // androidVerifyCallback; every success closes the dialog.
        observe(viewModel.realNameAuthenticationSuccess) {
            if (realNameAuthType == 1004) {
                findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:androidVerifyCallback()") {}
            }
            realNameAuthDialog?.dismiss()
        }
    }

    /**
     * Bridge methods are invoked off the main thread, so every method here that touches views
     * wraps that work in runOnUiThread.
     */
    private fun initJsInterface() {
        jsInterface = object : JsInterface {

            @JavascriptInterface
            override fun getToken(): String {
                return viewModel.getToken()
            }

            @JavascriptInterface
            override fun wxLogin() {
                val mApi = BaseApplication.INSTANCE.wxApi
                // When the WX app is not installed, no request is sent and a toast is shown
                // instead.
                if (mApi.isWXAppInstalled) {
                    // login
                    WXEntryActivity.setWxType(201)
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "skit_wx_login"
                    mApi.sendReq(req)
                } else {
                    runOnUiThread {
                        Toast.makeText(this@StarUpActivity, "请先安装微信", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            @JavascriptInterface
            override fun autoLogin() {
                viewModel.autoLogin()
            }

            @JavascriptInterface
            override fun wxShare(type: Int, url: String, base64: String) {
                shareOrDownload = 0
                bitMapBase64 = base64
                wxShareType = type
                viewModel.getImageBitmap(url, false)
            }

            @JavascriptInterface
            override fun saveImage(
                isNeedCombine: Int,
                url: String,
                base64: String
            ) {
                shareOrDownload = 1
                // With isNeedCombine equal to 1, the work goes through the same image path as
                // sharing. Any other value decodes and saves the Base64 image directly on the
                // bridge thread.
                if (isNeedCombine == 1) {
                    bitMapBase64 = base64
                    viewModel.getImageBitmap(url, false)
                } else {
                    val decodeByteArray = Base64.decode(base64, Base64.DEFAULT)
                    val bitmap =
                        BitmapFactory.decodeByteArray(decodeByteArray, 0, decodeByteArray.size)
                    FileUtil.saveBitmapToFile(bitmap)
                    runOnUiThread {
                        Toast.makeText(this@StarUpActivity, "保存成功", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            @JavascriptInterface
            override fun setFloatingViewState(state: Int) {
                // State 0 hides the floating button and stops it from returning when the floating
                // dialog is dismissed; any other value allows the button and shows it.
                if (state == 0) {
                    canShowFloating = false
                    runOnUiThread {
                        FloatingManager.hide()
                    }
                } else {
                    canShowFloating = true
                    runOnUiThread {
                        FloatingManager.show()
                    }
                }
            }

            @JavascriptInterface
            override fun getExtInfo(): String {
                return ParamsUtil.getExtInfo()
            }

            @JavascriptInterface
            override fun logout() {
                this@StarUpActivity.logout()
            }

            @JavascriptInterface
            override fun getMiniId(): String {
                return viewModel.getMiniId()
            }

            @JavascriptInterface
            override fun startNextTimerTask(count: Int) {
                // Passes the page's count to the view model; current values come back through the
                // currentCountDown observer.
                viewModel.setCountDown(count)
            }

            @JavascriptInterface
            override fun realNameAuthentication() {
                runOnUiThread {
                    showRealNameAuthDialog(1004)
                }
            }

            @JavascriptInterface
            override fun getNextCountDown() {
                // The result does not come back as a return value; it reaches the floating page
                // through the currentCountDown observer.
                viewModel.getCurrentCountDown()
            }

            @JavascriptInterface
            override fun dismissPopupWindow() {
                runOnUiThread {
                    floatingDialog?.dismiss()
                }
            }

            @JavascriptInterface
            override fun evokePayment(type: Int, url: String) {
                runOnUiThread {
                    showPayDialog(url)
                }
            }

            @JavascriptInterface
            override fun onPaymentSuccess(json: String) {
                runOnUiThread {
                    // JSONObject.quote turns the payload into a quoted, escaped string literal, so
                    // onPaymentSuccess receives it intact. The payment dialog closes afterwards.
                    findViewById<WebView>(R.id.webView).evaluateJavascript("javascript:onPaymentSuccess(${JSONObject.quote(json)})") {}
                    paymentDialog?.dismiss()
                }
            }

            @JavascriptInterface
            override fun uploadUserEvent(eventType: Int) {
                viewModel.uploadUserEvent(eventType)
            }

        }
    }

    /**
     * Closes any open verification dialog and opens a new one set up for the type. Types 1001 to
     * 1003 differ in title and cancel text; 1004 hides the title and the cancel button and shows a
     * back arrow instead.
     */
    fun showRealNameAuthDialog(type: Int) {
        realNameAuthType = type
        realNameAuthDialog?.dismiss()
        realNameAuthDialog = CustomDialog.show(object :
            OnBindView<CustomDialog>(R.layout.dialog_real_name_authentication) {
            override fun onBind(dialog: CustomDialog?, v: View?) {
                v?.let {
                    val tvConfirm = it.findViewById<TextView>(R.id.tv_certification_now)
                    val tvCancel = it.findViewById<TextView>(R.id.tv_no_certification)

                    val etIdCard = it.findViewById<EditText>(R.id.et_id_card)
                    val etRealName = it.findViewById<EditText>(R.id.et_real_name)

                    val tvTitle = it.findViewById<TextView>(R.id.tv_title)

                    val ivBack = it.findViewById<ImageView>(R.id.iv_back)

                    when (type) {
                        1001 -> {
                            tvTitle.text = getString(R.string.trial_time_half_hour)
                            tvCancel.text = getString(R.string.no_certification_now)
                        }

                        1002 -> {
                            tvTitle.text = getString(R.string.trial_time_one_hour)
                            tvCancel.text = getString(R.string.cancel)
                        }

                        1003 -> {
                            tvTitle.text = getString(R.string.trial_time_over)
                            tvCancel.text = getString(R.string.cancel)
                        }

                        1004 -> {
                            tvCancel.text = getString(R.string.cancel)
                            tvTitle.visibility = View.GONE
                            ivBack.visibility = View.VISIBLE
                            ivBack.setOnClickListener {
                                dialog?.dismiss()
                            }

                            tvCancel.visibility = View.GONE

                        }
                    }

                    // Cancel only closes the dialog for type 1001; for any other visible type,
                    // such as 1002 or 1003, it logs the user out first.
                    tvCancel.setOnClickListener {
                        if (type == 1001) {
                            dialog?.dismiss()
                        } else {
                            logout()
                            dialog?.dismiss()
                        }
                    }

                    // Sends the entered ID number and name exactly as typed; success arrives
                    // through realNameAuthenticationSuccess.
                    tvConfirm.setOnClickListener {
                        viewModel.realNameAuthentication(
                            etIdCard.text.toString(), etRealName.text.toString()
                        )
                    }
                }
            }
        }).setAutoUnsafePlacePadding(false)
        // Back presses and outside taps do not close the dialog; only its own buttons do.
        realNameAuthDialog?.setCancelable(false)
    }

    /**
     * Clears the stored user immediately, then on the main thread hides the floating button,
     * closes every tracked dialog and reloads the portal. Because the view work goes through
     * runOnUiThread, the bridge can call this directly.
     */
    fun logout() {
        viewModel.clearUser()
        runOnUiThread {
            FloatingManager.hide()
            realNameAuthDialog?.dismiss()
            rewardDialog?.dismiss()
            openRewardDialog?.dismiss()
            floatingDialog?.dismiss()
            paymentDialog?.dismiss()

            val webView = findViewById<WebView>(R.id.webView)
            webView?.loadUrl("https://h5sdk.gameportal.example/sdk/portal/APP_KEY_PLACEHOLDER")

        }
    }


    /**
     * Each call builds a new dialog and WebView and stores them in floatingDialog and
     * floatingWebView, so countdown pushes and dismissPopupWindow reach the latest one.
     */
    fun showFloatingWebDialog(isFromDialog: Boolean = false) {
        CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_floating) {
            override fun onBind(dialog: CustomDialog?, v: View) {
                floatingDialog = dialog
                val webView = v.findViewById<WebView>(R.id.web_view)
                floatingWebView = webView
                // Pads the content below the top safe area and above the navigation bar.
                v.setPadding(0, DisplayUtil.getSafeTopHeight(this@StarUpActivity), 0, sysNavBarHeight)
                // A fully transparent color and zero background alpha let the activity show
                // through wherever the page draws nothing.
                webView.setBackgroundColor(0x00000000)
                webView.background?.alpha = 0
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.setHorizontalScrollBarEnabled(false)
                webView.setVerticalScrollBarEnabled(false)
                WebView.setWebContentsDebuggingEnabled(true)
                webView.addJavascriptInterface(jsInterface, "android")
                webView.settings.userAgentString = webView.settings.userAgentString + " lxhyAndroid"
                // isFromDialog reaches the page only as the isNeedGoToCash query value.
                if (isFromDialog) {
                    webView.loadUrl("https://sdk-float-a.gameportal.example/?isNeedGoToCash=true")
                } else {
                    webView.loadUrl("https://sdk-float-a.gameportal.example/?isNeedGoToCash=false")
                }
            }
        }).setAutoUnsafePlacePadding(false).setDialogLifecycleCallback(object :
            DialogLifecycleCallback<CustomDialog>() {
            override fun onDismiss(dialog: CustomDialog) {
                super.onDismiss(dialog)
                // Shows the floating button again on dismiss only while a non-blank token exists
                // and the page has allowed it.
                if (viewModel.getToken().isNotBlank() && canShowFloating) {
                    FloatingManager.show()
                }
            }
        })
    }

    /**
     * Loads the page-supplied URL in a new payment dialog with PaymentWebClient as its
     * WebViewClient. The dialog is closed through onPaymentSuccess or logout.
     */
    fun showPayDialog(url: String) {
        paymentDialog = CustomDialog.show(object : OnBindView<CustomDialog>(R.layout.dialog_payment) {
            override fun onBind(dialog: CustomDialog?, v: View) {
                val webView = v.findViewById<WebView>(R.id.web_view)
                v.setPadding(0, DisplayUtil.getSafeTopHeight(this@StarUpActivity), 0, sysNavBarHeight)
                webView.settings.javaScriptEnabled = true
                webView.addJavascriptInterface(jsInterface, "android")
                webView.settings.userAgentString = webView.settings.userAgentString + " lxhyAndroid"
                // Lets scripts in the payment page open windows without a user gesture.
                webView.settings.javaScriptCanOpenWindowsAutomatically = true
                webView.webViewClient = PaymentWebClient(this@StarUpActivity)

                webView.loadUrl(url)

            }
        }).setAutoUnsafePlacePadding(false)
    }


    //            _____________________________权限申请__________________________________________________

    private fun requestPermissions() {
        // Collects the storage permissions not yet granted. If any are missing, the request is
        // made with code 1001 and covers the whole permissions array.
        mPermissionList.clear()
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(
                    this, permissions[i]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                mPermissionList.add(permissions[i])
            }
        }
        if (mPermissionList.size > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode)
        }
    }

}
