package app.api

import channel.ArgumentMap
import com.oblelia.oblelia.ObleLiaApplication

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
        else -> throw CoreException("未实现", 0)
    }

    private fun normalizeContactQrCode(): String {
        val text = call.argument<String>("text") ?: throw CoreException("二维码内容不能为空", 0)
        return ObleLiaApplication.parseContactLink(text)
    }
}
