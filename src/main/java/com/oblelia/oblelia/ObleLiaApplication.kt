package com.oblelia.oblelia

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import app.api.CoreException
import app.api.LifecycleObserver
import app.api.ListenerRegistrar
import app.api.SecondaryListenerRegistrar
import app.bridge.BridgeHandler
import channel.CallResult
import channel.EventEmitter
import engine.Engine
import enginecache.EngineCache
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The Android host's application: owns the engine and its channels, the chat core handle and the
 * device state (recording, playback, notification route) that the bridge tasks share.
 */
class ObleLiaApplication : Application() {
    @JvmField var activityBridge: MainActivity? = null
    // Set while the file picker is open, so its stop is not reported as "paused".
    @JvmField var started = false
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    // Chat id of a tapped notification, kept until oblelia/open_chat has a listener.
    @JvmField var notificationRoute: String? = null
    @JvmField var methodChannel: EventEmitter? = null
    @JvmField var pendingChannelResult: EventEmitter? = null
    @JvmField var eventSink: EventEmitter? = null
    @JvmField var lifecycleSink: EventEmitter? = null
    // Latest lifecycle state, kept while oblelia/lifecycle has no listener.
    @JvmField var activeSessionId: String? = null
    @JvmField val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
    // Chat tasks run one at a time, on one thread.
    private val chatExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    // 0 while the chat database is locked.
    @JvmField @Volatile var chatStoreHandle = 0L
    // Unread counts by chat id.
    @JvmField val messageCache = LinkedHashMap<String, Int>()
    // Delivered chat item ids, in the order they were first seen, with that time.
    @JvmField val transferCache = LinkedHashMap<String, Long>()
    @JvmField var lastActivityTime = 0L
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
        getFlutterEngine()
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleObserver(this))
    }

    fun getFlutterEngine(): Engine = flutterEngine ?: Engine().also { engine ->
        flutterEngine = engine
        engine.methodHandlers["oblelia/bridge"] = BridgeHandler(0, this)
        engine.streamHandlers["oblelia/lifecycle"] = ListenerRegistrar(this, 1)
        engine.streamHandlers["oblelia/download"] = ListenerRegistrar(this, 0)
        engine.streamHandlers["oblelia/open_chat"] = SecondaryListenerRegistrar(this, 0)
        engine.streamHandlers["oblelia/voice"] = SecondaryListenerRegistrar(this, 1)
        EngineCache.getInstance().engines["oblelia_main_engine"] = engine
    }

    fun runChatTask(result: CallResult, task: () -> Any?) = runTask(chatExecutor, result, task)

    fun runAppTask(result: CallResult, task: () -> Any?) = runTask(backgroundExecutor, result, task)

    // Runs the task off the main thread and answers on it.
    private fun runTask(executor: Executor, result: CallResult, task: () -> Any?) {
        executor.execute {
            try {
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
        val source = sourceFile.canonicalFile
        val allowedRoots = listOf(filesDir, cacheDir)
          .map { it.canonicalFile }
          .filter { source.path == it.path || source.path.startsWith(it.path + File.separator) }
        if (allowedRoots.isEmpty()) return File(File(filesDir, "oblelia_files"), sourceFile.name)
        return source
    }

    fun validateChatId(chatId: String?): String = throw CoreException("未实现", 0)
    fun validateGroupId(groupId: String?): String = throw CoreException("未实现", 0)
    fun readProfileConfig(application: ObleLiaApplication): String = throw CoreException("未实现", 0)
    fun updateAccountProfile(application: ObleLiaApplication, displayName: String, avatar: String): Unit = throw CoreException("未实现", 0)
    fun setProfileFields(displayName: String, smpServer: String, xftpServer: String, avatar: String): Unit = throw CoreException("未实现", 0)
    fun initDatabase(application: ObleLiaApplication, databaseKey: ByteArray): Unit = throw CoreException("未实现", 0)
    fun startSyncService(): Unit = throw CoreException("未实现", 0)
    fun reconnect(displayName: String, smpServer: String, xftpServer: String, avatar: String): Unit = throw CoreException("未实现", 0)
    fun closeStore(): Unit = throw CoreException("未实现", 0)
    fun stopPlayback(state: String, notify: Boolean): Unit = throw CoreException("未实现", 0)
    fun postTransferProgress(received: Long, total: Long, speed: Double, done: Boolean): Unit = throw CoreException("未实现", 0)
    fun installApk(path: String): Unit = throw CoreException("未实现", 0)
    fun sendDestroyNotices(application: ObleLiaApplication, vault: JSONObject, password: String, salt: ByteArray): Unit = throw CoreException("未实现", 0)
    fun wipeAllData(application: ObleLiaApplication): Unit = throw CoreException("未实现", 0)

    companion object {
        const val defaultFlags = 0

        @JvmStatic
        fun logCommandResponse(name: String, response: String?) {
            Log.d("ObleLiaSimplex", "$name: $response")
        }

        @JvmStatic fun isErrorResponse(response: String?): Boolean = throw CoreException("未实现", 0)
        @JvmStatic fun requireSafeText(value: String?, label: String): String = throw CoreException("未实现", 0)
        @JvmStatic fun requireNonEmpty(value: String?, label: String): String = throw CoreException("未实现", 0)
        @JvmStatic fun validateContactId(contactId: String?): String = throw CoreException("未实现", 0)
        @JvmStatic fun parseContactLink(text: String): String = throw CoreException("未实现", 0)
        @JvmStatic fun findFirstString(json: JSONObject, keys: Set<String>): String? = throw CoreException("未实现", 0)
        @JvmStatic fun collectItemIds(json: Any?, itemIds: MutableSet<String>): Unit = throw CoreException("未实现", 0)
        @JvmStatic fun findChatKey(json: JSONObject): String? = throw CoreException("未实现", 0)
        @JvmStatic fun countUnreadItems(json: Any?, chatKey: String?, counts: MutableMap<String, Int>): Unit = throw CoreException("未实现", 0)
        fun randomBytes(size: Int): ByteArray = throw CoreException("未实现", 0)
        fun ByteArray.toBase64Url(): String = throw CoreException("未实现", 0)
        fun derivePasswordHash(password: String, salt: ByteArray): ByteArray = throw CoreException("未实现", 0)
        fun encryptBytes(data: ByteArray, password: String, salt: ByteArray): String = throw CoreException("未实现", 0)
        fun decryptKeyBlob(salt: ByteArray, blob: String, password: String): ByteArray = throw CoreException("未实现", 0)
        fun encryptText(text: String, key: ByteArray): String = throw CoreException("未实现", 0)
        fun decryptText(text: String, key: ByteArray): String = throw CoreException("未实现", 0)
        fun writeJsonFile(json: JSONObject, file: File): Unit = throw CoreException("未实现", 0)
        fun deleteFileTree(file: File): Unit = throw CoreException("未实现", 0)
        fun destroyRemoteAccount(vault: JSONObject, password: String, salt: ByteArray): Unit = throw CoreException("未实现", 0)
    }
}
