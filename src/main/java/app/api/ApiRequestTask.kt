package app.api

import channel.ArgumentMap
import com.oblelia.oblelia.ObleLiaApplication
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

    override fun invoke(): Any? = when (kind) {
        0 -> normalizeContactQrCode()
        in 1..5 -> extractCallEvent()
        else -> throw CoreException("未实现", 0)
    }

    /**
     * The fields the Dart side needs from a call event, as JSON text, named like the arguments of
     * the matching send method; null when the event is of another kind.
     */
    private fun extractCallEvent(): String? {
        val text = call.argument<String>("event") ?: throw CoreException("事件内容不能为空", 0)
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val type = listOf("callInvitation", "callOffer", "callAnswer", "callExtraInfo", "callEnded")[kind - 1]
        if (event.optString("type") != type) return null
        val body = if (kind == 1) event.getJSONObject("callInvitation") else event
        val out = JSONObject().put("contactId", body.getJSONObject("contact").get("contactId").toString())
        body.optJSONObject("callType")?.let {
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
}
