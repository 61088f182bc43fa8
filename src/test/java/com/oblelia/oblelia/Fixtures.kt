/*
 * Builds createProfile's arguments from fixed values, creates the profile through the DartSide
 * channel and connects the app to a Peer, returning chat ids written as "@" plus a contact id.
 * connectTo creates the profile itself, so a test that already called createProfile would fail
 * there, because a second createProfile is refused.
 */
package com.oblelia.oblelia

import launcher.DartSide
import launcher.Peer
import launcher.Reply
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * The two passwords differ, since createProfile refuses equal ones.
 */
const val NORMAL = "alicepass1"
const val DURESS = "duresspass1"

/** createProfile's arguments, as activateAccount's answer and the user's passwords give them. */
fun profileArgs(adminBaseUrl: String = "http://127.0.0.1:9", vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf(
    "normalPassword" to NORMAL, "duressPassword" to DURESS, "accountId" to "acc-1", "accountDisplayName" to "Alice",
    "deviceId" to "device-1", "deviceToken" to "token-1", "auditKeyId" to "audit-1", "auditPublicKeyPem" to "pem",
    "smpServerAddress" to "smp://relay@127.0.0.1:5223", "adminBaseUrl" to adminBaseUrl,
) + extra

fun DartSide.createProfile(args: Map<String, Any?> = profileArgs()) = assertEquals("ok null", call("createProfile", args).text)

/** Creates the profile, then connects to the peer through the peer's auto-accepting address; the peer's chat id. */
fun DartSide.connectTo(peer: Peer): String {
    createProfile()
    val link = peer.send("/_address 1").getJSONObject("connLinkContact").getString("connFullLink")
    // Auto-accept is switched on before the app connects, so the peer accepts the request without
    // a further command.
    peer.send("/_address_settings 1 {\"autoAccept\":{\"acceptIncognito\":false}}")
    call("connectContact", mapOf("userId" to "1", "link" to link))
    // The app's next raw event carries the new contact; timeoutMicros 1_000_000 is one second.
    val contact = JSONObject(call("simplexReceive", mapOf("timeoutMicros" to 1_000_000)).value as String).getJSONObject("contact")
    peer.next("contactConnected")
    return "@" + contact.getLong("contactId")
}

/** The peer's chat id of the app's user: its only contact. */
fun Peer.contactOfApp(): String = "@" + send("/_get chats 1 pcc=on").getJSONArray("chats").getJSONObject(0)
    .getJSONObject("chatInfo").getJSONObject("contact").getLong("contactId")

fun Peer.sendText(chatId: String, text: String) =
    send("/_send $chatId live=off ttl=default json [{\"msgContent\":{\"type\":\"text\",\"text\":\"$text\"}}]")

fun event(reply: Reply): JSONObject = JSONObject(reply.value as String)
