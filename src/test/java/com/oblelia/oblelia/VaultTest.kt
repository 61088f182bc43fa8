/*
 * Tests the password vault behind the profile through DartSide: creating it, unlocking and closing
 * it, changing both passwords and updating the stored config. ObleLiaApplication's static salt,
 * Base64 and key-wrapping helpers are called directly.
 */
package com.oblelia.oblelia

import android.util.Base64
import com.oblelia.oblelia.ObleLiaApplication.Companion.toBase64Url
import launcher.DartSide
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val dart = DartSide()

    private fun userName() = JSONObject(dart.call("currentUserInfo").value as String)
        .getJSONObject("user").getJSONObject("profile").getString("displayName")

    @Test
    fun createProfileMakesTheUserAndIsRefusedWhenIncompleteEqualOrRepeated() {
        assertEquals("密码不能为空", dart.call("createProfile", profileArgs() - "deviceToken").message)
        // In a Map plus, later pairs win, so the extra pair overrides duressPassword with the
        // normal password.
        assertEquals("两个密码必须不同", dart.call("createProfile", profileArgs("http://127.0.0.1:9", "duressPassword" to NORMAL)).message)
        // Neither refusal left a profile behind.
        assertEquals(false, dart.call("hasProfile").value)
        dart.createProfile()
        assertEquals(true, dart.call("hasProfile").value)
        assertEquals("Alice", userName())
        assertEquals("本机已经存在档案，请先解锁或清除后再创建", dart.call("createProfile", profileArgs()).message)
    }

    @Test
    fun unlockOpensTheSameDataAfterClose() {
        dart.createProfile()
        assertEquals("normal", dart.call("unlock", mapOf("password" to NORMAL)).value)
        assertEquals("密码不正确", dart.call("unlock", mapOf("password" to "wrongpass")).message)
        // After closeSimplex, calls that read the database are refused until the next unlock.
        dart.call("closeSimplex")
        assertEquals("ObleLia 数据库尚未解锁", dart.call("currentUserInfo").message)
        assertEquals("ObleLia 数据库尚未解锁", dart.call("profileConfig").message)
        assertEquals("normal", dart.call("unlock", mapOf("password" to NORMAL)).value)
        assertEquals("Alice", userName())
    }

    @Test
    fun changePasswordsChecksThenReplacesBoth() {
        dart.createProfile()
        fun change(current: String, normal: String, duress: String) = dart.call("changePasswords",
            mapOf("currentPassword" to current, "newNormalPassword" to normal, "newDuressPassword" to duress))
        // New passwords need at least 8 characters ("short" has 5) and must differ, and the
        // current password must match.
        assertEquals("两个新密码都至少需要 8 位", change(NORMAL, "short", "duresspass2").message)
        assertEquals("两个新密码必须不同", change(NORMAL, "samepass22", "samepass22").message)
        assertEquals("当前密码不正确", change("wrongpass", "alicepass2", "duresspass2").message)
        assertEquals("normal", change(NORMAL, "alicepass2", "duresspass2").value)
        dart.call("closeSimplex")
        // The old password no longer opens the data; the new one does and shows the same user.
        assertEquals("密码不正确", dart.call("unlock", mapOf("password" to NORMAL)).message)
        assertEquals("normal", dart.call("unlock", mapOf("password" to "alicepass2")).value)
        assertEquals("Alice", userName())
    }

    @Test
    fun updateProfileConfigChangesConfigAndChatUser() {
        dart.createProfile()
        val config = JSONObject(dart.call("profileConfig").value as String)
        assertEquals("token-1", config.getString("deviceToken"))
        // One call changes both the stored config and the chat user's display name, as userName
        // shows.
        dart.call("updateProfileConfig", mapOf("displayName" to "Alicia", "avatarBase64" to "AAAA"))
        val updated = JSONObject(dart.call("profileConfig").value as String)
        assertEquals("Alicia", updated.getString("accountDisplayName"))
        assertEquals("AAAA", updated.getString("accountAvatar"))
        assertEquals("Alicia", userName())
    }

    @Test
    fun saltsSurviveTheVaultsBase64ForAnyBytes() {
        // 500 tries of 16 random bytes make it all but certain that the URL-safe characters '-'
        // and '_' occur in the encoded text and are decoded back.
        repeat(500) {
            val salt = ObleLiaApplication.randomBytes(16)
            assertArrayEquals(salt, Base64.decode(salt.toBase64Url(), Base64.URL_SAFE or Base64.NO_WRAP))
        }
    }

    @Test
    fun wrappedKeyOpensOnlyWithItsPassword() {
        val salt = ObleLiaApplication.randomBytes(16)
        val key = ObleLiaApplication.randomBytes(32)
        // A 32-byte key is wrapped under NORMAL and the salt. Unwrapping needs the same salt and
        // password, and DURESS throws.
        val wrapped = ObleLiaApplication.encryptBytes(key, NORMAL, salt)
        assertArrayEquals(key, ObleLiaApplication.decryptKeyBlob(salt, wrapped, NORMAL))
        assertThrows(Exception::class.java) { ObleLiaApplication.decryptKeyBlob(salt, wrapped, DURESS) }
    }
}
