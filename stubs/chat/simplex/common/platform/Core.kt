// Stand-in for the SimpleX chat core, a native library that is not served here. A small working
// replacement, called members only: each chat store keeps its state in one encrypted file under its
// database path prefix, and the stores open in one process form a loopback network, the way
// SimpleX's relays join devices: a message to a store that is not running waits in its mailbox.
// Replies and events are JSON objects with a "type".
package chat.simplex.common.platform

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object SimplexNative {
    /**
     * Loads nothing in this stub, because the chat core here is plain Kotlin, whereas the native
     * core would have to be loaded into the process before any of the functions below could be
     * called.
     */
    fun load() {}
}

/** Opens the chat store under [dbPathPrefix] with [dbKey], creating it when it has no file yet. */
fun chatOpenStore(dbPathPrefix: String, dbKey: String): Long = synchronized(Net) {
    val file = File("${dbPathPrefix}_chat.db")
    Net.stores.values.firstOrNull { it.file == file }?.let { return it.handle }
    val key = SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest(dbKey.toByteArray()), "AES")
    val state = if (file.exists()) {
        JSONObject(String(runCatching { aesGcm(Cipher.DECRYPT_MODE, key, file.readBytes()) }
            .getOrElse { throw IllegalStateException("errorNotADatabase: wrong key for $file") }))
    } else {
        JSONObject().put("storeId", UUID.randomUUID().toString()).put("nextId", 1)
    }
    val store = Store(++Net.lastHandle, file, key, state)
    store.save()
    Net.stores[store.handle] = store
    store.handle
}

/** Closes the chat store; its handle is refused afterwards. */
fun chatCloseStore(handle: Long) {
    synchronized(Net) { Net.stores.remove(handle) }
}

fun chatSendCmdRetry(handle: Long, command: String, retries: Int): String = synchronized(Net) {
    val store = Net.stores[handle] ?: return cmdError("error", "chat store is not open").toString()
    runCatching { store.execute(command.trim()) }.getOrElse { cmdError("error", it.message ?: "command failed") }.toString()
}

/** Waits up to [timeoutMicros] for the store's next event; "" when none comes. */
fun chatRecvMsgWait(handle: Long, timeoutMicros: Int): String {
    val store = synchronized(Net) { Net.stores[handle] } ?: return cmdError("error", "chat store is not open").toString()
    return store.events.poll(timeoutMicros.toLong(), TimeUnit.MICROSECONDS) ?: ""
}

/** Decrypts a received file into [outPath]; "" on success, else the error text. */
fun chatDecryptFile(path: String, key: String, nonce: String, outPath: String): String = runCatching {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
        GCMParameterSpec(128, Base64.getDecoder().decode(nonce)))
    File(outPath).writeBytes(cipher.doFinal(File(path).readBytes()))
    ""
}.getOrElse { it.message ?: it.toString() }

private object Net {
    var lastHandle = 0L
    val stores = HashMap<Long, Store>()
    val mailboxes = HashMap<String, MutableList<JSONObject>>()

    /** Hands [message] to the store [storeId] at once when it runs, else keeps it in its mailbox. */
    fun deliver(storeId: String, message: JSONObject) {
        val target = stores.values.firstOrNull { it.storeId == storeId && it.running }
        if (target != null) target.receive(message) else mailboxes.getOrPut(storeId) { mutableListOf() } += message
    }
}

private val random = SecureRandom()

private fun aesGcm(mode: Int, key: SecretKeySpec, data: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    if (mode == Cipher.ENCRYPT_MODE) {
        val iv = ByteArray(12).also(random::nextBytes)
        cipher.init(mode, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }
    cipher.init(mode, key, GCMParameterSpec(128, data, 0, 12))
    return cipher.doFinal(data, 12, data.size - 12)
}

private fun reply(type: String) = JSONObject().put("type", type)

private fun cmdError(type: String, message: String, detail: JSONObject? = null) = reply("chatCmdError").put("chatError",
    JSONObject().put("type", type).put(if (type == "errorStore") "storeError" else "errorType",
        detail ?: JSONObject().put("type", "commandError").put("message", message)))

private class CoreError(val reply: JSONObject) : Exception(reply.toString())

private fun storeError(type: String): Nothing = throw CoreError(cmdError("errorStore", type, JSONObject().put("type", type)))

private fun fail(message: String): Nothing = throw CoreError(cmdError("error", message))

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONArray.removeWhere(predicate: (JSONObject) -> Boolean) {
    for (i in length() - 1 downTo 0) if (predicate(getJSONObject(i))) remove(i)
}

private fun profile(displayName: String, image: Any? = null) =
    JSONObject().put("displayName", displayName).put("fullName", "").put("image", image ?: JSONObject.NULL)

private fun now() = Instant.now().toString()

private class Store(val handle: Long, val file: File, val key: SecretKeySpec, val s: JSONObject) {
    val events = LinkedBlockingQueue<String>()
    var running = false
    val storeId: String get() = s.getString("storeId")

    fun save() = file.writeBytes(aesGcm(Cipher.ENCRYPT_MODE, key, s.toString().toByteArray()))

    fun nextId(): Long = s.getLong("nextId").also { s.put("nextId", it + 1) }

    fun list(name: String): JSONArray = s.optJSONArray(name) ?: JSONArray().also { s.put(name, it) }

    fun event(event: JSONObject) {
        events += event.put("user", user()).toString()
    }

    fun user(): JSONObject = s.optJSONObject("user") ?: throw CoreError(cmdError("error", "no active user",
        JSONObject().put("type", "noActiveUser")))

    fun checkUser(userId: String) {
        if (user().getLong("userId").toString() != userId) fail("user $userId not found")
    }

    fun execute(command: String): JSONObject = try {
        run(command).also { save() }
    } catch (e: CoreError) {
        e.reply
    }

    fun run(command: String): JSONObject {
        val words = command.split(' ')
        val rest = { n: Int -> words.drop(n).joinToString(" ") }
        return when {
            command == "/u" -> reply("activeUser").put("user", user())
            words[0] == "/_create" && words.getOrNull(1) == "user" -> createUser(JSONObject(rest(2)))
            words[0] == "/_profile" -> updateProfile(words[1], JSONObject(rest(2)))
            words[0] == "/smp" || words[0] == "/xftp" -> {
                s.put(words[0].drop(1) + "Servers", JSONArray(words.drop(1)))
                reply("cmdOk")
            }
            words[0] == "/_files_folder" -> {
                s.put("filesFolder", rest(1))
                reply("cmdOk")
            }
            command == "/_start" -> start()
            command == "/_stop" -> {
                running = false
                reply("chatStopped")
            }
            command == "/reconnect" -> reply("cmdOk")
            words[0] == "/_show_address" -> showAddress(words[1])
            words[0] == "/_address" -> createAddress(words[1])
            words[0] == "/_address_settings" -> addressSettings(words[1], JSONObject(rest(2)))
            words[0] == "/_connect" -> connect(words[1], words.last())
            words[0] == "/_accept" -> acceptRequest(words[1].toLong())
            words[0] == "/_get" && words[1] == "chats" -> chats(words[2])
            words[0] == "/_get" && words[1] == "chat" -> chat(words[2], words.getOrNull(3)?.substringAfter("count=")?.toInt() ?: 100)
            words[0] == "/_send" -> send(words[1], JSONArray(command.substringAfter(" json ")))
            words[0] == "/_delete" && words[1] == "item" -> deleteItem(words[2], words[3].toLong())
            words[0] == "/_delete" -> deleteChat(words[1])
            words[0] == "/_clear" && words[1] == "chat" -> clearChat(words[2])
            words[0] == "/freceive" -> receiveFile(words[1].toLong(), "encrypt=on" in words)
            words[0] == "/_group" -> createGroup(words[1], JSONObject(rest(3)))
            words[0] == "/_add" -> addMember(groupOf(words[1]), contact(words[2].toLong()))
            words[0] == "/_join" -> joinGroup(groupOf(words[1]))
            words[0] == "/_members" -> reply("groupMembers").put("user", user()).put("group",
                JSONObject().put("groupInfo", groupInfo(groupOf(words[1]))).put("members", groupOf(words[1]).getJSONArray("members")))
            words[0] == "/_remove" -> removeMember(groupOf(words[1]), words[2].toLong())
            words[0] == "/_leave" -> leaveGroup(groupOf(words[1]))
            words[0] == "/_get" && words[1] == "link" -> groupLink(groupOf(words[2]), create = false)
            words[0] == "/_create" && words[1] == "link" -> groupLink(groupOf(words[2]), create = true)
            words[0] == "/_call" -> call(words[1], words.getOrNull(2), rest(3))
            else -> fail("unknown command: ${words[0]}")
        }
    }

    // ── user, profile, start ──

    fun createUser(profile: JSONObject): JSONObject {
        if (s.has("user")) fail("user already exists")
        val name = profile.getString("displayName")
        s.put("user", JSONObject().put("userId", 1).put("localDisplayName", name).put("profile", profile(name, profile.opt("image")))
            .put("activeUser", true))
        return reply("activeUser").put("user", user())
    }

    fun updateProfile(userId: String, profile: JSONObject): JSONObject {
        checkUser(userId)
        val from = user().getJSONObject("profile")
        val to = profile(profile.getString("displayName"), profile.opt("image"))
        user().put("profile", to).put("localDisplayName", to.getString("displayName"))
        return reply("userProfileUpdated").put("user", user()).put("fromProfile", from).put("toProfile", to)
    }

    fun start(): JSONObject {
        user()
        if (running) return reply("chatRunning")
        running = true
        Net.mailboxes.remove(storeId)?.forEach(::receive)
        return reply("chatStarted")
    }

    // ── contacts ──

    fun contactJson(c: JSONObject) = JSONObject().put("contactId", c.getLong("contactId"))
        .put("localDisplayName", c.getString("localDisplayName")).put("profile", c.getJSONObject("profile"))
        .put("contactStatus", "active").put("ready", c.getBoolean("ready"))

    fun contact(contactId: Long): JSONObject = list("contacts").objects().firstOrNull { it.getLong("contactId") == contactId }
        ?: storeError("contactNotFound")

    fun contactOfStore(peerStore: String): JSONObject? = list("contacts").objects().firstOrNull { it.getString("peerStore") == peerStore }

    fun addressLink(linkId: String) = "simplex:/contact#/?v=2-7&smp=${java.net.URLEncoder.encode(s.optJSONArray("smpServers")?.optString(0) ?: "", "UTF-8")}" +
        "&store=$storeId&link=$linkId"

    fun addressJson(address: JSONObject) = JSONObject().put("connLinkContact",
        JSONObject().put("connFullLink", addressLink(address.getString("linkId"))).put("connShortLink", JSONObject.NULL))
        .put("autoAccept", if (address.getBoolean("autoAccept")) JSONObject().put("acceptIncognito", false) else JSONObject.NULL)

    fun showAddress(userId: String): JSONObject {
        checkUser(userId)
        val address = s.optJSONObject("address") ?: storeError("userContactLinkNotFound")
        return reply("userContactLink").put("user", user()).put("contactLink", addressJson(address))
    }

    fun createAddress(userId: String): JSONObject {
        checkUser(userId)
        if (s.has("address")) fail("duplicate contact link")
        val address = JSONObject().put("linkId", UUID.randomUUID().toString()).put("autoAccept", false)
        s.put("address", address)
        return reply("userContactLinkCreated").put("user", user()).put("connLinkContact", addressJson(address).getJSONObject("connLinkContact"))
    }

    fun addressSettings(userId: String, settings: JSONObject): JSONObject {
        checkUser(userId)
        val address = s.optJSONObject("address") ?: storeError("userContactLinkNotFound")
        address.put("autoAccept", !settings.isNull("autoAccept"))
        return reply("userContactLinkUpdated").put("user", user()).put("contactLink", addressJson(address))
    }

    fun connect(userId: String, link: String) : JSONObject {
        checkUser(userId)
        val params = link.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val peerStore = params["store"] ?: fail("invalid connection link")
        if (peerStore == storeId) fail("own contact address")
        if (contactOfStore(peerStore) != null) fail("contact already exists")
        val contact = JSONObject().put("contactId", nextId()).put("localDisplayName", "").put("profile", profile(""))
            .put("peerStore", peerStore).put("ready", false)
        list("contacts").put(contact)
        Net.deliver(peerStore, JSONObject().put("kind", "contactRequest").put("from", storeId).put("link", params["link"])
            .put("profile", user().getJSONObject("profile")))
        return reply("sentInvitation").put("user", user()).put("connection", JSONObject().put("pccConnId", contact.getLong("contactId")))
    }

    fun acceptRequest(requestId: Long): JSONObject {
        val request = list("requests").objects().firstOrNull { it.getLong("contactRequestId") == requestId }
            ?: storeError("contactRequestNotFound")
        list("requests").removeWhere { it === request }
        return reply("acceptingContactRequest").put("user", user()).put("contact", contactJson(addContact(request)))
    }

    /** Makes the contact of an accepted request and tells the requester. */
    fun addContact(request: JSONObject): JSONObject {
        val profile = request.getJSONObject("profile")
        val contact = JSONObject().put("contactId", nextId()).put("localDisplayName", profile.getString("displayName"))
            .put("profile", profile).put("peerStore", request.getString("from")).put("ready", true)
        list("contacts").put(contact)
        Net.deliver(request.getString("from"), JSONObject().put("kind", "contactAccepted").put("from", storeId)
            .put("profile", user().getJSONObject("profile")))
        event(reply("contactConnected").put("contact", contactJson(contact)))
        return contact
    }

    // ── chats and items ──

    fun chatInfo(chatRef: String): JSONObject = if (chatRef.startsWith("#")) {
        JSONObject().put("type", "group").put("groupInfo", groupInfo(groupOf(chatRef)))
    } else {
        JSONObject().put("type", "direct").put("contact", contactJson(contact(chatRef.removePrefix("@").toLong())))
    }

    fun items(chatRef: String) = list("items").objects().filter { it.getString("chat") == chatRef }

    fun itemJson(item: JSONObject): JSONObject {
        val group = item.getString("chat").startsWith("#")
        val snd = item.getString("dir") == "snd"
        val dir = JSONObject().put("type", (if (group) "group" else "direct") + if (snd) "Snd" else "Rcv")
        if (group && !snd) dir.put("groupMember", item.getJSONObject("member"))
        val json = JSONObject().put("chatDir", dir)
            .put("meta", JSONObject().put("itemId", item.getLong("itemId")).put("itemTs", item.getString("ts"))
                .put("itemText", item.getJSONObject("msgContent").optString("text"))
                .put("itemStatus", JSONObject().put("type", if (snd) "sndSent" else "rcvNew")))
            .put("content", JSONObject().put("type", if (snd) "sndMsgContent" else "rcvMsgContent").put("msgContent", item.getJSONObject("msgContent")))
            .put("mentions", JSONObject())
        item.optJSONObject("file")?.let { file ->
            json.put("file", JSONObject().put("fileId", file.getLong("fileId")).put("fileName", file.getString("fileName"))
                .put("fileSize", file.getLong("fileSize")).put("fileStatus", JSONObject().put("type", file.getString("status")))
                .put("fileSource", file.optJSONObject("fileSource") ?: JSONObject.NULL))
        }
        return json
    }

    fun aChatItem(item: JSONObject) = JSONObject().put("chatInfo", chatInfo(item.getString("chat"))).put("chatItem", itemJson(item))

    fun chats(userId: String): JSONObject {
        checkUser(userId)
        val refs = list("contacts").objects().map { "@" + it.getLong("contactId") } + list("groups").objects().map { "#" + it.getLong("groupId") }
        return reply("apiChats").put("user", user()).put("chats", JSONArray(refs.map { ref ->
            JSONObject().put("chatInfo", chatInfo(ref)).put("chatItems", JSONArray(items(ref).takeLast(1).map(::itemJson)))
                .put("chatStats", JSONObject().put("unreadCount", items(ref).count { it.getString("dir") == "rcv" }))
        }))
    }

    fun chat(chatRef: String, count: Int): JSONObject = reply("apiChat").put("user", user()).put("chat", JSONObject()
        .put("chatInfo", chatInfo(chatRef)).put("chatItems", JSONArray(items(chatRef).takeLast(count).map(::itemJson)))
        .put("chatStats", JSONObject()))

    /** The stores a message to [chatRef] goes to. */
    fun recipients(chatRef: String): List<String> = if (chatRef.startsWith("#")) {
        val group = groupOf(chatRef)
        if (group.getJSONObject("membership").getString("memberStatus") !in setOf("memCreator", "memConnected")) fail("not a group member")
        group.getJSONArray("members").objects().filter { it.getString("memberStatus") == "memConnected" }.map { it.getString("memberId") }
    } else {
        val contact = contact(chatRef.removePrefix("@").toLong())
        if (!contact.getBoolean("ready")) fail("contact is not ready")
        listOf(contact.getString("peerStore"))
    }

    fun send(chatRef: String, composed: JSONArray): JSONObject {
        val sent = composed.objects().map { message ->
            val msgContent = message.getJSONObject("msgContent")
            val item = JSONObject().put("chat", chatRef).put("itemId", nextId()).put("sharedId", UUID.randomUUID().toString())
                .put("dir", "snd").put("ts", now()).put("msgContent", msgContent)
            val source = message.optJSONObject("fileSource")
            if (source != null) {
                val path = File(source.getString("filePath"))
                if (!path.isFile) fail("file not found: $path")
                item.put("file", JSONObject().put("fileId", nextId()).put("fileName", path.name).put("fileSize", path.length())
                    .put("status", "sndStored").put("fileSource", JSONObject().put("filePath", path.path).put("cryptoArgs", JSONObject.NULL)))
            }
            val recipients = recipients(chatRef)
            list("items").put(item)
            val out = JSONObject().put("kind", "message").put("from", storeId).put("sharedId", item.getString("sharedId"))
                .put("msgContent", msgContent).put("file", item.optJSONObject("file") ?: JSONObject.NULL)
            if (chatRef.startsWith("#")) out.put("group", groupOf(chatRef).getString("sharedGroupId"))
            recipients.forEach { Net.deliver(it, out) }
            aChatItem(item)
        }
        return reply("newChatItems").put("user", user()).put("chatItems", JSONArray(sent))
    }

    fun deleteItem(chatRef: String, itemId: Long): JSONObject {
        val item = items(chatRef).firstOrNull { it.getLong("itemId") == itemId } ?: storeError("chatItemNotFound")
        val deleted = aChatItem(item)
        list("items").removeWhere { it === item }
        if (item.getString("dir") == "snd") {
            val out = JSONObject().put("kind", "delete").put("from", storeId).put("sharedId", item.getString("sharedId"))
            if (chatRef.startsWith("#")) out.put("group", groupOf(chatRef).getString("sharedGroupId"))
            recipients(chatRef).forEach { Net.deliver(it, out) }
        }
        return reply("chatItemsDeleted").put("user", user()).put("byUser", true)
            .put("chatItemDeletions", JSONArray().put(JSONObject().put("deletedChatItem", deleted).put("toChatItem", JSONObject.NULL)))
    }

    fun clearChat(chatRef: String): JSONObject {
        val info = chatInfo(chatRef)
        list("items").removeWhere { it.getString("chat") == chatRef }
        return reply("chatCleared").put("user", user()).put("chatInfo", info)
    }

    fun deleteChat(chatRef: String): JSONObject {
        val info = chatInfo(chatRef)
        list("items").removeWhere { it.getString("chat") == chatRef }
        val id = chatRef.drop(1).toLong()
        return if (chatRef.startsWith("#")) {
            list("groups").removeWhere { it.getLong("groupId") == id }
            reply("groupDeletedUser").put("user", user()).put("groupInfo", info.getJSONObject("groupInfo"))
        } else {
            list("contacts").removeWhere { it.getLong("contactId") == id }
            reply("contactDeleted").put("user", user()).put("contact", info.getJSONObject("contact"))
        }
    }

    fun receiveFile(fileId: Long, encrypt: Boolean): JSONObject {
        val item = list("items").objects().firstOrNull { it.optJSONObject("file")?.getLong("fileId") == fileId && it.getString("dir") == "rcv" }
            ?: storeError("fileNotFound")
        val file = item.getJSONObject("file")
        val source = File(file.getString("senderPath"))
        if (!source.isFile) fail("file is no longer offered")
        val folder = File(s.optString("filesFolder").ifEmpty { source.parent }).apply { mkdirs() }
        var target = File(folder, file.getString("fileName"))
        if (target.exists()) target = File(folder, "${target.nameWithoutExtension}_${fileId}.${target.extension}")
        var cryptoArgs: Any = JSONObject.NULL
        if (encrypt) {
            val key = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            target.writeBytes(cipher.doFinal(source.readBytes()))
            cryptoArgs = JSONObject().put("fileKey", Base64.getEncoder().encodeToString(key)).put("fileNonce", Base64.getEncoder().encodeToString(nonce))
        } else {
            source.copyTo(target)
        }
        file.put("status", "rcvComplete").put("fileSource", JSONObject().put("filePath", target.name).put("cryptoArgs", cryptoArgs))
        event(reply("rcvFileComplete").put("chatItem", aChatItem(item)))
        return reply("rcvFileAccepted").put("user", user()).put("chatItem", aChatItem(item))
    }

    // ── groups ──

    fun groupOf(ref: String): JSONObject = list("groups").objects().firstOrNull { it.getLong("groupId").toString() == ref.removePrefix("#") }
        ?: storeError("groupNotFound")

    fun groupInfo(group: JSONObject) = JSONObject().put("groupId", group.getLong("groupId"))
        .put("localDisplayName", group.getJSONObject("groupProfile").getString("displayName"))
        .put("groupProfile", group.getJSONObject("groupProfile")).put("membership", group.getJSONObject("membership"))

    fun member(storeId: String, name: String, status: String, role: String = "member") = JSONObject().put("groupMemberId", nextId())
        .put("memberId", storeId).put("localDisplayName", name).put("memberRole", role).put("memberStatus", status)

    fun createGroup(userId: String, profile: JSONObject): JSONObject {
        checkUser(userId)
        val group = JSONObject().put("groupId", nextId()).put("sharedGroupId", UUID.randomUUID().toString()).put("groupProfile", profile)
            .put("membership", JSONObject().put("memberRole", "owner").put("memberStatus", "memCreator")).put("members", JSONArray())
        list("groups").put(group)
        return reply("groupCreated").put("user", user()).put("groupInfo", groupInfo(group))
    }

    fun addMember(group: JSONObject, contact: JSONObject): JSONObject {
        if (!contact.getBoolean("ready")) fail("contact is not ready")
        val peer = contact.getString("peerStore")
        val members = group.getJSONArray("members")
        members.removeWhere { it.getString("memberId") == peer && it.getString("memberStatus") != "memConnected" }
        if (members.objects().any { it.getString("memberId") == peer }) fail("already a member")
        val member = member(peer, contact.getString("localDisplayName"), "memInvited")
        members.put(member)
        val others = JSONArray(members.objects().filter { it.getString("memberStatus") == "memConnected" }
            .map { JSONObject().put("memberId", it.getString("memberId")).put("localDisplayName", it.getString("localDisplayName")) })
        Net.deliver(peer, JSONObject().put("kind", "groupInvitation").put("from", storeId).put("group", group.getString("sharedGroupId"))
            .put("groupProfile", group.getJSONObject("groupProfile")).put("hostName", user().getString("localDisplayName")).put("members", others))
        return reply("sentGroupInvitation").put("user", user()).put("groupInfo", groupInfo(group)).put("contact", contactJson(contact))
            .put("member", member)
    }

    fun joinGroup(group: JSONObject): JSONObject {
        val membership = group.getJSONObject("membership")
        if (membership.getString("memberStatus") != "memInvited") fail("no group invitation")
        membership.put("memberStatus", "memConnected")
        val out = JSONObject().put("kind", "memberJoined").put("from", storeId).put("group", group.getString("sharedGroupId"))
            .put("name", user().getString("localDisplayName"))
        group.getJSONArray("members").objects().forEach { Net.deliver(it.getString("memberId"), out) }
        return reply("userAcceptedGroupSent").put("user", user()).put("groupInfo", groupInfo(group))
    }

    fun removeMember(group: JSONObject, groupMemberId: Long): JSONObject {
        val member = group.getJSONArray("members").objects().firstOrNull { it.getLong("groupMemberId") == groupMemberId }
            ?: storeError("groupMemberNotFound")
        group.getJSONArray("members").removeWhere { it === member }
        val out = JSONObject().put("kind", "memberRemoved").put("from", storeId).put("group", group.getString("sharedGroupId"))
            .put("memberId", member.getString("memberId"))
        Net.deliver(member.getString("memberId"), out)
        group.getJSONArray("members").objects().forEach { Net.deliver(it.getString("memberId"), out) }
        return reply("userDeletedMembers").put("user", user()).put("groupInfo", groupInfo(group))
            .put("members", JSONArray().put(member)).put("withMessages", false)
    }

    fun leaveGroup(group: JSONObject): JSONObject {
        group.getJSONObject("membership").put("memberStatus", "memLeft")
        val out = JSONObject().put("kind", "memberLeft").put("from", storeId).put("group", group.getString("sharedGroupId"))
        group.getJSONArray("members").objects().forEach { Net.deliver(it.getString("memberId"), out) }
        group.put("members", JSONArray())
        return reply("leftMemberUser").put("user", user()).put("groupInfo", groupInfo(group))
    }

    fun groupLink(group: JSONObject, create: Boolean): JSONObject {
        if (!create && !group.has("linkId")) storeError("groupLinkNotFound")
        if (create) {
            if (group.has("linkId")) fail("group link already exists")
            group.put("linkId", UUID.randomUUID().toString())
        }
        val link = "simplex:/group#/?v=2-7&store=$storeId&group=${group.getString("sharedGroupId")}&link=${group.getString("linkId")}"
        return reply(if (create) "groupLinkCreated" else "groupLink").put("user", user()).put("groupInfo", groupInfo(group))
            .put("groupLink", JSONObject().put("connLinkContact", JSONObject().put("connFullLink", link).put("connShortLink", JSONObject.NULL))
                .put("acceptMemberRole", "member"))
    }

    // ── calls ──

    fun call(action: String, contactRef: String?, payload: String): JSONObject {
        if (action == "get") return reply("callInvitations").put("callInvitations", JSONArray(list("calls").objects().map {
            JSONObject().put("contact", contactJson(contact(it.getLong("contactId")))).put("callType", it.getJSONObject("callType"))
                .put("sharedKey", JSONObject.NULL).put("callTs", it.getString("callTs"))
        }))
        val contact = contact(contactRef!!.removePrefix("@").toLong())
        if (action == "status") return reply("cmdOk")
        val json = if (payload.isBlank()) JSONObject() else JSONObject(payload)
        if (action in setOf("offer", "reject", "end")) list("calls").removeWhere { it.getLong("contactId") == contact.getLong("contactId") }
        recipients("@" + contact.getLong("contactId")).forEach {
            Net.deliver(it, JSONObject().put("kind", "call").put("from", storeId).put("action", action).put("payload", json))
        }
        return reply("cmdOk")
    }

    // ── what other stores send ──

    fun receive(message: JSONObject) {
        val from = message.getString("from")
        val contact = contactOfStore(from)
        when (message.getString("kind")) {
            "contactRequest" -> {
                val address = s.optJSONObject("address")
                if (address == null || address.getString("linkId") != message.optString("link")) return
                if (address.getBoolean("autoAccept")) {
                    addContact(message)
                } else {
                    val request = JSONObject().put("contactRequestId", nextId()).put("localDisplayName",
                        message.getJSONObject("profile").getString("displayName")).put("profile", message.getJSONObject("profile")).put("from", from)
                    list("requests").put(request)
                    event(reply("receivedContactRequest").put("contactRequest", JSONObject(request.toString()).apply { remove("from") }))
                }
            }
            "contactAccepted" -> if (contact != null) {
                val profile = message.getJSONObject("profile")
                contact.put("ready", true).put("profile", profile).put("localDisplayName", profile.getString("displayName"))
                event(reply("contactConnected").put("contact", contactJson(contact)))
            }
            "message" -> {
                val group = message.optString("group").takeIf { it.isNotEmpty() }?.let { shared ->
                    list("groups").objects().firstOrNull { it.getString("sharedGroupId") == shared } ?: return
                }
                val chatRef = if (group != null) "#" + group.getLong("groupId") else "@" + (contact ?: return).getLong("contactId")
                val item = JSONObject().put("chat", chatRef).put("itemId", nextId()).put("sharedId", message.getString("sharedId"))
                    .put("dir", "rcv").put("ts", now()).put("msgContent", message.getJSONObject("msgContent"))
                group?.getJSONArray("members")?.objects()?.firstOrNull { it.getString("memberId") == from }?.let { item.put("member", it) }
                message.optJSONObject("file")?.let { file ->
                    item.put("file", JSONObject().put("fileId", nextId()).put("fileName", file.getString("fileName"))
                        .put("fileSize", file.getLong("fileSize")).put("status", "rcvInvitation")
                        .put("senderPath", file.getJSONObject("fileSource").getString("filePath")))
                }
                list("items").put(item)
                event(reply("newChatItems").put("chatItems", JSONArray().put(aChatItem(item))))
            }
            "delete" -> {
                val item = list("items").objects().firstOrNull { it.getString("sharedId") == message.getString("sharedId") } ?: return
                val deleted = aChatItem(item)
                list("items").removeWhere { it === item }
                event(reply("chatItemsDeleted").put("byUser", false).put("chatItemDeletions",
                    JSONArray().put(JSONObject().put("deletedChatItem", deleted).put("toChatItem", JSONObject.NULL))))
            }
            "groupInvitation" -> {
                val name = message.getString("hostName")
                list("groups").removeWhere { it.getString("sharedGroupId") == message.getString("group") }
                val group = JSONObject().put("groupId", nextId()).put("sharedGroupId", message.getString("group"))
                    .put("groupProfile", message.getJSONObject("groupProfile"))
                    .put("membership", JSONObject().put("memberRole", "member").put("memberStatus", "memInvited"))
                    .put("members", JSONArray().put(member(from, name, "memConnected", "owner")))
                message.getJSONArray("members").objects().forEach {
                    group.getJSONArray("members").put(member(it.getString("memberId"), it.getString("localDisplayName"), "memConnected"))
                }
                list("groups").put(group)
                event(reply("receivedGroupInvitation").put("groupInfo", groupInfo(group))
                    .put("contact", contact?.let(::contactJson) ?: JSONObject.NULL).put("memberRole", "member"))
            }
            else -> receiveGroupOrCall(message, from, contact)
        }
        save()
    }

    fun receiveGroupOrCall(message: JSONObject, from: String, contact: JSONObject?) {
        if (message.getString("kind") == "call") {
            val c = contact ?: return
            val action = message.getString("action")
            val payload = message.getJSONObject("payload")
            val out = when (action) {
                "invite" -> {
                    list("calls").removeWhere { it.getLong("contactId") == c.getLong("contactId") }
                    list("calls").put(JSONObject().put("contactId", c.getLong("contactId")).put("callType", payload).put("callTs", now()))
                    reply("callInvitation").put("callInvitation", JSONObject().put("contact", contactJson(c)).put("callType", payload)
                        .put("sharedKey", JSONObject.NULL).put("callTs", now()))
                }
                "offer" -> reply("callOffer").put("callType", payload.getJSONObject("callType")).put("offer", payload.getJSONObject("rtcSession"))
                    .put("sharedKey", JSONObject.NULL).put("askConfirmation", false)
                "answer" -> reply("callAnswer").put("answer", payload)
                "extra" -> reply("callExtraInfo").put("extraInfo", payload)
                else -> {
                    list("calls").removeWhere { it.getLong("contactId") == c.getLong("contactId") }
                    reply("callEnded")
                }
            }
            if (action != "invite") out.put("contact", contactJson(c))
            event(out)
            return
        }
        val group = list("groups").objects().firstOrNull { it.getString("sharedGroupId") == message.getString("group") } ?: return
        val members = group.getJSONArray("members")
        when (message.getString("kind")) {
            "memberJoined" -> {
                val known = members.objects().firstOrNull { it.getString("memberId") == from }
                val member = known?.put("memberStatus", "memConnected") ?: member(from, message.getString("name"), "memConnected").also { members.put(it) }
                event(reply("joinedGroupMember").put("groupInfo", groupInfo(group)).put("member", member))
            }
            "memberRemoved" -> if (message.getString("memberId") == storeId) {
                group.getJSONObject("membership").put("memberStatus", "memRemoved")
                group.put("members", JSONArray())
                event(reply("deletedMemberUser").put("groupInfo", groupInfo(group)))
            } else {
                members.removeWhere { it.getString("memberId") == message.getString("memberId") }
                event(reply("deletedMember").put("groupInfo", groupInfo(group)))
            }
            "memberLeft" -> {
                members.removeWhere { it.getString("memberId") == from }
                event(reply("leftMember").put("groupInfo", groupInfo(group)))
            }
        }
    }
}
