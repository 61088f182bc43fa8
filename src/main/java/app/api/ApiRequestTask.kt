/*
 * Performs one bridge request as a function object that invoke runs. kind selects the work:
 * validate the call's arguments, then either contact the account server through request or reshape
 * data locally. Failures surface as CoreException with a user-facing message, which
 * ObleLiaApplication.runTask reports as BRIDGE_ERROR. sendAccountHeartbeat and encryptAuditMessage
 * read their settings from the decrypted profile config, so they need the chat store to be
 * unlocked.
 */
package app.api

import android.util.Base64
import channel.ArgumentMap
import com.oblelia.oblelia.ObleLiaApplication
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 统一请求任务，根据 kind 分发：
 *   0 normalizeContactQrCode  1 extractCallInvitation  2 extractCallOffer
 *   3 extractCallAnswer       4 extractCallIce         5 extractCallEnded
 *   6 activateAccount         7 sendAccountHeartbeat   8 encryptAuditMessage
 */
class ApiRequestTask(
    private val call: ArgumentMap,
    private val application: ObleLiaApplication,
    private val kind: Int,
) : () -> Any? {

    /**
     * Every kind outside 0 to 7 falls through to encryptAuditMessage, including 8.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> normalizeContactQrCode()
        in 1..5 -> extractCallEvent()
        6 -> activateAccount()
        7 -> sendAccountHeartbeat()
        else -> encryptAuditMessage()
    }

    /** Activates this device with the code; the server's answer holds what createProfile takes. */
    private fun activateAccount(): String {
        val baseUrl = call.argument<String>("baseUrl") ?: throw CoreException("没有配置服务器地址", 0)
        val code = call.argument<String>("activationCode")?.trim()
        if (code.isNullOrEmpty()) throw CoreException("激活码不能为空", 0)
        val deviceId = call.argument<String>("deviceId")
        if (deviceId.isNullOrBlank()) throw CoreException("设备 ID 不能为空", 0)
        val body = JSONObject().put("activationCode", code).put("deviceId", deviceId)
        return request("POST", "${baseUrl.trimEnd('/')}/v1/activate", null, body, "激活失败")
    }

    private fun sendAccountHeartbeat(): String {
        // readProfileConfig throws unless the database key is held, so a heartbeat needs an
        // unlocked store.
        val config = JSONObject(application.readProfileConfig(application))
        val adminBaseUrl = config.optString("adminBaseUrl").trimEnd('/')
        val deviceToken = config.optString("deviceToken")
        if (adminBaseUrl.isBlank() || deviceToken.isBlank()) throw CoreException("后台配置不完整", 0)
        // The body is an empty JSON object, sent as {} along with the bearer token.
        return request("POST", "$adminBaseUrl/v1/heartbeat", deviceToken, JSONObject(), "心跳失败")
    }

    /** The text encrypted to the account's audit key: RSA-OAEP wraps a fresh AES-GCM key. */
    private fun encryptAuditMessage(): String {
        val text = call.argument<String>("text") ?: throw CoreException("审计内容不能为空", 0)
        val config = JSONObject(application.readProfileConfig(application))
        // The armor lines and all whitespace are stripped, leaving base64 DER for
        // X509EncodedKeySpec; any decoding or key error becomes one CoreException.
        val pem = config.optString("auditPublicKeyPem")
            .replace(Regex("-----(BEGIN|END) PUBLIC KEY-----|\\s"), "")
        val publicKey = try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
        } catch (_: Throwable) {
            throw CoreException("审计公钥无效", 0)
        }
        // Each message gets a fresh 32-byte AES-256 key and a 12-byte GCM nonce, and doFinal
        // appends the 128-bit tag to the ciphertext.
        val key = ObleLiaApplication.randomBytes(32)
        val iv = ObleLiaApplication.randomBytes(12)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val ciphertext = aes.doFinal(text.toByteArray(StandardCharsets.UTF_8))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // OAEP is given SHA-256 for both the digest and MGF1, so the receiver must unwrap with the
        // same parameters.
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        // All binary fields use standard base64 on one line, unlike the URL-safe form used for the
        // vault.
        return JSONObject()
            .put("auditKeyId", config.optString("auditKeyId"))
            .put("encryptedKey", Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP))
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .toString()
    }

    /**
     * The fields the Dart side needs from a call event, as JSON text, named like the arguments of
     * the matching send method; null when the event is of another kind.
     */
    private fun extractCallEvent(): String? {
        val text = call.argument<String>("event") ?: throw CoreException("事件内容不能为空", 0)
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return null
        // kind selects the expected type: kind 3 expects callAnswer and kind 4 expects
        // callExtraInfo. Any other type, or text that is not JSON, gives null rather than an
        // error.
        val type = listOf("callInvitation", "callOffer", "callAnswer", "callExtraInfo", "callEnded")[kind - 1]
        if (event.optString("type") != type) return null
        // Only the invitation nests its fields one level down, under callInvitation.
        val body = if (kind == 1) event.getJSONObject("callInvitation") else event
        // The contact id is sent as a string, so 42 becomes "42"; a missing contact throws
        // JSONException, not CoreException.
        val out = JSONObject().put("contactId", body.getJSONObject("contact").get("contactId").toString())
        body.optJSONObject("callType")?.let {
            // encrypted is false when capabilities or its encryption flag is absent.
            out.put("media", it.optString("media")).put("encrypted", it.optJSONObject("capabilities")?.optBoolean("encryption") ?: false)
        }
        when (kind) {
            2 -> event.getJSONObject("offer").let { out.put("offer", it.get("rtcSession")).put("iceCandidates", it.get("rtcIceCandidates")) }
            3 -> event.getJSONObject("answer").let { out.put("answer", it.get("rtcSession")).put("iceCandidates", it.get("rtcIceCandidates")) }
            4 -> out.put("iceCandidates", event.getJSONObject("extraInfo").get("rtcIceCandidates"))
        }
        return out.toString()
    }

    private fun normalizeContactQrCode(): String {
        val text = call.argument<String>("text") ?: throw CoreException("二维码内容不能为空", 0)
        return ObleLiaApplication.parseContactLink(text)
    }

    companion object {
        /** One JSON request to the account server, failing in the style of checkAccountStatus. */
        fun request(method: String, address: String, deviceToken: String?, body: JSONObject?, failure: String): String {
            val url = try {
                URL(address)
            } catch (_: Throwable) {
                throw CoreException("没有配置服务器地址", 0)
            }
            // Any other scheme, such as ftp or file, is refused before a connection opens.
            if (url.protocol != "https" && url.protocol != "http") {
                throw CoreException("服务器地址协议无效", 0)
            }
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                deviceToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
                }
                val code = connection.responseCode
                // An error status carries its body on errorStream, which may be null; a missing
                // body reads as {}.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: "{}"
                // Only 200 counts as success. A 403 whose body has error x throws x, and a 500
                // with no error field throws the failure text followed by （HTTP 500）.
                if (code != HttpURLConnection.HTTP_OK) {
                    val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw CoreException(error?.takeIf { it.isNotBlank() } ?: "$failure（HTTP $code）")
                }
                return text
            } catch (e: CoreException) {
                // A CoreException is rethrown unchanged, ahead of the I/O catches.
                // SocketTimeoutException is an IOException, so it has to be caught before the
                // general one.
                throw e
            } catch (_: SocketTimeoutException) {
                throw CoreException("服务器连接超时", 0)
            } catch (_: IOException) {
                throw CoreException("无法连接服务器", 0)
            } finally {
                // Runs on every path, including the rethrows.
                connection.disconnect()
            }
        }
    }
}
