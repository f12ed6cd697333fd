/*
 * Builds a JSON string that describes the device, network and distribution channel, mixing fixed
 * SDK fields with values read through the device and network helpers and the application instance.
 */
package com.torsatro.hjyfx.utils

import android.util.Log

import com.google.gson.JsonObject
import com.meituan.android.walle.WalleChannelReader
import com.torsatro.hjyfx.base.BaseApplication
import com.torsatro.hjyfx.utils.device.DeviceUtil

/**
 * 参数工具类
 */
object ParamsUtil {

    fun getExtInfo(): String {
        //厂商
        val manufacturer = DeviceUtil.getManufacturer()
        // 获取系统型号
        val model = DeviceUtil.getModel()
        // 可能是wifi/2g 3g 4g等
        val networkType = NetworkUtils.getNetworkType().name
        val json = JsonObject()
        json.addProperty("rom_platform", "android")
        json.addProperty("sdk_platform", "lxhy")
        val channel = WalleChannelReader.getChannel(BaseApplication.INSTANCE)
        // A null or blank channel falls back to the same value sent as sdk_platform, so channel_id
        // is never empty.
        val channelId = if (channel.isNullOrBlank()) "lxhy" else channel
        Log.d("QYHJTEST", "getExtInfo: $channelId")
        json.addProperty("channel_id", channelId)
        json.addProperty("sdk_version_code", "1")
        json.addProperty("sdk_version", "v1.0.0")
        // Manufacturer and model are joined with an underscore into one field.
        json.addProperty("phone_model", "${manufacturer}_${model}")
        val deviceInfo = DeviceUtil.getDeviceId(BaseApplication.INSTANCE)
        json.addProperty("device_id",deviceInfo.result)
        json.addProperty("network", networkType)
        json.addProperty("app_id", "YOUR_APP_ID")
        return json.toString()
    }



}
