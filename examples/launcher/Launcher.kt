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
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val dart = DartSide { println(it) }
        dart.listenAll()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = System.`in`.bufferedReader()
        var peer: Peer? = null
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val method = line.substringBefore(' ')
            if (method == "peer") {
                val device = peer ?: Peer().also { peer = it }
                println("peer -> ${device.send(line.substringAfter(' ').trim())}")
            } else {
                val args = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }?.let(DartSide::parseArgs)
                println("$method -> ${dart.call(method, args).text}")
            }
            peer?.events()?.forEach { println("peer event $it") }
        }
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.out.flush()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
