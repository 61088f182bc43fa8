/*
 * Checks that MainActivity's lifecycle states reach Dart on the oblelia/lifecycle event channel. A
 * state reached before anyone listens is held in the application's pendingLifecycleState, then
 * handed over and cleared on listen. Later changes are emitted as "resumed" or "paused", except
 * that a stop while filePickerOpen is set emits nothing.
 */
package com.oblelia.oblelia

import android.os.Looper
import java.time.Duration
import launcher.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * ProcessLifecycleOwner is started once per process, as on Android, so this class holds one test
 * and surefire gives each class a process of its own.
 */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    /**
     * Runs main-looper work posted within the next second, so lifecycle callbacks are delivered
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun statesReachTheListenerAndThePickerStopIsSilent() {
        val dart = DartSide()
        val app = RuntimeEnvironment.getApplication() as ObleLiaApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals("resumed", app.pendingLifecycleState)
        dart.listen("oblelia/lifecycle")
        assertNull(app.pendingLifecycleState)
        activity.pause().stop()
        idle()
        assertEquals(listOf("resumed", "paused"), dart.events("oblelia/lifecycle"))
        activity.restart().resume()
        idle()
        app.filePickerOpen = true
        activity.pause().stop()
        idle()
        assertEquals(listOf("resumed", "paused", "resumed"), dart.events("oblelia/lifecycle"))
    }
}
