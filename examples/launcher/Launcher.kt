/*
 * Drives the whole host from a text script. The JUnit test boots the application through
 * Robolectric, then loops over stdin lines, splitting each into a command word and the rest.
 * Device lines go to Device, peer lines go to a Peer opened on first use, and everything else goes
 * to the bridge through DartSide. Around every command Device.catchUp keeps the looper clock in
 * step with real time, and queued peer events are printed afterwards. main runs the test outside a
 * JUnit runner and turns its result into the exit code.
 */
package launcher

import android.os.Looper
import com.oblelia.oblelia.MainActivity
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: boots ObleLiaApplication and MainActivity under Robolectric, the Android host here,
 * then reads lines `METHOD {json args}` from standard input and sends each to oblelia/bridge,
 * printing `METHOD -> ok VALUE`, `METHOD -> error CODE MESSAGE` or `METHOD -> notImplemented`, and
 * `event CHANNEL PAYLOAD` for each emission on the four event channels. Ends at end of input.
 * A line `peer COMMAND` sends COMMAND to another person's device (a second chat store, opened on
 * first use) and prints `peer -> REPLY`; that device's events print as `peer event EVENT`.
 * The device's part: `pick PATH` answers the open document picker with that file (`pick` alone
 * cancels it), `permission granted|denied` answers the last permission request, and `tap` opens the
 * last notification as the system would. pickFile and requestCallPermissions answer when the device
 * does.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val dart = DartSide { println(it) }
        dart.listenAll()
        // setup runs create, start, resume and visible, so the activity is in the foreground
        // before the first command.
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = System.`in`.bufferedReader()
        var peer: Peer? = null
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val method = line.substringBefore(' ')
            // A line without a space gives an empty rest, which the branches below turn into null
            // arguments; pick alone therefore cancels the picker.
            val rest = line.substringAfter(' ', "").trim()
            // Time that passed while waiting for input runs on the looper before the command.
            Device.catchUp()
            when (method) {
                "peer" -> {
                    val device = peer ?: Peer().also { peer = it }
                    println("peer -> ${device.send(rest)}")
                }
                "pick" -> println("pick -> " + if (Device.pick(activity, rest.ifEmpty { null })) "done" else "no picker is open")
                "permission" -> println("permission -> " + if (Device.permission(activity, rest == "granted")) "done" else "nothing was asked")
                "tap" -> println("tap -> " + (Device.tap(activity)?.let { activity = it; "done" } ?: "no notification"))
                "pickFile", "requestCallPermissions" -> dart.send(method, rest.ifEmpty { null }?.let(DartSide::parseArgs)) {
                    // Printed whenever the answer comes, which for these two is only after a later
                    // pick or permission line; call would pump the looper here and never read that
                    // line.
                    println("$method -> ${it.text}")
                }
                else -> println("$method -> ${dart.call(method, rest.ifEmpty { null }?.let(DartSide::parseArgs)).text}")
            }
            Device.catchUp()
            peer?.events()?.forEach { println("peer event $it") }
        }
        // Takes the activity down to destroy, then runs a second of looper time so shutdown work
        // finishes before the test returns.
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the Robolectric test in this process; failures go to stderr and the exit code
            // is 1 unless the test passed.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.out.flush()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
