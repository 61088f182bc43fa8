/*
 * Runs one of thirteen account, chat, update and vault operations, picked by an integer command,
 * as a single call that takes no arguments. Inputs come only from the ArgumentMap, read by string
 * keys, and failures are raised as CoreException with a user-facing message. Chat operations pass
 * text commands to the chat core through chatSendCmdRetry and need a non-zero chatStoreHandle.
 * Network operations use HttpURLConnection with a bearer device token. Vault operations derive
 * password verifiers, wrap one random database key under both passwords, and store the result as
 * JSON in the vault file.
 */
package app.api

import android.util.Base64
import channel.ArgumentMap
import chat.simplex.common.platform.chatSendCmdRetry
import com.oblelia.oblelia.ObleLiaApplication
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 统一任务类，根据 command 分发任务：
 *   0  removeActiveChat             - 移除会话
 *   1  downloadUpdate               - 下载更新
 *   2  checkAccountStatus           - 检查账号状态
 *   3  updateAccountProfile         - 更新账号资料
 *   4  updateAccountProfileOnServer - 同步后台并更新账号资料
 *   5  setupPasswords               - 设置双密码
 *   6  unlockDatabase               - 解锁数据库
 *   7  deleteContact                - 删除联系人
 *   8  changePassword               - 修改密码
 *   9  destroyConversation          - 销毁会话
 *   10 acceptRequest                - 接受请求
 *   11 joinGroup                    - 加入群组
 *   其他 deleteMessage               - 删除消息
 */
class ChatCommandTask2(private val args: ArgumentMap,
    private val application: ObleLiaApplication,
    private val command: Int,
) : () -> Any? {

    /**
     * Takes the same three values with the first two swapped, and delegates to the primary
     * constructor.
     */
    constructor(application: ObleLiaApplication, args: ArgumentMap, command: Int) :
        this(args, application, command)

    /**
     * Every command outside 0 to 11, including negative numbers, falls through to deleteMessage.
     * Each branch returns null for local-only work, a chat-core response, a file path, a status
     * word such as "active", "normal" or "destroyed", or raw server text.
     */
    override fun invoke(): Any? {
        return when (command) {
            0  -> removeActiveChat()
            1  -> downloadUpdate()
            2  -> checkAccountStatus()
            3  -> updateAccountProfile()
            4  -> updateAccountProfileOnServer()
            5  -> setupPasswords()
            6  -> unlockDatabase()
            7  -> deleteContact()
            8  -> changePassword()
            9  -> destroyConversation()
            10 -> acceptRequest()
            11 -> joinGroup()
            else -> deleteMessage()
        }
    }

    /**
     * Only drops the chat's entry from the in-memory unread map. It sends nothing to the chat
     * core, so it works even while the database is locked.
     */
    private val removeActiveChat = {
        val chatId = args["chatId"] as String?
            ?: throw CoreException("会话 ID 不能为空", 0)
        application.unreadByChat.remove(chatId)
        null
    }

    /**
     * Checks ids and the open database before building a broadcast delete command. The response is
     * returned to the caller whether or not the core reports an error.
     */
    private val deleteMessage = {
        val chatId = args["chatId"] as String?
            ?: throw CoreException("会话 ID 不能为空", 0)
        val itemId = args["messageId"] as String?
            ?: throw CoreException("消息 ID 不能为空", 0)
        if (chatId.isBlank() || !chatId.startsWith("@") && !chatId.startsWith("#")) {
            // The `&&` binds tighter than `||`, so "@12" and "#7" pass while "12" fails; a lone
            // "#" also passes because it is not blank.
            throw CoreException("会话 ID 无效", 0)
        }
        if (itemId.isBlank()) {
            throw CoreException("消息 ID 无效", 0)
        }
        val chatHandle = application.chatStoreHandle
        if (chatHandle == 0L) {
            // A handle of 0 means initDatabase has not run yet, through setupPasswords or
            // unlockDatabase.
            throw CoreException("ObleLia 数据库尚未解锁", 0)
        }
        val command = "/_delete item $chatId $itemId broadcast"
        val response = chatSendCmdRetry(chatHandle, command, 2)
        ObleLiaApplication.logCommandResponse("deleteMessage", response)
        response
    }

    /**
     * Streams the package into a ".part" file in the cache directory and reports progress. It
     * checks the SHA-256 of the finished file, then renames it to the final APK name and returns
     * the absolute path.
     */
    private val downloadUpdate = {
        val downloadUrl = args["url"] as String?
            ?: throw CoreException("更新地址不能为空", 0)
        val deviceToken = args["deviceToken"] as String?
            ?: throw CoreException("设备令牌不能为空", 0)
        // The package is accepted only against the hash the account server gave for it.
        val expectedSha256 = (args["sha256"] as String?)?.takeIf { it.isNotBlank() }
            ?: throw CoreException("更新包校验值不能为空", 0)
        val url = try {
            // Any parse failure, such as a missing scheme, becomes a CoreException. The next check
            // then limits the scheme to http or https.
            URL(downloadUrl)
        } catch (_: Throwable) {
            throw CoreException("更新地址无效", 0)
        }
        if (url.protocol != "https" && url.protocol != "http") {
            throw CoreException("更新地址协议无效", 0)
        }

        val outputFile = File(application.cacheDir, "oblelia-update.apk")
        val partFile = File(application.cacheDir, "oblelia-update.apk.part")

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // The connect wait is 15 s and the read timeout is 120 s. The read timeout applies to
            // each read, not to the whole download.
            connectTimeout = 15000
            readTimeout = 120000
            instanceFollowRedirects = true
            // The same device token used for account calls also authorises the download request.
            setRequestProperty("Authorization", "Bearer $deviceToken")
        }

        try {
            // Anything other than exactly 200, including 206 or 204, aborts before any bytes are
            // written.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw CoreException("下载更新失败（HTTP $code）")
            }
            // This is -1 when the server sends no length, so progress listeners may receive -1 as
            // the total.
            val total = connection.contentLengthLong
            val startTime = System.nanoTime()
            var lastEmit = 0L
            var received = 0L
            // Both streams are closed by `use` even when a read throws. The exception still
            // propagates and the finally block removes the partial file.
            connection.inputStream.use { input ->
                partFile.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        received += count
                        val now = System.nanoTime()
                        // 进度最多每 200 毫秒上报一次
                        if (now - lastEmit >= 200_000_000L) {
                            // Speed is an average over the whole download so far. For example,
                            // 5,000,000 bytes after 2.5 s gives 2,000,000 bytes per second.
                            val elapsed = (now - startTime) / 1e9
                            val speed = if (elapsed > 0) received / elapsed else 0.0
                            application.postTransferProgress(received, total, speed, false)
                            lastEmit = now
                        }
                    }
                }
            }
            // A final report with the done flag set is always sent after the loop, whatever the
            // 200 ms throttle last allowed.
            val elapsed = (System.nanoTime() - startTime) / 1e9
            val speed = if (elapsed > 0) received / elapsed else 0.0
            application.postTransferProgress(received, total, speed, true)
            // A zero-byte body is rejected before hashing, so an empty file can never reach the
            // final APK name.
            if (!partFile.exists() || partFile.length() == 0L) {
                throw CoreException("下载的更新包为空", 0)
            }
            if (expectedSha256.isNotBlank()) {
                // The file is hashed again from disk in 64 KiB chunks, so the check covers what
                // was actually written. Each byte is formatted as two lowercase hex digits, for
                // example 0x0A becomes "0a".
                val digest = MessageDigest.getInstance("SHA-256").also { digest ->
                    partFile.inputStream().use { stream ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = stream.read(buffer)
                            if (count < 0) break
                            digest.update(buffer, 0, count)
                        }
                    }
                }.digest().joinToString("") { "%02x".format(it) }
                // The comparison ignores case, so an uppercase hash from the server still matches
                // the lowercase digest.
                if (!digest.equals(expectedSha256, ignoreCase = true)) {
                    throw CoreException("更新包校验失败", 0)
                }
            }
            // The previous package is removed first, and the call fails if it cannot be deleted.
            if (outputFile.exists() && !outputFile.delete()) {
                throw CoreException("无法替换旧更新包", 0)
            }
            // On success the ".part" file no longer exists, so the cleanup below only removes
            // leftovers from failed runs.
            if (!partFile.renameTo(outputFile)) {
                throw CoreException("无法保存更新包", 0)
            }
            outputFile.absolutePath
        } finally {
            // This runs on every exit path, so a failed or rejected download never leaves a
            // partial file behind.
            connection.disconnect()
            if (partFile.exists()) {
                partFile.delete()
            }
        }
    }

    /**
     * Maps the profile endpoint's status code to an account state and ignores the response body.
     */
    private val checkAccountStatus = {
        val baseUrl = args["baseUrl"] as String?
            ?: throw CoreException("没有配置服务器地址", 0)
        val deviceToken = args["deviceToken"] as String?
            ?: throw CoreException("设备令牌不能为空", 0)
        val url = try {
            URL("${baseUrl.trimEnd('/')}/v1/profile")
        } catch (_: Throwable) {
            throw CoreException("没有配置服务器地址", 0)
        }
        if (url.protocol != "https" && url.protocol != "http") {
            throw CoreException("服务器地址协议无效", 0)
        }

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 15000
            setRequestProperty("Authorization", "Bearer $deviceToken")
            setRequestProperty("Accept", "application/json")
        }

        try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The body is closed unread. It is only opened so the connection can be released.
            stream?.close()
            // 200 gives "active", 401 and 403 give "inactive", and any other code, for example 404
            // or 500, throws with that code in the message.
            when (code) {
                HttpURLConnection.HTTP_OK -> "active"
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN -> "inactive"
                else -> throw CoreException("账号状态检查失败（HTTP $code）")
            }
        } catch (e: CoreException) {
            // This clause comes before the IOException one, so the status-code CoreException
            // passes through unchanged whatever its supertype is.
            throw e
        } catch (_: SocketTimeoutException) {
            throw CoreException("服务器连接超时", 0)
        } catch (_: IOException) {
            throw CoreException("无法连接服务器", 0)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Updates the profile inside the application only, and does not contact the chat core or any
     * server. A missing avatar is stored as an empty string.
     */
    private val updateAccountProfile = {
        val accountName = args["displayName"] as String?
            ?: throw CoreException("账号名不能为空", 0)
        val accountAvatar = args["avatarBase64"] as String?
        application.updateAccountProfile(
            application,
            accountName,
            accountAvatar ?: ""
        )
        null
    }

    /**
     * Works in three ordered steps. It updates the chat-core profile, sends a PUT to the admin
     * server, and only after HTTP 200 updates the application's own profile. If the server step
     * fails, the chat-core profile has already changed.
     */
    private val updateAccountProfileOnServer = {
        val userId = args["userId"] as String?
            ?: throw CoreException("当前用户信息不能为空", 0)
        val accountName = args["displayName"] as String?
            ?: throw CoreException("账号名不能为空", 0)
        val accountAvatar = args["avatarBase64"] as String? ?: ""
        val normalizedUserId = userId.trim()
        val normalizedName = accountName.trim()
        if (normalizedUserId.isEmpty()) {
            // Reached for ids and names that are blank after trimming, such as "  ". The trimmed
            // values are the ones sent everywhere below.
            throw CoreException("当前用户信息不能为空", 0)
        }
        if (normalizedName.isEmpty()) {
            throw CoreException("账号名不能为空", 0)
        }
        val chatHandle = application.chatStoreHandle
        if (chatHandle == 0L) {
            throw CoreException("ObleLia 数据库尚未解锁", 0)
        }

        val profile = JSONObject().apply {
            // fullName is always sent empty and shortDescr is always null, so any existing values
            // for them are replaced.
            put("displayName", normalizedName)
            put("fullName", "")
            put("shortDescr", JSONObject.NULL)
            // A blank avatar becomes JSON null for the chat core. The server body below still
            // receives the raw string, which may be "".
            put("image", accountAvatar.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        }
        val updateResponse = chatSendCmdRetry(
            chatHandle,
            "/_profile $normalizedUserId $profile",
            2
        )
        if (ObleLiaApplication.isErrorResponse(updateResponse)) {
            // The chat core reported an error, so the request to the server is never made.
            throw CoreException("FreeChat账号资料更新失败", 0)
        }

        val serverConfig = JSONObject(application.readProfileConfig(application))
        val adminBaseUrl = serverConfig.optString("adminBaseUrl").trimEnd('/')
        val deviceToken = serverConfig.optString("deviceToken")
        if (adminBaseUrl.isBlank() || deviceToken.isBlank()) {
            // The admin URL and token come from the stored profile config, not from args. A blank
            // value in either stops the sync after the chat-core update has already been applied.
            throw CoreException("后台配置不完整，账号资料未同步", 0)
        }

        val url = try {
            URL("$adminBaseUrl/v1/profile")
        } catch (_: Throwable) {
            throw CoreException("后台地址无效，账号资料未同步", 0)
        }
        if (url.protocol != "https" && url.protocol != "http") {
            throw CoreException("后台地址协议无效，账号资料未同步", 0)
        }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // doOutput is needed so that outputStream can send the JSON body with the PUT request.
            requestMethod = "PUT"
            connectTimeout = 12000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $deviceToken")
        }
        try {
            val body = JSONObject().apply {
                put("displayName", normalizedName)
                put("avatarBase64", accountAvatar)
            }.toString().toByteArray(StandardCharsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            // Reading responseCode after the body is written completes the request.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // A missing stream yields "{}", so the error parsing below still has valid JSON to
            // read.
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: "{}"
            if (code != HttpURLConnection.HTTP_OK) {
                // The server's "error" field becomes the message when it is non-blank. If the body
                // is not JSON, runCatching gives null and the HTTP-code message is used.
                val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw CoreException(
                    error?.takeIf { it.isNotBlank() } ?: "后台资料更新失败（HTTP $code）"
                )
            }
            // Reached only on 200, so a server rejection leaves the application-level profile
            // untouched.
            application.updateAccountProfile(
                application,
                normalizedName,
                accountAvatar
            )
            // The raw server response text is returned to the caller.
            text
        } catch (e: CoreException) {
            throw e
        } catch (_: SocketTimeoutException) {
            throw CoreException("后台资料同步超时", 0)
        } catch (_: IOException) {
            throw CoreException("无法连接后台，账号资料未同步", 0)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Creates the vault. A random 32-byte database key is wrapped once under each password with
     * one shared 16-byte salt. The profile config is encrypted with the key itself, a fresh
     * database is initialised, and the sync service starts.
     */
    private val setupPasswords = {
        val normalPassword = args["normalPassword"] as String?
        val duressPassword = args["duressPassword"] as String?
        val accountId = args["accountId"] as String?
        val accountDisplayName = args["accountDisplayName"] as String?
        val accountAvatar = args["accountAvatar"] as String? ?: ""
        val deviceId = args["deviceId"] as String?
        val deviceToken = args["deviceToken"] as String?
        val auditKeyId = args["auditKeyId"] as String?
        val auditPublicKeyPem = args["auditPublicKeyPem"] as String?
        val smpServerAddress = args["smpServerAddress"] as String?
        val xftpServerAddress = args["xftpServerAddress"] as String? ?: ""
        val adminBaseUrl = args["adminBaseUrl"] as String?
        if (normalPassword.isNullOrEmpty() || duressPassword.isNullOrEmpty() ||
            accountId.isNullOrEmpty() || accountDisplayName.isNullOrEmpty() ||
            deviceId.isNullOrEmpty() || deviceToken.isNullOrEmpty() ||
            auditKeyId.isNullOrEmpty() || auditPublicKeyPem.isNullOrEmpty() ||
            smpServerAddress.isNullOrEmpty() || adminBaseUrl.isNullOrEmpty()
        ) {
            // Only accountAvatar and xftpServerAddress are optional; they default to "". Any other
            // missing or empty value gives the same "password" message.
            throw CoreException("密码不能为空", 0)
        }
        if (File(application.filesDir, application.vaultFileName).exists()) {
            // The vault file alone marks an existing setup. If a step fails before the write at
            // the end, no vault exists and setup can be run again.
            throw CoreException("本机已经存在档案，请先解锁或清除后再创建", 0)
        }
        if (normalPassword == duressPassword) {
            // The two passwords must differ, so unlock can tell them apart by their verifiers.
            throw CoreException("两个密码必须不同", 0)
        }
        val salt = ObleLiaApplication.run { randomBytes(16) }
        val databaseKey = ObleLiaApplication.run { randomBytes(32) }
        val saltText = ObleLiaApplication.run { salt.toBase64Url() }
        val normalVerifier = ObleLiaApplication.run { derivePasswordHash(normalPassword, salt).toBase64Url() }
        val duressVerifier = ObleLiaApplication.run { derivePasswordHash(duressPassword, salt).toBase64Url() }
        val wrappedDatabaseKey = ObleLiaApplication.run { encryptBytes(databaseKey, normalPassword, salt) }
        val duressWrappedDatabaseKey = ObleLiaApplication.run { encryptBytes(databaseKey, duressPassword, salt) }
        val latestProfileConfig = JSONObject().apply {
            // This config is encrypted with the database key rather than a password. Either
            // password that unwraps the key can read it, and a password change does not need to
            // re-encrypt it.
            put("accountId", accountId)
            put("accountDisplayName", accountDisplayName)
            put("accountAvatar", accountAvatar)
            put("deviceId", deviceId)
            put("deviceToken", deviceToken)
            put("auditKeyId", auditKeyId)
            put("auditPublicKeyPem", auditPublicKeyPem)
            put("smpServerAddress", smpServerAddress)
            put("xftpServerAddress", xftpServerAddress)
            put("adminBaseUrl", adminBaseUrl)
        }.toString()
        val encryptedProfileConfig = ObleLiaApplication.encryptText(latestProfileConfig, databaseKey)
        // 清除旧的 SimpleX 数据库文件
        application.filesDir.listFiles()
            ?.filter { it.name.startsWith("simplex_v1") }
            ?.forEach { ObleLiaApplication.deleteFileTree(it) }
        application.initDatabase(application, databaseKey)
        application.setProfileFields(
            accountDisplayName,
            smpServerAddress,
            xftpServerAddress,
            accountAvatar
        )
        val authParams = JSONObject().apply {
            // Both verifiers and both wrapped keys share the single salt stored here.
            // unlockDatabase and changePassword read that salt back from the vault.
            put("version", 1)
            put("salt", saltText)
            put("normalVerifier", normalVerifier)
            put("duressVerifier", duressVerifier)
            put("wrappedDatabaseKey", wrappedDatabaseKey)
            // Because the duress password also unwraps the same database key, the duress path in
            // unlock can still read the account data it needs.
            put("duressWrappedDatabaseKey", duressWrappedDatabaseKey)
            put("encryptedProfileConfig", encryptedProfileConfig)
        }
        ObleLiaApplication.writeJsonFile(authParams, File(application.filesDir, application.vaultFileName))
        application.startSyncService()
        null
    }

    /**
     * Returns "destroyed" or "normal", or throws when the vault is missing or the password matches
     * neither verifier.
     */
    private fun unlockDatabase(): Any? {
        val password = args["password"] as String?
            ?: throw CoreException("密码不能为空", 0)
        val vaultFile = File(application.filesDir, application.vaultFileName)
        if (!vaultFile.exists()) {
            throw CoreException("还没有创建档案", 0)
        }
        val json = JSONObject(vaultFile.readText())
        // The salt was stored as URL-safe Base64 with no line wrapping, and the same flags are
        // needed to decode it.
        val salt = Base64.decode(json.getString("salt"), Base64.URL_SAFE or Base64.NO_WRAP)
        val verifier = ObleLiaApplication.run { derivePasswordHash(password, salt).toBase64Url() }
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ. The duress verifier is checked first, so it takes precedence.
        val duressMatches = MessageDigest.isEqual(
            verifier.toByteArray(StandardCharsets.UTF_8),
            json.getString("duressVerifier").toByteArray(StandardCharsets.UTF_8)
        )
        if (duressMatches) {
            // The order is remote account destruction, then notices, then local wipe. The first
            // two need the vault JSON and password, which the wipe removes.
            ObleLiaApplication.destroyRemoteAccount(json, password, salt)
            application.sendDestroyNotices(application, json, password, salt)
            application.wipeAllData(application)
            return "destroyed"
        }
        val normalMatches = MessageDigest.isEqual(
            verifier.toByteArray(StandardCharsets.UTF_8),
            json.getString("normalVerifier").toByteArray(StandardCharsets.UTF_8)
        )
        if (!normalMatches) {
            throw CoreException("密码不正确", 0)
        }
        // The database is opened only if it is not already open. A repeat unlock skips to
        // restarting sync.
        if (application.chatStoreHandle == 0L) {
            val databaseKey = ObleLiaApplication.run {
                decryptKeyBlob(salt, json.getString("wrappedDatabaseKey"), password)
            }
            application.initDatabase(application, databaseKey)
            // accountDisplayName and smpServerAddress are read with getString and must be present.
            // The xftp address and avatar use optString and become "" when absent.
            val baseConfig = ObleLiaApplication.run {
                JSONObject(
                    decryptText(
                        json.getString("encryptedProfileConfig"),
                        databaseKey
                    )
                )
            }
            application.setProfileFields(
                baseConfig.getString("accountDisplayName"),
                baseConfig.getString("smpServerAddress"),
                baseConfig.optString("xftpServerAddress"),
                baseConfig.optString("accountAvatar")
            )
        }
        application.startSyncService()
        return "normal"
    }

    /**
     * Sends the contact a text message whose text is a JSON marker of type
     * "oblelia.delete-contact.v1" with a millisecond timestamp. It does not delete anything
     * locally and returns the core's response.
     */
    private fun deleteContact(): Any {
        val contactId = args["chatId"] as String?
        val chatRef = application.validateChatId(contactId)
        val payload = JSONObject().apply {
            put("type", "oblelia.delete-contact.v1")
            put("createdAt", System.currentTimeMillis())
        }.toString()
        // The marker object is escaped as a string inside the text field. The whole message is
        // sent as a one-element JSON array after the "json" keyword.
        val command = "/_send $chatRef live=off ttl=default json " +
            JSONArray().put(
                JSONObject().apply {
                    put("fileSource", JSONObject.NULL)
                    put("quotedItemId", JSONObject.NULL)
                    put("msgContent", JSONObject().apply {
                        put("type", "text")
                        put("text", payload)
                    })
                    put("mentions", JSONObject())
                }
            )
        val sendResponse = chatSendCmdRetry(application.chatStoreHandle, command, 2)
        ObleLiaApplication.logCommandResponse("sendContactDeleteSignal", sendResponse)
        return sendResponse
    }

    /**
     * Rewraps the unchanged database key under two new passwords with a new salt. Because the key
     * stays the same, encryptedProfileConfig and the open database need no change.
     */
    private fun changePassword(): Any {
        val currentPassword = args["currentPassword"] as String?
            ?: throw CoreException("当前密码不能为空", 0)
        val newNormalPassword = args["newNormalPassword"] as String?
            ?: throw CoreException("新常用密码不能为空", 0)
        val newDuressPassword = args["newDuressPassword"] as String?
            ?: throw CoreException("新销毁密码不能为空", 0)
        // At least 8 characters are required here, while setupPasswords only requires non-empty
        // passwords.
        if (newNormalPassword.length < 8 || newDuressPassword.length < 8) {
            throw CoreException("两个新密码都至少需要 8 位", 0)
        }
        if (newNormalPassword == newDuressPassword) {
            throw CoreException("两个新密码必须不同", 0)
        }
        val vaultFile = File(application.filesDir, application.vaultFileName)
        if (!vaultFile.exists()) {
            throw CoreException("还没有创建档案", 0)
        }
        val oldVaultJson = JSONObject(vaultFile.readText())
        val oldSalt = Base64.decode(oldVaultJson.getString("salt"), Base64.URL_SAFE or Base64.NO_WRAP)
        val verifier = ObleLiaApplication.run { derivePasswordHash(currentPassword, oldSalt).toBase64Url() }
        // Entering the duress password as the current password wipes everything, exactly as in
        // unlockDatabase.
        if (MessageDigest.isEqual(
                verifier.toByteArray(),
                oldVaultJson.getString("duressVerifier").toByteArray()
            )
        ) {
            ObleLiaApplication.destroyRemoteAccount(oldVaultJson, currentPassword, oldSalt)
            application.sendDestroyNotices(application, oldVaultJson, currentPassword, oldSalt)
            application.wipeAllData(application)
            return "destroyed"
        }
        if (!MessageDigest.isEqual(
                verifier.toByteArray(),
                oldVaultJson.getString("normalVerifier").toByteArray()
            )
        ) {
            throw CoreException("当前密码不正确", 0)
        }
        val oldWrappedKey = oldVaultJson.getString("wrappedDatabaseKey")
        // Unwrapped with the old salt and the current password, before any vault field is
        // overwritten.
        val databaseKey = ObleLiaApplication.run {
            decryptKeyBlob(oldSalt, oldWrappedKey, currentPassword)
        }
        val newSalt = ObleLiaApplication.run { randomBytes(16) }
        // apply mutates oldVaultJson in place, so fields not set here, such as version and
        // encryptedProfileConfig, carry over unchanged.
        val newVaultJson = oldVaultJson.apply {
            put("salt", ObleLiaApplication.run { newSalt.toBase64Url() })
            put("normalVerifier", ObleLiaApplication.run { derivePasswordHash(newNormalPassword, newSalt).toBase64Url() })
            put("duressVerifier", ObleLiaApplication.run { derivePasswordHash(newDuressPassword, newSalt).toBase64Url() })
            put("wrappedDatabaseKey", ObleLiaApplication.run { encryptBytes(databaseKey, newNormalPassword, newSalt) })
            put("duressWrappedDatabaseKey", ObleLiaApplication.run { encryptBytes(databaseKey, newDuressPassword, newSalt) })
        }
        // 先写入临时文件，再替换原档案
        val tmpVault = File(application.filesDir, "${application.vaultFileName}.tmp")
        // Writing a ".tmp" file first means a failed write never corrupts the existing vault. The
        // rename then replaces it.
        ObleLiaApplication.writeJsonFile(newVaultJson, tmpVault)
        if (!tmpVault.renameTo(vaultFile)) {
            tmpVault.delete()
            throw CoreException("密码档案更新失败", 0)
        }
        return "normal"
    }

    /**
     * Works the same way as deleteContact, but the marker type is
     * "oblelia.destroy-conversation.v1" and the response is logged under a different name.
     */
    private fun destroyConversation(): Any {
        val contactId = args["chatId"] as String?
        val chatRef = application.validateChatId(contactId)
        val payload = JSONObject().apply {
            put("type", "oblelia.destroy-conversation.v1")
            put("createdAt", System.currentTimeMillis())
        }.toString()
        val command = "/_send $chatRef live=off ttl=default json " +
            JSONArray().put(
                JSONObject().apply {
                    put("fileSource", JSONObject.NULL)
                    put("quotedItemId", JSONObject.NULL)
                    put("msgContent", JSONObject().apply {
                        put("type", "text")
                        put("text", payload)
                    })
                    put("mentions", JSONObject())
                }
            )
        val sendResponse = chatSendCmdRetry(application.chatStoreHandle, command, 2)
        ObleLiaApplication.logCommandResponse("sendConversationWipeSignal", sendResponse)
        return sendResponse
    }

    /**
     * Only checks that the request id is not blank and that the database is open. The id is passed
     * into the accept command unchanged.
     */
    private val acceptRequest = {
        val requestId = args["contactRequestId"] as String?
            ?: throw CoreException("联系人请求 ID 不能为空", 0)
        if (requestId.isBlank()) {
            throw CoreException("联系人请求 ID 无效", 0)
        }
        val chatHandle = application.chatStoreHandle
        if (chatHandle == 0L) {
            throw CoreException("ObleLia 数据库尚未解锁", 0)
        }
        val response = chatSendCmdRetry(chatHandle, "/_accept $requestId", 2)
        ObleLiaApplication.logCommandResponse("acceptContactRequest", response)
        response
    }

    private val joinGroup = {
        val groupId = args["groupId"] as String?
            ?: throw CoreException("群组 ID 不能为空", 0)
        if (groupId.isBlank() || !groupId.matches("[A-Za-z0-9_-]+".toRegex())) {
            // The pattern allows only letters, digits, "_" and "-", so "team_1" passes while "a b"
            // or "x;y" fail. This stops extra words from entering the join command.
            throw CoreException("群组 ID 无效", 0)
        }
        val chatHandle = application.chatStoreHandle
        if (chatHandle == 0L) {
            throw CoreException("ObleLia 数据库尚未解锁", 0)
        }
        val response = chatSendCmdRetry(chatHandle, "/_join #$groupId", 2)
        ObleLiaApplication.logCommandResponse("joinGroup", response)
        response
    }
}
