/*
 * Stands in for the Dart caller of the Android host. It looks up the engine the application
 * registered, drives the oblelia/bridge method handler with ArgumentMap calls, and records every
 * emission of the event channels in events, in arrival order. send is asynchronous and answers
 * through a callback; call wraps it and pumps Robolectric's main looper, because the host posts
 * its answers there.
 */
package launcher

import android.os.Looper
import channel.ArgumentMap
import channel.CallResult
import engine.Engine
import enginecache.EngineCache
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** One answer of oblelia/bridge: `text` is how the launcher prints it. */
class Reply(val text: String, val value: Any?, val code: String? = null, val message: String? = null)

/**
 * Plays the Dart side, and no more: calls oblelia/bridge through the engine the application
 * registered, running the main looper until the answer comes, and listens on the event channels.
 */
class DartSide(private val print: (String) -> Unit = {}) {
    // Runs on every construction, so each DartSide starts the manifest's providers before it
    // attaches any listener.
    init {
        Device.boot()
    }

    val events = mutableListOf<Pair<String, Any?>>()
    val engine: Engine get() = EngineCache.getInstance().engines.getValue("oblelia_main_engine")

    fun listen(channel: String) {
        engine.streamHandlers.getValue(channel).onListen { value ->
            events += channel to value
            print("event $channel $value")
        }
    }

    fun listenAll() = CHANNELS.forEach(::listen)

    fun events(channel: String) = events.filter { it.first == channel }.map { it.second }

    /** Sends the call; [onReply] gets the answer on the main thread, whenever it comes. */
    fun send(method: String, args: Map<String, Any?>? = null, onReply: (Reply) -> Unit) {
        // Each CallResult outcome becomes a Reply: only error fills code and message, and only
        // success carries a value.
        engine.methodHandlers.getValue("oblelia/bridge").onMethodCall(ArgumentMap(method, args), object : CallResult {
            override fun success(value: Any?) = onReply(Reply("ok $value", value))
            override fun error(code: String, message: String?, details: Any?) = onReply(Reply("error $code $message", null, code, message))
            override fun notImplemented() = onReply(Reply("notImplemented", null))
        })
    }

    /** Sends the call and runs the main looper until the answer comes. */
    fun call(method: String, args: Map<String, Any?>? = null, timeoutMillis: Long = 60_000): Reply {
        var reply: Reply? = null
        // The callback sets reply, and the host posts it to the main looper, so reply stays null
        // until that looper is idled.
        send(method, args) { reply = it }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (reply == null) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply == null) {
                // Checked only after an idle has left no answer, so an answer that lands at the
                // deadline still wins; the short sleep gives the executor threads time to finish.
                check(System.currentTimeMillis() < deadline) { "no answer to $method" }
                Thread.sleep(2)
            }
        }
        return reply!!
    }

    companion object {
        val CHANNELS = listOf("oblelia/lifecycle", "oblelia/download", "oblelia/open_chat", "oblelia/voice")

        /** `{json args}` as the method channel hands them on: JSON null becomes null. */
        fun parseArgs(json: String): Map<String, Any?> {
            val obj = JSONObject(json)
            // Example: {"a":1,"b":null} gives a map of a to 1 and b to null.
            return obj.keys().asSequence().associateWith { key -> obj.get(key).takeUnless { it == JSONObject.NULL } }
        }
    }
}
