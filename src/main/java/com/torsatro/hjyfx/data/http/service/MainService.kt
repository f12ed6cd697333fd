/*
 * Declares the app's Retrofit HTTP calls as suspend functions, which run in coroutines. Most calls
 * are form-encoded POSTs covering WeChat login, token auto-login, new-user reward, event logging,
 * real-name status and submission, and single sign-on. Each POST returns a Response wrapping
 * BaseResult, so callers can check the HTTP status before reading the body. Each POST also carries
 * a url_name header of url_1 or url_2 as an ordinary request header.
 */
package com.torsatro.hjyfx.data.http.service

import androidx.annotation.Keep
import com.torsatro.hjyfx.base.BaseResult
import com.torsatro.hjyfx.data.bean.LoginBean
import com.torsatro.hjyfx.data.bean.NewUserRewardBean

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Keeps the interface from being stripped or renamed by shrinking, because Retrofit reads these
 * annotations by reflection at runtime.
 */
@Keep
interface MainService {

    /**
     * 微信授权登录
     */
    @FormUrlEncoded
    @Headers("url_name:url_1")
    @POST("/v1/user/wxLogin")
    suspend fun wxLogin(
        @Field("code") code: String,
        @Field("source") source: String,
        @Field("oauth_type") authType: String
    ): Response<BaseResult<LoginBean>>

    /**
     * 自动登录静默登录
     */
    @FormUrlEncoded
    @Headers("url_name:url_1")
    @POST("/v1/user/autoLogin")
    suspend fun autoLogin(
        @Field("token") token: String
    ): Response<BaseResult<LoginBean>>

    /**
     * 获取新用户奖励
     */
    @FormUrlEncoded
    @Headers("url_name:url_2")
    @POST("/v1/reward/level/getNewUserReward")
    suspend fun getNewUserReward(
        @Field("token") token: String
    ): Response<BaseResult<NewUserRewardBean>>

    /**
     * 用户事件记录
     */
    @FormUrlEncoded
    @Headers("url_name:url_2")
    @POST("/v1/reward/log/dataLog")
    suspend fun uploadUserEvent(
        @Field("user_id") userId: String,
        @Field("data_type") eventType: String,
        @Field("time") time: String
    ): Response<BaseResult<Unit>>

    @GET()
    suspend fun getImageBitmap(
        @Url url: String
    ): ResponseBody

    /**
     * 用户是否实名认证
     */
    @FormUrlEncoded
    @Headers("url_name:url_1")
    @POST("/v1/user/isUserRealName")
    suspend fun isUserRealName(
        @Field("user_id_mini") miniId: String,
        @Field("token") token: String
    ): Response<BaseResult<Int>>

    /**
     * 用户实名认证
     */
    @FormUrlEncoded
    @Headers("url_name:url_1")
    @POST("/v1/user/userRealName")
    suspend fun realNameAuthentication(
        @Field("user_id_mini") miniId: String,
        @Field("identify") identify: String,
        @Field("real_name") realName: String,
        @Field("token") token: String
    ): Response<BaseResult<Any>>

    /**
     * 用户单点登录
     */
    @FormUrlEncoded
    @Headers("url_name:url_1")
    @POST("/v1/user/singleSignOn")
    suspend fun singleSignOn(
        @Field("user_id_mini") miniId: String,
        @Field("token") token: String
    ): Response<BaseResult<Any>>

}
