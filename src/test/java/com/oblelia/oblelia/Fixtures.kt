package com.oblelia.oblelia

import launcher.DartSide
import org.junit.Assert.assertEquals

const val NORMAL = "alicepass1"
const val DURESS = "duresspass1"

/** createProfile's arguments, as activateAccount's answer and the user's passwords give them. */
fun profileArgs(adminBaseUrl: String = "http://127.0.0.1:9", vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf(
    "normalPassword" to NORMAL, "duressPassword" to DURESS, "accountId" to "acc-1", "accountDisplayName" to "Alice",
    "deviceId" to "device-1", "deviceToken" to "token-1", "auditKeyId" to "audit-1", "auditPublicKeyPem" to "pem",
    "smpServerAddress" to "smp://relay@127.0.0.1:5223", "adminBaseUrl" to adminBaseUrl,
) + extra

fun DartSide.createProfile(args: Map<String, Any?> = profileArgs()) = assertEquals("ok null", call("createProfile", args).text)
