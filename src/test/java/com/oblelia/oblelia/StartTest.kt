/*
 * Checks channel calls that need no profile. appInfo reports a fixed version and build number, and
 * an unknown method answers notImplemented. Activity-bound methods fail with NO_ACTIVITY until
 * MainActivity is built, and then work.
 */
package com.oblelia.oblelia

import launcher.DartSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val dart = DartSide()

    @Test
    fun appInfoAndUnknownMethods() {
        val info = JSONObject(dart.call("appInfo").value as String)
        assertEquals("1.0.29", info.getString("version"))
        assertEquals("166", info.getString("buildNumber"))
        assertEquals("notImplemented", dart.call("noSuchMethod").text)
    }

    @Test
    fun activityMethodsNeedTheActivity() {
        for (method in listOf("saveFile", "readFileBase64", "pickFile", "requestCallPermissions", "requestNotificationPermission")) {
            // The method name is the assertion message, so a failure says which method answered
            // otherwise.
            assertEquals(method, "NO_ACTIVITY", dart.call(method, mapOf("path" to "a.png")).code)
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("ok null", dart.call("requestNotificationPermission").text)
        // Once the activity exists, a missing file is reported by message, not as NO_ACTIVITY.
        assertEquals("图片尚未下载完成", dart.call("readFileBase64", mapOf("path" to "missing.png")).message)
    }
}
