/*
 * Drives the app's group and call methods through DartSide against a live Peer, and each test
 * first connects the two with connectTo. Commands to the peer return its JSON replies, and
 * peer.next waits for an event of a named type. App events come back as JSON strings that event()
 * parses. Chat ids are "@" or "#" plus a number, and methods that take a bare id get the number
 * with the prefix dropped.
 */
package com.oblelia.oblelia

import launcher.DartSide
import launcher.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsCallsTest {
    private val dart = DartSide()
    private val peer = Peer()

    private fun receive() = dart.call("receiveMessageEvent", mapOf("timeoutMicros" to 1_000_000))

    private fun members(groupId: String) = event(dart.call("groupMembers", mapOf("groupId" to groupId)))
        .getJSONObject("group").getJSONArray("members")

    @Test
    fun ownGroupInviteMessageRemoveLeaveAndLink() {
        val chatId = dart.connectTo(peer)
        // The name is sent with spaces around it, and the peer sees "Team" below, so the app trims
        // it.
        val groupId = event(dart.call("createGroup", mapOf("userId" to "1", "displayName" to " Team ")))
            .getJSONObject("groupInfo").get("groupId").toString()
        dart.call("addGroupMember", mapOf("groupId" to groupId, "contactId" to chatId))
        val invited = peer.next("receivedGroupInvitation").getJSONObject("groupInfo")
        assertEquals("Team", invited.getString("localDisplayName"))
        // The peer joins with its own id for the group, taken from the invitation, not with the
        // app's id.
        peer.send("/_join #${invited.get("groupId")}")
        assertEquals("joinedGroupMember", event(receive()).getString("type"))
        // Only the peer is listed: after it is removed the list is empty, so the app's own user is
        // not in it.
        assertEquals("memConnected", members(groupId).getJSONObject(0).getString("memberStatus"))

        dart.call("sendTextMessage", mapOf("chatId" to "#$groupId", "text" to "hello team"))
        assertEquals("group", peer.next("newChatItems").getJSONArray("chatItems").getJSONObject(0)
            .getJSONObject("chatInfo").getString("type"))

        // The first call creates the link and answers groupLinkCreated; the second finds it and
        // answers groupLink.
        assertEquals("groupLinkCreated", event(dart.call("groupInviteLink", mapOf("groupId" to groupId))).getString("type"))
        assertEquals("groupLink", event(dart.call("groupInviteLink", mapOf("groupId" to groupId))).getString("type"))

        val memberId = members(groupId).getJSONObject(0).get("groupMemberId").toString()
        dart.call("removeGroupMember", mapOf("groupId" to groupId, "memberId" to memberId))
        assertEquals("deletedMemberUser", peer.next("deletedMemberUser").getString("type"))
        assertEquals(0, members(groupId).length())
        assertEquals("leftMemberUser", event(dart.call("leaveGroup", mapOf("groupId" to groupId))).getString("type"))
        assertEquals("群组 ID 无效", dart.call("groupMembers", mapOf("groupId" to "#1 2")).message)
    }

    @Test
    fun joinAPeersGroup() {
        dart.connectTo(peer)
        val peerGroup = peer.send("/_group 1 incognito=off {\"displayName\":\"Peers\"}").getJSONObject("groupInfo").get("groupId")
        // drop(1) strips the "@" from the peer's chat id for the app, because /_add takes a bare
        // contact id.
        peer.send("/_add #$peerGroup ${peer.contactOfApp().drop(1)} member")
        // The invitation is the app's first message event, and its groupId is the app's own id for
        // the group.
        val groupId = event(receive()).getJSONObject("groupInfo").get("groupId").toString()
        assertEquals("userAcceptedGroupSent", event(dart.call("joinGroup", mapOf("groupId" to groupId))).getString("type"))
        assertEquals("joinedGroupMember", peer.next("joinedGroupMember").getString("type"))
        assertEquals("群组 ID 无效", dart.call("joinGroup", mapOf("groupId" to "a b")).message)
    }

    @Test
    fun callSignalsReachTheOtherSideAndAreRead() {
        val chatId = dart.connectTo(peer)
        val contactId = chatId.drop(1)
        val toApp = peer.contactOfApp()
        // Runs one of the app's extract methods on a raw event string. The value is null when the
        // event is not of that kind, as the offer check below shows.
        fun extract(method: String, event: String) = dart.call(method, mapOf("event" to event)).value as String?

        peer.send("/_call invite $toApp {\"media\":\"video\",\"capabilities\":{\"encryption\":true}}")
        val invitation = dart.call("simplexReceive", mapOf("timeoutMicros" to 1_000_000)).value as String
        // The peer's invitation stays pending until the app sends its offer; after that the count
        // is zero.
        assertEquals(1, event(dart.call("getPendingCallInvitations")).getJSONArray("callInvitations").length())
        // The extracted invitation names the app's bare contact id for the peer and gives
        // capabilities.encryption as encrypted.
        assertEquals("{\"contactId\":\"$contactId\",\"media\":\"video\",\"encrypted\":true}", extract("extractCallInvitation", invitation))
        assertNull(extract("extractCallOffer", invitation))

        dart.call("sendCallOffer", mapOf("contactId" to contactId, "offer" to "sdp-o", "iceCandidates" to "[c1]", "encrypted" to true))
        val offer = peer.next("callOffer")
        // extractCallOffer also reads the event the peer receives and returns the SDP under offer.
        assertEquals("sdp-o", JSONObject(extract("extractCallOffer", offer.toString())!!).getString("offer"))
        assertEquals(0, event(dart.call("getPendingCallInvitations")).getJSONArray("callInvitations").length())

        peer.send("/_call answer $toApp {\"rtcSession\":\"sdp-a\",\"rtcIceCandidates\":\"[c2]\"}")
        // The peer's rtcSession and rtcIceCandidates come back as answer and iceCandidates.
        val answer = JSONObject(extract("extractCallAnswer", dart.call("simplexReceive", mapOf("timeoutMicros" to 1_000_000)).value as String)!!)
        assertEquals("sdp-a", answer.getString("answer"))
        assertEquals("[c2]", answer.getString("iceCandidates"))
        peer.send("/_call extra $toApp {\"rtcIceCandidates\":\"[c3]\"}")
        assertEquals("{\"contactId\":\"$contactId\",\"iceCandidates\":\"[c3]\"}",
            extract("extractCallIce", dart.call("simplexReceive", mapOf("timeoutMicros" to 1_000_000)).value as String))

        dart.call("sendCallAnswer", mapOf("contactId" to contactId, "answer" to "a", "iceCandidates" to "[x]"))
        assertEquals("a", peer.next("callAnswer").getJSONObject("answer").getString("rtcSession"))
        dart.call("sendCallIce", mapOf("contactId" to contactId, "iceCandidates" to "[y]"))
        assertEquals("[y]", peer.next("callExtraInfo").getJSONObject("extraInfo").getString("rtcIceCandidates"))
        assertEquals("cmdOk", event(dart.call("reportCallConnected", mapOf("contactId" to contactId))).getString("type"))
        dart.call("sendCallInvitation", mapOf("contactId" to contactId))
        // No media argument was given, so the invitation the peer sees is audio.
        assertEquals("audio", peer.next("callInvitation").getJSONObject("callInvitation").getJSONObject("callType").getString("media"))
        dart.call("rejectCall", mapOf("contactId" to contactId))
        assertEquals("callEnded", peer.next("callEnded").getString("type"))
        dart.call("endCall", mapOf("contactId" to contactId))
        // On the peer's event, the extracted contactId is the peer's id for the app, so it follows
        // whichever side the event came from.
        assertEquals("{\"contactId\":\"${toApp.drop(1)}\"}", extract("extractCallEnded", peer.next("callEnded").toString()))
        assertEquals("SDP offer 不能为空", dart.call("sendCallOffer", mapOf("contactId" to contactId, "offer" to "", "iceCandidates" to "[c]")).message)
    }

    @Test
    fun callRecordsTakeFourStatusesAndADay() {
        val chatId = dart.connectTo(peer)
        // Sends a call record into the chat; code is null when the app accepts it.
        fun record(status: String?, duration: Int?) = dart.call("sendCallRecord", mapOf("chatId" to chatId, "status" to status, "durationSeconds" to duration))
        record(" missed ", null)
        // The status is trimmed and a null duration becomes 0. The peer gets the record as text:
        // the prefix oblelia.call-record.v1 followed by a JSON body.
        assertEquals("oblelia.call-record.v1:{\"status\":\"missed\",\"duration\":0}", peer.next("newChatItems").getJSONArray("chatItems")
            .getJSONObject(0).getJSONObject("chatItem").getJSONObject("meta").getString("itemText"))
        // 86400 seconds, one day, is the largest accepted duration: 86401 fails below, and so does
        // -1.
        for (status in listOf("completed", "failed", "rejected")) assertEquals(null, record(status, 86400).code)
        assertEquals("通话状态无效", record("weird", 1).message)
        assertEquals("通话状态无效", record(null, 1).message)
        assertEquals("通话时长无效", record("completed", 86401).message)
        assertEquals("通话时长无效", record("completed", -1).message)
    }
}
