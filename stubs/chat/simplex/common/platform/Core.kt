// Stand-in for the SimpleX chat core, a native library that is not served.
package chat.simplex.common.platform

fun chatSendCmdRetry(handle: Long, command: String, retries: Int): String =
    """{"type":"chatCmdError","chatError":{"type":"error","errorType":{"type":"noActiveUser"}}}"""

fun chatRecvMsgWait(handle: Long, timeoutMicros: Int): String = ""

fun chatDecryptFile(path: String, key: String, nonce: String, outPath: String): String = "not available"

object SimplexNative {
    fun load() {}
}
