/*
 * Opens a second chat store in its own temporary folder and talks to it with the same native calls
 * the application uses. The constructor creates the user, sets its files folder and starts the
 * core, in that order. send parses each reply as JSON, and events drains whatever is queued.
 */
package launcher

import chat.simplex.common.platform.chatOpenStore
import chat.simplex.common.platform.chatRecvMsgWait
import chat.simplex.common.platform.chatSendCmdRetry
import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/**
 * Another person's device: a second chat store in a temporary folder, with its own user, joined to
 * the app's store through the chat core's loopback network.
 */
class Peer(name: String = "peer") {
    val dir: File = Files.createTempDirectory("oblelia-peer").toFile()
    /**
     * The store key is built from the name, so the default peer opens with key-of-peer.
     */
    val handle = chatOpenStore(File(dir, "simplex_v1").path, "key-of-$name")

    init {
        send("/_create user {\"displayName\":\"$name\"}")
        send("/_files_folder ${File(dir, "files").path}")
        send("/_start")
    }

    fun send(command: String): JSONObject = JSONObject(chatSendCmdRetry(handle, command, 1))

    /** The events that have come so far. */
    fun events(): List<JSONObject> = generateSequence { chatRecvMsgWait(handle, 1000).takeIf { it.isNotEmpty() } }.map(::JSONObject).toList()

    /** The next event of this type, dropping the ones before it. */
    fun next(type: String): JSONObject {
        while (true) {
            // An empty wait ends the search with an error naming the type; events of other types
            // are consumed and lost.
            val event = JSONObject(chatRecvMsgWait(handle, 5_000_000).ifEmpty { error("no $type event") })
            if (event.getString("type") == type) return event
        }
    }
}
