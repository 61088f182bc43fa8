// Stand-in for ObleLia's account (admin) server, which cannot be had here: a small HTTP server on
// loopback, on the port given at its start (0 picks a free one). Accounts come from the activation
// codes given at its start, each usable once. It serves what the app calls: activation, the
// profile, heartbeats, the duress destroy, the audit inbox and an update file.
package accountserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class AccountServer(port: Int, activationCodes: Collection<String>) {
    class Account(val accountId: String, val deviceToken: String, val auditKeyId: String, val auditKeys: KeyPair) {
        var displayName = ""
        var avatarBase64 = ""
        var destroyed = false
        var heartbeats = 0
    }

    private val codes = activationCodes.toMutableSet()
    val accounts = mutableListOf<Account>()
    /** Audit messages as the server decrypted them. */
    val audits = mutableListOf<String>()
    /** The update file served at /v1/update/oblelia.apk: 512 KiB of fixed bytes. */
    val updateFile = ByteArray(512 * 1024) { (it * 31 + it / 7).toByte() }
    val updateSha256: String = MessageDigest.getInstance("SHA-256").digest(updateFile).joinToString("") { "%02x".format(it) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (code, body) = synchronized(this) {
                runCatching { route(exchange) }.getOrElse { 400 to JSONObject().put("error", it.message ?: "请求无效") }
            }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/vnd.android.package-archive" else "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (method == "POST" && path == "/v1/activate") return activate(JSONObject(body))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accounts.firstOrNull { it.deviceToken == token } ?: return 401 to error("设备令牌无效")
        if (account.destroyed) return 403 to error("账号已销毁")
        return when ("$method $path") {
            "GET /v1/profile" -> 200 to profile(account)
            "PUT /v1/profile" -> {
                val profile = JSONObject(body)
                val name = profile.optString("displayName").trim()
                if (name.isEmpty()) return 400 to error("账号名不能为空")
                account.displayName = name
                account.avatarBase64 = profile.optString("avatarBase64")
                200 to profile(account)
            }
            "POST /v1/heartbeat" -> {
                account.heartbeats++
                200 to JSONObject().put("ok", true).put("heartbeats", account.heartbeats)
            }
            "POST /v1/destroy" -> {
                account.destroyed = true
                200 to JSONObject().put("ok", true)
            }
            "POST /v1/audit" -> {
                audits += decryptAudit(account, JSONObject(body))
                200 to JSONObject().put("ok", true)
            }
            "GET /v1/update" -> 200 to JSONObject().put("url", "$baseUrl/v1/update/oblelia.apk").put("sha256", updateSha256)
                .put("size", updateFile.size)
            "GET /v1/update/oblelia.apk" -> 200 to updateFile
            else -> 404 to error("没有这个接口")
        }
    }

    private fun activate(request: JSONObject): Pair<Int, Any> {
        val code = request.optString("activationCode")
        if (request.optString("deviceId").isBlank()) return 400 to error("设备 ID 不能为空")
        if (!codes.remove(code)) return 400 to error("激活码无效或已使用")
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val account = Account(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), keys)
        accounts += account
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded) +
            "\n-----END PUBLIC KEY-----\n"
        return 200 to JSONObject().put("accountId", account.accountId).put("deviceToken", account.deviceToken)
            .put("auditKeyId", account.auditKeyId).put("auditPublicKeyPem", pem)
            .put("smpServerAddress", "smp://relay@127.0.0.1:5223").put("xftpServerAddress", "xftp://relay@127.0.0.1:5443")
            .put("adminBaseUrl", baseUrl)
    }

    private fun profile(account: Account) = JSONObject().put("accountId", account.accountId)
        .put("displayName", account.displayName).put("avatarBase64", account.avatarBase64)

    /** Opens an audit message: RSA-OAEP (SHA-256) unwraps the AES-GCM key that encrypts the text. */
    fun decryptAudit(account: Account, message: JSONObject): String {
        if (message.getString("auditKeyId") != account.auditKeyId) throw IllegalArgumentException("审计密钥不匹配")
        val decoder = Base64.getDecoder()
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.DECRYPT_MODE, account.auditKeys.private,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val key = rsa.doFinal(decoder.decode(message.getString("encryptedKey")))
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, decoder.decode(message.getString("iv"))))
        return String(aes.doFinal(decoder.decode(message.getString("ciphertext"))), Charsets.UTF_8)
    }
}

/** `PORT CODE...`: serves until stopped, printing each audit message it decrypts. */
fun main(args: Array<String>) {
    val server = AccountServer(args[0].toInt(), args.drop(1)).start()
    println("account server at ${server.baseUrl}, update sha256 ${server.updateSha256}")
    var printed = 0
    while (true) {
        Thread.sleep(200)
        synchronized(server) { server.audits.drop(printed).forEach { println("audit: $it"); printed++ } }
    }
}
