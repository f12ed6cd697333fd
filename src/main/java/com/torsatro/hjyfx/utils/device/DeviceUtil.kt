package com.torsatro.hjyfx.utils.device

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceUtil {

    /**
     * A device id, in result; empty where the system gives none.
     */
    class DeviceId(val result: String)

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    /**
     * A null ANDROID_ID becomes an empty result, so callers never get null.
     */
    fun getDeviceId(context: Context): DeviceId =
        DeviceId(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
}
