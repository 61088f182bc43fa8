/*
 * Robolectric tests of contact and messaging flows between the app, driven through DartSide, and
 * one or two Peer chat clients that receive commands and report events. The tests cover contact
 * addresses and requests, text messages, history, deletion signals, unread counting, file transfer
 * with decryption, and the static ID checks and event readers of ObleLiaApplication. Each flow
 * first needs a profile, created either by createProfile or inside connectTo, which returns the
 * chat ID that later calls use. The receive and history helpers wrap the bridge calls that poll
 * for one event and fetch a chat's items.
 */
package com.oblelia.oblelia

import android.util.Base64
import java.io.File
import launcher.DartSide
import launcher.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val dart = DartSide()
    private val peer = Peer()
    private val app get() = RuntimeEnvironment.getApplication() as ObleLiaApplication

    /**
     * Extra pairs are spread after the timeout, and mapOf keeps the last value for a duplicate
     * key, so a caller can override timeoutMicros.
     */
    private fun receive(vararg args: Pair<String, Any?>) = dart.call("receiveMessageEvent", mapOf("timeoutMicros" to 1_000_000, *args))

    /**
     * No count is passed, so the bridge's default page size applies; in the tests it returns every
     * item.
     */
    private fun history(chatId: String) = event(dart.call("conversationHistory", mapOf("chatId" to chatId)))
        .getJSONObject("chat").getJSONArray("chatItems")

    @Test
    fun addressRequestsAndContactList() {
        dart.createProfile()
        val link = dart.call("getOrCreateContactAddress", mapOf("userId" to "1")).value as String
        // Asking twice must return the same link, so an existing address is reused rather than
        // recreated.
        assertEquals(link, dart.call("getOrCreateContactAddress", mapOf("userId" to "1")).value)
        // A link surrounded by other text is extracted as-is.
        assertEquals(link, dart.call("normalizeContactQrCode", mapOf("text" to "add me: $link")).value)
        peer.send("/_connect 1 incognito=off $link")
        // The peer's connect arrives as a contactRequest event, and its numeric ID is passed back
        // as a string to accept it.
        val request = event(receive()).getJSONObject("contactRequest")
        dart.call("acceptContactRequest", mapOf("contactRequestId" to request.get("contactRequestId").toString()))
        assertEquals("contactConnected", peer.next("contactConnected").getString("type"))
        val chats = event(dart.call("contactList", mapOf("userId" to "1"))).getJSONArray("chats")
        // The new contact is listed under the display name the peer chose, "peer".
        assertEquals("peer", chats.getJSONObject(0).getJSONObject("chatInfo").getJSONObject("contact").getString("localDisplayName"))

        // After this call, a second peer connects without any acceptContactRequest from the app,
        // so the address now accepts requests automatically.
        dart.call("setContactAddressSettings", mapOf("userId" to "1"))
        val other = Peer("carol")
        other.send("/_connect 1 incognito=off $link")
        assertEquals("contactConnected", other.next("contactConnected").getString("type"))
    }

    @Test
    fun connectContactChecksUserAndLink() {
        dart.createProfile()
        // A user ID with a space fails before the link is looked at.
        assertEquals("用户 ID 无效", dart.call("connectContact", mapOf("userId" to "1 2", "link" to "simplex:/x")).message)
        // A missing link and one that cannot be parsed give different messages, and
        // normalizeContactQrCode shares the second.
        assertEquals("联系人链接为空", dart.call("connectContact", mapOf("userId" to "1")).message)
        assertEquals("联系人链接无效", dart.call("connectContact", mapOf("userId" to "1", "link" to "no link")).message)
        assertEquals("联系人链接无效", dart.call("normalizeContactQrCode", mapOf("text" to "no link")).message)
    }

    @Test
    fun messagesHistoryDeletionAndSignals() {
        val chatId = dart.connectTo(peer)
        val sent = event(dart.call("sendTextMessage", mapOf("chatId" to chatId, "text" to "hi peer")))
        // The item ID is kept from the send answer so this exact message can be deleted later.
        val itemId = sent.getJSONArray("chatItems").getJSONObject(0).getJSONObject("chatItem").getJSONObject("meta").get("itemId")
        assertEquals("hi peer", peer.next("newChatItems").getJSONArray("chatItems").getJSONObject(0)
            .getJSONObject("chatItem").getJSONObject("meta").getString("itemText"))
        dart.call("sendTextMessage", mapOf("chatId" to chatId, "text" to "second"))
        // With count 0 only the newest item comes back, 1 item, while the default history holds
        // both messages.
        val latest = event(dart.call("conversationHistory", mapOf("chatId" to chatId, "count" to 0))).getJSONObject("chat").getJSONArray("chatItems")
        assertEquals(1, latest.length())
        assertEquals(2, history(chatId).length())

        // After the first message is deleted, the peer must see a chatItemsDeleted event, and only
        // "second" remains in its copy of the chat.
        dart.call("deleteMessage", mapOf("chatId" to chatId, "messageId" to itemId.toString()))
        assertEquals("chatItemsDeleted", peer.next("chatItemsDeleted").getString("type"))
        assertEquals(1, peer.send("/_get chat ${peer.contactOfApp()} count=10").getJSONObject("chat").getJSONArray("chatItems").length())

        dart.call("sendConversationWipeSignal", mapOf("chatId" to chatId))
        dart.call("sendContactDeleteSignal", mapOf("chatId" to chatId))
        // The two signals follow the remaining message in order, so they sit at indexes 1 and 2 as
        // JSON item texts with distinct types.
        val texts = peer.send("/_get chat ${peer.contactOfApp()} count=10").getJSONObject("chat").getJSONArray("chatItems")
        assertEquals("oblelia.destroy-conversation.v1", JSONObject(texts.getJSONObject(1).getJSONObject("meta").getString("itemText")).getString("type"))
        assertEquals("oblelia.delete-contact.v1", JSONObject(texts.getJSONObject(2).getJSONObject("meta").getString("itemText")).getString("type"))

        // Clearing empties the history but keeps the contact; only deleteConversation removes it
        // from the list.
        dart.call("clearConversation", mapOf("chatId" to chatId))
        assertEquals(0, history(chatId).length())
        assertEquals("contactDeleted", event(dart.call("deleteConversation", mapOf("chatId" to chatId))).getString("type"))
        assertEquals(0, event(dart.call("contactList", mapOf("userId" to "1"))).getJSONArray("chats").length())
    }

    @Test
    fun receivedMessagesCountAsUnreadOutsideTheOpenChat() {
        val chatId = dart.connectTo(peer)
        val toApp = peer.contactOfApp()
        // Trace: "one" arrives with no open chat and counts as 1.
        peer.sendText(toApp, "one")
        assertEquals("newChatItems", event(receive()).getString("type"))
        peer.sendText(toApp, "two")
        // "two" arrives while this chat is open, so the count stays at 1.
        receive("activeChatId" to chatId)
        assertEquals(JSONObject().put(chatId, 1).toString(), dart.call("unreadCounts").value)
        peer.sendText(toApp, "three")
        // "three" arrives with the chat open but the UI locked, so it still counts, giving 2.
        receive("activeChatId" to chatId, "uiLocked" to true)
        assertEquals(JSONObject().put(chatId, 2).toString(), dart.call("unreadCounts").value)
        dart.call("clearUnreadCount", mapOf("chatId" to chatId))
        assertEquals("{}", dart.call("unreadCounts").value)
        // A message taken through the raw simplexReceive call bypasses unread counting, so the
        // counts stay empty.
        peer.sendText(toApp, "raw")
        assertEquals("newChatItems", event(dart.call("simplexReceive", mapOf("timeoutMicros" to 1_000_000))).getString("type"))
        assertEquals("{}", dart.call("unreadCounts").value)
    }

    @Test
    fun filesAndImagesTravelAndDecrypt() {
        val chatId = dart.connectTo(peer)
        // Relative paths such as "notes.txt" are resolved inside this directory.
        val files = File(app.filesDir, "oblelia_files").apply { mkdirs() }
        File(files, "notes.txt").writeText("hello file")
        // A text file is refused as an image, but the same file is accepted as a generic file.
        assertEquals("不支持的图片格式", dart.call("sendImageMessage", mapOf("chatId" to chatId, "filePath" to "notes.txt")).message)
        dart.call("sendFileMessage", mapOf("chatId" to chatId, "filePath" to "notes.txt"))
        assertEquals("notes.txt", peer.next("newChatItems").getJSONArray("chatItems").getJSONObject(0)
            .getJSONObject("chatItem").getJSONObject("file").getString("fileName"))

        val image = File(peer.dir, "pic.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        // The peer offers the file through a JSON send command naming its local path.
        peer.send("/_send ${peer.contactOfApp()} live=off ttl=default json [{\"fileSource\":{\"filePath\":\"$image\"},\"msgContent\":{\"type\":\"file\",\"text\":\"\"}}]")
        val offer = event(receive()).getJSONArray("chatItems").getJSONObject(0).getJSONObject("chatItem").getJSONObject("file")
        // Surrounding spaces in the file ID are tolerated.
        val accepted = event(dart.call("receiveFileMessage", mapOf("fileId" to " ${offer.get("fileId")} ")))
        assertEquals("", receive().value)
        // The accept answer nests one chatItem inside another; the stored file's path and its key
        // and nonce come from the inner fileSource.
        val source = accepted.getJSONObject("chatItem").getJSONObject("chatItem").getJSONObject("file").getJSONObject("fileSource")
        val crypto = source.getJSONObject("cryptoArgs")
        val expected = Base64.encodeToString(image.readBytes(), Base64.NO_WRAP)
        val read = mapOf("path" to source.getString("filePath"), "cryptoKey" to crypto.getString("fileKey"), "cryptoNonce" to crypto.getString("fileNonce"))
        assertEquals(expected, dart.call("readImageBase64", read).value)
        // An expectedSize larger than the stored data is reported as a download that has not
        // finished.
        assertEquals("图片尚未下载完成", dart.call("readImageBase64", read + ("expectedSize" to 100)).message)
        File(files, "plain.png").writeBytes(image.readBytes())
        // Without crypto arguments the same bytes are read as plain data from the files directory.
        assertEquals(expected, dart.call("readImageBase64", mapOf("path" to "plain.png")).value)
        assertEquals("文件 ID 无效", dart.call("receiveFileMessage", mapOf("fileId" to "1 2")).message)
    }

    @Test
    fun idChecks() {
        // A contact ID loses its "@" prefix, and a "#" prefix is rejected.
        assertEquals("12", ObleLiaApplication.validateContactId("@12"))
        assertEquals("联系人 ID 无效", assertThrows(Exception::class.java) { ObleLiaApplication.validateContactId("#12") }.message)
        assertEquals("联系人 ID 不能为空", assertThrows(Exception::class.java) { ObleLiaApplication.validateContactId(null) }.message)
        // A chat ID without a prefix is invalid, while "@12" is well-formed but fails because no
        // database has been unlocked in this test.
        assertEquals("会话 ID 无效", assertThrows(Exception::class.java) { app.validateChatId("12") }.message)
        assertEquals("ObleLia 数据库尚未解锁", assertThrows(Exception::class.java) { app.validateChatId("@12") }.message)
        assertEquals("ICE 候选地址不能为空", assertThrows(Exception::class.java) { ObleLiaApplication.requireNonEmpty("", "ICE 候选地址") }.message)
        // Surrounding spaces are trimmed and the remaining text is returned.
        assertEquals("a1", ObleLiaApplication.requireSafeText(" a1 ", "用户 ID"))
    }

    @Test
    fun eventReaders() {
        // Only the link token is taken out of the surrounding words and the newline.
        assertEquals("simplex:/contact#/?a=1", ObleLiaApplication.parseContactLink("scan simplex:/contact#/?a=1\nthanks"))
        val event = JSONObject("""{"type":"newChatItems","chatItems":[
            {"chatInfo":{"type":"direct","contact":{"contactId":3}},"chatItem":{"chatDir":{"type":"directRcv"},"meta":{"itemId":7}}},
            {"chatInfo":{"type":"group","groupInfo":{"groupId":5}},"chatItem":{"chatDir":{"type":"groupRcv"},"meta":{"itemId":8}}},
            {"chatItem":{"chatDir":{"type":"directSnd"},"meta":{"itemId":9}}}]}""")
        // The first item is a direct chat, so its key is "@" plus the contactId; an event without
        // items gives null.
        assertEquals("@3", ObleLiaApplication.findChatKey(event))
        assertNull(ObleLiaApplication.findChatKey(JSONObject("{\"type\":\"chatStarted\"}")))
        val ids = LinkedHashSet<String>()
        ObleLiaApplication.collectItemIds(event, ids)
        // Item IDs are collected from every item, sent or received, with or without chatInfo.
        assertEquals(setOf("7", "8", "9"), ids)
        val counts = LinkedHashMap<String, Int>()
        ObleLiaApplication.countUnreadItems(event, "@3", counts)
        // Received items count per chat key: the direct item goes to "@3", the group item to "#"
        // plus groupId, and the sent item without chatInfo adds nothing.
        assertEquals(mapOf("@3" to 1, "#5" to 1), counts)
        // A blank value under the first name is skipped, and the search continues into a nested
        // array to find "l".
        assertEquals("l", ObleLiaApplication.findFirstString(JSONObject("""{"a":{"connFullLink":" "},"b":[{"connShortLink":"l"}]}"""),
            setOf("connFullLink", "connShortLink")))
        assertTrue(ObleLiaApplication.isErrorResponse("""{"type":"chatCmdError","chatError":{}}"""))
        // Text that is not JSON is also treated as an error response.
        assertTrue(ObleLiaApplication.isErrorResponse("not json"))
    }
}
