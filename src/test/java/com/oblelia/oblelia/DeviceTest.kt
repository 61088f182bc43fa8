/*
 * Robolectric tests of the bridge calls that reach the device: the file picker, saving to
 * Downloads, reading files as Base64, voice recording and playback, call permissions and
 * notifications. A MainActivity is built and set up for each test, and Device simulates the picker
 * results, permission answers and notification taps that the activity receives. Calls that wait
 * for such a result go through pending, which sends without blocking and runs the main looper so
 * the reply can be read once the simulated result has been delivered. The downloaded helper reads
 * back what was saved through MediaStore's Downloads collection.
 */
package com.oblelia.oblelia

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.time.Duration
import launcher.DartSide
import launcher.Device
import launcher.Peer
import launcher.Reply
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val dart = DartSide()
    private val app get() = RuntimeEnvironment.getApplication() as ObleLiaApplication
    /**
     * The activity must exist before any call that waits on an activity result; one test takes it
     * through pause, stop and destroy.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Created eagerly, because relative paths in bridge calls resolve inside this directory.
     */
    private val files = File(app.filesDir, "oblelia_files").apply { mkdirs() }

    /** Sends the call and runs the main looper; its answer, or null while the device has not answered. */
    private fun pending(method: String): () -> Reply? {
        var reply: Reply? = null
        dart.send(method) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return { shadowOf(Looper.getMainLooper()).idle(); reply }
    }

    /**
     * Scans every row of the Downloads collection for an exact display-name match, returning its
     * contents or null if none matches.
     */
    private fun downloaded(name: String): ByteArray? {
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { cursor ->
            while (cursor.moveToNext()) {
                // The store adds the extension of the type it was given to a display name that lacks it.
                if (cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)) != name) continue
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            }
        }
        return null
    }

    @Test
    fun pickFileCopiesThePickedFileAndKeepsThePickerQuiet() {
        dart.listen("oblelia/lifecycle")
        val picked = File.createTempFile("my file(1)", ".txt").apply { writeText("picked") }
        val first = pending("pickFile")
        // A second pick while the first is still open is answered at once with FILE_PICKER_BUSY.
        assertEquals("FILE_PICKER_BUSY", pending("pickFile")()?.code)
        // Device.pick returns true here because a picker request is waiting for its result.
        assertTrue(Device.pick(activity, picked.path))
        val answer = JSONObject(first()!!.value as String)
        // The picked file is copied into the files directory under a relative path, while the
        // answer keeps the original name and a size of 6 bytes for "picked".
        assertEquals("picked", File(files, answer.getString("path")).readText())
        assertEquals(picked.name, answer.getString("name"))
        assertEquals(6, answer.getInt("size"))
        val cancelled = pending("pickFile")
        // A null pick is a cancel, which is answered as success with a null value.
        Device.pick(activity, null)
        assertEquals("ok null", cancelled()?.text)
        // Opening the picker must not send a "paused" lifecycle event.
        assertFalse("paused" in dart.events("oblelia/lifecycle"))
    }

    @Test
    fun saveFileAndReadFileBase64PlainAndEncrypted() {
        File(files, "plain.txt").writeText("plain text")
        dart.call("saveFile", mapOf("path" to "plain.txt", "name" to "saved.txt"))
        assertEquals("plain text", downloaded("saved.txt")?.let { String(it) })
        // Saving a file that does not exist gives the not-yet-downloaded message.
        assertEquals("文件尚未下载完成", dart.call("saveFile", mapOf("path" to "missing.txt")).message)
        assertEquals("cGxhaW4gdGV4dA==", dart.call("readFileBase64", mapOf("path" to "plain.txt")).value)
        // The file holds 10 bytes, so an expectedSize of 99 makes the read fail as incomplete.
        assertEquals("图片尚未下载完成", dart.call("readFileBase64", mapOf("path" to "plain.txt", "expectedSize" to 99)).message)
        // A file this large is refused for preview rather than read into memory as Base64.
        File(files, "big.png").writeBytes(ByteArray(20971521))
        assertEquals("图片过大，无法预览", dart.call("readFileBase64", mapOf("path" to "big.png")).message)

        val peer = Peer()
        dart.connectTo(peer)
        val original = File(peer.dir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        peer.send("/_send ${peer.contactOfApp()} live=off ttl=default json [{\"fileSource\":{\"filePath\":\"$original\"},\"msgContent\":{\"type\":\"file\",\"text\":\"\"}}]")
        val offer = event(dart.call("receiveMessageEvent", mapOf("timeoutMicros" to 1_000_000))).getJSONArray("chatItems").getJSONObject(0)
        val fileId = offer.getJSONObject("chatItem").getJSONObject("file").get("fileId").toString()
        val source = event(dart.call("receiveFileMessage", mapOf("fileId" to fileId))).getJSONObject("chatItem")
            .getJSONObject("chatItem").getJSONObject("file").getJSONObject("fileSource")
        val crypto = source.getJSONObject("cryptoArgs")
        val args = mapOf("path" to source.getString("filePath"), "name" to "photo.png",
            "cryptoKey" to crypto.getString("fileKey"), "cryptoNonce" to crypto.getString("fileNonce"))
        // The encrypted copy decrypts with the received key and nonce, for Base64 reading and for
        // saving alike.
        assertEquals("AQIDBAU=", dart.call("readFileBase64", args).value)
        dart.call("saveFile", args)
        // The saved download must match the peer's original bytes exactly.
        assertTrue(original.readBytes().contentEquals(downloaded("photo.png")))
    }

    @Test
    fun voiceRecordingNeedsTheMicrophoneAndReachesThePeer() {
        // Recording fails until RECORD_AUDIO is granted to the application.
        assertEquals("需要麦克风权限才能录音", dart.call("startVoiceRecording").message)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val discarded = File(dart.call("startVoiceRecording").value as String)
        // Only one recording can be open at a time.
        assertEquals("已经在录音中", dart.call("startVoiceRecording").message)
        dart.call("cancelVoiceRecording")
        // Cancelling deletes the file that was being recorded.
        assertFalse(discarded.exists())
        val path = dart.call("startVoiceRecording").value as String
        assertEquals(File(app.filesDir, "oblelia_outgoing"), File(path).parentFile)
        // Stopping returns the path from start, and a second stop finds no recording.
        assertEquals(path, dart.call("stopVoiceRecording").value)
        assertEquals("当前没有录音", dart.call("stopVoiceRecording").message)

        val peer = Peer()
        val chatId = dart.connectTo(peer)
        // A duration of 3601 seconds is rejected while 2 is accepted, and the duration reaches the
        // peer as a marker in the item text.
        assertEquals("录音时长无效", dart.call("sendVoiceMessage", mapOf("chatId" to chatId, "filePath" to path, "durationSeconds" to 3601)).message)
        dart.call("sendVoiceMessage", mapOf("chatId" to chatId, "filePath" to path, "durationSeconds" to 2))
        assertEquals("[oblelia_voice_duration=2]", peer.next("newChatItems").getJSONArray("chatItems").getJSONObject(0)
            .getJSONObject("chatItem").getJSONObject("meta").getString("itemText"))
    }

    @Test
    fun voicePlaybackTogglesStopsAndCompletes() {
        dart.listen("oblelia/voice")
        File(files, "voice.m4a").writeBytes(ByteArray(100))
        fun play(id: String) = dart.call("playVoiceMessage", mapOf("messageId" to id, "path" to "voice.m4a")).value
        // Playing the same ID again toggles it to stopped; playing another ID stops the current
        // one.
        assertEquals("playing", play("m1"))
        assertEquals("stopped", play("m1"))
        assertEquals("playing", play("m2"))
        dart.call("stopVoiceMessage")
        // Stopping releases the player, leaving the field null.
        assertNull(app.mediaPlayer)
        assertEquals("playing", play("m3"))
        // The looper is advanced in 100 ms steps until three events arrive or ten seconds of wall
        // time have passed.
        val deadline = System.currentTimeMillis() + 10_000
        while (dart.events("oblelia/voice").size < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Only stops and completions produce events, so the three entries are the toggled m1, the
        // displaced m2 and the finished m3.
        assertEquals(listOf("m1" to "stopped", "m2" to "stopped", "m3" to "completed"),
            dart.events("oblelia/voice").map { JSONObject(it as String).let { e -> e.getString("messageId") to e.getString("state") } })
        assertEquals("语音文件尚未下载完成", dart.call("playVoiceMessage", mapOf("messageId" to "m4", "path" to "none.m4a")).message)
    }

    @Test
    fun callPermissionAnswersEachWay() {
        val denied = pending("requestCallPermissions")
        // A second request while the first is waiting is refused with PERMISSION_BUSY.
        assertEquals("PERMISSION_BUSY", pending("requestCallPermissions")()?.code)
        Device.permission(activity, false)
        assertEquals("MIC_PERMISSION_DENIED", denied()?.code)
        val granted = pending("requestCallPermissions")
        Device.permission(activity, true)
        assertEquals("ok null", granted()?.text)
        // Once the permission is granted, a new request answers at once without waiting for the
        // activity.
        assertEquals("ok null", dart.call("requestCallPermissions").text)
        assertEquals("ok null", dart.call("requestNotificationPermission").text)
    }

    @Test
    fun closingTheActivityAnswersAnOpenRequest() {
        val open = pending("requestCallPermissions")
        activity.pause().stop().destroy()
        // Destroying the activity answers the waiting request with ACTIVITY_CLOSED instead of
        // leaving it without a reply.
        assertEquals("ACTIVITY_CLOSED", open()?.code)
    }

    @Test
    fun notificationsPostClearAndOpenTheirChat() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // A channel under the "oblelia_messages" ID is created first to check that showing a
        // notification deletes it.
        manager.createNotificationChannel(NotificationChannel("oblelia_messages", "old", NotificationManager.IMPORTANCE_LOW))
        // Without arguments, default title and body texts are used, and the notification is posted
        // on app.notificationChannelId.
        dart.call("showNotification")
        val posted = shadowOf(manager).getNotification(4103)
        assertEquals("ObleLia", posted.extras.getString("android.title"))
        assertEquals("有新的消息", posted.extras.getString("android.text"))
        assertEquals(app.notificationChannelId, posted.channelId)
        assertTrue(shadowOf(manager).isChannelDeleted("oblelia_messages"))
        dart.call("clearNotifications")
        assertEquals(0, shadowOf(manager).size())

        dart.call("showNotification", mapOf("title" to "Bob", "body" to "hi", "chatId" to "@3"))
        // With no listener yet, the tapped chat ID is stored in notificationRoute.
        Device.tap(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("@3", app.notificationRoute)
        // When the listener starts, the stored "@3" is delivered first, followed by the "@4" from
        // the next tap.
        dart.listen("oblelia/open_chat")
        dart.call("showNotification", mapOf("chatId" to "@4"))
        Device.tap(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("@3", "@4"), dart.events("oblelia/open_chat"))
    }
}
