/*
 * Puts the HTTP calls of MainNetWork, the user and event DAOs of UserDatabase, and the preference
 * store of UserInfoRepository behind one injected class. Each network method sends its arguments
 * unchanged, then checks the HTTP response: on success it returns the parsed body, and otherwise
 * it throws ResponseThrowable with the status code and message. Callers therefore learn of a
 * failure through an exception, not through the result. Database methods pass straight through to
 * the DAOs.
 */
package com.torsatro.hjyfx.data

import com.torsatro.core.base.BaseRepository
import com.torsatro.core.network.ResponseThrowable
import com.torsatro.hjyfx.base.BaseResult
import com.torsatro.hjyfx.data.bean.LoginBean
import com.torsatro.hjyfx.data.bean.NewUserRewardBean
import com.torsatro.hjyfx.data.http.MainNetWork
import com.torsatro.hjyfx.db.UserDatabase
import com.torsatro.hjyfx.db.entity.EventEntity
import com.torsatro.hjyfx.db.entity.UserEntity
import com.torsatro.hjyfx.repository.UserInfoRepository
import com.torsatro.protobuf.UserPreferencesProtos
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import okhttp3.ResponseBody

/**
 * All three collaborators come in through the constructor, so the class keeps no state of its own
 * beyond them.
 */
class MainRepository @Inject constructor(private val netWork: MainNetWork, private val userRepository:UserInfoRepository, private val db : UserDatabase) : BaseRepository() {


    /**
     * A success status with an empty body makes the !! throw NullPointerException rather than
     * ResponseThrowable; the same holds for every method built this way.
     */
    suspend fun wxLogin(
        code:String,
        source:String,
        authType:String
    ):BaseResult<LoginBean>{
        val mainWxLogin = netWork.wxLogin(code,source,authType)
        return if (mainWxLogin.isSuccessful) {
            mainWxLogin.body()!!
        } else throw ResponseThrowable(mainWxLogin.code(),mainWxLogin.message())
    }
    suspend fun autoLogin(
        token:String
    ):BaseResult<LoginBean>{
        val autoLogin = netWork.autoLogin(token)
        return if (autoLogin.isSuccessful) {
            autoLogin.body()!!
        } else throw ResponseThrowable(autoLogin.code(),autoLogin.message())
    }
    suspend fun getNewUserReward(
        token:String
    ):BaseResult<NewUserRewardBean>{
        val newUserReward = netWork.getNewUserReward(token)
        return if (newUserReward.isSuccessful) {
            newUserReward.body()!!
        } else throw ResponseThrowable(newUserReward.code(),newUserReward.message())
    }
    suspend fun realNameAuthentication(
        miniId:String,
        identify:String,
        realName:String,
        token:String
    ):BaseResult<Any>{
        val realNameAuth = netWork.realNameAuthentication(miniId,identify,realName,token)
        return if (realNameAuth.isSuccessful) {
            realNameAuth.body()!!
        } else throw ResponseThrowable(realNameAuth.code(),realNameAuth.message())
    }
    /**
     * Unlike the other network calls, this makes no isSuccessful check and returns the raw OkHttp
     * body, which the caller must read and close.
     */
    suspend fun getImageBitmap(url:String):ResponseBody{
        return netWork.getImageBitmap(url)
    }
    suspend fun singleSignOn(
        miniId:String,
        token:String
    ):BaseResult<Any> {
        val isSingleSignOn = netWork.singleSignOn(miniId,token)
        return if (isSingleSignOn.isSuccessful) {
            isSingleSignOn.body()!!
        } else throw ResponseThrowable(isSingleSignOn.code(),isSingleSignOn.message())
    }
    suspend fun isUserRealName(
        miniId:String,
        token:String
    ):BaseResult<Int> {
        val isIdentify = netWork.isUserRealName(miniId,token)
        return if (isIdentify.isSuccessful) {
            isIdentify.body()!!
        } else throw ResponseThrowable(isIdentify.code(),isIdentify.message())
    }
    /**
     * The body type is BaseResult<Unit>, so a success carries no data beyond what BaseResult
     * itself holds.
     */
    suspend fun uploadUserEvent(
        userId: String,
        eventType:String,
        time:String
    ):BaseResult<Unit> {
        val uploadEvent = netWork.uploadUserEvent(userId,eventType,time)
        return if (uploadEvent.isSuccessful) {
            uploadEvent.body()!!
        } else throw ResponseThrowable(uploadEvent.code(),uploadEvent.message())
    }

    /**
     * A caller that passes only token hands empty strings for userId and miniId on to
     * userRepository.
     */
    suspend fun saveUserInfo(userId :String = "",token:String,miniId:String = ""){
        userRepository.saveUserInfo(userId,token,miniId)
    }
    suspend fun insertUserInfo(userInfo: UserEntity) = db.userReposDao().insert(userInfo)
    /**
     * Declared non-null, yet null for an unknown userId, as getUserInfo gives; callers check for it.
     */
    suspend fun queryUserInfo(userId: String): UserEntity = db.userReposDao().getUserInfo(userId)
    suspend fun updateUserInfo(userInfo: UserEntity): Int = db.userReposDao().update(userInfo)

    suspend fun insertEventInfo(eventInfo: EventEntity) = db.eventReposDao().insert(eventInfo)
    suspend fun queryEventInfo(userId: String): EventEntity = db.eventReposDao().getEventInfo(userId)
    suspend fun updateEventInfo(eventInfo: EventEntity): Int = db.eventReposDao().update(eventInfo)

    /**
     * The getter calls fetchUserInfoFlow on every read instead of keeping one Flow in a field.
     */
    val userInfo:Flow<UserPreferencesProtos.UserPreferences> get() = userRepository.fetchUserInfoFlow()
}
