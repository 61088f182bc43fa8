/*
 * Holds the host's shared state and the helpers the bridge tasks call: the engine and its channel
 * handlers, two executors, the open chat store's handle and key, the voice player and recorder,
 * and the encrypted vault file. Requests run through runChatTask or runAppTask, which answer on
 * the main thread. initDatabase must open the store before validateChatId, readProfileConfig and
 * similar calls succeed, and closeStore or wipeAllData return to the locked state. The companion
 * holds stateless helpers: reply checks, argument validation, JSON tree searches, and the AES-GCM
 * and PBKDF2 code that protects the vault.
 */
package com.oblelia.oblelia

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import app.api.ApiRequestTask
import app.api.ChatCommandTask2
import app.api.CoreException
import app.api.LifecycleObserver
import app.api.ListenerRegistrar
import app.api.SecondaryListenerRegistrar
import app.bridge.BridgeHandler
import channel.ArgumentMap
import channel.CallResult
import chat.simplex.common.platform.SimplexNative
import chat.simplex.common.platform.chatCloseStore
import chat.simplex.common.platform.chatOpenStore
import chat.simplex.common.platform.chatSendCmdRetry
import channel.EventEmitter
import engine.Engine
import enginecache.EngineCache
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android host's application: owns the engine and its channels, the chat core handle and the
 * device state (recording, playback, notification route) that the bridge tasks share.
 */
class ObleLiaApplication : Application() {
    @JvmField var activityBridge: MainActivity? = null
    // Set while the file picker is open, so its stop is not reported as "paused".
    @JvmField var filePickerOpen = false
    /**
     * Every answer and event emission in this class is posted through this handler, so callers see
     * them on the main thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    // Chat id of a tapped notification, kept until oblelia/open_chat has a listener.
    @JvmField var notificationRoute: String? = null
    /**
     * The sinks are used with ?., so an emission made while a channel has no listener is dropped.
     */
    @JvmField var openChatSink: EventEmitter? = null
    @JvmField var downloadSink: EventEmitter? = null
    @JvmField var lifecycleSink: EventEmitter? = null
    @JvmField var voiceSink: EventEmitter? = null
    // Latest lifecycle state, kept while oblelia/lifecycle has no listener.
    @JvmField var pendingLifecycleState: String? = null
    /**
     * An unbounded pool, so app tasks run in parallel, unlike chat tasks.
     */
    @JvmField val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
    // Chat tasks run one at a time, on one thread.
    private val chatExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // 0 while the chat database is locked.
    @JvmField @Volatile var chatStoreHandle = 0L
    // Unread counts by chat id.
    @JvmField val unreadByChat = LinkedHashMap<String, Int>()
    // Delivered chat item ids, in the order they were first seen, with that time.
    @JvmField val seenItemIds = LinkedHashMap<String, Long>()
    @JvmField var lastReconnectTime = 0L
    @JvmField var voiceRecorder: MediaRecorder? = null
    @JvmField var recordingFile: File? = null
    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField var playbackItemId: String? = null
    @JvmField var playbackFile: File? = null
    @JvmField val notificationChannelId = "oblelia_messages_v2"
    @JvmField val staleChannelIds: List<String> = listOf("oblelia_messages", "oblelia_messages_v1")
    @JvmField val vaultFileName = "oblelia_vault.json"
    private var flutterEngine: Engine? = null

    override fun onCreate() {
        super.onCreate()
        // Called here so the engine and its EngineCache entry exist before any activity or
        // DartSide looks them up.
        getFlutterEngine()
        // addObserver brings a new observer up to the process's current state at once, so it is
        // added only after the engine and its channels exist.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleObserver(this))
    }

    /**
     * Creates the engine on the first call only, caching it both here and in EngineCache under
     * oblelia_main_engine, the key DartSide reads; later calls return the same instance.
     */
    fun getFlutterEngine(): Engine = flutterEngine ?: Engine().also { engine ->
        flutterEngine = engine
        engine.methodHandlers["oblelia/bridge"] = BridgeHandler(0, this)
        engine.streamHandlers["oblelia/lifecycle"] = ListenerRegistrar(this, 1)
        engine.streamHandlers["oblelia/download"] = ListenerRegistrar(this, 0)
        engine.streamHandlers["oblelia/open_chat"] = SecondaryListenerRegistrar(this, 0)
        engine.streamHandlers["oblelia/voice"] = SecondaryListenerRegistrar(this, 1)
        EngineCache.getInstance().engines["oblelia_main_engine"] = engine
    }

    /**
     * Chat tasks share one thread, so native store commands never overlap; app tasks may overlap.
     */
    fun runChatTask(result: CallResult, task: () -> Any?) = runTask(chatExecutor, result, task)

    fun runAppTask(result: CallResult, task: () -> Any?) = runTask(backgroundExecutor, result, task)

    // Runs the task off the main thread and answers on it.
    private fun runTask(executor: Executor, result: CallResult, task: () -> Any?) {
        executor.execute {
            try {
                // A returned value, even null, answers success. A CoreException answers
                // BRIDGE_ERROR with its message, and anything else, such as a JSONException,
                // answers CORE_ERROR; CoreException must be caught first because Throwable catches
                // everything.
                val value = task()
                mainHandler.post { result.success(value) }
            } catch (e: CoreException) {
                mainHandler.post { result.error("BRIDGE_ERROR", e.message, null) }
            } catch (e: Throwable) {
                mainHandler.post { result.error("CORE_ERROR", e.message, null) }
            }
        }
    }

    fun resolveAppFile(path: String): File {
        val sourceFile = File(path)
        // Relative paths, missing files and absolute paths outside the app's files or cache
        // directories all fall back to oblelia_files/<last segment>, so only the bare name survives.
        if (!sourceFile.isAbsolute || !sourceFile.exists()) return File(File(filesDir, "oblelia_files"), sourceFile.name)
        // Canonical paths resolve .. and symbolic links before the prefix test. Appending the
        // separator keeps a sibling such as files2 from matching files.
        val source = sourceFile.canonicalFile
        val allowedRoots = listOf(filesDir, cacheDir)
          .map { it.canonicalFile }
          .filter { source.path == it.path || source.path.startsWith(it.path + File.separator) }
        if (allowedRoots.isEmpty()) return File(File(filesDir, "oblelia_files"), sourceFile.name)
        return source
    }

    // The database key while the chat store is unlocked.
    private var databaseKey: ByteArray? = null
    private var syncStarted = false

    fun validateChatId(chatId: String?): String {
        val chatRef = chatId?.trim() ?: throw CoreException("会话 ID 不能为空", 0)
        // Example: @12 passes, and " #7 " passes and is returned as #7, while 12, @ and @1a fail.
        // The format is checked before the lock, so a bad id reports invalid even while locked.
        if (!chatRef.matches(Regex("[@#][0-9]+"))) throw CoreException("会话 ID 无效", 0)
        if (chatStoreHandle == 0L) throw CoreException("ObleLia 数据库尚未解锁", 0)
        return chatRef
    }

    fun validateGroupId(groupId: String?): String {
        // Example: #team_1 gives team_1; only one leading # is removed, and spaces or dots fail.
        val id = groupId?.trim()?.removePrefix("#") ?: throw CoreException("群组 ID 不能为空", 0)
        if (!id.matches(Regex("[A-Za-z0-9_-]+"))) throw CoreException("群组 ID 无效", 0)
        if (chatStoreHandle == 0L) throw CoreException("ObleLia 数据库尚未解锁", 0)
        return id
    }

    fun readProfileConfig(application: ObleLiaApplication): String {
        // The config is stored inside the vault file, encrypted with the database key; a missing
        // file or field throws from readText or getString.
        val key = databaseKey ?: throw CoreException("ObleLia 数据库尚未解锁", 0)
        val vault = JSONObject(File(filesDir, vaultFileName).readText())
        return decryptText(vault.getString("encryptedProfileConfig"), key)
    }

    fun updateAccountProfile(application: ObleLiaApplication, displayName: String, avatar: String) {
        val key = databaseKey ?: throw CoreException("ObleLia 数据库尚未解锁", 0)
        // Only the two account fields change and every other config field is kept; encryptText
        // draws a new IV, so the stored text changes even for the same names.
        val config = JSONObject(readProfileConfig(application))
            .put("accountDisplayName", displayName)
            .put("accountAvatar", avatar)
        val vaultFile = File(filesDir, vaultFileName)
        // The vault is re-read and only encryptedProfileConfig is replaced, so its other fields
        // survive the write.
        writeJsonFile(JSONObject(vaultFile.readText()).put("encryptedProfileConfig", encryptText(config.toString(), key)), vaultFile)
        // The new name and avatar also go to the chat core; optString gives an empty xftp address
        // when none is configured, and setProfileFields then skips it.
        setProfileFields(displayName, config.getString("smpServerAddress"), config.optString("xftpServerAddress"), avatar)
    }

    /** The chat user exists with this name and avatar, and uses these servers. */
    fun setProfileFields(displayName: String, smpServer: String, xftpServer: String, avatar: String) {
        val handle = chatStoreHandle
        // A blank avatar becomes JSON null in the profile.
        val profile = JSONObject().put("displayName", displayName).put("fullName", "")
            .put("image", avatar.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        val current = chatSendCmdRetry(handle, "/u", 2)
        // An error reply to /u is taken to mean no user exists, so one is created; otherwise the
        // current user's profile is replaced by its userId.
        val response = if (isErrorResponse(current)) {
            chatSendCmdRetry(handle, "/_create user $profile", 2)
        } else {
            chatSendCmdRetry(handle, "/_profile ${JSONObject(current).getJSONObject("user").getLong("userId")} $profile", 2)
        }
        if (isErrorResponse(response)) throw CoreException("ObleLia 用户资料设置失败", 0)
        // The server replies are not checked; only the profile step can fail this call.
        chatSendCmdRetry(handle, "/smp $smpServer", 2)
        if (xftpServer.isNotBlank()) chatSendCmdRetry(handle, "/xftp $xftpServer", 2)
    }

    /** Opens the chat store under filesDir with the database key. */
    fun initDatabase(application: ObleLiaApplication, databaseKey: ByteArray) {
        SimplexNative.load()
        // The key reaches the store as URL-safe base64 text, so 32 bytes become 44 characters.
        val handle = chatOpenStore(File(filesDir, "simplex_v1").absolutePath, databaseKey.toBase64Url())
        chatSendCmdRetry(handle, "/_files_folder ${File(filesDir, "oblelia_files").absolutePath}", 2)
        // The key and handle are stored only after the files folder is set, and the handle last,
        // so the validators see a locked store until it is ready.
        this.databaseKey = databaseKey
        chatStoreHandle = handle
    }

    /** Starts the chat core, once. */
    fun startSyncService() {
        // syncStarted is set only after a successful start, so a failed start can be retried;
        // closeStore clears it.
        if (syncStarted) return
        val response = chatSendCmdRetry(chatStoreHandle, "/_start", 2)
        logCommandResponse("startChat", response)
        if (isErrorResponse(response)) throw CoreException("ObleLia 启动失败", 0)
        syncStarted = true
    }

    fun reconnect(displayName: String, smpServer: String, xftpServer: String, avatar: String) {
        setProfileFields(displayName, smpServer, xftpServer, avatar)
        // The profile and servers are applied again before the core is asked to reconnect; the
        // reconnect reply is only logged.
        logCommandResponse("reconnect", chatSendCmdRetry(chatStoreHandle, "/reconnect", 2))
    }

    /** Stops and closes the chat store and forgets the key. */
    fun closeStore() {
        val handle = chatStoreHandle
        // The handle and key are cleared before stopping, so checks on other threads see a locked
        // store while it shuts down; a second call finds 0 and does nothing.
        chatStoreHandle = 0L
        databaseKey = null
        syncStarted = false
        if (handle != 0L) {
            logCommandResponse("stopChat", chatSendCmdRetry(handle, "/_stop", 2))
            chatCloseStore(handle)
        }
    }

    /** Stops and releases the voice player; with notify, tells oblelia/voice the item's new state. */
    @Synchronized
    fun stopPlayback(state: String, notify: Boolean) {
        // The fields are cleared before the player is touched, and the method is synchronized, so
        // two callers cannot release the same player.
        val player = mediaPlayer
        val itemId = playbackItemId
        mediaPlayer = null
        playbackItemId = null
        if (player != null) {
            // stop throws in some player states, so its failure is ignored and release still runs.
            runCatching { player.stop() }
            player.release()
        }
        playbackFile?.delete()
        playbackFile = null
        if (notify && itemId != null) {
            // Example update: {"messageId":"17","state":"stopped"}; nothing is sent when no item
            // was playing.
            val update = JSONObject().put("messageId", itemId).put("state", state).toString()
            mainHandler.post { voiceSink?.emit(update) }
        }
    }

    /** An update download's progress, on oblelia/download. */
    fun postTransferProgress(received: Long, total: Long, speed: Double, done: Boolean) {
        // Example: 512 of 2048 bytes at speed 1.5 gives
        // {"received":512,"total":2048,"speed":1.5,"done":false}.
        val update = JSONObject().put("received", received).put("total", total).put("speed", speed).put("done", done).toString()
        mainHandler.post { downloadSink?.emit(update) }
    }

    /** Hands a downloaded package to the system package installer. */
    fun installApk(path: String) {
        val file = File(path)
        if (!file.isFile) throw CoreException("安装包不存在", 0)
        // getUriForFile throws unless a provider is declared with the authority
        // <package>.fileprovider. NEW_TASK is needed because an Application context starts the
        // activity, and the read grant lets the installer open the Uri.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Each contact gets the destroy notice that sendConversationWipeSignal sends. */
    fun sendDestroyNotices(application: ObleLiaApplication, vault: JSONObject, password: String, salt: ByteArray) {
        try {
            if (chatStoreHandle == 0L) {
                // A locked store is opened with the key unwrapped from duressWrappedDatabaseKey
                // under this password; a wrong password throws, and only the log line follows.
                initDatabase(application, decryptKeyBlob(salt, vault.getString("duressWrappedDatabaseKey"), password))
            }
            val userId = JSONObject(chatSendCmdRetry(chatStoreHandle, "/u", 2)).getJSONObject("user").get("userId")
            val chats = JSONObject(chatSendCmdRetry(chatStoreHandle, "/_get chats $userId pcc=on", 2)).getJSONArray("chats")
            for (i in 0 until chats.length()) {
                // Only direct contacts get a notice; groups and other chat types are skipped.
                val contact = chats.getJSONObject(i).getJSONObject("chatInfo").optJSONObject("contact") ?: continue
                val call = ArgumentMap("sendConversationWipeSignal", mapOf("chatId" to "@" + contact.get("contactId")))
                // The tasks run inline on the calling thread, one contact after another; the first
                // failure ends the loop and skips the rest.
                ChatCommandTask2(application, call, 9).invoke()
            }
        } catch (e: Throwable) {
            // Nothing stops the wipe that follows.
            Log.w("ObleLiaSimplex", "destroy notices failed: ${e.message}")
        }
    }

    /** Closes the chat store and removes the vault, the chat store, all files and the state. */
    fun wipeAllData(application: ObleLiaApplication) {
        // The store is closed first, so no handle is open on the files being deleted; playback
        // stops without notifying.
        closeStore()
        stopPlayback("stopped", false)
        File(filesDir, vaultFileName).delete()
        // Removes every entry in filesDir whose name starts with simplex_v1, not only the store
        // path itself.
        filesDir.listFiles()?.filter { it.name.startsWith("simplex_v1") }?.forEach(::deleteFileTree)
        deleteFileTree(File(filesDir, "oblelia_files"))
        deleteFileTree(File(filesDir, "oblelia_outgoing"))
        cacheDir.listFiles()?.forEach(::deleteFileTree)
        unreadByChat.clear()
        seenItemIds.clear()
        notificationRoute = null
        lastReconnectTime = 0L
    }

    companion object {
        @JvmStatic
        fun logCommandResponse(name: String, response: String?) {
            Log.d("ObleLiaSimplex", "$name: $response")
        }

        /** True for a missing or unreadable reply, and for the core's error replies. */
        @JvmStatic
        fun isErrorResponse(response: String?): Boolean {
            // A null reply makes response!! throw inside runCatching, so null and non-JSON text
            // both count as errors.
            val json = runCatching { JSONObject(response!!) }.getOrNull() ?: return true
            // A reply whose type is chatCmdError or chatError is an error, and so is one that
            // holds a top-level chatError key; anything else is not.
            return json.optString("type") in setOf("chatCmdError", "chatError") || json.has("chatError")
        }

        /** A value that goes into a command as one word: trimmed, not blank, no whitespace. */
        @JvmStatic
        fun requireSafeText(value: String?, label: String): String {
            // Example: " abc " returns abc, while "a b" is rejected, so the value cannot add a
            // second word to a command.
            val text = value?.trim()
            if (text.isNullOrEmpty()) throw CoreException("${label}${spaceAfter(label)}不能为空", 0)
            if (text.any { it.isWhitespace() }) throw CoreException("${label}${spaceAfter(label)}无效", 0)
            return text
        }

        @JvmStatic
        fun requireNonEmpty(value: String?, label: String): String {
            // Unlike requireSafeText, nothing is trimmed, so a string of spaces passes and is
            // returned unchanged.
            if (value.isNullOrEmpty()) throw CoreException("${label}${spaceAfter(label)}不能为空", 0)
            return value
        }

        // As in "会话 ID 不能为空": a label ending in a Latin letter is followed by a space.
        private fun spaceAfter(label: String) = if (label.last() in 'A'..'z') " " else ""

        /** The contact's number, without the "@" that a chat id has. */
        @JvmStatic
        fun validateContactId(contactId: String?): String {
            // Example: @15 and 15 both give 15; @ and 15a are rejected.
            val id = contactId?.trim()?.removePrefix("@") ?: throw CoreException("联系人 ID 不能为空", 0)
            if (!id.matches(Regex("[0-9]+"))) throw CoreException("联系人 ID 无效", 0)
            return id
        }

        /** The first SimpleX or web link found in the text. */
        @JvmStatic
        fun parseContactLink(text: String): String =
            Regex("""(simplex:/|https?://)\S+""").find(text)?.value ?: throw CoreException("联系人链接无效", 0)

        /** The first non-blank string under one of the keys, searching the whole tree. */
        @JvmStatic
        fun findFirstString(json: Any?, keys: Set<String>): String? {
            // The search is depth first in key order, and each value is searched before the next
            // key, so a nested match under an earlier key beats a direct match under a later one.
            when (json) {
                is JSONObject -> {
                    for (key in json.keys()) {
                        val value = json.opt(key)
                        if (key in keys && value is String && value.isNotBlank()) return value
                        findFirstString(value, keys)?.let { return it }
                    }
                }
                is JSONArray -> for (i in 0 until json.length()) findFirstString(json.opt(i), keys)?.let { return it }
            }
            return null
        }

        /** Every chat item id in the tree. */
        @JvmStatic
        fun collectItemIds(json: Any?, itemIds: MutableSet<String>) {
            when (json) {
                is JSONObject -> for (key in json.keys()) {
                    // itemId values are stored as text and not searched further; every other value
                    // is searched, so ids at any depth are collected, each once, into the set.
                    if (key == "itemId") itemIds += json.get(key).toString() else collectItemIds(json.get(key), itemIds)
                }
                is JSONArray -> for (i in 0 until json.length()) collectItemIds(json.get(i), itemIds)
            }
        }

        /** The chat id ("@contactId" or "#groupId") of the first chatInfo in the tree. */
        @JvmStatic
        fun findChatKey(json: Any?): String? {
            when (json) {
                is JSONObject -> {
                    // A node's own chatInfo is tried before its children, and within it a contact
                    // before a group: {"chatInfo":{"contact":{"contactId":3}}} gives @3.
                    json.optJSONObject("chatInfo")?.let { info ->
                        info.optJSONObject("contact")?.let { return "@" + it.get("contactId") }
                        info.optJSONObject("groupInfo")?.let { return "#" + it.get("groupId") }
                    }
                    for (key in json.keys()) findChatKey(json.get(key))?.let { return it }
                }
                is JSONArray -> for (i in 0 until json.length()) findChatKey(json.get(i))?.let { return it }
            }
            return null
        }

        /** Counts the received items of each chatItems list by chat id; chatKey for items without one. */
        @JvmStatic
        fun countUnreadItems(json: Any?, chatKey: String?, counts: MutableMap<String, Int>) {
            when (json) {
                is JSONObject -> for (key in json.keys()) {
                    val value = json.get(key)
                    if (key == "chatItems" && value is JSONArray) {
                        for (i in 0 until value.length()) {
                            val item = value.optJSONObject(i) ?: continue
                            // Items without chatItem.chatDir.type are skipped, and only directions
                            // ending in Rcv count as received.
                            val direction = item.optJSONObject("chatItem")?.optJSONObject("chatDir")?.optString("type") ?: continue
                            if (!direction.endsWith("Rcv")) continue
                            // The item's own chatInfo decides the chat; chatKey is used only when
                            // it has none, and items with neither are dropped. Example: two
                            // received items in chat @3 add 2 to the count for @3.
                            val chat = findChatKey(JSONObject().put("chatInfo", item.opt("chatInfo"))) ?: chatKey ?: continue
                            counts[chat] = (counts[chat] ?: 0) + 1
                        }
                    } else {
                        countUnreadItems(value, chatKey, counts)
                    }
                }
                is JSONArray -> for (i in 0 until json.length()) countUnreadItems(json.get(i), chatKey, counts)
            }
        }

        private val random = SecureRandom()

        fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

        /**
         * Uses the URL-safe alphabet with padding kept, on one line; fromBase64Url reverses it.
         */
        fun ByteArray.toBase64Url(): String = Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP)

        private fun String.fromBase64Url(): ByteArray = Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP)

        /** PBKDF2-HMAC-SHA256 of the password and salt: the verifier kept in the vault. */
        fun derivePasswordHash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded

        // The key that wraps the database key: derived like the verifier, from a different salt.
        private fun wrappingKey(password: String, salt: ByteArray): ByteArray =
            derivePasswordHash(password, salt + "oblelia-key-wrap".toByteArray())

        /**
         * Encryption prepends a fresh 12-byte IV to the ciphertext and its 16-byte tag, and
         * decryption reads the IV back from the first 12 bytes. Example: 32 bytes of data encrypt
         * to 12 + 32 + 16 = 60 bytes. A changed blob or a wrong key fails the tag check with
         * AEADBadTagException.
         */
        private fun aesGcm(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            if (mode == Cipher.ENCRYPT_MODE) {
                val iv = randomBytes(12)
                cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                return iv + cipher.doFinal(data)
            }
            cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
            return cipher.doFinal(data, 12, data.size - 12)
        }

        /** The database key wrapped with the password: a wrong password cannot unwrap it. */
        fun encryptBytes(data: ByteArray, password: String, salt: ByteArray): String =
            aesGcm(Cipher.ENCRYPT_MODE, wrappingKey(password, salt), data).toBase64Url()

        /**
         * The salt must be the one encryptBytes used; a wrong password or salt derives another
         * key, and the tag check throws.
         */
        fun decryptKeyBlob(salt: ByteArray, blob: String, password: String): ByteArray =
            aesGcm(Cipher.DECRYPT_MODE, wrappingKey(password, salt), blob.fromBase64Url())

        /**
         * Text under the database key is not derived first: the key is used directly as the AES
         * key.
         */
        fun encryptText(text: String, key: ByteArray): String =
            aesGcm(Cipher.ENCRYPT_MODE, key, text.toByteArray(StandardCharsets.UTF_8)).toBase64Url()

        fun decryptText(text: String, key: ByteArray): String =
            String(aesGcm(Cipher.DECRYPT_MODE, key, text.fromBase64Url()), StandardCharsets.UTF_8)

        fun writeJsonFile(json: JSONObject, file: File) {
            file.writeText(json.toString())
        }

        fun deleteFileTree(file: File) {
            file.deleteRecursively()
        }

        /** Tells the account server to destroy the account; offline, the local wipe goes on all the same. */
        fun destroyRemoteAccount(vault: JSONObject, password: String, salt: ByteArray) {
            // A wrong password throws here, outside the try, so that failure reaches the caller;
            // only server failures are logged.
            val key = decryptKeyBlob(salt, vault.getString("duressWrappedDatabaseKey"), password)
            val config = JSONObject(decryptText(vault.getString("encryptedProfileConfig"), key))
            try {
                // An empty adminBaseUrl yields the bare path /v1/destroy, which request rejects as
                // an address error, logged like any other server failure.
                ApiRequestTask.request("POST", config.optString("adminBaseUrl").trimEnd('/') + "/v1/destroy",
                    config.optString("deviceToken"), JSONObject(), "销毁账号失败")
            } catch (e: CoreException) {
                Log.w("ObleLiaSimplex", "remote destroy failed: ${e.message}")
            }
        }
    }
}
