/*
 * Rewrites non-GET OkHttp requests by parsing the existing form body, adding request_time,
 * ext_info, is_rsa and an RSA-encrypted sign, and re-posting the result as a URL-encoded form.
 * intercept reads the body through bodyToString and getParams. getSign then sorts the map by key,
 * joins the pairs, URL-encodes the string and encrypts it with PUBLIC_KEY. The rebuilt body and a
 * new scheme, host and port are applied only when a url_name header is present; otherwise the
 * original request is sent unchanged.
 */
package com.torsatro.hjyfx.data.http.interceptor

import android.text.TextUtils

import com.torsatro.hjyfx.repository.UserInfoRepository
import com.torsatro.hjyfx.utils.ParamsUtil
import com.torsatro.hjyfx.utils.RSAEncrypt
import com.torsatro.hjyfx.utils.URLCode
import com.torsatro.protobuf.UserPreferencesProtos

import java.io.IOException
import java.net.URLDecoder
import java.util.LinkedHashMap
import java.util.TreeMap

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.Buffer

/**
 * 自定义拦截器
 * 对所有非GET请求的请求参数进行签名并更新请求信息
 */
class BasicAuthInterceptor(private val repository: UserInfoRepository) : Interceptor {

    /**
     * When true, the sign field gets the encrypted value and is_rsa is "0"; when false, sign is
     * sent empty and is_rsa is "10".
     */
    private val signSwitch = true

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Every other method is expected to carry a body, because body!! below throws on null.
        if (originalRequest.method == "GET") return chain.proceed(originalRequest)
        val url = originalRequest.url
        val builder = originalRequest.newBuilder()
        // Read before the builder strips the header, so routing still knows which host was asked
        // for.
        val urlNameHeaderList = originalRequest.headers("url_name")
        val body = originalRequest.body!!
        val params = getParams(bodyToString(body))
        val sign = getSign(params)
        // The sign is computed before the "sign" key is inserted, so it covers every other
        // parameter but not itself.
        if (signSwitch) params["sign"] = sign else params["sign"] = ""
        builder.removeHeader("url_name")

        if (urlNameHeaderList.isNotEmpty()) {
            builder.removeHeader("url_name")
            val key = urlNameHeaderList[0]
            var baseHttpUrl: HttpUrl? = null
            // url_1 and url_2 select fixed hosts; any other value keeps the request's own URL but
            // still triggers the body rewrite below.
            when (key) {
                "url_1" -> baseHttpUrl = "https://sdk-user-android.example/".toHttpUrlOrNull()
                "url_2" -> baseHttpUrl = "https://app-raward-android.example/".toHttpUrlOrNull()
                else -> baseHttpUrl = url
            }
            if (baseHttpUrl != null) {
                val httpUrl = url.newBuilder().apply {
                    scheme(baseHttpUrl.scheme)
                    host(baseHttpUrl.host)
                    port(baseHttpUrl.port)
                }.build()
                // 去掉空键后重新组装表单请求体
                val ps = LinkedHashMap<String, String>()
                // Drops empty keys, such as the one produced by a body item "=x".
                for ((k, v) in params) {
                    if (!TextUtils.isEmpty(k)) {
                        ps[k] = v
                    }
                }
                val formBody = FormBody.Builder()
                ps.forEach {
                    formBody.add(it.key, it.value)
                }
                // The FormBody is serialized and re-wrapped so the content type can carry an
                // explicit charset=UTF-8.
                val formString = bodyToString(formBody.build())
                // post() makes the request a POST whatever its original method was.
                builder.post(
                    formString.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull())
                )
                return chain.proceed(builder.url(httpUrl).build())
            }
        }
        return chain.proceed(originalRequest)
    }

    // 将请求体参数字符串解析为Map，并追加公共参数
    private fun getParams(params: String): LinkedHashMap<String, String> {
        val userPreferences: UserPreferencesProtos.UserPreferences =
            runBlocking { repository.fetchUserInfoFlow().first() }
        val split = params.split("&")
        val map = LinkedHashMap<String, String>()
        split.forEach { item ->
            if (item.isNotBlank()) {
                // Splits on every '=', so "a=b=c" keeps only "b" as the value, and an item with no
                // '=' makes index 1 throw.
                val itemSplit = item.split("=")
                // 表单值已编码，解码后存入，重新组装时只编码一次
                map[URLDecoder.decode(itemSplit[0], "UTF-8")] = URLDecoder.decode(itemSplit[1], "UTF-8")
            }
        }
        // Added after the body pairs, so they overwrite same-named body values; LinkedHashMap
        // keeps the original key positions.
        map["request_time"] = System.currentTimeMillis().toString()
        map["ext_info"] = ParamsUtil.getExtInfo()
        if (signSwitch) {
            map["is_rsa"] = "0"
        } else {
            map["is_rsa"] = "10"
        }
        return map
    }

    // 根据参数获取sign值
    private fun getSign(params: Map<String, *>?): String {
        val stringBuilder = StringBuilder()
        // getParams always adds three keys, so the map is never empty here. Keys are ordered by
        // String.compareTo, so "B" sorts before "a".
        val sortMapByKey = sortMapByKey(params)
        if (params != null) {
            for ((key, value) in sortMapByKey!!) {
                if (TextUtils.isEmpty(key)) {
                    continue
                }
                stringBuilder.append(key).append("=").append(value).append("&")
            }
            var str = stringBuilder.toString()
            // Drops the trailing '&'. For example, {b=2, a=1} becomes "a=1&b=2&" and then
            // "a=1&b=2" before encoding and encryption.
            str = str.substring(0, str.length - 1)
            str = URLCode.toURLEncoded(str)
            str = RSAEncrypt.encryptPublicKey(str, PUBLIC_KEY, "utf-8")
            return str
        }
        return ""
    }

    private companion object {
        const val PUBLIC_KEY =
            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJoSTxp3DN2fMKRZrPaUro4pFCkCoQpUv0fKqc0/dyn3tkZLA53g8hdyi7DSwhoeq53SAeD2sNbgfTtuFrjdsRsCAwEAAQ=="

        //对请求参数列表按键进行排序
        fun sortMapByKey(oriMap: Map<String, *>?): Map<String, Any?>? {
            if (oriMap == null || oriMap.isEmpty()) {
                return null
            }
            // Treats keys as non-null; the explicit comparator does plain lexicographic ordering.
            val sortedMap = TreeMap<String, Any?>(
                Comparator<String?> { key1, key2 ->
                    key1!!.compareTo(key2!!)
                }
            )
            sortedMap.putAll(oriMap)
            return sortedMap
        }


        // 将RequestBody 转变为String 参数的原型
        fun bodyToString(request: RequestBody): String {
            // Writes the whole body into an in-memory okio Buffer and reads it back as UTF-8; on
            // IOException it returns the fixed text "did not work".
            return try {
                val buffer = Buffer()
                request.writeTo(buffer)
                buffer.readUtf8()
            } catch (e: IOException) {
                "did not work"
            }

        }
    }

}
