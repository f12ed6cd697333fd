/*
 * Builds the app's shared objects once per process. onCreate publishes the instance in INSTANCE,
 * starts DialogX and registers the app with WeChat. The DataStore, the HTTP client with its auth
 * interceptor, the Room database and MainRepository are built lazily, on the first call to
 * viewModelFactory. Every view model the factory creates gets that same MainRepository.
 */
package com.torsatro.hjyfx.base

import android.app.Activity
import android.app.Application
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.kongzue.dialogx.DialogX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.torsatro.hjyfx.data.MainRepository
import com.torsatro.hjyfx.data.http.MainNetWork
import com.torsatro.hjyfx.data.http.interceptor.BasicAuthInterceptor
import com.torsatro.hjyfx.data.http.service.MainService
import com.torsatro.hjyfx.data.http.service.ServiceManager
import com.torsatro.hjyfx.db.UserDatabase
import com.torsatro.hjyfx.repository.UserInfoRepository
import com.torsatro.hjyfx.repository.UserPreferencesSerializer
import java.lang.ref.WeakReference
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BaseApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate. Reading it before then throws
         * UninitializedPropertyAccessException, so static helpers that use it work only once the
         * application exists.
         */
        lateinit var INSTANCE: BaseApplication

        const val WX_APP_ID = "WX_APP_ID_PLACEHOLDER"
    }

    /**
     * Held weakly, so a stored activity can still be garbage-collected after it is destroyed.
     */
    private var mActivity: WeakReference<Activity>? = null

    /**
     * The code of a WeChat login that WXEntryActivity received and StarUpActivity has not used yet.
     */
    var wxCode: String? = null

    /**
     * Created in onCreate; WXEntryActivity passes WeChat's intents to it.
     */
    lateinit var wxApi: IWXAPI

    // The object graph that Hilt would inject, made once on first use.
    private val userInfoRepository by lazy {
        // lazy builds this once, which keeps a single DataStore for the file in this process, as
        // DataStore requires.
        UserInfoRepository(DataStoreFactory.create(UserPreferencesSerializer) {
            dataStoreFile("user_preferences.pb")
        })
    }

    private val mainRepository by lazy {
        // The interceptor reads the same UserInfoRepository that MainRepository writes the session
        // to.
        val client = OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor(userInfoRepository)).build()
        val mainService = Retrofit.Builder()
            .baseUrl("https://sdk-user-android.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MainService::class.java)
        MainRepository(
            MainNetWork(ServiceManager(mainService)),
            userInfoRepository,
            Room.databaseBuilder(this, UserDatabase::class.java, "user_database").build()
        )
    }

    /**
     * Makes the activities' view models, each given the MainRepository.
     */
    val viewModelFactory = object : ViewModelProvider.Factory {
        // Needs each view model to have a public constructor taking exactly one MainRepository, or
        // getConstructor throws NoSuchMethodException. Reading mainRepository here is what first
        // builds the graph.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(MainRepository::class.java).newInstance(mainRepository)
    }

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        DialogX.init(this)
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        // Registration must follow createWXAPI, since it is made on the handle that call returns.
        wxApi.registerApp(WX_APP_ID)
    }

    fun setMActivity(activity: Activity) {
        mActivity = WeakReference(activity)
    }
}
