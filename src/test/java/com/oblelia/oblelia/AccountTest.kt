/*
 * Robolectric tests that drive account activation, heartbeats, profile updates, audit encryption,
 * app updates and duress destruction through the DartSide bridge against an in-process
 * AccountServer. Most tests first call activate, because it both consumes an activation code and
 * stores the returned fields in the local profile, and later calls such as heartbeats and
 * downloads depend on that. Assertions then read the bridge's answer, the server's recorded
 * account state, or files and started activities on the Robolectric application.
 */
package com.oblelia.oblelia

import accountserver.AccountServer
import android.content.Intent
import java.io.File
import launcher.DartSide
import launcher.Peer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = AccountServer(0, listOf("CODE-1", "CODE-2")).start()
    private val dart = DartSide()
    /**
     * Read through a getter so each access returns the application Robolectric built for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ObleLiaApplication

    @After
    fun stop() = server.stop()

    /** activateAccount, then createProfile with its answer; the answer. */
    private fun activate(): JSONObject {
        // The answer arrives as a JSON string; its keys are merged over profileArgs, and because
        // Kotlin's map plus lets the right-hand side win, a returned field replaces any default
        // with the same name.
        val answer = JSONObject(dart.call("activateAccount", mapOf("baseUrl" to server.baseUrl, "activationCode" to "CODE-1", "deviceId" to "dev")).value as String)
        dart.createProfile(profileArgs() + answer.keys().asSequence().associateWith { answer.get(it) })
        return answer
    }

    /**
     * Returns the raw value, which the tests compare against "active" or "inactive".
     */
    private fun active(token: String) = dart.call("checkAccountActive", mapOf("baseUrl" to server.baseUrl, "deviceToken" to token)).value

    @Test
    fun activationProfileHeartbeatAndAudit() {
        val answer = activate()
        // Reusing CODE-1 after activate has consumed it must be refused with the server's error
        // message.
        assertEquals("激活码无效或已使用", dart.call("activateAccount", mapOf("baseUrl" to server.baseUrl, "activationCode" to "CODE-1", "deviceId" to "dev")).message)
        assertEquals("active", active(answer.getString("deviceToken")))
        // An unknown token reports "inactive" rather than failing the call.
        assertEquals("inactive", active("unknown"))
        dart.call("sendAccountHeartbeat")
        // One heartbeat call must raise the first account's counter from zero to exactly one.
        assertEquals(1, server.accounts[0].heartbeats)

        // A single update must reach three places: the server account, the local profile config
        // and the chat user's localDisplayName.
        dart.call("updateAccountProfile", mapOf("userId" to "1", "displayName" to "Alice S", "avatarBase64" to "QUJD"))
        assertEquals("Alice S", server.accounts[0].displayName)
        assertEquals("Alice S", JSONObject(dart.call("profileConfig").value as String).getString("accountDisplayName"))
        assertEquals("Alice S", event(dart.call("currentUserInfo")).getJSONObject("user").getString("localDisplayName"))

        // The device encrypts, and the server must recover the exact mixed-script text using that
        // account's data.
        val audit = JSONObject(dart.call("encryptAuditMessage", mapOf("text" to "审计 audit")).value as String)
        assertEquals("审计 audit", server.decryptAudit(server.accounts[0], audit))

        // Marking the account destroyed on the server makes the next profile update fail with a
        // dedicated message.
        server.accounts[0].destroyed = true
        assertEquals("账号已销毁", dart.call("updateAccountProfile", mapOf("userId" to "1", "displayName" to "x")).message)
        // An unreachable base URL yields a connection message rather than a generic bridge error.
        assertEquals("无法连接服务器", dart.call("activateAccount", mapOf("baseUrl" to "http://127.0.0.1:1", "activationCode" to "CODE-2", "deviceId" to "dev")).message)
    }

    @Test
    fun updateDownloadsChecksAndInstalls() {
        val token = activate().getString("deviceToken")
        // Listening before the download starts ensures that the progress events are recorded.
        dart.listen("oblelia/download")
        val url = "${server.baseUrl}/v1/update/oblelia.apk"
        fun download(url: String, sha: String) = dart.call("downloadAppUpdate", mapOf("url" to url, "deviceToken" to token, "sha256" to sha))
        // A blank checksum and a wrong one ("00") produce different messages.
        assertEquals("更新包校验值不能为空", download(url, " ").message)
        assertEquals("更新包校验失败", download(url, "00").message)
        // Only the matching SHA-256 returns a path, and its bytes must equal the server's update
        // file.
        val path = download(url, server.updateSha256).value as String
        assertTrue(File(path).readBytes().contentEquals(server.updateFile))
        // The last progress event must carry done=true.
        assertEquals(true, JSONObject(dart.events("oblelia/download").last() as String).getBoolean("done"))
        // The HTTP status code appears inside the failure message, here 404 for an unknown path.
        assertEquals("下载更新失败（HTTP 404）", download("${server.baseUrl}/v1/none", server.updateSha256).message)

        // "ok null" is a success answer with a null value; the install itself is observed as the
        // next activity started on the application.
        assertEquals("ok null", dart.call("installApk", mapOf("path" to path)).text)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("安装包路径不能为空", dart.call("installApk", mapOf("path" to " ")).message)
        // A blank path gets a specific message, while a path to a missing file surfaces only as
        // the generic BRIDGE_ERROR code.
        assertEquals("BRIDGE_ERROR", dart.call("installApk", mapOf("path" to "$path.missing")).code)
    }

    @Test
    fun duressPasswordDestroysEverything() {
        val token = activate().getString("deviceToken")
        val peer = Peer()
        // The peer creates an address for its user 1, and the full connection link is read from
        // the answer.
        val link = peer.send("/_address 1").getJSONObject("connLinkContact").getString("connFullLink")
        // Turning on auto-accept lets the app's connect request complete without a manual accept
        // on the peer side.
        peer.send("/_address_settings 1 {\"autoAccept\":{\"acceptIncognito\":false}}")
        dart.call("connectContact", mapOf("userId" to "1", "link" to link))
        peer.next("contactConnected")
        // The chat core is closed first, so unlock is the call that handles the password.
        dart.call("closeSimplex")
        assertEquals("destroyed", dart.call("unlock", mapOf("password" to DURESS)).value)
        // The duress unlock also deactivates the device token on the server.
        assertEquals("inactive", active(token))
        // Before the local data is wiped, the peer must have received a destroy-conversation
        // notice whose item text is JSON with a type field.
        val notice = peer.next("newChatItems").getJSONArray("chatItems").getJSONObject(0).getJSONObject("chatItem")
        assertEquals("oblelia.destroy-conversation.v1", JSONObject(notice.getJSONObject("meta").getString("itemText")).getString("type"))
        // Destruction leaves no profile, a zero chat store handle and no files whose names start
        // with simplex_v1.
        assertEquals(false, dart.call("hasProfile").value)
        assertEquals(0L, app.chatStoreHandle)
        assertEquals(emptyList<String>(), app.filesDir.list()!!.filter { it.startsWith("simplex_v1") })
    }

    @Test
    fun duressPasswordAtChangePasswordsDestroysToo() {
        // With the server already stopped, destruction must still succeed using only a local
        // profile that was never activated.
        server.stop()
        dart.createProfile()
        val change = mapOf("currentPassword" to DURESS, "newNormalPassword" to "alicepass2", "newDuressPassword" to "duresspass2")
        assertEquals("destroyed", dart.call("changePasswords", change).value)
        assertEquals(false, dart.call("hasProfile").value)
    }
}
