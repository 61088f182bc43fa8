/*
 * Turns one platform call into a chat-core action and returns the core's reply, a value taken from
 * it, or a short status string. invoke switches on kind. Most cases read named values from
 * arguments and validate them. They then build a command string, often with a JSON payload made
 * with org.json, send it through CoreKt.chatSendCmdRetry on application.chatStoreHandle, and log
 * the reply under a fixed tag. State shared between calls lives on the application object: the
 * core handle, seen item IDs, per-chat unread counts, the last reconnect time, and the current
 * voice player with its item ID and temp file. Failures leave as the original exception through
 * sneakyThrow.
 */
package app.api;

import kotlin.text.CharsKt;
import kotlin.ranges.RangesKt;

import channel.ArgumentMap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function0;

import android.media.MediaPlayer;
import android.util.Log;

import chat.simplex.common.platform.CoreKt;

import com.oblelia.oblelia.ObleLiaApplication;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one SimpleX chat-core command, chosen by {@code kind}, with the arguments of a platform call.
 */
public final class ObleLiaCommand implements Function0 {

    /**
     * Selects the command that invoke runs; kinds 0 to 28 each have a case, and every other
     * value, negatives included, falls to the conversation delete in the default branch.
     */
    public final int kind;
    /**
     * Named values from the platform call. Each case reads the keys it needs and casts them to
     * String, Integer, Number or Boolean, so a value of another type fails with a
     * ClassCastException that invoke rethrows unchanged.
     */
    public final ArgumentMap arguments;
    /**
     * Holds the core handle and the mutable state shared across commands. Several cases refuse to
     * run while chatStoreHandle is 0.
     */
    public final ObleLiaApplication application;

    /**
     * Both constructors store the same three values; only the parameter order differs.
     */
    public ObleLiaCommand(ObleLiaApplication application, ArgumentMap arguments, int kind) {
        this.kind = kind;
        this.application = application;
        this.arguments = arguments;
    }

    /**
     * Gives the same result as the constructor above, with arguments passed first.
     */
    public ObleLiaCommand(ArgumentMap arguments, ObleLiaApplication application, int kind) {
        this.kind = kind;
        this.arguments = arguments;
        this.application = application;
    }

    private final Object loadChatHistory() throws CoreException {
        String chatId = (String) arguments.argument("chatId");
        if (chatId == null) {
            throw new CoreException("会话 ID 不能为空", 0);
        }
        ObleLiaApplication application = this.application;
        // The handle is checked after chatId, so a missing chatId is reported first even while the
        // store is locked.
        if (application.chatStoreHandle == 0) {
            throw new CoreException("ObleLia 数据库尚未解锁", 0);
        }
        Integer num = (Integer) arguments.argument("count");
        // count defaults to 5000 and is clamped to 1..5000, so count=0 asks for 1 item and
        // count=9000 asks for 5000.
        int selectedCount = RangesKt.coerceIn(num != null ? num.intValue() : 5000, 1, 5000);
        String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_get chat " + chatId + " count=" + selectedCount, 2);
        ObleLiaApplication.logCommandResponse("conversationHistory", response);
        return response;
    }

    /**
     * Loads a downloaded image through an ImageLoader built with expectedSize, which is null when
     * the argument is absent. It throws if the resolved file does not exist yet.
     */
    private final Object readImageFile() throws CoreException, IOException {
        String path = (String) arguments.argument("path");
        if (path == null) {
            throw new CoreException("图片路径不能为空", 0);
        }
        Number number = (Number) arguments.argument("expectedSize");
        // Any Number is accepted and only its long value is kept, so 2048.0 becomes 2048.
        Long expectedSize = number != null ? Long.valueOf(number.longValue()) : null;
        String cryptoKey = (String) arguments.argument("cryptoKey");
        String cryptoNonce = (String) arguments.argument("cryptoNonce");
        ObleLiaApplication application = this.application;
        // Only existence is checked here, not that the path is a regular file.
        File imageFile = application.resolveAppFile(path);
        if (!imageFile.exists()) {
            throw new CoreException("图片尚未下载完成", 0);
        }
        ImageLoader imageLoader = new ImageLoader(expectedSize, 0);
        // Both cryptoKey and cryptoNonce must be non-blank to take the decryption path. A single
        // missing or blank value is enough to read the stored file directly.
        if (cryptoKey == null || StringsKt.isBlank(cryptoKey) || cryptoNonce == null || StringsKt.isBlank(cryptoNonce)) {
            return imageLoader.invoke(imageFile);
        }
        // Encrypted images are decrypted into a temporary cache file first
        File tempFile = new File(application.getCacheDir(), "oblelia-image-" + System.nanoTime());
        try {
            String absolutePath = imageFile.getAbsolutePath();
            String absolutePath2 = tempFile.getAbsolutePath();
            // chatDecryptFile reports failure by returning a non-empty message. An empty string
            // means the decrypted bytes were written to the temp path.
            String failure = CoreKt.chatDecryptFile(absolutePath, cryptoKey, cryptoNonce, absolutePath2);
            if (failure.length() > 0) {
                throw new CoreException("图片解密失败：" + failure);
            }
            // ImageLoader must be done with tempFile before it returns, because the finally block
            // deletes the file right after.
            return imageLoader.invoke(tempFile);
        } finally {
            // Runs on success and on every failure, including a failed decryption, so no decrypted
            // copy is left in the cache directory.
            tempFile.delete();
        }
    }

    /**
     * Accepts a file transfer by ID. The ID is trimmed and must then be non-empty with no
     * whitespace inside: "  42 " becomes "42", while "4 2" and "   " are rejected as invalid. A
     * null ID gets its own error.
     */
    private final Object receiveFile() throws CoreException {
        String fileId = (String) arguments.argument("fileId");
        if (fileId != null) {
            String cleanId = StringsKt.trim(fileId).toString();
            boolean valid = cleanId.length() != 0;
            if (valid) {
                int index = 0;
                while (true) {
                    if (index >= cleanId.length()) {
                        break;
                    }
                    if (CharsKt.isWhitespace(cleanId.charAt(index))) {
                        valid = false;
                        break;
                    }
                    index++;
                }
            }
            if (valid) {
                // The cleaned ID, not the raw argument, goes into the command, with
                // approved_relays and encrypt both set to on.
                String response = CoreKt.chatSendCmdRetry(this.application.chatStoreHandle, "/freceive " + cleanId + " approved_relays=on encrypt=on", 2);
                ObleLiaApplication.logCommandResponse("receiveFile", response);
                return response;
            }
            throw new CoreException("文件 ID 无效", 0);
        }
        throw new CoreException("文件 ID 不能为空", 0);
    }

    /**
     * Waits for one core event and processes it before returning. It may request a reconnect,
     * drops events whose items were all delivered before, adds to per-chat unread counts, and logs
     * what remains. The result is the raw event text, or an empty string when the event was
     * dropped. Text that does not parse as JSON skips both the duplicate and unread steps but is
     * still logged and returned.
     */
    private final Object pollEvents() throws CoreException {
        ObleLiaApplication application = this.application;
        if (application.chatStoreHandle == 0) {
            throw new CoreException("ObleLia 数据库尚未解锁", 0);
        }
        // timeoutMicros defaults to 100000 and is clamped to 1000..5000000, so 500 becomes 1000
        // and 10000000 becomes 5000000.
        Integer num = (Integer) arguments.argument("timeoutMicros");
        String event = CoreKt.chatRecvMsgWait(application.chatStoreHandle,
                RangesKt.coerceIn(num != null ? num.intValue() : 100000, 1000, 5000000));
        // The test is a case-sensitive substring match on the whole event text, not on a parsed
        // field.
        if (StringsKt.contains(event, "hostDisconnected", false)) {
            long now = System.currentTimeMillis();
            // Reconnect at most once every five seconds
            if (now - application.lastReconnectTime >= 5000) {
                // The time is stored before the attempt, so a failed reconnect also waits. With
                // disconnects at t=0, t=3000 and t=5000, the first tries, the second is skipped
                // and the third tries again.
                application.lastReconnectTime = now;
                try {
                    // getString throws when a required key is missing, and the catch below turns
                    // that into a warning. optString gives an empty string for the two optional
                    // values.
                    JSONObject profile = new JSONObject(application.readProfileConfig(application));
                    String displayName = profile.getString("accountDisplayName");
                    String smpServer = profile.getString("smpServerAddress");
                    String xftpServer = profile.optString("xftpServerAddress");
                    String avatar = profile.optString("accountAvatar");
                    application.reconnect(displayName, smpServer, xftpServer, avatar);
                    Log.i("ObleLiaSimplex", "automatic reconnect requested after hostDisconnected");
                } catch (Throwable it) {
                    Log.w("ObleLiaSimplex", "automatic reconnect failed: " + it.getMessage());
                }
            }
        }
        String activeChatId = (String) arguments.argument("activeChatId");
        Boolean uiLocked = (Boolean) arguments.argument("uiLocked");
        // uiLocked defaults to false when the argument is absent.
        boolean lockedUi = uiLocked != null ? uiLocked.booleanValue() : false;
        if (!StringsKt.isBlank(event)) {
            JSONObject response;
            try {
                response = new JSONObject(event);
            } catch (Throwable e) {
                response = null;
            }
            if (response != null) {
                // Lowercasing the whole event lets the checks below match type names in any letter
                // case, anywhere in the text.
                String normalizedType = event.toLowerCase(Locale.ROOT);
                // Deletion and file-progress events skip duplicate filtering, so they are passed
                // on even when they repeat item IDs already seen.
                boolean isProgress = StringsKt.contains(normalizedType, "chatitemsdeleted", false)
                        || StringsKt.contains(normalizedType, "groupchatitemsdeleted", false)
                        || StringsKt.contains(normalizedType, "chatitemdeleted", false)
                        || StringsKt.contains(normalizedType, "sndfileprogressxftp", false)
                        || StringsKt.contains(normalizedType, "rcvfileprogressxftp", false);
                if (!isProgress) {
                    LinkedHashSet<String> itemIds = new LinkedHashSet<>();
                    // itemIds keeps insertion order and drops repeats within a single event.
                    ObleLiaApplication.collectItemIds(response, itemIds);
                    if (!itemIds.isEmpty()) {
                        long seenAt = System.currentTimeMillis();
                        ArrayList<String> newIds = new ArrayList<>();
                        for (String itemId : itemIds) {
                            // An item counts as new only if no earlier event put its ID into
                            // seenItemIds.
                            if (!application.seenItemIds.containsKey(itemId)) {
                                newIds.add(itemId);
                            }
                        }
                        if (newIds.isEmpty()) {
                            // Every item was already delivered: drop the duplicate event
                            event = "";
                        } else {
                            // Only the new IDs are recorded, all with the same timestamp. The
                            // event is kept whole even if some of its items were seen before.
                            for (String itemId : newIds) {
                                application.seenItemIds.put(itemId, Long.valueOf(seenAt));
                            }
                            // Trims seenItemIds back to 4096 entries by removing, one per pass,
                            // the first entry its entry iterator yields. Adding 3 new IDs to a map
                            // that already holds 4096 removes 3.
                            while (application.seenItemIds.size() > 4096) {
                                Iterator<Map.Entry<String, Long>> iterator = application.seenItemIds.entrySet().iterator();
                                if (iterator.hasNext()) {
                                    iterator.next();
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
        // The event is parsed a second time here. An event emptied by the duplicate check is blank
        // and skips counting.
        if (!StringsKt.isBlank(event)) {
            JSONObject response;
            try {
                response = new JSONObject(event);
            } catch (Throwable e) {
                response = null;
            }
            if (response != null) {
                // findChatKey and countUnreadItems decide which chats the event touches and by how
                // much; this loop only merges their result into unreadByChat.
                String chatKey = ObleLiaApplication.findChatKey(response);
                LinkedHashMap<String, Integer> unreadCounts = new LinkedHashMap<>();
                ObleLiaApplication.countUnreadItems(response, chatKey, unreadCounts);
                // Counts are added to what unreadByChat already holds; a chat with no entry starts
                // from 0.
                for (Map.Entry<String, Integer> entry : unreadCounts.entrySet()) {
                    String chatId = entry.getKey();
                    int count = entry.getValue();
                    // The open chat gets no unread count unless the UI is locked
                    if (!lockedUi && Objects.equals(chatId, activeChatId)) {
                        continue;
                    } else {
                        Integer number = application.unreadByChat.get(chatId);
                        int current = number != null ? number.intValue() : 0;
                        // Example: unreadByChat holds "#5"→2 and the event counts 3 for "#5", so
                        // it becomes 5. If "#5" is activeChatId and the UI is unlocked, it stays
                        // at 2.
                        application.unreadByChat.put(chatId, current + count);
                    }
                }
            }
        }
        // Blank events, whether empty from the core or dropped above, are not logged, but they are
        // still returned as an empty or blank string.
        if (!StringsKt.isBlank(event)) {
            ObleLiaApplication.logCommandResponse("messageEvent", event);
        }
        return event;
    }

    /**
     * Every failure, checked or not, leaves this method unwrapped through sneakyThrow, so callers
     * see the original CoreException or IOException.
     */
    @Override
    public final Object invoke() {
        // Each case either returns or throws directly; no case falls through into the next.
        try {
            switch (kind) {
                // Clears the messages of a conversation. chatId must be non-blank and start with @
                // or #, so "@7" and "#12" pass while "7" and " @7" are rejected. The handle check
                // runs only after that validation.
                case 0: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    boolean valid = false;
                    if (!StringsKt.isBlank(chatId)) {
                        if (StringsKt.startsWith(chatId, "@", false) || StringsKt.startsWith(chatId, "#", false)) {
                            valid = true;
                        }
                    }
                    if (valid) {
                        ObleLiaApplication application = this.application;
                        if (application.chatStoreHandle == 0) {
                            throw new CoreException("ObleLia 数据库尚未解锁", 0);
                        }
                        String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_clear chat " + chatId, 2);
                        ObleLiaApplication.logCommandResponse("clearConversation", response);
                        return response;
                    }
                    throw new CoreException("会话 ID 无效", 0);
                }
                // Connects the given user to a contact link with incognito off. The link is the
                // value returned by parseContactLink, and any whitespace character in it rejects
                // the request.
                case 1: {
                    String userId = ObleLiaApplication.requireSafeText((String) arguments.argument("userId"), "用户 ID");
                    String contactLink = (String) arguments.argument("link");
                    if (contactLink == null) {
                        throw new CoreException("联系人链接为空", 0);
                    }
                    String link = ObleLiaApplication.parseContactLink(contactLink);
                    int index = 0;
                    while (true) {
                        if (index < link.length()) {
                            if (!CharsKt.isWhitespace(link.charAt(index))) {
                                index++;
                            } else {
                                throw new CoreException("联系人链接无效", 0);
                            }
                        } else {
                            break;
                        }
                    }
                    // Like every chatSendCmdRetry call in this class, this one passes 2 as its
                    // last argument.
                    String response = CoreKt.chatSendCmdRetry(this.application.chatStoreHandle, "/_connect " + userId + " incognito=off " + link, 2);
                    ObleLiaApplication.logCommandResponse("connectContact", response);
                    return response;
                }
                // Returns the user's contact address as a link string rather than the raw reply.
                // /_show_address is tried first, and /_address only when that reply counts as an
                // error. It throws if both replies are errors, if the reply is not JSON, or if
                // none of the listed keys yields a string.
                case 2: {
                    String userId = ObleLiaApplication.requireSafeText((String) arguments.argument("userId"), "用户 ID");
                    ObleLiaApplication application = this.application;
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_show_address " + userId, 2);
                    if (ObleLiaApplication.isErrorResponse(response)) {
                        response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_address " + userId, 2);
                    }
                    if (ObleLiaApplication.isErrorResponse(response)) {
                        throw new CoreException("生成联系地址失败", 0);
                    }
                    JSONObject payload;
                    try {
                        payload = new JSONObject(response);
                    } catch (Throwable e) {
                        payload = null;
                    }
                    if (payload == null) {
                        throw new CoreException("ObleLia 返回了无效的联系地址", 0);
                    }
                    // findFirstString gets the set of candidate key names. Whatever it finds is
                    // passed through parseContactLink before being returned.
                    String link = ObleLiaApplication.findFirstString(payload, SetsKt.setOf(new String[]{"connLink", "connectionLink", "invitationLink", "preparedContact", "connFullLink", "connShortLink"}));
                    if (link == null) {
                        throw new CoreException("ObleLia 没有返回联系地址", 0);
                    }
                    // Logging happens only after a link was found, so failed lookups leave no log
                    // entry.
                    ObleLiaApplication.logCommandResponse("getOrCreateContactAddress", response);
                    return ObleLiaApplication.parseContactLink(link);
                }
                // Sets address options for the user. businessAddress is false, autoAccept is an
                // object whose acceptIncognito is false, and autoReply is JSON null. The JSON text
                // is appended to the command after the user ID.
                case 3: {
                    String userId = ObleLiaApplication.requireSafeText((String) arguments.argument("userId"), "用户 ID");
                    JSONObject addressSettings = new JSONObject();
                    addressSettings.put("businessAddress", false);
                    JSONObject autoAccept = new JSONObject();
                    autoAccept.put("acceptIncognito", false);
                    addressSettings.put("autoAccept", autoAccept);
                    addressSettings.put("autoReply", JSONObject.NULL);
                    String response = CoreKt.chatSendCmdRetry(this.application.chatStoreHandle, "/_address_settings " + userId + " " + addressSettings, 2);
                    ObleLiaApplication.logCommandResponse("setContactAddressSettings", response);
                    return response;
                }
                // Creates a group for userId. The checks run in a fixed order: both nulls first,
                // then both blanks, then the handle. The display name is trimmed, fullName is
                // empty, and every other profile field is sent as JSON null.
                case 4: {
                    String userId = (String) arguments.argument("userId");
                    if (userId == null) {
                        throw new CoreException("当前用户信息不能为空", 0);
                    }
                    String groupName = (String) arguments.argument("displayName");
                    if (groupName == null) {
                        throw new CoreException("群聊名称不能为空", 0);
                    }
                    if (StringsKt.isBlank(userId)) {
                        throw new CoreException("当前用户信息不能为空", 0);
                    }
                    if (StringsKt.isBlank(groupName)) {
                        throw new CoreException("群聊名称不能为空", 0);
                    }
                    if (application.chatStoreHandle == 0) {
                        throw new CoreException("ObleLia 数据库尚未解锁", 0);
                    }
                    JSONObject groupProfile = new JSONObject();
                    groupProfile.put("displayName", StringsKt.trim(groupName).toString());
                    groupProfile.put("fullName", "");
                    groupProfile.put("shortDescr", JSONObject.NULL);
                    groupProfile.put("description", JSONObject.NULL);
                    groupProfile.put("image", JSONObject.NULL);
                    groupProfile.put("publicGroup", JSONObject.NULL);
                    groupProfile.put("groupPreferences", JSONObject.NULL);
                    groupProfile.put("memberAdmission", JSONObject.NULL);
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_group " + userId + " incognito=off " + groupProfile, 2);
                    ObleLiaApplication.logCommandResponse("createGroup", response);
                    return response;
                }
                // Cases 5 to 9 each take the group ID from validateGroupId and prefix it with # in
                // the command.
                case 5: {
                    String groupId = application.validateGroupId((String) arguments.argument("groupId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_members #" + groupId, 2);
                    ObleLiaApplication.logCommandResponse("groupMembers", response);
                    return response;
                }
                case 6: {
                    String groupId = application.validateGroupId((String) arguments.argument("groupId"));
                    // One leading @ is removed, so "@9" and "9" both become "9", while "@@9"
                    // becomes "@9".
                    String contactId = StringsKt.removePrefix(ObleLiaApplication.requireSafeText((String) arguments.argument("contactId"), "联系人 ID"), "@");
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_add #" + groupId + " " + contactId + " member", 2);
                    ObleLiaApplication.logCommandResponse("addGroupMember", response);
                    return response;
                }
                // Reads the group's existing link, and sends the create command with the member
                // argument only when that read is an error reply. Whatever the second reply is, it
                // is logged and returned.
                case 7: {
                    String groupId = application.validateGroupId((String) arguments.argument("groupId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_get link #" + groupId, 2);
                    if (ObleLiaApplication.isErrorResponse(response)) {
                        response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_create link #" + groupId + " member", 2);
                    }
                    ObleLiaApplication.logCommandResponse("groupInviteLink", response);
                    return response;
                }
                case 8: {
                    String groupId = application.validateGroupId((String) arguments.argument("groupId"));
                    // memberId is used exactly as requireSafeText returns it, with no # or @
                    // prefix added.
                    String memberId = ObleLiaApplication.requireSafeText((String) arguments.argument("memberId"), "群成员 ID");
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_remove #" + groupId + " " + memberId + " messages=off", 2);
                    ObleLiaApplication.logCommandResponse("removeGroupMember", response);
                    return response;
                }
                case 9: {
                    String groupId = application.validateGroupId((String) arguments.argument("groupId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_leave #" + groupId, 2);
                    ObleLiaApplication.logCommandResponse("leaveGroup", response);
                    return response;
                }
                // Sends a text message. chatId is only null-checked here, and blank text is
                // rejected only after the handle check.
                case 10: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    String content = (String) arguments.argument("text");
                    if (content == null) {
                        throw new CoreException("消息内容不能为空", 0);
                    }
                    if (application.chatStoreHandle == 0) {
                        throw new CoreException("ObleLia 数据库尚未解锁", 0);
                    }
                    if (StringsKt.isBlank(content)) {
                        throw new CoreException("消息内容不能为空", 0);
                    }
                    // The payload is a one-element JSON array holding a null fileSource, a null
                    // quotedItemId, text content and an empty mentions object. The array's JSON
                    // text follows the json keyword in the command.
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle,
                            "/_send " + chatId + " live=off ttl=default json " + new JSONArray().put(new JSONObject()
                                    .put("fileSource", JSONObject.NULL)
                                    .put("quotedItemId", JSONObject.NULL)
                                    .put("msgContent", new JSONObject()
                                            .put("type", "text")
                                            .put("text", content))
                                    .put("mentions", new JSONObject())),
                            2);
                    ObleLiaApplication.logCommandResponse("sendText", response);
                    return response;
                }
                // Sends any readable file as a file message with empty text. The path goes through
                // resolveAppFile and is sent as an absolute path with cryptoArgs null.
                case 11: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    String path = (String) arguments.argument("filePath");
                    if (path == null) {
                        throw new CoreException("文件路径不能为空", 0);
                    }
                    boolean validChatId = false;
                    if (!StringsKt.isBlank(chatId)) {
                        if (StringsKt.startsWith(chatId, "@", false) || StringsKt.startsWith(chatId, "#", false)) {
                            validChatId = true;
                        }
                    }
                    if (!validChatId) {
                        throw new CoreException("会话 ID 无效", 0);
                    }
                    File file = application.resolveAppFile(path);
                    if (!file.isFile() || !file.canRead()) {
                        throw new CoreException("文件不存在或无法读取", 0);
                    }
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle,
                            "/_send " + chatId + " live=off ttl=default json " + new JSONArray().put(new JSONObject()
                                    .put("fileSource", new JSONObject()
                                            .put("filePath", file.getAbsolutePath())
                                            .put("cryptoArgs", JSONObject.NULL))
                                    .put("quotedItemId", JSONObject.NULL)
                                    .put("msgContent", new JSONObject()
                                            .put("type", "file")
                                            .put("text", ""))
                                    .put("mentions", new JSONObject())),
                            2);
                    ObleLiaApplication.logCommandResponse("sendFile", response);
                    return response;
                }
                // Sends like case 11, but only for file names that end in one of six image
                // extensions, compared in lowercase. "Photo.JPG" passes, while "photo.heic" is
                // rejected after the file checks.
                case 12: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    String path = (String) arguments.argument("filePath");
                    if (path == null) {
                        throw new CoreException("图片路径不能为空", 0);
                    }
                    boolean validChatId = false;
                    if (!StringsKt.isBlank(chatId)) {
                        if (StringsKt.startsWith(chatId, "@", false) || StringsKt.startsWith(chatId, "#", false)) {
                            validChatId = true;
                        }
                    }
                    if (!validChatId) {
                        throw new CoreException("会话 ID 无效", 0);
                    }
                    File file = application.resolveAppFile(path);
                    if (!file.isFile() || !file.canRead()) {
                        throw new CoreException("图片不存在或无法读取", 0);
                    }
                    String name = file.getName();
                    String normalizedName = name.toLowerCase(Locale.ROOT);
                    List allowedExtensions = CollectionsKt.listOf(new String[]{".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"});
                    boolean supported = false;
                    if (!allowedExtensions.isEmpty()) {
                        Iterator iterator = allowedExtensions.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                break;
                            } else {
                                String extension = (String) iterator.next();
                                if (normalizedName.endsWith(extension)) {
                                    supported = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (supported) {
                        String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle,
                                "/_send " + chatId + " live=off ttl=default json " + new JSONArray().put(new JSONObject()
                                        .put("fileSource", new JSONObject()
                                                .put("filePath", file.getAbsolutePath())
                                                .put("cryptoArgs", JSONObject.NULL))
                                        .put("quotedItemId", JSONObject.NULL)
                                        .put("msgContent", new JSONObject()
                                                .put("type", "file")
                                                .put("text", ""))
                                        .put("mentions", new JSONObject())),
                                2);
                        ObleLiaApplication.logCommandResponse("sendImage", response);
                        return response;
                    }
                    throw new CoreException("不支持的图片格式", 0);
                }
                // Sends a recording as a file whose text carries its length: 42 seconds gives
                // "[oblelia_voice_duration=42]". durationSeconds defaults to 0 and must be within
                // 1..3600, so a missing value is rejected, 3600 passes and 3601 fails.
                case 13: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    String path = (String) arguments.argument("filePath");
                    if (path == null) {
                        throw new CoreException("录音路径不能为空", 0);
                    }
                    Integer duration = (Integer) arguments.argument("durationSeconds");
                    int durationSeconds = duration != null ? duration.intValue() : 0;
                    boolean validChatId = false;
                    if (!StringsKt.isBlank(chatId)) {
                        if (StringsKt.startsWith(chatId, "@", false) || StringsKt.startsWith(chatId, "#", false)) {
                            validChatId = true;
                        }
                    }
                    if (!validChatId) {
                        throw new CoreException("会话 ID 无效", 0);
                    }
                    if (1 <= durationSeconds && durationSeconds < 3601) {
                        File file = new File(path);
                        if (!file.isFile() || !file.canRead()) {
                            throw new CoreException("录音文件不存在或无法读取", 0);
                        }
                        String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle,
                                "/_send " + chatId + " live=off ttl=default json " + new JSONArray().put(new JSONObject()
                                        .put("fileSource", new JSONObject()
                                                .put("filePath", file.getAbsolutePath())
                                                .put("cryptoArgs", JSONObject.NULL))
                                        .put("quotedItemId", JSONObject.NULL)
                                        .put("msgContent", new JSONObject()
                                                .put("type", "file")
                                                .put("text", "[oblelia_voice_duration=" + durationSeconds + "]"))
                                        .put("mentions", new JSONObject())),
                                2);
                        ObleLiaApplication.logCommandResponse("sendVoice", response);
                        return response;
                    }
                    throw new CoreException("录音时长无效", 0);
                }
                // Cases 14 to 18, 20 and 21 address a contact as @ followed by the value
                // validateContactId returns. This invite always uses an audio call type with
                // encryption true.
                case 14: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    JSONObject invitation = new JSONObject();
                    invitation.put("media", "audio");
                    invitation.put("capabilities", new JSONObject().put("encryption", true));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call invite @" + contactId + " " + invitation, 2);
                    ObleLiaApplication.logCommandResponse("sendCallInvitation", response);
                    return response;
                }
                case 15: {
                    // Builds a call offer. media is trimmed and defaults to audio when missing or
                    // blank, encryption defaults to false, and the SDP offer and ICE candidates
                    // are nested under rtcSession.
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String offer = ObleLiaApplication.requireNonEmpty((String) arguments.argument("offer"), "SDP offer");
                    String iceCandidates = ObleLiaApplication.requireNonEmpty((String) arguments.argument("iceCandidates"), "ICE 候选地址");
                    String media = (String) arguments.argument("media");
                    String callMedia = media != null ? StringsKt.trim(media).toString() : null;
                    if (callMedia == null) {
                        callMedia = "";
                    }
                    if (StringsKt.isBlank(callMedia)) {
                        callMedia = "audio";
                    }
                    Boolean encrypted = (Boolean) arguments.argument("encrypted");
                    boolean encryption = encrypted != null ? encrypted.booleanValue() : false;
                    JSONObject callType = new JSONObject();
                    callType.put("media", callMedia);
                    callType.put("capabilities", new JSONObject().put("encryption", encryption));
                    JSONObject invitation = new JSONObject();
                    invitation.put("callType", callType);
                    invitation.put("rtcSession", new JSONObject()
                            .put("rtcSession", offer)
                            .put("rtcIceCandidates", iceCandidates));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call offer @" + contactId + " " + invitation, 2);
                    ObleLiaApplication.logCommandResponse("sendCallOffer", response);
                    return response;
                }
                // The answer carries only the SDP answer and the ICE candidates, with no call
                // type.
                case 16: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String answer = ObleLiaApplication.requireNonEmpty((String) arguments.argument("answer"), "SDP answer");
                    String iceCandidates = ObleLiaApplication.requireNonEmpty((String) arguments.argument("iceCandidates"), "ICE 候选地址");
                    JSONObject negotiation = new JSONObject();
                    negotiation.put("rtcSession", answer);
                    negotiation.put("rtcIceCandidates", iceCandidates);
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call answer @" + contactId + " " + negotiation, 2);
                    ObleLiaApplication.logCommandResponse("sendCallAnswer", response);
                    return response;
                }
                // Sends ICE candidates on their own, with no SDP text.
                case 17: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String iceCandidates = ObleLiaApplication.requireNonEmpty((String) arguments.argument("iceCandidates"), "ICE 候选地址");
                    JSONObject negotiation = new JSONObject();
                    negotiation.put("rtcIceCandidates", iceCandidates);
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call extra @" + contactId + " " + negotiation, 2);
                    ObleLiaApplication.logCommandResponse("sendCallIce", response);
                    return response;
                }
                case 18: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call status @" + contactId + " connected", 2);
                    ObleLiaApplication.logCommandResponse("reportCallConnected", response);
                    return response;
                }
                // Lists chats for userId with pcc=on. userId is only null-checked, not trimmed or
                // checked for blanks.
                case 19: {
                    String userId = (String) arguments.argument("userId");
                    if (userId == null) {
                        throw new CoreException("当前用户信息不能为空", 0);
                    }
                    if (application.chatStoreHandle == 0) {
                        throw new CoreException("ObleLia 数据库尚未解锁", 0);
                    }
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_get chats " + userId + " pcc=on", 2);
                    ObleLiaApplication.logCommandResponse("contactList", response);
                    return response;
                }
                case 20: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call reject @" + contactId, 2);
                    ObleLiaApplication.logCommandResponse("rejectCall", response);
                    return response;
                }
                case 21: {
                    String contactId = ObleLiaApplication.validateContactId((String) arguments.argument("contactId"));
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call end @" + contactId, 2);
                    ObleLiaApplication.logCommandResponse("endCall", response);
                    return response;
                }
                // Posts a call record as a text message to the chat returned by validateChatId.
                // durationSeconds defaults to 0 and must be within 0..86400, so 86400 passes while
                // 86401 and -1 fail.
                case 22: {
                    String chatId = application.validateChatId((String) arguments.argument("chatId"));
                    String status = (String) arguments.argument("status");
                    String callStatus = status != null ? StringsKt.trim(status).toString() : null;
                    if (callStatus == null) {
                        callStatus = "";
                    }
                    // Matching is exact after trimming: " missed " passes, but "Missed" fails.
                    if (!SetsKt.setOf(new String[]{"completed", "missed", "failed", "rejected"}).contains(callStatus)) {
                        throw new CoreException("通话状态无效", 0);
                    }
                    Integer duration = (Integer) arguments.argument("durationSeconds");
                    int durationSeconds = duration != null ? duration.intValue() : 0;
                    if (durationSeconds < 0 || durationSeconds >= 86401) {
                        throw new CoreException("通话时长无效", 0);
                    }
                    JSONObject callRecord = new JSONObject();
                    callRecord.put("status", callStatus);
                    callRecord.put("duration", durationSeconds);
                    // The record is sent as ordinary text, such as
                    // oblelia.call-record.v1:{"status":"missed","duration":0}.
                    String content = "oblelia.call-record.v1:" + callRecord;
                    String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle,
                            "/_send " + chatId + " live=off ttl=default json " + new JSONArray().put(new JSONObject()
                                    .put("fileSource", JSONObject.NULL)
                                    .put("quotedItemId", JSONObject.NULL)
                                    .put("msgContent", new JSONObject()
                                            .put("type", "text")
                                            .put("text", content))
                                    .put("mentions", new JSONObject())),
                            2);
                    ObleLiaApplication.logCommandResponse("sendCallRecord", response);
                    return response;
                }
                // Toggles voice playback for a message. itemId is the trimmed messageId and is
                // compared with playbackItemId. The ID that is playing now stops; any other ID
                // stops the current playback and starts this one.
                case 23: {
                    String messageId = (String) arguments.argument("messageId");
                    if (messageId == null) {
                        throw new CoreException("语音消息 ID 不能为空", 0);
                    }
                    String itemId = StringsKt.trim(messageId).toString();
                    String path = (String) arguments.argument("path");
                    if (path == null) {
                        throw new CoreException("语音路径不能为空", 0);
                    }
                    Number expected = (Number) arguments.argument("expectedSize");
                    Long expectedSize = expected != null ? Long.valueOf(expected.longValue()) : null;
                    String cryptoKey = (String) arguments.argument("cryptoKey");
                    String cryptoNonce = (String) arguments.argument("cryptoNonce");
                    if (StringsKt.isBlank(itemId)) {
                        throw new CoreException("语音消息 ID 无效", 0);
                    }
                    // Tapping the message that is playing stops it
                    if (Objects.equals(application.playbackItemId, itemId)) {
                        application.stopPlayback("stopped", true);
                        return "stopped";
                    }
                    // The current playback is stopped before the new file is checked, so it stops
                    // even when the checks below then fail.
                    application.stopPlayback("stopped", false);
                    File sourceFile = application.resolveAppFile(path);
                    if (!sourceFile.exists() || !sourceFile.isFile()) {
                        throw new CoreException("语音文件尚未下载完成", 0);
                    }
                    File tempFile = null;
                    MediaPlayer player = null;
                    try {
                        File playbackFile = sourceFile;
                        // Unencrypted files play in place once they reach expectedSize. Encrypted
                        // files are decrypted to a .m4a temp file in the cache directory, and that
                        // copy must reach expectedSize instead. With expectedSize 2048, a
                        // 1024-byte file is treated as not yet downloaded.
                        if (cryptoKey == null || StringsKt.isBlank(cryptoKey) || cryptoNonce == null || StringsKt.isBlank(cryptoNonce)) {
                            if (expectedSize != null && sourceFile.length() < expectedSize) {
                                throw new CoreException("语音文件尚未下载完成", 0);
                            }
                        } else {
                            // An IOException here lands in the second catch and is reported as a
                            // playback failure.
                            tempFile = File.createTempFile("oblelia-voice-", ".m4a", application.getCacheDir());
                            String absolutePath = sourceFile.getAbsolutePath();
                            String absolutePath2 = tempFile.getAbsolutePath();
                            String failure = CoreKt.chatDecryptFile(absolutePath, cryptoKey, cryptoNonce, absolutePath2);
                            if (failure.length() > 0) {
                                throw new CoreException("语音解密失败：" + failure);
                            }
                            if (expectedSize != null && tempFile.length() < expectedSize) {
                                throw new CoreException("语音文件尚未下载完成", 0);
                            }
                            playbackFile = tempFile;
                        }
                        player = new MediaPlayer();
                        player.setDataSource(playbackFile.getAbsolutePath());
                        player.setOnCompletionListener(new CompletionListener(application, itemId));
                        player.prepare();
                        player.start();
                        // The application takes the player, item ID and temp file only after
                        // prepare and start succeed. playbackFile is null when the source was
                        // played in place.
                        application.mediaPlayer = player;
                        application.playbackItemId = itemId;
                        application.playbackFile = tempFile;
                        return "playing";
                    } catch (CoreException throwable) {
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        throw throwable;
                    } catch (Throwable throwable2) {
                        // The player that failed to start is never handed to the application.
                        if (player != null) {
                            player.release();
                        }
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        // A fixed fallback text is used when the failure carries no message.
                        String message = throwable2.getMessage();
                        if (message == null) {
                            message = "文件格式不支持";
                        }
                        throw new CoreException("语音播放失败：" + message);
                    }
                }
                // Cases 24 to 26 and 28 delegate to the private methods above.
                case 24:
                    return loadChatHistory();
                case 25:
                    return readImageFile();
                case 26:
                    return receiveFile();
                // A plain event wait with the same timeout clamp as pollEvents, but none of its
                // reconnect, duplicate or unread handling. A blank reply is returned but not
                // logged.
                case 27: {
                    ObleLiaApplication application = this.application;
                    if (application.chatStoreHandle == 0) {
                        throw new CoreException("ObleLia 数据库尚未解锁", 0);
                    }
                    Integer num = (Integer) arguments.argument("timeoutMicros");
                    String response = CoreKt.chatRecvMsgWait(application.chatStoreHandle,
                            RangesKt.coerceIn(num != null ? num.intValue() : 100000, 1000, 5000000));
                    if (!StringsKt.isBlank(response)) {
                        ObleLiaApplication.logCommandResponse("event", response);
                    }
                    return response;
                }
                case 28:
                    return pollEvents();
                // Any kind outside 0..28 fully deletes a conversation with notify=off, using the
                // same @ or # chatId check as case 0.
                default: {
                    String chatId = (String) arguments.argument("chatId");
                    if (chatId == null) {
                        throw new CoreException("会话 ID 不能为空", 0);
                    }
                    boolean valid = false;
                    if (!StringsKt.isBlank(chatId)) {
                        if (StringsKt.startsWith(chatId, "@", false) || StringsKt.startsWith(chatId, "#", false)) {
                            valid = true;
                        }
                    }
                    if (valid) {
                        ObleLiaApplication application = this.application;
                        if (application.chatStoreHandle == 0) {
                            throw new CoreException("ObleLia 数据库尚未解锁", 0);
                        }
                        String response = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_delete " + chatId + " full notify=off", 2);
                        ObleLiaApplication.logCommandResponse("deleteConversation", response);
                        return response;
                    }
                    throw new CoreException("会话 ID 无效", 0);
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw in front only gives this path an ending that
            // Java's typing rules accept.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is tested at run time and the
        // throwable leaves as it is.
        throw (T) thrown;
    }
}
