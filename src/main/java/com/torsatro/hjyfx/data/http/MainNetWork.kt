/*
 * Gives callers one injectable entry point for the main service's login, auto-login, new-user
 * reward, real-name, single sign-on, image download and event-upload calls. Each suspend method
 * passes its arguments unchanged to the same-named method on serviceManager.mainService and
 * returns that result as is. Checking HTTP status, unwrapping BaseResult and handling errors are
 * left to the caller.
 */
package com.torsatro.hjyfx.data.http

import com.torsatro.hjyfx.base.BaseResult
import com.torsatro.hjyfx.data.bean.LoginBean
import com.torsatro.hjyfx.data.bean.NewUserRewardBean
import com.torsatro.hjyfx.data.http.service.ServiceManager

import javax.inject.Inject

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Keeps no state of its own and reads serviceManager.mainService on each call. getImageBitmap
 * returns a bare ResponseBody rather than a Response, so its caller gets no status code or
 * headers.
 */
class MainNetWork @Inject constructor(private val serviceManager: ServiceManager) {

    /*
    微信登录
     */
    suspend fun wxLogin(
        code: String,
        source: String,
        authType: String
    ): Response<BaseResult<LoginBean>> = serviceManager.mainService.wxLogin(code, source, authType)

    /*
    自动登录
     */
    suspend fun autoLogin(
        token: String
    ): Response<BaseResult<LoginBean>> = serviceManager.mainService.autoLogin(token)

    /*
    领取新用户红包
     */
    suspend fun getNewUserReward(token: String): Response<BaseResult<NewUserRewardBean>> =
        serviceManager.mainService.getNewUserReward(token)

    /*
    实名认证
     */
    suspend fun realNameAuthentication(
        miniId: String,
        identify: String,
        realName: String,
        token: String
    ): Response<BaseResult<Any>> = serviceManager.mainService.realNameAuthentication(
        miniId, identify, realName, token
    )


    //根据地址获取图片bitmap
    suspend fun getImageBitmap(url: String): ResponseBody = serviceManager.mainService.getImageBitmap(url)

    /*
    单点登录
     */
    suspend fun singleSignOn(miniId: String, token: String): Response<BaseResult<Any>> =
        serviceManager.mainService.singleSignOn(
            miniId, token
        )

    /*
    校验用户是否实名
     */
    suspend fun isUserRealName(
        miniId: String,
        token: String
    ): Response<BaseResult<Int>> = serviceManager.mainService.isUserRealName(miniId,token)

    /**
     * 上传用户事件统计到服务端
     * @param userId 用户id
     * @param eventType 事件类型
     * @param time 上传时间
     * @return Response<BaseResult<Unit>>
     */
    suspend fun uploadUserEvent(userId: String, eventType: String, time: String): Response<BaseResult<Unit>> =
        serviceManager.mainService.uploadUserEvent(userId,eventType,time)
}
