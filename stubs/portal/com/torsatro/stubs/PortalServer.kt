// Stand-in for the portal's servers (the user host, the reward host and the image hosts): a local
// HTTPS server that keeps its users in memory and answers each MainService call from what it is
// sent, as BaseResult JSON. The app reaches it unchanged, through the JVM's proxy and trust store
// settings, so its fixed host names stay as they are.
package com.torsatro.stubs

import com.google.gson.Gson
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class PortalServer(private val rewardCents: Int = 88) : Dispatcher() {

    class User(val userId: String, val miniId: String) {
        var token = ""
        var receivedRed = false
        var realName = false
    }

    /** A request as the app sent it: its host, path and form fields. */
    class Call(val host: String, val path: String, val fields: Map<String, String>)

    private val server = MockWebServer()
    private val gson = Gson()
    private val usersByCode = HashMap<String, User>()
    val calls = CopyOnWriteArrayList<Call>()
    val events = CopyOnWriteArrayList<Pair<String, String>>()

    /** Starts the server and points the JVM's HTTPS proxy and trust store at it. */
    fun start(): PortalServer {
        val certificate = HeldCertificate.Builder().apply {
            HOSTS.forEach { addSubjectAlternativeName(it) }
        }.build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(handshake.sslSocketFactory(), true)
        server.dispatcher = this
        server.start()
        val trustStore = File.createTempFile("portal-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setCertificateEntry("portal", certificate.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        return this
    }

    @Synchronized
    fun user(code: String): User? = usersByCode[code]

    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val host = (request.getHeader("Host") ?: request.getHeader(":authority")).orEmpty().substringBefore(':')
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (request.method == "GET") return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(image()))
        val fields = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        calls += Call(host, path, fields)
        val user = usersByCode.values.firstOrNull { it.token.isNotEmpty() && it.token == fields["token"] }
        return when ("$host$path") {
            "$USER_HOST/v1/user/wxLogin" -> login(fields["code"].orEmpty())
            "$USER_HOST/v1/user/autoLogin" -> if (user == null) fail(401, "token invalid") else ok(loginBean(user))
            "$USER_HOST/v1/user/singleSignOn" ->
                if (user == null || user.miniId != fields["user_id_mini"]) fail(101, "账号已在其他设备登录") else ok(null)
            "$USER_HOST/v1/user/isUserRealName" -> if (user == null) fail(401, "token invalid") else ok(if (user.realName) 1 else 0)
            "$USER_HOST/v1/user/userRealName" -> when {
                user == null -> fail(401, "token invalid")
                !isIdNumber(fields["identify"].orEmpty()) || fields["real_name"].isNullOrBlank() -> fail(400, "身份信息有误")
                else -> ok(1).also { user.realName = true }
            }
            "$REWARD_HOST/v1/reward/level/getNewUserReward" -> when {
                user == null -> fail(401, "token invalid")
                user.receivedRed -> fail(400, "已领取")
                else -> ok(mapOf("raward_money" to rewardCents)).also { user.receivedRed = true }
            }
            "$REWARD_HOST/v1/reward/log/dataLog" -> ok(null).also { events += fields["user_id"].orEmpty() to fields["data_type"].orEmpty() }
            else -> MockResponse().setResponseCode(404)
        }
    }

    // A WeChat code names one WeChat user; each login issues a new token, which replaces the last.
    private fun login(code: String): MockResponse {
        if (code.isBlank()) return fail(400, "invalid code")
        val user = usersByCode.getOrPut(code) { (usersByCode.size + 1).let { User("$it", "${100000 + it}") } }
        user.token = UUID.randomUUID().toString()
        return ok(loginBean(user))
    }

    private fun loginBean(user: User) = mapOf(
        "user_id" to user.userId, "token" to user.token, "user_id_mini" to user.miniId,
        "received_red" to user.receivedRed, "is_real_name" to user.realName
    )

    private fun ok(data: Any?) = json(mapOf("code" to 200, "msg" to "success", "data" to data))

    private fun fail(code: Int, msg: String) = json(mapOf("code" to code, "msg" to msg, "data" to null))

    private fun json(body: Map<String, Any?>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun image(): ByteArray {
        val picture = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().run { color = Color(0x1E6FD9); fillRect(0, 0, 300, 400); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    companion object {
        /** One server for the whole run, started on first use. */
        val shared by lazy { PortalServer().start() }

        const val USER_HOST = "sdk-user-android.example"
        const val REWARD_HOST = "app-raward-android.example"
        val HOSTS = listOf(USER_HOST, REWARD_HOST, "*.example", "*.gameportal.example")
        private const val PASSWORD = "portal"
        private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

        /** An 18-character resident ID number whose last character is its ISO 7064 check digit. */
        fun isIdNumber(id: String): Boolean {
            if (!Regex("\\d{17}[\\dXx]").matches(id)) return false
            val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
            return "10X98765432"[sum % 11] == id[17].uppercaseChar()
        }
    }
}
